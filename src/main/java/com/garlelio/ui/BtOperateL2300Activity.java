/*
 * Runs the control screen for one device: the "devAddr" extra picks its record from
 * BtAppService.items, and the layout is scaled from a 480x800 reference and split into three tabs.
 * Buttons send BtCommenClass commands to devAddress. The results come back as broadcasts, which
 * mReceiver uses to update the views and to move the one-key "solo" sequence that soloStart
 * begins. A shake starts that sequence, and a horizontal fling opens the screen of the
 * neighbouring device. The flowCtrl and lightFlowCtrl flags throttle commands, and the static
 * BtCommenClass.soloStartFlag blocks most input while a sequence runs.
 */
package com.garlelio.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelio.music.IBtMediaPlaybackService;
import com.garlelio.music.PlayerControler;
import com.garlelio.music.R;

/** 这是L2300的主界面 */
public class BtOperateL2300Activity extends TabActivity implements
		GestureDetector.OnGestureListener {

	private BtSeekBar BtSeekBar_light;
	private ImageButton ImgBtnBack;
	private TextView TextView_deviceName;
	private Button Button_rename;
	private ImageButton ImageButton_light;
	private ImageButton ImageButton_speaker;
	private ImageView ImageView_lightSpeaker;
	private ImageButton ImageButton_solo;
	private TextView TextView_conMsg;
	private ImageButton ImageButton_partnerShip;
	private LinearLayout LinearLayout_playBar;
	private TextView TextView_volume;
	private ImageButton ImageButton_up;
	private ImageButton ImageButton_down;
	private TextView TextView_lightGrade;
	private ImageButton BtnBT;
	private ImageButton BtnAux35;
	private ImageButton BtnUSB;
	private TextView TextView_display;// 中间显示source mode的TEXTVIEW
	private TextView TextView_message;// 中间显示的消息
	private ImageButton ImageButton_usb_start;
	private ImageButton ImageButton_usb_forward;
	private ImageButton ImageButton_usb_back;

	private TabHost TabHost_tab;
	private TextView TextView_source;
	private TextView TextView_more;

	/**
	 * Not null while the solo animation runs. The 12-second timeout in soloAnimationStart also
	 * compares it by identity to tell whether its own sequence is still current.
	 */
	private AnimationDrawable AnimationDrawable_solo;
	private AnimationDrawable AnimationDrawable_bomb;

	/**
	 * Returned by bindToService in onCreate and handed back to unbindFromService in onDestroy.
	 */
	private BtAppUtils.BtServiceToken token;
	/**
	 * Read from the "devAddr" extra. It is the target of every command sent here and the filter
	 * that decides which broadcasts belong to this screen.
	 */
	private String devAddress;
	/**
	 * Stays null when the address is not found in BtAppService.items. onCreate then returns early,
	 * so onResume and the receiver check it before use.
	 */
	private BtDeviceData curBtDev;

	/**
	 * Width and height are the numerators of every scaling formula below. For example, with height
	 * 1280, (height * 290) / 800 gives 464 pixels.
	 */
	private int width;
	private int height;

	/**
	 * Gate for light-grade sends from the seek bar. It is cleared when a grade is sent and
	 * reopened either by lightFlowRunNable after 500 ms or by a grade broadcast in
	 * handleLightSTChange.
	 */
	private boolean lightFlowCtrl = true;
	private Handler lightFlowHdl = new Handler();
	private Runnable lightFlowRunNable = new Runnable() {
		public void run() {
			if (!lightFlowCtrl) {
				lightFlowCtrl = true;
			}
		}
	};

	/**
	 * Gate for device commands. A click clears it and schedules runNable for 5000 ms later. Any
	 * broadcast for this device cancels that runnable and reopens the gate at once.
	 */
	private boolean flowCtrl = true;
	private Handler flowCtrlHdl = new Handler();
	private Runnable runNable = new Runnable() {
		public void run() {
			if (!flowCtrl) {
				flowCtrl = true;
			}
		}
	};

	private SensorManager sm;
	/**
	 * The previous accelerometer reading, used to compute per-axis change. They start at 0, so a
	 * first reading at rest such as (0, 0, 9.8) sums to 9.8, which stays below the shake threshold
	 * of 24.
	 */
	private float bx = 0, by = 0, bz = 0;

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onResume. sm is assigned in onCreate before the early
		// return, so it is set here even when no device record was found.
		sm.unregisterListener(myAccelerometerListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		pc.queueNextRefresh(500);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the adapter is off, a dialog offers either quitting or asking the system to enable
		// Bluetooth.
		if (!BtAppUtils.isBtOn()) {
			OpenBluetooth(BtOperateL2300Activity.this);
		}
		// The A2DP link can drop while the screen is away, so the play bar and the Bluetooth
		// source icon are reset on each return.
		if (curBtDev != null && (!curBtDev.a2dpConn)) {
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnBT.setImageResource(R.drawable.bluetooth);
		}

		// Registered on every resume of a screen whose device was found, and removed in onStop.
		// The shake detector only listens while the screen is in front.
		if (curBtDev != null)
			sm.registerListener(myAccelerometerListener,
					sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);

		// Both gates are reopened on return, so a command still pending when the screen left does
		// not block input for up to 5 seconds.
		lightFlowCtrl = true;
		flowCtrl = true;
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate acquired: the service binding, the controller registration and
		// the receiver. The static player in BtCommenClass.mp is released and set to null.
		BtAppUtils.unbindFromService(token);
		super.onDestroy();
		pc.unRegisteControler();
		unregisterReceiver(mReceiver);
		if (BtCommenClass.mp != null) {
			BtCommenClass.mp.release();
			BtCommenClass.mp = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		HideStatusBar();

		setContentView(R.layout.dev_l2300_activity);

		Window w = getWindow();

		// Width comes from the default display and height from BtCommenClass.getScreenHeight.
		width = w.getWindowManager().getDefaultDisplay().getWidth();
		height = BtCommenClass.getScreenHeight(this);

		token = BtAppUtils.bindToService(this, osc);

		// 增加广播接收器，接收设备状态变化的消息
		IntentFilter filter = new IntentFilter();
		// These action strings must match those the receiver compares in onReceive; a broadcast
		// with any other action is not delivered here.
		filter.addAction("LDP connected");
		filter.addAction("LDP disconnected");
		filter.addAction("LDP connect failed");
		filter.addAction("light state change");
		filter.addAction("speaker state change");
		filter.addAction("A2DP state change");
		// From API 33 the receiver must declare whether it is exported. Declaring it not exported
		// means other apps cannot deliver these actions to it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}

		ImgBtnBack = (ImageButton) findViewById(R.id.ImageButton_l2300back);
		ImgBtnBack.setBackgroundResource(R.drawable.back_big);

		TextView_deviceName = (TextView) findViewById(R.id.TextView_l2300_name);
		TextView_deviceName.setTextSize(BtInfoView.strFontSize(width, height) + 8);

		Button_rename = (Button) findViewById(R.id.Button_l2300rename);
		Button_rename.setBackgroundResource(R.drawable.rename_button);
		Button_rename.setText(R.string.rename);
		Button_rename.setTextColor(Color.WHITE);

		ImageButton_light = (ImageButton) findViewById(R.id.ImageButton_operate_l2300_light);
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) ImageButton_light
				.getLayoutParams();
		// The light button sits 290/800 of the height down and 10/480 of the width from the right.
		// On a 720x1280 screen that is 464 px and 15 px.
		lp2.topMargin = (height * 290) / 800;
		lp2.rightMargin = (width * 10) / 480;
		ImageButton_light.setLayoutParams(lp2);

		TextView_lightGrade = (TextView) findViewById(R.id.lightGradeText);
		TextView_lightGrade.setTextSize(BtInfoView.strFontSize(width, height));

		RelativeLayout.LayoutParams layoutGrade = (RelativeLayout.LayoutParams) TextView_lightGrade
				.getLayoutParams();
		layoutGrade.rightMargin = (width * 10) / 480;
		layoutGrade.topMargin = (height * 140) / 800;
		layoutGrade.leftMargin = (width * 300) / 480;

		TextView_lightGrade.setLayoutParams(layoutGrade);

		BtSeekBar_light = (BtSeekBar) findViewById(R.id.VerticalSeeker);
		RelativeLayout.LayoutParams layoutBar = (RelativeLayout.LayoutParams) BtSeekBar_light
				.getLayoutParams();
		// The seek bar takes 210/800 of the screen height; on a 1280-pixel screen that is 336 px.
		layoutBar.height = (height * 210) / 800;
		layoutBar.topMargin = (height * 80) / 800;
		layoutBar.leftMargin = (width * 390) / 480;

		BtSeekBar_light.setLayoutParams(layoutBar);

		ImageButton_speaker = (ImageButton) findViewById(R.id.ImageButton_operate_l2300_speaker);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) ImageButton_speaker
				.getLayoutParams();
		lp1.topMargin = (height * 290) / 800;
		lp1.leftMargin = (width * 10) / 480;
		ImageButton_speaker.setLayoutParams(lp1);

		ImageView_lightSpeaker = (ImageView) findViewById(R.id.ImageView_product_lightspeaker);
		RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) ImageView_lightSpeaker
				.getLayoutParams();
		lp5.height = (height * 200) / 800;
		lp5.width = (width * 120) / 480;
		lp5.leftMargin = (height * 35) / 480;
		lp5.topMargin = (height * 110) / 800;
		ImageView_lightSpeaker.setLayoutParams(lp5);

		ImageButton_solo = (ImageButton) findViewById(R.id.ImageButton_l2300solo);
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) ImageButton_solo
				.getLayoutParams();
		lp3.height = (height * 90) / 800;
		lp3.width = (width * 90) / 480;
		lp3.topMargin = (height * 85) / 800;

		ImageButton_solo.setLayoutParams(lp3);

		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.LinearLayout_bomb2300);
		RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) linearlayout
				.getLayoutParams();
		lp6.leftMargin = (width * 125) / 480;
		lp6.topMargin = (height * 203) / 800;
		linearlayout.setLayoutParams(lp6);

		TextView_conMsg = (TextView) findViewById(R.id.TextView_l2300_partnership);
		TextView_conMsg.setTextSize(BtInfoView.strFontSize(width, height));
		ImageButton_partnerShip = (ImageButton) findViewById(R.id.l2300ImageButton_partnership);
		LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) ImageButton_partnerShip
				.getLayoutParams();
		// The partnership button is scaled to 80/800 of the height by 80/480 of the width.
		lp4.height = (height * 80) / 800;
		lp4.width = (width * 80) / 480;
		ImageButton_partnerShip.setLayoutParams(lp4);

		LinearLayout_playBar = (LinearLayout) findViewById(R.id.playerLayout);

		// The activity is its own gesture listener; onTouchEvent forwards every touch to this
		// detector, which calls onFling.
		detector = new GestureDetector(this);

		// 创造一个SensorManager来管理传感器
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		// 通过遍历，找到对应设备并缓存其信息
		Bundle rec = getIntent().getExtras();
		// findIdByBDAdress returns -1 for an unknown address. In that case onCreate stops here,
		// leaving every later view and listener unset and curBtDev null.
		devAddress = rec.getString("devAddr");
		int id = BtAppService.findIdByBDAdress(devAddress);

		if (id != -1) {
			// Records this device as the current one in the static index on BtAppService.
			BtAppService.curDevIdx = id;
			curBtDev = BtAppService.items.get(id);
		} else {
			return;
		}

		TextView_deviceName.setText(curBtDev.devName);

		ImageButton_up = (ImageButton) findViewById(R.id.l2300ImageButton_plus);

		ImageButton_down = (ImageButton) findViewById(R.id.l2300ImageButton_minus);

		BtnBT = (ImageButton) findViewById(R.id.l2300ImageButton_Bluetooth);
		BtnAux35 = (ImageButton) findViewById(R.id.l2300ImageButton_aux_in_3_5mm);
		BtnUSB = (ImageButton) findViewById(R.id.l2300ImageButton_usb);
		ImageButton_usb_start = (ImageButton) findViewById(R.id.l2300ImageButton_usb_start);
		ImageButton_usb_forward = (ImageButton) findViewById(R.id.l2300ImageButton_usb_forward);
		ImageButton_usb_back = (ImageButton) findViewById(R.id.l2300ImageButton_usb_back);

		TextView_display = (TextView) findViewById(R.id.TextView_L2300_speaker_source_display);
		TextView_display.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_message = (TextView) findViewById(R.id.TextView_L2300_speaker_message);
		TextView_message.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_source = (TextView) findViewById(R.id.TextView_L2300_speaker_source);
		TextView_source.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_source.setText(R.string.speaker_source);

		TextView_volume = (TextView) findViewById(R.id.l2300TextView_volume);
		TextView_volume.setTextSize(BtInfoView.strFontSize(width, height));

		// 往蓝牙传送信号做音量像上发送信号
		ImageButton_up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BtCommenClass.volUp(devAddress);
			}
		});

		// 往蓝牙传送信号做音量像下发送信号
		ImageButton_down.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BtCommenClass.volDown(devAddress);
			}
		});

		// A Bluetooth source switch is sent only when it would change something, meaning the
		// source is not BT or A2DP is down. It also needs the gate open and no solo sequence
		// running. The gate then stays shut until a broadcast arrives or 5 s pass.
		BtnBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((curBtDev.audioSource != BtDeviceData.SOURCE_BT || !curBtDev.a2dpConn)
						&& flowCtrl && (!BtCommenClass.soloStartFlag)) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.bluetooth(devAddress);
				}
			}
		});

		BtnAux35.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A switch to AUX is sent only if AUX is not already the source and the gate is
				// open; the icon changes later, on the "AUX1" speaker broadcast.
				if (curBtDev.audioSource != BtDeviceData.SOURCE_AUX1 && flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.aux1(devAddress);
				}
			}
		});

		BtnUSB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (curBtDev.audioSource != BtDeviceData.SOURCE_USB && flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.usb(devAddress);
				}
			}
		});

		ImageButton_usb_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					// Sends pause or play based on the cached usb_state. The icon is swapped only
					// when a "USB-PLAY" or "USB-PAUSE" broadcast arrives.
					if (curBtDev.usb_state == true) {
						BtCommenClass.usbPause(devAddress);
					} else {
						BtCommenClass.usbPlay(devAddress);
					}
				}
			}
		});

		ImageButton_usb_forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.usbNext(devAddress);
				}
			}
		});

		ImageButton_usb_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.usbPre(devAddress);
				}
			}
		});

		TextView_more = (TextView) findViewById(R.id.TextView_more);
		TextView_more.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_more.setText(R.string.speaker_more);

		// Both initialisers read curBtDev, so they can only run after the lookup above has
		// succeeded.
		initAudioSourceMode();
		initDevConnSt();

		// The tabs are made visible here only when the speaker is on. Otherwise their visibility
		// is left as the layout sets it until a speaker broadcast arrives.
		if (curBtDev.speaker) {
			ImageButton_speaker.setImageResource(R.drawable.standby_on);
			TabHost_tab = getTabHost();
			TabHost_tab.setVisibility(View.VISIBLE);
		} else {
			TabHost_tab = getTabHost();
		}

		LinearLayout.LayoutParams lp7 = (LinearLayout.LayoutParams) TabHost_tab
				.getLayoutParams();
		lp7.height = (height * 240) / 800;
		lp7.leftMargin = (width * 3) / 480;
		lp7.rightMargin = (width * 3) / 480;
		TabHost_tab.setLayoutParams(lp7);

		if (curBtDev.light) {
			ImageButton_light.setImageResource(R.drawable.light_on);
			BtSeekBar_light.setVisibility(View.VISIBLE);
			BtSeekBar_light.setProgress(curBtDev.lightGrade);
		} else {
			ImageButton_light.setImageResource(R.drawable.light_off);
			TextView_lightGrade.setVisibility(View.INVISIBLE);
			BtSeekBar_light.setVisibility(View.INVISIBLE);
		}

		// The tab indicator widths are 280, 240 and 220 out of 800 of the width, and each height
		// is 90/1280 of the screen height. On a 720x1280 screen that gives 252, 216 and 198 px
		// wide by 90 px high.
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new RelativeLayout.LayoutParams(width * 280 / 800,
				height * 90 / 1280));
		tv.setTextColor(Color.WHITE);
		tv.setText(R.string.Master);
		tv.setTextSize(BtInfoView.strFontSize(width, height));
		TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test1")
				.setIndicator(tv)
				.setContent(R.id.RelativeLayout_operatel2300_master));

		TextView tv1 = new TextView(this);
		tv1.setGravity(Gravity.CENTER);
		tv1.setLayoutParams(new RelativeLayout.LayoutParams(width * 240 / 800,
				height * 90 / 1280));
		tv1.setTextColor(Color.WHITE);
		tv1.setText(R.string.Source);
		tv1.setTextSize(BtInfoView.strFontSize(width, height));
		TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test2")
				.setIndicator(tv1)
				.setContent(R.id.LinearLayout_operateL2300_source));

		TextView tv2 = new TextView(this);
		tv2.setGravity(Gravity.CENTER);
		tv2.setLayoutParams(new RelativeLayout.LayoutParams(width * 220 / 800,
				height * 90 / 1280));
		tv2.setTextColor(Color.WHITE);
		tv2.setText(R.string.More);
		tv2.setTextSize(BtInfoView.strFontSize(width, height));
		TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test3")
				.setIndicator(tv2)
				.setContent(R.id.RelativeLayout_operatel2300_more));

		TabHost_tab.setBackgroundResource(R.drawable.master_background);
		// The tags "tab_test1", "tab_test2" and "tab_test3" are the keys the change listener and
		// handleLDPConned use to pick a tab.
		TabHost_tab.setCurrentTabByTag("tab_test1");

		TabWidget tw = getTabWidget();
		// Each indicator gets the alpha background, so the per-tab image set on the TabHost shows
		// through behind the labels.
		for (int i = 0; i < tw.getChildCount(); i++) {
			tw.getChildAt(i).setBackgroundResource(R.drawable.alpha);
		}

		// 切换主选项卡
		TabHost_tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab_test1")) {
					TabHost_tab.setBackgroundResource(R.drawable.master_background);
				} else if (tabId.equals("tab_test2")) {
					TabHost_tab
							.setBackgroundResource(R.drawable.source_background);
				} else if (tabId.equals("tab_test3")) {
					TabHost_tab.setBackgroundResource(R.drawable.more_background);
				}
			}
		});

		// 点击返回退回到设备搜索界面
		ImgBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a solo sequence runs, the back button does nothing. Otherwise it returns
				// to the search screen and passes devAddress along.
				if (!BtCommenClass.soloStartFlag) {
					ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
					Intent intent = new Intent();
					intent.setClass(BtOperateL2300Activity.this,
							BtSearchBluDevActivity.class);
					intent.putExtra("devAddr", devAddress);
					startActivity(intent);
					finish();
				}
			}
		});

		Button_rename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button_rename.setBackgroundResource(R.drawable.rename_button_touch);
				Button_rename.setText(R.string.rename);
				setDeviceName();
			}
		});

		ImageButton_light.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle needs a connected device. The command is chosen from the cached
				// curBtDev.light, and the icon changes only when the "light state change"
				// broadcast confirms it.
				if (curBtDev.connStatus == BtDeviceData.CONNECT) {
					if (flowCtrl && (!BtCommenClass.soloStartFlag)) {
						if (curBtDev.light) {
							BtCommenClass.lightClose(devAddress);
						} else {
							BtCommenClass.lightOpen(devAddress);
						}
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
					}
				} else {
					Toast.makeText(BtOperateL2300Activity.this, "蓝牙没有连接上", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		ImageButton_speaker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (curBtDev.connStatus == BtDeviceData.CONNECT) {
					if (flowCtrl && (!BtCommenClass.soloStartFlag)) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						if (curBtDev.speaker) {
							BtCommenClass.speakerClose(devAddress);
						} else {
							BtCommenClass.speakerOpen(devAddress);
						}
					}
				} else {
					Toast.makeText(BtOperateL2300Activity.this, "蓝牙没有连接上", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// 拖动结束后发送灯光等级
		BtSeekBar_light.setOnSeekBarChangeListener(new BtSeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(BtSeekBar VerticalSeekBar,
							int progress, boolean fromUser) {
					}

					public void onStartTrackingTouch(BtSeekBar SeekBar) {
					}

					// The grade is sent once, when the finger lifts. A 0 is raised to 1 before
					// sending, and the label shows progress times ten, so a progress of 7 shows
					// "70%". Lifts that come while lightFlowCtrl is false are ignored.
					public void onStopTrackingTouch(BtSeekBar SeekBar) {
						if (lightFlowCtrl) {
							lightFlowCtrl = false;
							int progress = SeekBar.getProgress();
							
							if(progress < 1){
								progress = 1;
								SeekBar.setProgress(1);
							}

							TextView_lightGrade.setVisibility(View.VISIBLE);
							TextView_lightGrade.setText(progress * 10 + "%");
							BtCommenClass.lightGrade(devAddress, progress);

							// The send gate reopens after 500 ms and the percentage label hides
							// after 2000 ms; a grade broadcast can reopen the gate sooner.
							lightFlowHdl.postDelayed(lightFlowRunNable, 500);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									TextView_lightGrade
											.setVisibility(View.INVISIBLE);
								}
							}, 2000);
						}
					}

				});

		// 连接按钮
		ImageButton_partnerShip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!BtCommenClass.soloStartFlag) {
					LDPConnOrDisc();
				}
			}
		});

		// 月亮一键启动
		ImageButton_solo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!BtCommenClass.soloStartFlag) {
					soloStart();
				}
			}
		});

	}

	/** LDPConnOrDisconn连接或断开 */
	public void LDPConnOrDisc() {
		// curBtDev.LDPST guards against a second request: while it is true, a tap does nothing. A
		// connected device is disconnected; otherwise the animation and sound start, the label
		// changes and a socket connection begins.
		if (!curBtDev.LDPST) {
			curBtDev.LDPST = true;
			if (BtDeviceData.CONNECT == curBtDev.connStatus) {
				BtAppUtils.disconnectFromServer(devAddress);
			} else {
				bombAnimationStart();
				BtCommenClass.PlayMusic(this, R.raw.di, true);
				TextView_conMsg.setText(R.string.Connecting);
				BtAppUtils.startConnectSocketClt(devAddress);
			}
		}

	}

	/** SoloStart一键启动 */
	public void soloStart() {
		// flag records whether a step was sent. For a connected device, the first missing piece in
		// the order speaker, light, A2DP is requested. If all three are ready, flag becomes false.
		// An unconnected device is connected first, and the broadcast handlers carry the remaining
		// steps in the same order.
		boolean flag = true;
		BtCommenClass.soloStartFlag = true;
		if (BtDeviceData.CONNECT == curBtDev.connStatus) {
			if (curBtDev.speaker) {
				if (curBtDev.light) {
					if (curBtDev.a2dpConn) {
						flag = false;
					} else {
						BtCommenClass.bluetooth(devAddress);
					}
				} else {
					BtCommenClass.lightOpen(devAddress);
				}
			} else {
				BtCommenClass.speakerOpen(devAddress);
			}
		} else {
			LDPConnOrDisc();
		}

		// A pending step pauses playback and starts the animation, which has a 12 s timeout. When
		// everything is already ready and pc.isPlay() is false, the moon sound plays and
		// pc.doPlay() follows 3 s later.
		if (flag) {
			pc.doPause();
			soloAnimationStart();
		} else {
			if (pc.isPlay() == false) {
				BtCommenClass.PlayMusic(this, R.raw.moon, false);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pc.doPlay();
						soloAnimationStop();
					}
				}, 3000);
			} else {
				soloAnimationStop();
			}
		}

		// This case covers a device whose A2DP link is already up but whose speaker or light was
		// still off, or which was not connected: the sound and delayed doPlay are started here,
		// not in a handler.
		if (curBtDev.a2dpConn && flag) {
			if (pc.isPlay() == false) {
				BtCommenClass.PlayMusic(this, R.raw.moon, false);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pc.doPlay();
					}
				}, 3000);
			}
		}

	}

	/** 改变设备的蓝牙名 */
	public void setDeviceName() {
		BtRenameDialog dialog = new BtRenameDialog(this, R.style.BtRenameDialog, devAddress);
		dialog.setCanceledOnTouchOutside(true);
		// When showDialog returns 0, the name label is refreshed from the cached record.
		if (dialog.showDialog() == 0) {
			TextView_deviceName.setText(curBtDev.devName);
		}
	}

	/** 设置滑动触发器的响应函数 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/** 
	 * 左右滑动切换到相邻设备的界面
	 * e1 手指接触触摸屏的那一刹那
	 * e2 手指离开触摸屏的那一剎那
	 * velocityX X轴上每秒移动的距离,像素值
	 * velocityY Y轴上每秒移动的距离,像素值
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 一键启动进行中时不响应滑动
		if (!BtCommenClass.soloStartFlag) {
			// A left swipe, moving over 30 px in x at over 200 px/s, opens the next device. The
			// index wraps with modulo: with 3 devices and the current at index 2, (2 + 1) % 3 = 0
			// gives the first. The activity class is chosen from the target's devType.
			if (e1.getX() - e2.getX() > snsConstant.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent = new Intent();
				int index = BtAppService.findIdByBDAdress(devAddress) + 1;
				switch (BtAppService.items.get(index
						% BtAppService.getCount()).devType) {
				case BtDeviceData.DEV_L2300:
					intent.setClass(this, BtOperateL2300Activity.class);
					break;
				case BtDeviceData.DEV_L2600:
					intent.setClass(this, BtOperateL2600Activity.class);
					break;
				case BtDeviceData.DEV_I2910:
					intent.setClass(this, BtOperateI2910Activity.class);
					break;
				case BtDeviceData.DEV_BT3511:
					intent.setClass(this, BtOperateBt3511Activity.class);
					break;
				case BtDeviceData.DEV_BT3512:
					intent.setClass(this, BtOperateBt3512Activity.class);
					break;
				case BtDeviceData.DEV_L2500:
					intent.setClass(this, BtOperateL2500Activity.class);
					break;
				}
				intent.putExtra("devAddr",
						BtAppService.items.get(index
								% BtAppService.getCount()).devAddress);
				startActivity(intent);
				finish();
				// The transition is overridden right after finish so the new screen slides in from
				// the right.
				this.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else if (e2.getX() - e1.getX() > snsConstant
					.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent = new Intent();
				// A right swipe opens the previous device. A -1 result gets the count added: with
				// 3 devices and the current at index 0, -1 + 3 = 2 gives the last.
				int index = BtAppService.findIdByBDAdress(devAddress) - 1;
				if (index < 0)
					index = index + BtAppService.getCount();
				switch (BtAppService.items.get(index
						% BtAppService.getCount()).devType) {
				case BtDeviceData.DEV_L2300:
					intent.setClass(this, BtOperateL2300Activity.class);
					break;
				case BtDeviceData.DEV_L2600:
					intent.setClass(this, BtOperateL2600Activity.class);
					break;
				case BtDeviceData.DEV_I2910:
					intent.setClass(this, BtOperateI2910Activity.class);
					break;
				case BtDeviceData.DEV_BT3511:
					intent.setClass(this, BtOperateBt3511Activity.class);
					break;
				case BtDeviceData.DEV_BT3512:
					intent.setClass(this, BtOperateBt3512Activity.class);
					break;
				case BtDeviceData.DEV_L2500:
					intent.setClass(this, BtOperateL2500Activity.class);
					break;
				}
				intent.putExtra("devAddr",
						BtAppService.items.get(index
								% BtAppService.getCount()).devAddress);
				startActivity(intent);
				finish();
				this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}
		// The fling is reported as handled whether or not a device switch happened.
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** 手势动作 */
	public class SnsConstant {
		/**
		 * Used by onFling: a fling must cover more than 30 px horizontally at more than 200 px/s
		 * to switch devices.
		 */
		private static final int FLING_MIN_DISTANCE = 30;// 最小距离
		private static final int FLING_MIN_VELOCITY = 200;// 最小速度

		public int getFlingMinDistance() {
			return FLING_MIN_DISTANCE;
		}

		public int getFlingMinVelocity() {
			return FLING_MIN_VELOCITY;
		}

	}

	private GestureDetector detector;
	private SnsConstant snsConstant = new SnsConstant();

	private void HideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_CONTEXT_MENU);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Reacts to the first Back press only, since held-key repeats have a repeat count above 0,
		// and ignores it during a solo sequence. Returning true consumes the key; in every other
		// case the method returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& (!BtCommenClass.soloStartFlag)) {
			ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
			Intent intent = new Intent();
			intent.setClass(this, BtSearchBluDevActivity.class);
			intent.putExtra("devAddr", devAddress);
			startActivity(intent);
			finish();
			flag = true;
		}
		return flag;
	}

	/**
	 * Offers two choices. The positive button turns Bluetooth off and kills this process. The
	 * negative button asks the system to enable Bluetooth with REQUEST_ENABLE if it is still off;
	 * if it is already on, it only logs.
	 */
	public void OpenBluetooth(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("您的蓝牙被关闭，退出程序或打开电源??");
		builder.setTitle("提示");
		builder.setPositiveButton("退出程序",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						BtAppUtils.turnBtOff();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

		builder.setNegativeButton("打开电源",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!BtAppUtils.isBtOn()) {
							dialog.dismiss();
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);
						} else
							BtCommenClass.Log(BtOperateL2300Activity.this,"蓝牙电源已打开!");

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch reads only resultCode, so results from the Bluetooth settings request (code
		// 1) land here as well.
		switch (resultCode) {
		case RESULT_CANCELED:
			break;
		case RESULT_OK:
			BtCommenClass.Log(BtOperateL2300Activity.this,"蓝牙电源打开!");
			break;
		}

	}

	/** 用于绑定service */
	private ServiceConnection osc = new ServiceConnection() {
		// Once the service binds, its interface is kept in mService and handed to the controller
		// with this activity.
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = IBtMediaPlaybackService.Stub.asInterface(obj);
			pc.registeControler(BtOperateL2300Activity.this, mService);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Static, so every instance of this activity shares the last bound interface.
	 */
	private static IBtMediaPlaybackService mService = null;
	private PlayerControler pc = new PlayerControler();

	/**
	 * 功能：摇一摇触发一键启动
	 * 
	 */
	public SensorEventListener myAccelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent sensorEvent) {

			// A shake is a sum of absolute per-axis changes above 24 since the last reading. For
			// example, a change from (0, 9.8, 0) to (12, -3, 5) sums to 12 + 12.8 + 5 = 29.8. The
			// previous values are updated before the solo check, so tracking goes on during a
			// sequence.
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// x轴加速度
				float X_lateral = sensorEvent.values[0];
				// y轴加速度
				float Y_longitudinal = sensorEvent.values[1];
				float Z_vertical = sensorEvent.values[2];

				float speadX = X_lateral - bx;
				float speadY = Y_longitudinal - by;
				float speadZ = Z_vertical - bz;
				bx = X_lateral;
				by = Y_longitudinal;
				bz = Z_vertical;

				if (!BtCommenClass.soloStartFlag) {
					if (Math.abs(speadX) + Math.abs(speadY)
							+ Math.abs(speadZ) > 24) {
						// Two shakes are needed. The first sets sensorFlag and a timer clears it
						// after 1000 ms; a second shake inside that window starts the solo
						// sequence.
						if (BtCommenClass.sensorFlag) {
							soloStart();
						} else {
							BtCommenClass.sensorFlag = true;
							new Handler().postDelayed(new Runnable() {
								public void run() {
									BtCommenClass.sensorFlag = false;
								}
							}, 1000);
						}
					}

				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};

	/**
	 * 功能：定义一个广播接收器用于接收设备状态变化的消息，并更新界面
	 * 
	 */

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			// Broadcasts without an action or extras are dropped before any field is read.
			if (action == null || bundle == null) {
				return;
			}

			String dev_addr = bundle.getString("devAddr");

			// Only broadcasts whose devAddr equals this screen's address reopen the command gate
			// and update the views. For another device, only "A2DP state change" is handled.
			if (dev_addr != null && dev_addr.equals(devAddress)) {
				// curBtDev is null when onCreate returned early, and then the views these handlers
				// touch were never set.
				if (curBtDev == null)
					return;
				// 收到本设备的消息后，重置flowCtrl标志
				flowCtrlHdl.removeCallbacks(runNable);
				flowCtrl = true;

				// 蓝牙连接上
				if (action.equals("LDP connected")) {
					handleLDPConned();
				}
				// 蓝牙连接失败
				else if (action.equals("LDP connect failed")) {
					handleLDPConnFail();
				}

				// 蓝牙连接断开
				else if (action.equals("LDP disconnected")) {
					handleLDPDisced();
				}

				// Light协议状态改变
				else if (action.equals("light state change")) {
					handleLightSTChange(bundle);
				}
				// Speaker协议状态改变
				else if (action.equals("speaker state change")) {
					handleSpeakerSTChange(bundle);
				}

				// 通知A2DP连接状态改变
				else if (action.equals("A2DP state change")) {
					handleSAudioStChange(bundle);
				}
			} else {
				// When another device reports A2DP_DISC_SUCC and BtCommenClass.exA2DPConnFlag is
				// set, A2DP is connected to this device, taking over the link the other one
				// released.
				if (action.equals("A2DP state change")) {
					String Audio_State = bundle
							.getString("AUDIO_STATE_CHANGE");
					if (Audio_State.equals("A2DP_DISC_SUCC")) {
						if (BtCommenClass.exA2DPConnFlag) {
							BtCommenClass.connA2dp(devAddress);
						}
					}
				}
			}
		}
	};

	/** 处理LDP连接成功 */
	private void handleLDPConned() {
		// Shows the connected state and switches back to the first tab. After 3 s, a running solo
		// sequence goes on in the same order as soloStart: speaker, then A2DP, then light.
		bombAnimationStop();
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
		ImageView_lightSpeaker
				.setImageResource(R.drawable.product_lightspeaker_pairing_connected);
		TextView_conMsg.setText(R.string.Connected);
		TabHost_tab.setCurrentTabByTag("tab_test1");
		// 3秒后继续一键启动的流程
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (BtCommenClass.soloStartFlag) {
					if (curBtDev.speaker) {
						if (curBtDev.a2dpConn) {
							if (curBtDev.light) {
								soloAnimationStop();
							} else {
								BtCommenClass.lightOpen(devAddress);
							}
						} else {
							BtCommenClass.bluetooth(devAddress);
						}
					} else {
						BtCommenClass.speakerOpen(devAddress);
					}
				}
			}
		}, 3000);

		// 未设置自动连接时弹出对话框
		SharedPreferences sharedPreferences = getSharedPreferences("itcast",
				MODE_PRIVATE);
		// The "itcast" preferences hold a boolean per device address. If it is missing or false,
		// BtCommenClass.dialog is shown for this device.
		boolean autoConn = sharedPreferences.getBoolean(curBtDev.devAddress,
				false);
		if (!autoConn) {
			BtCommenClass.dialog(this, devAddress);
		}

	}

	/** 处理LDP连接失败 */
	private void handleLDPConnFail() {
		// On a failed connection the icons and tabs are reset and any solo sequence is ended,
		// since it cannot go on without a link.
		bombAnimationStop();
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImageView_lightSpeaker
				.setImageResource(R.drawable.product_lightspeaker_pairing_disconnect);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		ImageButton_light.setImageResource(R.drawable.light_off);

		TabHost_tab.setVisibility(View.INVISIBLE);

		TextView_conMsg.setText(R.string.Disconnected);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);
		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}

	}

	/** 处理LDP连接断开 */
	private void handleLDPDisced() {
		// Returns every control to its disconnected look, including the source icons and play bar,
		// and ends any running solo sequence.
		bombAnimationStop();
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImageView_lightSpeaker
				.setImageResource(R.drawable.product_lightspeaker_pairing_disconnect);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		ImageButton_light.setImageResource(R.drawable.light_off);
		BtSeekBar_light.setVisibility(View.INVISIBLE);
		TextView_lightGrade.setVisibility(View.INVISIBLE);

		TabHost_tab.setVisibility(View.INVISIBLE);

		LinearLayout_playBar.setVisibility(View.INVISIBLE);
		TextView_conMsg.setText(R.string.Disconnected);
		BtnUSB.setImageResource(R.drawable.usb);
		BtnAux35.setImageResource(R.drawable.aux_in_35);
		BtnBT.setImageResource(R.drawable.bluetooth);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);

		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	/** 处理灯光状态变化 */
	private void handleLightSTChange(Bundle bundle) {
		// The extra "Light-on-off" decides the case. If it is present, the light was switched on
		// or off; if it is absent, the broadcast carries a new grade in "LightGrade".
		String Light_State = bundle.getString("Light-on-off");

		// 说明是开灯，或者关灯操作
		if (Light_State != null) {
			if (Light_State.equals("on")) {
				ImageButton_light.setImageResource(R.drawable.light_on);
				BtSeekBar_light.setVisibility(View.VISIBLE);
				// After the light comes on, the bar is restored to the cached grade.
				BtSeekBar_light.setProgress(curBtDev.lightGrade);
				// In a solo sequence, light on is the last step if A2DP is already up; otherwise
				// the Bluetooth source is requested next.
				if (BtCommenClass.soloStartFlag) {
					if (curBtDev.a2dpConn) {
						soloAnimationStop();
					} else {
						BtCommenClass.bluetooth(devAddress);
					}
				}
			} else if (Light_State.equals("off")) {
				ImageButton_light.setImageResource(R.drawable.light_off);
				TextView_lightGrade.setVisibility(View.INVISIBLE);
				BtSeekBar_light.setVisibility(View.INVISIBLE);
			}
		}

		// 说明是调整灯光等级操作
		else {
			// A grade reply reopens the seek-bar gate at once, cancelling the 500 ms reopen.
			lightFlowHdl.removeCallbacks(lightFlowRunNable);
			lightFlowCtrl = true;
			if (curBtDev.light) {
				// The grade is shown as progress times ten, like the local send, so a byte of 4
				// shows "40%", and the label hides after 2 s.
				Byte progress = bundle.getByte("LightGrade");
				BtSeekBar_light.setProgress(progress);
				TextView_lightGrade.setVisibility(View.VISIBLE);
				TextView_lightGrade.setText(progress * 10 + "%");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						TextView_lightGrade.setVisibility(View.INVISIBLE);
					}
				}, 2000);
			}

		}
	}

	/** 处理扬声器状态变化 */
	private void handleSpeakerSTChange(Bundle bundle) {
		// "SpeakerOn" carries either power state ("on"/"off"), the active source ("BT", "AUX1",
		// "USB") or a USB transport event.
		String Speaker_State = bundle.getString("SpeakerOn");

		if (Speaker_State.equals("on")) {
			ImageButton_speaker.setImageResource(R.drawable.standby_on);
			TabHost_tab.setVisibility(View.VISIBLE);
			// The play bar is shown only when the source is Bluetooth.
			if ((curBtDev.audioSource == BtDeviceData.SOURCE_BT)) {
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			}
			// Solo continues. With the light on and A2DP up, the moon sound and animation stop
			// come at 1 s and playback at 4 s. Without A2DP, the Bluetooth source is requested.
			// With the light off, it is switched on first.
			if (BtCommenClass.soloStartFlag) {
				if (curBtDev.light) {
					if (curBtDev.a2dpConn) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								BtCommenClass.PlayMusic(BtOperateL2300Activity.this, R.raw.moon, false);
								soloAnimationStop();
							}
						}, 1000);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								pc.doPlay();
							}
						}, 4000);
					} else {
						BtCommenClass.bluetooth(devAddress);
					}
				} else {
					BtCommenClass.lightOpen(devAddress);
				}
			}
		} else if (Speaker_State.equals("off")) {
			ImageButton_speaker.setImageResource(R.drawable.standby_off);

			TabHost_tab.setVisibility(View.INVISIBLE);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			// With the speaker off, this device's A2DP is dropped and local playback pauses unless
			// another device still holds A2DP.
			BtCommenClass.diconnA2dp(devAddress);
			musicPause();
		} else if (Speaker_State.equals("BT")) {
		} else if (Speaker_State.equals("AUX1")) {
			// AUX takes over: its icon is highlighted, the USB transport buttons are removed from
			// the layout with GONE, and Bluetooth audio is paused and disconnected.
			BtnAux35.setImageResource(R.drawable.aux_in_35_touch);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			ImageButton_usb_start.setVisibility(View.GONE);
			ImageButton_usb_forward.setVisibility(View.GONE);
			ImageButton_usb_back.setVisibility(View.GONE);
			TextView_message.setText(R.string.msg_auxin35mm);
			TextView_display.setText(R.string.source_auxin35mm);

			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("USB")) {
			// USB takes over: the transport buttons appear and Bluetooth audio is paused and
			// disconnected, as for AUX.
			BtnUSB.setImageResource(R.drawable.usb_touch);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnBT.setImageResource(R.drawable.bluetooth);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			ImageButton_usb_start.setVisibility(View.VISIBLE);
			ImageButton_usb_forward.setVisibility(View.VISIBLE);
			ImageButton_usb_back.setVisibility(View.VISIBLE);
			TextView_message.setText(R.string.msg_usb);
			TextView_display.setText(R.string.source_usb);

			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("USB-PLAY")) {
			// The USB play button's image follows the state reported by the device, not the last
			// tap.
			ImageButton_usb_start.setImageResource(R.drawable.source_play);
		} else if (Speaker_State.equals("USB-PAUSE")) {
			ImageButton_usb_start.setImageResource(R.drawable.source_pause);
		} else if (Speaker_State.equals("USB-PREVIOUS")) {
		} else if (Speaker_State.equals("USB-NEXT")) {
		}

	}

	/**
	 * 处理A2DP连接状态变化
	 * 
	 * @param bundle
	 */
	private void handleSAudioStChange(Bundle bundle) {
		// "AUDIO_STATE_CHANGE" reports the A2DP result for this device.
		String Speaker_State = bundle.getString("AUDIO_STATE_CHANGE");
		// On a new A2DP link, Bluetooth becomes the highlighted source and the play bar shows. A
		// solo sequence then ends, or turns the light on first, with the sound at 1 s and playback
		// at 4 s.
		if (Speaker_State.equals("A2DP_CONN_SUCC")) {
			BtnBT.setImageResource(R.drawable.bluetooth_touch);
			BtnUSB.setImageResource(R.drawable.usb);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			LinearLayout_playBar.setVisibility(View.VISIBLE);
			ImageButton_usb_start.setVisibility(View.GONE);
			ImageButton_usb_forward.setVisibility(View.GONE);
			ImageButton_usb_back.setVisibility(View.GONE);
			TextView_display.setText(R.string.source_bt);
			TextView_message.setText(R.string.msg_bt);
			if (BtCommenClass.soloStartFlag) {
				if (curBtDev.light) {
					soloAnimationStop();
				} else {
					BtCommenClass.lightOpen(devAddress);
				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						BtCommenClass.PlayMusic(BtOperateL2300Activity.this, R.raw.moon, false);
					}
				}, 1000);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pc.doPlay();
					}
				}, 4000);
			}
		} else if (Speaker_State.equals("A2DP_CONN_FAIL")) {
			// If A2DP fails, a dialog offers to open the system Bluetooth settings.
			bluetoothSettings(this);
		} else if (Speaker_State.equals("A2DP_CONN_EXIST")) {
			// An existing link needs no sound or playback. A solo sequence only finishes, or
			// requests the light if it is off.
			if (BtCommenClass.soloStartFlag) {
				if (curBtDev.light) {
					soloAnimationStop();
				} else {
					BtCommenClass.lightOpen(devAddress);
				}
			}
		} else if (Speaker_State.equals("A2DP_DISC_SUCC")) {

		}
	}

	/** 开始一键启动动画，12秒后自动结束 */
	private void soloAnimationStart() {
		// The animation drawable is set as the button image and then read back to start it.
		ImageButton_solo.setImageResource(R.anim.moon);
		AnimationDrawable_solo = (AnimationDrawable) ImageButton_solo
				.getDrawable();
		AnimationDrawable_solo.start();
		// started holds the drawable of this run. If a later start replaces the field, or a stop
		// sets it to null, the comparison fails and this timeout leaves soloStartFlag alone.
		final AnimationDrawable started = AnimationDrawable_solo;
		// After 12 s the global one-key flag is cleared if this sequence has not finished.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (AnimationDrawable_solo != started)
					return;
				BtCommenClass.soloStartFlag = false;
				// If soloAnimationStop already ran, the timeout does nothing, so a newer sequence goes on.
				if (AnimationDrawable_solo != null) {
					AnimationDrawable_solo.stop();
					AnimationDrawable_solo = null;
					ImageButton_solo.setImageResource(R.drawable.moon);
				}
			}
		}, 12000);
	}

	/** 结束一键启动动画 */
	private void soloAnimationStop() {
		// The flag is cleared even when no animation was running, as in soloStart when every piece
		// was already ready.
		BtCommenClass.soloStartFlag = false;
		if (AnimationDrawable_solo != null) {
			AnimationDrawable_solo.stop();
			AnimationDrawable_solo = null;
			ImageButton_solo.setImageResource(R.drawable.moon);
		}
	}

	/** 开始连接动画 */
	private void bombAnimationStart() {
		// Swaps the partnership image for the bomb animation and starts it. bombAnimationStop only
		// stops it and drops the reference, so callers set the final image themselves.
		ImageButton_partnerShip.setImageResource(R.anim.bomb);
		AnimationDrawable_bomb = (AnimationDrawable) ImageButton_partnerShip
				.getDrawable();
		AnimationDrawable_bomb.start();
	}

	/** 结束连接动画 */
	private void bombAnimationStop() {
		if (AnimationDrawable_bomb != null) {
			AnimationDrawable_bomb.stop();
			AnimationDrawable_bomb = null;
		}
	}

	/** 没有其他设备连着A2DP时暂停播放 */
	private void musicPause() {
		// Returns without pausing as soon as a different device is found with an A2DP link. For
		// example, if this device and one other are linked, playback goes on; if only this device
		// is linked, it pauses.
		for (int i = 0; i < BtAppService.items.size(); i++) {
			if (BtAppService.items.get(i).a2dpConn) {
				if (!BtAppService.items.get(i).devAddress.equals(devAddress))
					return;
			}
		}
		pc.doPause();
	}

	/** 按当前音频源初始化界面 */
	private void initAudioSourceMode() {
		// Sets the highlighted source button and text from the cached audioSource. Any value other
		// than BT, AUX1 or USB leaves the views as the layout sets them.
		switch (curBtDev.audioSource) {
		case BtDeviceData.SOURCE_BT:
			// A BT source without an A2DP link has its texts cleared and the play bar hidden.
			if (curBtDev.a2dpConn) {
				BtnBT.setImageResource(R.drawable.bluetooth_touch);
				TextView_display.setText(R.string.source_bt);
				TextView_message.setText(R.string.msg_bt);
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			} else {
				BtnBT.setImageResource(R.drawable.bluetooth);
				TextView_display.setText("");
				TextView_message.setText("");
				LinearLayout_playBar.setVisibility(View.INVISIBLE);
			}
			break;
		case BtDeviceData.SOURCE_AUX1:
			BtnAux35.setImageResource(R.drawable.aux_in_35_touch);
			TextView_message.setText(R.string.msg_auxin35mm);
			TextView_display.setText(R.string.source_auxin35mm);
			break;
		case BtDeviceData.SOURCE_USB:
			ImageButton_usb_start.setVisibility(View.VISIBLE);
			ImageButton_usb_forward.setVisibility(View.VISIBLE);
			ImageButton_usb_back.setVisibility(View.VISIBLE);
			BtnUSB.setImageResource(R.drawable.usb_touch);
			TextView_message.setText(R.string.msg_usb);
			TextView_display.setText(R.string.source_usb);
			break;
		default:
			break;
		}
	}

	/** 按当前连接状态初始化界面 */
	private void initDevConnSt() {
		// 给参与配对的界面赋值
		if (BtDeviceData.CONNECT == curBtDev.connStatus) {
			// Only the pairing images and status text depend on the connection state here; the
			// speaker and light controls are set later in onCreate.
			ImageView_lightSpeaker
					.setImageResource(R.drawable.product_lightspeaker_pairing_connected);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
			TextView_conMsg.setText(R.string.Connected);
		} else {
			ImageView_lightSpeaker
					.setImageResource(R.drawable.product_lightspeaker_pairing_disconnect);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb);
			TextView_conMsg.setText(R.string.Disconnected);
		}
	}

	/**
	 * Yes opens the system Bluetooth settings with request code 1. No cancels the dialog.
	 */
	private void bluetoothSettings(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context)
				.setTitle(R.string.btsetTitle).setMessage(R.string.btsetMsg);

		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivityForResult(intent, 1);
			}
		}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();
	}

}
