/*
 * Drives the control screen for one speaker device, chosen by the "devAddr" extra of the launching
 * intent and looked up in the shared BtAppService.items list. onCreate sizes views against a
 * 480x800 reference screen and wires buttons that send device commands through BtCommenClass. It
 * also builds three tabs. The device's replies arrive as broadcasts, which mReceiver routes to
 * handler methods that redraw buttons and reopen the flowCtrl gate. The shared
 * BtCommenClass.soloStartFlag blocks navigation and several buttons while the solo sequence runs;
 * shaking the phone or tapping the solo image starts that sequence, and a horizontal fling opens
 * the previous or next device's screen.
 */
package com.garlelio.ui;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class BtOperateBt3511Activity extends TabActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * Holds the Master, Source and More pages; onCreate shows it when the speaker is on, and the
	 * handlers hide it when the speaker is reported off or the link fails or drops.
	 */
	private TabHost TabHost_tab;

	private Button Button_rename;
	private ImageButton ImgBtnBack;

	private ImageButton ImageButton_Plus;
	private ImageButton ImageButton_Minus;
	private ImageButton ImageButton_Plus_High;
	private ImageButton ImageButton_Minus_High;
	private ImageButton ImageButton_Plus_Low;
	private ImageButton ImageButton_Minus_Low;

	private ImageButton ImageButton_Nor;
	private ImageButton ImageButton_Jaz;
	private ImageButton ImageButton_Roc;
	private ImageButton ImageButton_Cla;

	/**
	 * Source selectors: the one showing its "_touch" image marks the active input, and the
	 * handlers reset the others to their plain images whenever the source changes.
	 */
	private ImageButton BtnBT;
	private ImageButton BtnAux35_1;
	private ImageButton BtnCoaxial;
	private ImageButton BtnAux35_2;

	private ImageButton ImageButton_partnerShip;
	private ImageButton ImageButton_speaker;
	private ImageButton ImageButton_VirtualSurround;
	private ImageButton ImageButton_VirtualBass;

	private ImageView ImageView_soundbar;
	private ImageView ImageView_solo;
	private LinearLayout LinearLayout_playBar;

	private TextView SourceStr, TextView_message;

	private TextView TextView_source;
	private TextView TextView_more;
	private TextView TextView_deviceName;
	private TextView TextView_volume;
	private TextView TextView_treble;
	private TextView TextView_bass;
	private TextView TextView_eq;
	private TextView TextView_conMsg;

	/**
	 * The running solo frame animation, or null when none runs; the delayed task in
	 * soloAnimationStart compares against it to tell whether its own run is still the current one.
	 */
	private AnimationDrawable AnimationDrawable_solo;
	private AnimationDrawable AnimationDrawable_bomb;

	/**
	 * Device address from the intent extra; it is the key for every command sent and for filtering
	 * incoming broadcasts.
	 */
	private String devAddress;

	/**
	 * Entry of BtAppService.items for devAddress, shared with other code that updates fields such
	 * as speaker, a2dpConn and audioSource; it stays null when the lookup fails, and then onCreate
	 * wires no controls and the receiver drops broadcasts for this device.
	 */
	private BtDeviceData curBtDev;
	/**
	 * Static, so the last bound interface is shared by every instance of this screen; set and
	 * cleared only by the osc connection callbacks.
	 */
	private static IBtMediaPlaybackService mService = null;

	/**
	 * Gate that admits one device command per window: gated click handlers set it false and post
	 * runNable to reopen it 5000 ms later, while any broadcast for this device reopens it at once
	 * and cancels the pending runnable. Volume buttons do not check it.
	 */
	private boolean flowCtrl = true;
	private Handler flowCtrlHdl = new Handler();
	/**
	 * Reopens the gate when no reply has arrived within the delay passed to postDelayed.
	 */
	private Runnable runNable = new Runnable() {
		public void run() {
			if (flowCtrl == false) {
				flowCtrl = true;
			}
		}
	};

	private GestureDetector detector;

	private SensorManager sm;
	/**
	 * Previous accelerometer reading, kept so each event can measure the change since the last
	 * one; starting at zero, the first event measures against a zero vector.
	 */
	private float bx = 0;
	private float by = 0;
	private float bz = 0;

	/**
	 * Screen size in pixels, used to scale layout values written for a 480x800 reference screen.
	 */
	private int width, height;

	/**
	 * Playback controller; it gets the service in onServiceConnected and is paused or resumed by
	 * the solo sequence and by source changes.
	 */
	private PlayerControler pc = new PlayerControler();

	@Override
	public void onDestroy() {
		// Undoes what onCreate set up, namely the service binding, the controller registration and
		// the broadcast receiver, and then releases the player kept in BtCommenClass.mp and clears
		// it so no reference to it remains.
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
	public void onStop() {
		super.onStop();
		// onResume registers the accelerometer listener, so it is removed here, which stops shakes
		// from starting the solo sequence while the screen is not visible.
		sm.unregisterListener(myAccelerometerListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Asks the playback controller to queue its next refresh, passing 500 as the delay.
		pc.queueNextRefresh(500);
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the adapter off, a dialog offers to quit or to turn Bluetooth on; this check
		// repeats on every resume.
		if (!BtAppUtils.isBtOn()) {
			OpenBluetooth(BtOperateBt3511Activity.this);
		}
		// A2DP may have dropped while the screen was paused, so the play bar and the plain
		// Bluetooth image are restored here.
		if (curBtDev != null && curBtDev.a2dpConn == false) {
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnBT.setImageResource(R.drawable.bluetooth);
		}
		// The sensor is registered only when the device was found, matching the case in which
		// onCreate wired the controls.
		if (curBtDev != null)
			sm.registerListener(myAccelerometerListener,
					sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		// Reopens the gate so that a window left closed during the pause does not swallow the
		// first tap.
		flowCtrl = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		HideStatusBar();
		setContentView(R.layout.dev_bt3511_activity);
		width = BtOperateBt3511Activity.this.getWindowManager()
				.getDefaultDisplay().getWidth();
		// Height comes from a BtCommenClass helper, while width is read from the default display.
		height = BtCommenClass.getScreenHeight(BtOperateBt3511Activity.this);

		/* 绑定到插放服务 */
		token = BtAppUtils.bindToService(this, osc);
		
		// 挂接事件接收处理函数
		IntentFilter filter = new IntentFilter();
		// These action strings must match the ones the sending side broadcasts; each broadcast
		// also carries a "devAddr" extra, which mReceiver checks.
		filter.addAction("LDP connected");
		filter.addAction("LDP disconnected");
		filter.addAction("LDP connect failed");
		filter.addAction("speaker state change");
		filter.addAction("A2DP state change");
		this.registerReceiver(mReceiver, filter);

		ImgBtnBack = (ImageButton) findViewById(R.id.ImageButton_bt3511back);
		ImgBtnBack.setBackgroundResource(R.drawable.back_big);

		TextView_deviceName = (TextView) findViewById(R.id.TextView_bt3511_name);
		TextView_deviceName.setTextSize(BtInfoView.strFontSize(width, height) + 8);
		Button_rename = (Button) findViewById(R.id.Button_bt3511rename);
		Button_rename.setBackgroundResource(R.drawable.rename_button);
		Button_rename.setText(R.string.rename);
		Button_rename.setTextColor(Color.WHITE);

		ImageButton_speaker = (ImageButton) findViewById(R.id.ImageButton_operate_bt3511_speaker);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) ImageButton_speaker.getLayoutParams();
		// Margins scale linearly from the 480x800 reference; on a 720x1280 screen the top margin
		// is 1280*290/800 = 464 and the left margin is 720*8/480 = 12, with integer division
		// truncating any fraction.
		lp1.topMargin = height * 290 / 800;
		lp1.leftMargin = width * 8 / 480;
		ImageButton_speaker.setLayoutParams(lp1);
		

		ImageView_soundbar = (ImageView) findViewById(R.id.ImageView_product_soundbar);
		RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) ImageView_soundbar.getLayoutParams();
		lp5.height = height * 50 / 800;
		lp5.width = width * 280 / 480;
		ImageView_soundbar.setLayoutParams(lp5);

		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_bomb3511);
		RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		lp6.leftMargin = width * 150 / 480;
		lp6.topMargin = height * 204 / 800;
		layout.setLayoutParams(lp6);

		TextView_conMsg = (TextView) findViewById(R.id.TextView_bt3511_partnership);
		TextView_conMsg.setTextSize(BtInfoView.strFontSize(width, height));
		ImageButton_partnerShip = (ImageButton) findViewById(R.id.ImageButton_bt3511partnership);
		
		LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) ImageButton_partnerShip.getLayoutParams();
		// An 80x80 reference button becomes 120 wide and 128 high on a 720x1280 screen, so the
		// aspect ratio follows the screen rather than staying square.
		lp4.height = height * 80 / 800;
		lp4.width = width * 80 / 480;
		ImageButton_partnerShip.setLayoutParams(lp4);

		ImageView_solo = (ImageView) findViewById(R.id.ImageView_bt3511solo);
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) ImageView_solo.getLayoutParams();
		lp3.height = height * 90 / 800;
		lp3.width = width * 90 / 480;
		lp3.topMargin = height * 85 / 800;
		ImageView_solo.setLayoutParams(lp3);

		LinearLayout_playBar = (LinearLayout) findViewById(R.id.playerLayout);

		detector = new GestureDetector(this);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		// The address comes from the "devAddr" extra, which the fling handlers and the back
		// actions here also set when they open a device screen.
		Bundle rec = this.getIntent().getExtras();
		devAddress = rec.getString("devAddr");
		// A result of -1 means the address is not in the list; then none of the controls below get
		// listeners, no tabs are added, and curBtDev stays null.
		int id = BtAppService.findIdByBDAdress(devAddress);
		if (id != -1) {
			// Records which entry is current in the shared service state.
			BtAppService.curDevIdx = id;
			curBtDev = BtAppService.items.get(id);
			TextView_deviceName.setText(curBtDev.devName);

			ImageButton_Plus = (ImageButton) findViewById(R.id.bt3511Button_plus);
			ImageButton_Minus = (ImageButton) findViewById(R.id.bt3511Button_minus);
			ImageButton_Plus_High = (ImageButton) findViewById(R.id.bt3511Button_plus_high);
			ImageButton_Minus_High = (ImageButton) findViewById(R.id.bt3511Button_minus_high);
			ImageButton_Plus_Low = (ImageButton) findViewById(R.id.bt3511Button_plus_low);
			ImageButton_Minus_Low = (ImageButton) findViewById(R.id.bt3511Button_minus_low);

			ImageButton_Nor = (ImageButton) findViewById(R.id.Button_bt3511nor);
			ImageButton_Jaz = (ImageButton) findViewById(R.id.Button_bt3511jaz);
			ImageButton_VirtualSurround = (ImageButton) findViewById(R.id.Button_bt3511VirtualSurround);
			ImageButton_VirtualBass = (ImageButton) findViewById(R.id.Button_bt3511VirtualBass);
			ImageButton_Cla = (ImageButton) findViewById(R.id.Button_bt3511cla);
			ImageButton_Roc = (ImageButton) findViewById(R.id.Button_bt3511roc);

			BtnBT = (ImageButton) findViewById(R.id.bt3511Button_Bluetooth);
			BtnAux35_1 = (ImageButton) findViewById(R.id.bt3511Button_auxin1);
			BtnAux35_2 = (ImageButton) findViewById(R.id.bt3511Button_auxin2);
			BtnCoaxial = (ImageButton) findViewById(R.id.bt3511Button_coaxial3);
			
			SourceStr = (TextView) findViewById(R.id.TextView_bt3511_speaker_source_display);
			SourceStr.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_message = (TextView) findViewById(R.id.TextView_bt3511_speaker_message);
			TextView_message.setTextSize(BtInfoView.strFontSize(width, height));

			TextView_volume = (TextView) findViewById(R.id.TextView_bt3511_volume);
			TextView_volume.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_treble = (TextView) findViewById(R.id.TextView_bt3511_treble);
			TextView_treble.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_bass = (TextView) findViewById(R.id.TextView_bt3511_bass);
			TextView_bass.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_eq = (TextView) findViewById(R.id.TextView_bt3511_eq);
			TextView_eq.setTextSize(BtInfoView.strFontSize(width, height));

			// Volume, treble and bass steps skip the flowCtrl gate, so each tap sends a command at
			// once.
			ImageButton_Plus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BtCommenClass.volUp(devAddress);
				}
			});

			ImageButton_Minus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BtCommenClass.volDown(devAddress);
				}
			});

			ImageButton_Plus_High.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BtCommenClass.highVolUp(devAddress);
				}
			});

			ImageButton_Minus_High.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BtCommenClass.highVolDown(devAddress);
				}
			});

			ImageButton_Plus_Low.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BtCommenClass.lowVolUp(devAddress);
				}
			});

			ImageButton_Minus_Low.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BtCommenClass.lowVolDown(devAddress);
				}
			});

			// Gated pattern: the first tap closes the gate and schedules its reopening after 5000
			// ms, and any further taps are dropped until a reply broadcast or the timer reopens
			// it. The preset highlight changes only when the "EQ-..." reply arrives.
			ImageButton_Nor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.nor(devAddress);
					}
				}
			});

			ImageButton_Jaz.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.jaz(devAddress);
					}
				}
			});

			// Chooses close or open from the cached masterVs; the button image follows only the
			// "VS-ON" and "VS-OFF" replies.
			ImageButton_VirtualSurround.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						if (curBtDev.masterVs == true) {
							BtCommenClass.vsClose(devAddress);
						} else {
							BtCommenClass.vsOpen(devAddress);
						}
					}
				}
			});

			ImageButton_VirtualBass.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						if (curBtDev.masterVb == true) {
							BtCommenClass.vbClose(devAddress);
						} else {
							BtCommenClass.vbOpen(devAddress);
						}
					}
				}
			});

			ImageButton_Cla.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.cla(devAddress);
					}
				}
			});

			ImageButton_Roc.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.roc(devAddress);
					}
				}
			});

			TextView_source = (TextView) findViewById(R.id.TextView_bt3511_speaker_source);
			TextView_source.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_source.setText(R.string.speaker_source);

			BtnBT.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends only when Bluetooth is not already the active, connected source, so
					// tapping the active connected source does nothing; it is also blocked during
					// solo.
					if ((curBtDev.audioSource != BtDeviceData.SOURCE_BT || curBtDev.a2dpConn == false)
							&& flowCtrl == true && BtCommenClass.soloStartFlag == false) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.bluetooth(devAddress);
					}
				}
			});

			BtnAux35_1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Skipped when AUX1 is already the source; unlike the Bluetooth button this
					// check ignores soloStartFlag.
					if (curBtDev.audioSource != BtDeviceData.SOURCE_AUX1 && flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.aux1(devAddress);
					}
				}
			});

			BtnAux35_2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (curBtDev.audioSource != BtDeviceData.SOURCE_AUX2 && flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.aux2(devAddress);
					}
				}
			});

			BtnCoaxial.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (curBtDev.audioSource != BtDeviceData.SOURCE_COAXIAL && flowCtrl == true) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.coaxial(devAddress);
					}
				}
			});

			TextView_more = (TextView) findViewById(R.id.TextView_more);
			TextView_more.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_more.setText(R.string.speaker_more);

			// 按钮初始化
			initAudioEQMode(curBtDev.audioEq);

			if (curBtDev.masterVb == true) {
				ImageButton_VirtualBass.setImageResource(R.drawable.vb_touch);
			}

			if (curBtDev.masterVs == true) {
				ImageButton_VirtualSurround.setImageResource(R.drawable.vs_touch);
			}

			// Both calls rely on the views looked up above, so they must run after those
			// findViewById calls.
			initAudioSourceMode();
			initDevConnSt();

			// -----------------TabHost-----------------------------------

			if (curBtDev.speaker) {
				ImageButton_speaker.setImageResource(R.drawable.standby_on);
				TabHost_tab = getTabHost();
				TabHost_tab.setVisibility(View.VISIBLE);
			} else {
				TabHost_tab = getTabHost();
			}

			// The tab host height is 240 of 800, so it is 384 on a 1280-high screen.
			LinearLayout.LayoutParams lp7 = (LinearLayout.LayoutParams) TabHost_tab.getLayoutParams();
			lp7.height = height * 240 / 800;
			lp7.leftMargin = width * 3 / 480;
			lp7.rightMargin = width * 3 / 480;
			TabHost_tab.setLayoutParams(lp7);

			// ---------------Master Tab--------------------------------------------------
			TextView tv = new TextView(BtOperateBt3511Activity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new RelativeLayout.LayoutParams(width * 280 / 800, height * 90 / 1280));
			tv.setTextColor(Color.parseColor("#f4d98c"));
			tv.setText(R.string.Master);
			tv.setTextSize(BtInfoView.strFontSize(width, height));

			// add tabs; the tag can be any String, the indicator is the TextView set above
			TabHost_tab.addTab(TabHost_tab
					.newTabSpec("tab_test1")
					.setIndicator(tv)
					.setContent(R.id.RelativeLayout_operatebt3511_master));

			// -------------------------------Source Tab----------------------------------------
			TextView tv1 = new TextView(BtOperateBt3511Activity.this);
			tv1.setGravity(Gravity.CENTER);
			tv1.setLayoutParams(new RelativeLayout.LayoutParams(width * 240 / 800, height * 90 / 1280));
			tv1.setTextColor(Color.parseColor("#f4d98c"));
			tv1.setText(R.string.Source);
			tv1.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab
					.addTab(TabHost_tab
							.newTabSpec("tab_test2")
							.setIndicator(tv1)
							.setContent(
									R.id.LinearLayout_operateBT3511_source));

			// ---------------------------------MoreTab----------------------------------------------------
			TextView tv2 = new TextView(BtOperateBt3511Activity.this);
			tv2.setGravity(Gravity.CENTER);
			tv2.setLayoutParams(new RelativeLayout.LayoutParams(width * 220 / 800, height * 90 / 1280));
			tv2.setTextColor(Color.parseColor("#f4d98c"));
			tv2.setText(R.string.More);
			tv2.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab
					.addTab(TabHost_tab
							.newTabSpec("tab_test3")
							.setIndicator(tv2)
							.setContent(
									R.id.RelativeLayout_operatebt3511_more));
			TabHost_tab.setBackgroundResource(R.drawable.master_background);
			TabHost_tab.setCurrentTabByTag("tab_test1");
			// 设置背景为透明

			TabWidget tw = this.getTabWidget();
			// Makes each indicator's background transparent so that the per-tab background image
			// set on the tab host shows through.
			for (int i = 0; i < tw.getChildCount(); i++) {
				tw.getChildAt(i).setBackgroundResource(R.drawable.alpha);
			}

			// Swaps the tab host background to match the selected tab; unknown tags leave it
			// unchanged.
			TabHost_tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					if (tabId.equals("tab_test1")) {
						TabHost_tab
								.setBackgroundResource(R.drawable.master_background);
					} else if (tabId.equals("tab_test2")) {
						TabHost_tab
								.setBackgroundResource(R.drawable.source_background);
					} else if (tabId.equals("tab_test3")) {
						TabHost_tab
								.setBackgroundResource(R.drawable.more_background);
					}
				}
			});

			ImgBtnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaving is blocked while solo runs; otherwise this returns to the search
					// screen with the same address and finishes this one.
					if (BtCommenClass.soloStartFlag == false) {
						ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
						Intent intent = new Intent();
						intent.setClass(BtOperateBt3511Activity.this,
								BtSearchBluDevActivity.class);
						intent.putExtra("devAddr", devAddress);
						startActivity(intent);
						finish();
					}
				}
			});

			Button_rename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Button_rename.setBackgroundResource(R.drawable.rename_button_touch);
					// Shows the rename dialog; see setDeviceName for how the label is refreshed.
					setDeviceName();// 重命名
				}
			});

			ImageButton_partnerShip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (BtCommenClass.soloStartFlag == false) {
						LDPConnOrDisc();
					}
				}
			});

			ImageView_solo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (BtCommenClass.soloStartFlag == false) {
						soloStart();
					}
				}
			});

			ImageButton_speaker.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles power only when the link is connected, picking close or open from
					// the cached speaker flag; when not connected it shows a short toast instead.
					if (curBtDev.connStatus == BtDeviceData.CONNECT) {
						if (flowCtrl == true
								&& BtCommenClass.soloStartFlag == false) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							if (curBtDev.speaker) {
								BtCommenClass.speakerClose(devAddress);
							} else {
								BtCommenClass.speakerOpen(devAddress);
							}
						}
					} else {
						Toast.makeText(BtOperateBt3511Activity.this, "蓝牙没有连接上",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/** * 蓝牙连接或断开 */
	public void LDPConnOrDisc() {
		// LDPST works as a busy flag: this method sets it, and while it is true calls return
		// without doing anything. The outcome arrives as an "LDP connected", "LDP connect failed"
		// or "LDP disconnected" broadcast.
		if (curBtDev.LDPST == false) {
			curBtDev.LDPST = true;
			if (curBtDev.connStatus == BtDeviceData.CONNECT) {
				// 断开
				BtAppUtils.disconnectFromServer(devAddress);
			} else {
				// 连接
				bombAnimationStart();
				// On a connect attempt the bomb animation, a short sound and the "Connecting" text
				// give feedback until the reply broadcast arrives.
				BtCommenClass.PlayMusic(this, R.raw.di, true);
				TextView_conMsg.setText(R.string.Connecting);
				BtAppUtils.startConnectSocketClt(devAddress);
			}
		}
	}

	/** * 点击Solo开始 */
	public void soloStart() {
		// flag stays true when work is still needed and the animation must run. soloStartFlag is
		// set first so the other controls close straight away.
		boolean flag = true;
		BtCommenClass.soloStartFlag = true;
		// Each branch starts the next missing step: connect the link, turn the speaker on, or
		// select the Bluetooth source. The matching reply handlers (handleLDPConned,
		// handleSpeakerSTChange, handleSAudioStChange) carry the chain on and end the animation.
		// If LDPST is already true, LDPConnOrDisc does nothing, and the 12000 ms timeout in
		// soloAnimationStart then clears the flag.
		if (BtDeviceData.CONNECT == curBtDev.connStatus) {
			if (curBtDev.speaker) {
				if (curBtDev.a2dpConn) {
					flag = false;
				} else {
					BtCommenClass.bluetooth(devAddress);
				}
			} else {
				BtCommenClass.speakerOpen(devAddress);
			}
		} else {
			LDPConnOrDisc();
		}

		if (flag) {
			pc.doPause();
			soloAnimationStart();
		} else {
			// Already connected with speaker on and A2DP up: when nothing plays, the clip plays,
			// and 3000 ms later playback resumes and the animation stops. When music is already
			// playing, it only ends the run, which clears soloStartFlag.
			if(!pc.isPlay()){
				BtCommenClass.PlayMusic(BtOperateBt3511Activity.this,R.raw.moon,false);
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
	}

	public void setDeviceName() {
		BtRenameDialog dialog = new BtRenameDialog(
				BtOperateBt3511Activity.this, R.style.BtRenameDialog,
				devAddress);
		dialog.setCanceledOnTouchOutside(true);
		// Only a result of 0 refreshes the label, and it reads the name from curBtDev.devName.
		int ret = dialog.showDialog();
		if (ret == 0) {
			TextView_deviceName.setText(curBtDev.devName);
		}
	}

	// 滑动事件部分
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the gesture detector, whose callbacks are the
		// methods below.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (BtCommenClass.soloStartFlag == false) {
			// Left swipe (start x minus end x above 30 px, horizontal speed above 200) opens the
			// next device. The modulo wraps: with 3 devices and the current index 2, it picks
			// (2+1)%3 = 0, the first. The screen class is chosen from that device's devType.
			if ((e1.getX() - e2.getX()) > snsConstant.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent = new Intent();

				int index = BtAppService.findIdByBDAdress(devAddress);
				index += 1;
				switch (BtAppService.items.get(index % BtAppService.getCount()).devType) {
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
				intent.putExtra("devAddr", BtAppService.items.get(index%BtAppService.getCount()).devAddress);
				
				startActivity(intent);
				finish();
				// The transition override follows startActivity and finish so that it applies to
				// this switch.
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			} else if ((e2.getX() - e1.getX()) > snsConstant
					.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent = new Intent();

				int index = BtAppService.findIdByBDAdress(devAddress);
				// Right swipe opens the previous device; an index of 0 with 3 devices becomes -1,
				// and adding the count gives 2, the last one.
				--index;
				if (index < 0) {
					index += BtAppService.getCount();
				}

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
				intent.putExtra("devAddr", BtAppService.items.get(index%BtAppService.getCount()).devAddress);
				
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
		// Returns true whether or not a swipe matched, and does nothing at all while solo runs.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private void HideStatusBar() {
		// Asks for a window without a title bar and for the context-menu feature; both calls must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = false;
		// Handles only the first back press, not auto-repeats, and does the same as the on-screen
		// back button; it returns true to consume the key. Other keys, repeats, and back during
		// solo return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (BtCommenClass.soloStartFlag == false) {
				ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
				Intent intent = new Intent();
				intent.setClass(BtOperateBt3511Activity.this,
						BtSearchBluDevActivity.class);
				intent.putExtra("devAddr", devAddress);
				startActivity(intent);
				finish();
				returnVal = true;
			}

		}
		return returnVal;
	}

	public void OpenBluetooth(Context context) {
		// Two choices: the positive button turns Bluetooth off and kills this process, and the
		// negative button asks the system to enable the adapter, or only logs when it is already
		// on.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("您的蓝牙被关闭，退出程序或打开电源??");
		builder.setTitle("提示");

		builder.setPositiveButton("退出程序",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// close bluetooth
						BtAppUtils.turnBtOff();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

		builder.setNegativeButton("打开电源",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!BtAppUtils.isBtOn()) {
							dialog.dismiss();
							// open bluetooth
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// The outcome comes back through onActivityResult.
							startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);
						} else {
							BtCommenClass.Log(BtOperateBt3511Activity.this,
									"蓝牙电源已打开!");
						}
					}

				});

		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // Only resultCode is checked, so a RESULT_OK from any request, including the settings
		  // screen opened with request code 1, logs the same message.
		  switch (resultCode) {   
          case Activity.RESULT_OK:
        	 BtCommenClass.Log(BtOperateBt3511Activity.this, "蓝牙电源打开!");
              break;   
          default:   
              break;   
          }   
	}

	private void initAudioEQMode(int mode) {
		// Highlights the preset stored in curBtDev.audioEq; a value matching no case highlights
		// nothing.
		switch (curBtDev.audioEq) {
		case BtDeviceData.AUDIO_MASTER_NOR:
			ImageButton_Nor.setImageResource(R.drawable.nor_touch);
			break;
		case BtDeviceData.AUDIO_MASTER_JAZ:
			ImageButton_Jaz.setImageResource(R.drawable.jaz_touch);
			break;
		case BtDeviceData.AUDIO_MASTER_CLA:
			ImageButton_Cla.setImageResource(R.drawable.cla_touch);
			break;
		case BtDeviceData.AUDIO_MASTER_ROC:
			ImageButton_Roc.setImageResource(R.drawable.roc_touch);
			break;
		}
	}

	private void initAudioSourceMode() {
		switch (curBtDev.audioSource) {
		case BtDeviceData.SOURCE_BT:
			// Bluetooth counts as active only while A2DP is connected; otherwise the texts are
			// cleared and the play bar is hidden. The AUX and coaxial cases leave the play bar as
			// it is.
			if (curBtDev.a2dpConn) {
				BtnBT.setImageResource(R.drawable.bluetooth_touch);
				SourceStr.setText(R.string.source_bt);
				TextView_message.setText(R.string.msg_bt);
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			} else {
				BtnBT.setImageResource(R.drawable.bluetooth);
				SourceStr.setText("");
				TextView_message.setText("");
				LinearLayout_playBar.setVisibility(View.INVISIBLE);
			}
			break;
		case BtDeviceData.SOURCE_AUX1:
			BtnAux35_1.setImageResource(R.drawable.aux_in_1_touch);
			SourceStr.setText(R.string.source_auxin1);
			TextView_message.setText(R.string.msg_auxin1);
			break;
		case BtDeviceData.SOURCE_COAXIAL:
			BtnCoaxial.setImageResource(R.drawable.coaxial_3_touch);
			SourceStr.setText(R.string.source_coaxial);
			TextView_message.setText(R.string.msg_coaxial);
			break;
		case BtDeviceData.SOURCE_AUX2:
			BtnAux35_2.setImageResource(R.drawable.aux_in_2_touch);
			SourceStr.setText(R.string.source_auxin2);
			TextView_message.setText(R.string.msg_auxin2);
			break;
		}
	}

	private void initDevConnSt() {
		// Sets the connection image, partnership icon and status text from connStatus, as read
		// when the screen is created.
		if (BtDeviceData.CONNECT == curBtDev.connStatus) {
			ImageView_soundbar
					.setImageResource(R.drawable.product_soundbar_pairing_connected);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect); // 配对
			TextView_conMsg.setText(R.string.Connected);
		} else {
			ImageView_soundbar
					.setImageResource(R.drawable.product_soundbar_pairing_disconnect);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb); // 配对
			TextView_conMsg.setText(R.string.Disconnected);
		}
	}

	private void handleLDPConned() {
		// Ends the connecting animation, shows the connected state and returns to the Master tab.
		bombAnimationStop();
		ImageView_soundbar.setImageResource(R.drawable.product_soundbar_pairing_connected);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect); // 配对
		TextView_conMsg.setText(R.string.Connected);

		TabHost_tab.setCurrentTabByTag("tab_test1");
		// After 3000 ms, if solo is still running, this continues the chain: it stops the
		// animation when the speaker and A2DP are ready, otherwise requests the Bluetooth source
		// or turns the speaker on, and the next reply carries on.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (BtCommenClass.soloStartFlag) {
					if (curBtDev.speaker) {
						if (curBtDev.a2dpConn) {
							soloAnimationStop();
						} else {
							BtCommenClass.bluetooth(devAddress);
						}
					} else {
						BtCommenClass.speakerOpen(devAddress);
					}

				}
			}
		}, 3000);

		// Preferences named "itcast" store one boolean per device address; until the entry is
		// true, each successful connection shows the auto-connect prompt.
		SharedPreferences shared = getSharedPreferences("itcast", Context.MODE_PRIVATE);
		boolean autoConn = shared.getBoolean(curBtDev.devAddress, false);
		if (!autoConn) {
			// 弹出提示是否自动连接
			BtCommenClass.dialog(BtOperateBt3511Activity.this, devAddress);
		}
	}

	private void handleLDPConnFail() {
		// A failed connection hides the tabs, shows the standby and disconnected images, and ends
		// any solo run so soloStartFlag is cleared.
		bombAnimationStop();
		ImageView_soundbar
				.setImageResource(R.drawable.product_soundbar_pairing_disconnect);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		TabHost_tab.setVisibility(View.INVISIBLE);
		TextView_conMsg.setText(R.string.Disconnected);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb); // 配对
		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	private void handleLDPDisced() {
		// After a disconnect the device state is unknown, so every preset, effect and source
		// button goes back to its plain image, and the tabs and play bar are hidden.
		bombAnimationStop();
		ImageView_soundbar
				.setImageResource(R.drawable.product_soundbar_pairing_disconnect);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		TabHost_tab.setVisibility(View.INVISIBLE);
		LinearLayout_playBar.setVisibility(View.INVISIBLE);
		TextView_conMsg.setText(R.string.Disconnected);

		ImageButton_Jaz.setImageResource(R.drawable.jaz);
		ImageButton_Roc.setImageResource(R.drawable.roc);
		ImageButton_Cla.setImageResource(R.drawable.cla);
		ImageButton_Nor.setImageResource(R.drawable.nor);

		ImageButton_VirtualBass.setImageResource(R.drawable.vb);
		ImageButton_VirtualSurround.setImageResource(R.drawable.vs);
		BtnAux35_2.setImageResource(R.drawable.aux_in_2);
		BtnCoaxial.setImageResource(R.drawable.coaxial_3);
		BtnAux35_1.setImageResource(R.drawable.aux_in_1);
		BtnBT.setImageResource(R.drawable.bluetooth);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb); // 配对
		// Ending the run clears soloStartFlag so the back, fling and partnership controls work
		// again.
		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	/**
	 * Fling thresholds: the distance in pixels and the speed in pixels per second, as
	 * GestureDetector reports velocity.
	 */
	public class SnsConstant {
		private static final int FLING_MIN_DISTANCE = 30;
		private static final int FLING_MIN_VELOCITY = 200;

		public int getFlingMinDistance() {
			return FLING_MIN_DISTANCE;
		}

		public int getFlingMinVelocity() {
			return FLING_MIN_VELOCITY;
		}

	}

	private void handleSpeakerSTChange(Bundle bundle) {
		// The "SpeakerOn" extra carries one state word; values not matched below are ignored.
		String Speaker_State = bundle
				.getString("SpeakerOn");
		if (Speaker_State.equals("on")) { // 喇叭开
			ImageButton_speaker.setImageResource(R.drawable.standby_on);
			TabHost_tab.setVisibility(View.VISIBLE);
			// The play bar is shown only when Bluetooth is the current source.
			if (curBtDev.audioSource == BtDeviceData.SOURCE_BT) {
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			}

			// During solo with A2DP already up, the clip plays and the animation stops at 1000 ms,
			// and playback resumes at 4000 ms. Without A2DP it requests the Bluetooth source, and
			// A2DP_CONN_SUCC continues the chain.
			if (BtCommenClass.soloStartFlag) {
				if (curBtDev.a2dpConn) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							BtCommenClass.PlayMusic(BtOperateBt3511Activity.this,
									R.raw.moon, false);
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
			}

		} else if (Speaker_State.equals("off")) {
			ImageButton_speaker.setImageResource(R.drawable.standby_off);
			TabHost_tab.setVisibility(View.INVISIBLE);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			// Turning off drops the A2DP link and pauses playback, unless musicPause finds another
			// device holding A2DP.
			BtCommenClass.diconnA2dp(devAddress);
			musicPause();
		} else if (Speaker_State.equals("EQ-CLA")) {
			// Each "EQ-..." reply highlights exactly one preset and resets the other three.
			ImageButton_Cla.setImageResource(R.drawable.cla_touch);
			ImageButton_Roc.setImageResource(R.drawable.roc);
			ImageButton_Nor.setImageResource(R.drawable.nor);
			ImageButton_Jaz.setImageResource(R.drawable.jaz);
		} else if (Speaker_State.equals("EQ-JAZ")) {
			ImageButton_Jaz.setImageResource(R.drawable.jaz_touch);
			ImageButton_Roc.setImageResource(R.drawable.roc);
			ImageButton_Nor.setImageResource(R.drawable.nor);
			ImageButton_Cla.setImageResource(R.drawable.cla);
		} else if (Speaker_State.equals("EQ-NOR")) {
			ImageButton_Nor.setImageResource(R.drawable.nor_touch);
			ImageButton_Roc.setImageResource(R.drawable.roc);
			ImageButton_Jaz.setImageResource(R.drawable.jaz);
			ImageButton_Cla.setImageResource(R.drawable.cla);
		} else if (Speaker_State.equals("EQ-ROC")) {
			ImageButton_Roc.setImageResource(R.drawable.roc_touch);
			ImageButton_Nor.setImageResource(R.drawable.nor);
			ImageButton_Jaz.setImageResource(R.drawable.jaz);
			ImageButton_Cla.setImageResource(R.drawable.cla);
		} else if (Speaker_State.equals("BT")) {

		} else if (Speaker_State.equals("AUX1")) {
			// Switching to a wired input hides the play bar and drops A2DP. "BT" changes nothing
			// here, because the Bluetooth highlight is set by A2DP_CONN_SUCC in
			// handleSAudioStChange.
			BtnAux35_1.setImageResource(R.drawable.aux_in_1_touch);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnCoaxial.setImageResource(R.drawable.coaxial_3);
			BtnAux35_2.setImageResource(R.drawable.aux_in_2);

			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			SourceStr.setText(R.string.source_auxin1);
			TextView_message.setText(R.string.msg_auxin1);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("COAXIAL")) {
			BtnCoaxial.setImageResource(R.drawable.coaxial_3_touch);
			BtnAux35_1.setImageResource(R.drawable.aux_in_1);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnAux35_2.setImageResource(R.drawable.aux_in_2);

			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			SourceStr.setText(R.string.source_coaxial);
			TextView_message.setText(R.string.msg_coaxial);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("AUX2")) {
			BtnAux35_2.setImageResource(R.drawable.aux_in_2_touch);
			BtnCoaxial.setImageResource(R.drawable.coaxial_3);
			BtnAux35_1.setImageResource(R.drawable.aux_in_1);
			BtnBT.setImageResource(R.drawable.bluetooth);

			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			SourceStr.setText(R.string.source_auxin2);
			TextView_message.setText(R.string.msg_auxin2);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("VB-ON")) {
			ImageButton_VirtualBass.setImageResource(R.drawable.vb_touch);
		} else if (Speaker_State.equals("VB-OFF")) {
			ImageButton_VirtualBass.setImageResource(R.drawable.vb);
		} else if (Speaker_State.equals("VS-ON")) {
			ImageButton_VirtualSurround.setImageResource(R.drawable.vs_touch);
		} else if (Speaker_State.equals("VS-OFF")) {
			ImageButton_VirtualSurround.setImageResource(R.drawable.vs);
		}
	}

	private void handleSAudioStChange(Bundle bundle) {
		// The "AUDIO_STATE_CHANGE" extra holds the A2DP result word; unmatched values change
		// nothing.
		String Speaker_State = bundle
				.getString("AUDIO_STATE_CHANGE");
		if (Speaker_State.equals("A2DP_CONN_SUCC")) {
			BtnBT.setImageResource(R.drawable.bluetooth_touch);
			BtnAux35_1.setImageResource(R.drawable.aux_in_1);
			BtnCoaxial.setImageResource(R.drawable.coaxial_3);
			BtnAux35_2.setImageResource(R.drawable.aux_in_2);

			LinearLayout_playBar.setVisibility(View.VISIBLE);
			SourceStr.setText(R.string.source_bt);
			TextView_message.setText(R.string.msg_bt);

			// Same timing as in handleSpeakerSTChange: the clip plays and the animation stops at
			// 1000 ms, and playback resumes at 4000 ms.
			if (BtCommenClass.soloStartFlag) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						BtCommenClass.PlayMusic(BtOperateBt3511Activity.this,
								R.raw.moon, false);
						soloAnimationStop();
					}
				}, 1000);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pc.doPlay();
					}
				}, 4000);
			}
		} else if (Speaker_State.equals("A2DP_CONN_FAIL")) {
			// A failed A2DP connection offers to open the system Bluetooth settings.
			bluetoothSettings(this);
		} else if (Speaker_State.equals("A2DP_CONN_EXIST")) {
			// A link that already exists needs no further step, so the solo run ends.
			if (BtCommenClass.soloStartFlag) {
				soloAnimationStop();
			}
		} else if (Speaker_State.equals("A2DP_DISC_SUCC")) {

		}
	}

	private void soloAnimationStart() {
		// Uses the frame animation from R.anim.moon as the image and starts it. The image's
		// drawable must be an AnimationDrawable for the cast to work.
		ImageView_solo.setImageResource(R.anim.moon);
		AnimationDrawable_solo = (AnimationDrawable) ImageView_solo
				.getDrawable();
		AnimationDrawable_solo.start();
		// The delayed task ends the run after 12000 ms only if this same drawable is still
		// current. Example: start at 0 s, stop at 5 s, start again at 6 s; at 12 s the first task
		// sees a different drawable and leaves the second run alone.
		final AnimationDrawable started = AnimationDrawable_solo;

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (AnimationDrawable_solo != started)
					return;
				BtCommenClass.soloStartFlag = false;
				if (AnimationDrawable_solo != null) {
					AnimationDrawable_solo.stop();
					AnimationDrawable_solo = null;
					ImageView_solo.setImageResource(R.drawable.moon);
				}
			}
		}, 12000);
	}

	private void soloAnimationStop() {
		// Clears soloStartFlag even when no animation is running, which is how the reply handlers
		// end a run.
		BtCommenClass.soloStartFlag = false;
		if (AnimationDrawable_solo != null) {
			AnimationDrawable_solo.stop();
			AnimationDrawable_solo = null;
			ImageView_solo.setImageResource(R.drawable.moon);
		}
	}

	private void bombAnimationStart() {
		// Same pattern as the solo animation; the frames come from R.anim.bomb, and every reply
		// handler for a connection attempt calls bombAnimationStop.
		ImageButton_partnerShip.setImageResource(R.anim.bomb);
		AnimationDrawable_bomb = (AnimationDrawable) ImageButton_partnerShip
				.getDrawable();
		AnimationDrawable_bomb.start();
	}

	private void bombAnimationStop() {
		if (AnimationDrawable_bomb != null) {
			AnimationDrawable_bomb.stop();
			AnimationDrawable_bomb = null;
		}
	}

	private void musicPause() {
		// Pauses only when no other device holds A2DP; the loop returns at the first other device
		// with a2dpConn set. Example: A (this one) and B both connected, so it returns at B with
		// no pause; with only A or none connected, it pauses.
		for (int i = 0; i < BtAppService.items.size(); i++) {
			if (BtAppService.items.get(i).a2dpConn) {
				if (!BtAppService.items.get(i).devAddress.equals(devAddress)) {
					return;
				}
			}
		}
		pc.doPause();
	}

	private void bluetoothSettings(Context context) {
		// "Yes" opens the system Bluetooth settings with request code 1, and the neutral button
		// only cancels the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(context)
				.setTitle(R.string.btsetTitle).setMessage(R.string.btsetMsg);

		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// 打开蓝牙设置页面
				Intent intent = new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				BtOperateBt3511Activity.this.startActivityForResult(intent, 1);
			}
		}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();
	}

	public SensorEventListener myAccelerometerListener = new SensorEventListener() {

		// 复写onSensorChanged方法
		public void onSensorChanged(SensorEvent event) {
			// The change is the sum of the absolute differences from the previous reading. Going
			// from (0, 9.8, 0) to (15, -5, 3) gives 15 + 14.8 + 3 = 32.8, which is above 24, while
			// a phone at rest gives about 9.8 on its first event.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float X_lateral = event.values[0];
				float Y_longitudinal = event.values[1];
				float Z_vertical = event.values[2];
				float speadX = X_lateral - bx;
				float speadY = Y_longitudinal - by;
				float speadZ = Z_vertical - bz;

				bx = X_lateral;
				by = Y_longitudinal;
				bz = Z_vertical;

				if (BtCommenClass.soloStartFlag == false
						&& Math.abs(speadX) + Math.abs(speadY)
								+ Math.abs(speadZ) > 24) {
					// Two strong shakes are needed: the first sets sensorFlag and clears it again
					// after 1000 ms, and a second shake while it is still set starts solo.
					if (BtCommenClass.sensorFlag == true) {
						soloStart();// 和solo可以用相同的动作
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

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Set in onCreate and passed back to unbindFromService in onDestroy.
	 */
	private BtAppUtils.BtServiceToken token;
	private SnsConstant snsConstant = new SnsConstant();

	/**
	 * Broadcasts carry a "devAddr" extra. For this device, the pending gate reopen is cancelled,
	 * the gate opens, and the action is dispatched. For any other device only "A2DP state change"
	 * matters: when that device's A2DP disconnect succeeds and exA2DPConnFlag is set, A2DP is
	 * connected to this device.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Bundle bundle = intent.getExtras();
			String dev_addr = bundle.getString("devAddr");
			if (dev_addr.equals(devAddress)) {
				// Ignores replies when the device lookup failed, because the handlers use curBtDev
				// and the views wired in onCreate.
				if (curBtDev == null)
					return;
				flowCtrlHdl.removeCallbacks(runNable);
				flowCtrl = true;
				if (action.equals("LDP connected")) {
					// 界面操作
					handleLDPConned();
				} else if (action.equals("LDP connect failed")) {
					handleLDPConnFail();
				} else if (action.equals("LDP disconnected")) {
					handleLDPDisced();
				} else if (action.equals("speaker state change")) {
					handleSpeakerSTChange(bundle);
				} else if (action.equals("A2DP state change")) {
					handleSAudioStChange(bundle);
				}
			} else {
				if (action.equals("A2DP state change")) {
					String Speaker_State = bundle
							.getString("AUDIO_STATE_CHANGE");
					if (Speaker_State.equals("A2DP_DISC_SUCC")) {
						if (BtCommenClass.exA2DPConnFlag == true) {
							BtCommenClass.connA2dp(devAddress);
						}
					}
				}
			}
		}
	};

	/**
	 * Stores the service's interface in the static mService and hands it to the controller; on
	 * disconnection only mService is cleared.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = IBtMediaPlaybackService.Stub.asInterface(obj);

			pc.registeControler(BtOperateBt3511Activity.this, mService);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};


}
