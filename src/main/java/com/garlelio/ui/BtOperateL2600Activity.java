/*
 * Drives the control screen for one speaker, chosen by the "devAddr" intent extra and looked up in
 * the shared BtAppService.items list. onCreate binds the playback service, registers a receiver
 * for device broadcasts, sizes views against a 480x800 reference screen and wires buttons that
 * send commands through BtCommenClass. Broadcasts for this device come back through the handle*
 * methods, which update the views and advance the "solo" sequence. That sequence is started by a
 * tap or a shake and holds the static BtCommenClass.soloStartFlag while it steps through connect,
 * speaker on, light on and A2DP. The flowCtrl gate allows one command per 5 s window or until the
 * device answers. Horizontal flings switch to the neighbouring device's screen.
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
import android.util.Log;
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

public class BtOperateL2600Activity extends TabActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * Static, so it is shared by every instance of this activity; osc sets it when the service
	 * binds and clears it when the service disconnects.
	 */
	private static IBtMediaPlaybackService mService = null;
	private TabHost TabHost_tab;

	private ImageButton ImgBtnBack;
	private TextView TextView_deviceName;
	private Button Button_rename;

	private TextView TextView_conMsg;
	private BtSeekBar BtSeekBar_light;
	private TextView TextView_lightGrade;

	private ImageButton ImageButton_light;
	private ImageButton ImageButton_minus;
	private ImageButton ImageButton_plus;
	private ImageButton ImageButton_speaker;

	private ImageButton ImageButton_partnerShip;
	private LinearLayout LinearLayout_playBar;
	private ImageView ImageView_solo;
	private ImageView ImageView_ledSpeaker;

	private AnimationDrawable AnimationDrawable_solo;
	private AnimationDrawable AnimationDrawable_bomb;

	private ImageButton ImgBtnStart;
	private ImageButton ImgBtnForward;
	private ImageButton ImgBtnBackward;
	private ImageButton BtnBT;
	private ImageButton BtnAux35;
	private ImageButton BtnUSB;

	private TextView TextView_source;
	private TextView TextView_display;
	private TextView TextView_message;
	private TextView TextView_volume;
	private TextView TextView_more;

	private BtDeviceData curBtDev;
	/**
	 * Set just before a device-reported light grade is written to the seek bar, so the seek bar
	 * listener can tell device updates from user drags.
	 */
	private boolean lightValFromDev = false;
	private int width;
	private int height;
	private String devAddress;
	private GestureDetector detector;
	private BtAppUtils.BtServiceToken token;

	/**
	 * True while a light-grade command may be sent. A finished drag clears it; lightFlowRunNable
	 * restores it after 500 ms, and a light-grade broadcast from the device restores it at once.
	 */
	private boolean lightFlowCtrl = true;
	private Handler lightFlowHdl = new Handler();
	private Runnable lightFlowRunNable = new Runnable() {
		@Override
		public void run() {
			if (!lightFlowCtrl) {
				lightFlowCtrl = true;
			}
		}
	};

	/**
	 * Command gate shared by every control button. Sending a command clears it and posts runNable
	 * for 5000 ms later. Any broadcast for this device cancels that post and reopens the gate at
	 * once, and onResume also reopens it.
	 */
	private boolean flowCtrl = true;
	private Handler flowCtrlHdl = new Handler();
	private Runnable runNable = new Runnable() {
		@Override
		public void run() {
			if (!flowCtrl) {
				flowCtrl = true;
			}
		}
	};

	private SensorManager sm;
	/**
	 * Previous accelerometer sample. It starts at zero, so the first event compares against the
	 * full gravity vector: a phone lying flat gives about (0, 0, 9.8), a sum of about 9.8, which
	 * stays under the shake threshold.
	 */
	private float bx = 0;
	private float by = 0;
	private float bz = 0;
	/**
	 * Gets the service interface in onServiceConnected; pause, play and isPlay calls below go
	 * through it.
	 */
	private PlayerControler pc = new PlayerControler();
	/**
	 * Holds the fling distance and speed thresholds used by onFling.
	 */
	private SnsConstant snsConstant = new SnsConstant();

	/**
	 * Binding callback for the playback service; the token from bindToService in onCreate is what
	 * onDestroy passes to unbind.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = IBtMediaPlaybackService.Stub.asInterface(obj);
			pc.registeControler(BtOperateL2600Activity.this, mService);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Detects a shake from the change between consecutive accelerometer samples and uses it to
	 * start the solo sequence.
	 */
	public SensorEventListener myAccelerometerListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent sensorEvent) {

			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// 判断晃动
				float X_lateral = sensorEvent.values[0];
				float Y_longitudinal = sensorEvent.values[1];
				float Z_vertical = sensorEvent.values[2];

				// Per-axis change since the last sample; the stored sample is then replaced so the
				// next event compares against this one.
				float speadX = X_lateral - bx;
				float speadY = Y_longitudinal - by;
				float speadZ = Z_vertical - bz;

				bx = X_lateral;
				by = Y_longitudinal;
				bz = Z_vertical;

				Log.d("jun", "2600 ");
				// Shake means the summed absolute changes exceed 24, for example deltas (10, -8,
				// 7) give 25. Shakes are ignored while a solo runs. The first strong shake only
				// sets sensorFlag and schedules its reset 1000 ms later; a second strong shake
				// inside that second starts the solo.
				if (!BtCommenClass.soloStartFlag
						&& ((Math.abs(speadX) + Math.abs(speadY) + Math
								.abs(speadZ)) > 24)) {
					if (BtCommenClass.sensorFlag) {
						Log.d("jun", "2600 true");

						soloStart();
					} else {
						Log.d("jun", "2600 false");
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

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Every action this receiver listens for carries a "devAddr" extra, which decides whether the
	 * event belongs to this screen.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			String dev_addr = bundle.getString("devAddr");

			// Events for this device are dropped if the lookup in onCreate failed. Otherwise any
			// of them cancels the pending gate reset and reopens flowCtrl, because the device has
			// answered.
			if (dev_addr.equals(devAddress)) {
				if (curBtDev == null)
					return;
				flowCtrlHdl.removeCallbacks(runNable);
				flowCtrl = true;

				if (action.equals("LDP connected")) {
					handleLDPConned();
				} else if (action.equals("LDP connect failed")) {
					handleLDPConnFail();
				} else if (action.equals("LDP disconnected")) {
					handleLDPDisced();
				} else if (action.equals("light state change")) {
					handleLightSTChange(bundle);
				} else if (action.equals("speaker state change")) {
					handleSpeakerSTChange(bundle);
				} else if (action.equals("A2DP state change")) {
					handleSAudioStChange(bundle);
				}
			} else {
				// An A2DP disconnect reported for another device lets this screen take the audio
				// link: if exA2DPConnFlag is set, A2DP is connected to this device.
				if (action.equals("A2DP state change")) {
					String Speaker_state = bundle.getString("AUDIO_STATE_CHANGE");
					if (Speaker_state.equals("A2DP_DISC_SUCC")) {
						if(BtCommenClass.exA2DPConnFlag){
							BtCommenClass.connA2dp(devAddress);
						}
					} 
				}
			}
		}
	};

	/**
	 * Tears down in reverse of onCreate: service binding, player controller, receiver. The shared
	 * media player in BtCommenClass is released and nulled, so later code sees that no player
	 * exists.
	 */
	public void onDestroy() {
		BtAppUtils.unbindFromService(token);
		super.onDestroy();
		pc.unRegisteControler();
		this.unregisterReceiver(mReceiver);

		if (BtCommenClass.mp != null) {
			BtCommenClass.mp.release();
			BtCommenClass.mp = null;
		}
	}

	/**
	 * Stops shake detection while the screen is hidden; onResume registers the listener again.
	 */
	public void onStop() {
		super.onStop();

		sm.unregisterListener(myAccelerometerListener);
	}

	/**
	 * Schedules the player controller's next refresh 500 ms after the screen becomes visible.
	 */
	protected void onStart() {
		super.onStart();
		pc.queueNextRefresh(500);
	}

	/**
	 * Asks the user to turn Bluetooth on if it is off, and hides the play bar when the device has
	 * no A2DP link. Both command gates are reset so a stale timer cannot keep buttons locked. The
	 * accelerometer is registered only when the device was found in onCreate.
	 */
	public void onResume() {
		super.onResume();

		if (!BtAppUtils.isBtOn()) {
			OpenBluetooth(BtOperateL2600Activity.this); // 打开蓝牙
		}
		if ((curBtDev != null) && (curBtDev.a2dpConn == false)) {
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnBT.setImageResource(R.drawable.bluetooth);
		}

		lightFlowCtrl = true;
		flowCtrl = true;

		// Sensor.TYPE_ACCELEROMETER 加速度传感器
		int sensorType = Sensor.TYPE_ACCELEROMETER; // Sensor Type
		// sensorEventListener 变量登记事件回调监听器
		// frequency 频率（例如：SensorManager.SENSOR_DELAY_NORMA）
		// accuracy 精度越高获取间隔越小系统花销也越大
		if (curBtDev != null)
			sm.registerListener(myAccelerometerListener,
					sm.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Order matters: window features must be requested before setContentView, and the screen size
	 * must be known before any layout params are scaled.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		HideStatusBar();
		setContentView(R.layout.dev_l2600_activity);

		// Scaled sizes below use integer arithmetic against a 480-wide, 800-high reference. For
		// example, on a 1280-high screen the light button's top margin is 1280 * 290 / 800 = 464
		// px, and results are truncated.
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = BtCommenClass.getScreenHeight(this);

		// The token is kept so onDestroy can unbind the same connection.
		token = BtAppUtils.bindToService(this, osc);
		IntentFilter filter = new IntentFilter();

		// These action strings must match what the broadcaster sends; each is routed to one
		// handle* method in the receiver.
		filter.addAction("LDP connected");
		filter.addAction("LDP disconnected");
		filter.addAction("LDP connect failed");
		filter.addAction("light state change");
		filter.addAction("speaker state change");
		filter.addAction("A2DP state change");

		this.registerReceiver(mReceiver, filter);
		ImgBtnBack = (ImageButton) this.findViewById(R.id.ImgBtnBack);
		ImgBtnBack.setBackgroundResource(R.drawable.back_big);

		TextView_deviceName = (TextView) this.findViewById(R.id.TextViewName);
		TextView_deviceName.setTextSize(BtInfoView.strFontSize(width, height) + 8);

		// RENAME
		Button_rename = (Button) this.findViewById(R.id.BtnRename);
		Button_rename.setBackgroundResource(R.drawable.rename_button);
		Button_rename.setText(R.string.rename);
		Button_rename.setTextColor(Color.WHITE);

		ImageButton_light = (ImageButton) this
				.findViewById(R.id.ImgBtnOperateLight);
		RelativeLayout.LayoutParams rPLight = (RelativeLayout.LayoutParams) ImageButton_light
				.getLayoutParams();
		rPLight.topMargin = height * 290 / 800;
		rPLight.rightMargin = width * 10 / 480;
		ImageButton_light.setLayoutParams(rPLight);

		TextView_lightGrade = (TextView) this
				.findViewById(R.id.TextView_light_intensity);
		TextView_lightGrade.setTextSize(BtInfoView.strFontSize(width, height));
		RelativeLayout.LayoutParams lightLevelLayoutParams = (RelativeLayout.LayoutParams) TextView_lightGrade
				.getLayoutParams();
		lightLevelLayoutParams.rightMargin = width * 10 / 480;
		lightLevelLayoutParams.topMargin = height * 140 / 800;
		lightLevelLayoutParams.leftMargin = width * 310 / 480;
		TextView_lightGrade.setLayoutParams(lightLevelLayoutParams);

		BtSeekBar_light = (BtSeekBar) this.findViewById(R.id.VerticalSeeker);
		RelativeLayout.LayoutParams rlParams7 = (RelativeLayout.LayoutParams) BtSeekBar_light
				.getLayoutParams();
		rlParams7.height = height * 210 / 800;
		rlParams7.topMargin = height * 80 / 800;
		rlParams7.leftMargin = width * 390 / 480;
		BtSeekBar_light.setLayoutParams(rlParams7);

		ImageButton_speaker = (ImageButton) this
				.findViewById(R.id.ImgBtnOperateSpeaker);
		RelativeLayout.LayoutParams rPSpeaker = (RelativeLayout.LayoutParams) ImageButton_speaker
				.getLayoutParams();
		rPSpeaker.topMargin = height * 290 / 800;
		rPSpeaker.leftMargin = width * 10 / 480;
		ImageButton_speaker.setLayoutParams(rPSpeaker);

		LinearLayout ll = (LinearLayout) this
				.findViewById(R.id.LinearLayoutBomb);
		RelativeLayout.LayoutParams llParams6 = (RelativeLayout.LayoutParams) ll
				.getLayoutParams();
		llParams6.leftMargin = width * 135 / 480;
		llParams6.topMargin = height * 223 / 800;
		ll.setLayoutParams(llParams6);

		ImageButton_partnerShip = (ImageButton) this
				.findViewById(R.id.ImageButtonPartnership);

		LinearLayout.LayoutParams llParams4 = (LinearLayout.LayoutParams) ImageButton_partnerShip
				.getLayoutParams();

		llParams4.height = height * 80 / 800;
		llParams4.width = width * 80 / 480;
		ImageButton_partnerShip.setLayoutParams(llParams4);

		TextView_conMsg = (TextView) this
				.findViewById(R.id.TextViewPartnership);
		TextView_conMsg.setTextSize(BtInfoView.strFontSize(width, height));

		ImageView_solo = (ImageView) this.findViewById(R.id.ImageViewSolo);
		RelativeLayout.LayoutParams rlParams3 = (RelativeLayout.LayoutParams) ImageView_solo
				.getLayoutParams();

		rlParams3.height = height * 90 / 800;
		rlParams3.width = width * 90 / 480;
		rlParams3.topMargin = height * 90 / 800;
		ImageView_solo.setLayoutParams(rlParams3);

		ImageView_ledSpeaker = (ImageView) this
				.findViewById(R.id.ImageView_product_ledspeaker);
		RelativeLayout.LayoutParams rPImvIcon = (RelativeLayout.LayoutParams) ImageView_ledSpeaker
				.getLayoutParams();
		rPImvIcon.height = height * 160 / 800;
		rPImvIcon.width = width * 120 / 480;
		rPImvIcon.leftMargin = height * 150 / 480;
		rPImvIcon.topMargin = height * 188 / 800;
		ImageView_ledSpeaker.setLayoutParams(rPImvIcon);

		detector = new GestureDetector(this);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		// The launching intent must carry "devAddr"; the back button, fling and search screen all
		// pass it this way.
		Bundle rec = this.getIntent().getExtras();
		devAddress = rec.getString("devAddr");

		// -1 means the address is not in BtAppService.items. On success the shared current-device
		// index is updated; on failure onCreate stops here, leaving curBtDev null and the later
		// views and listeners unwired.
		int id = BtAppService.findIdByBDAdress(devAddress);

		if (id != -1) {
			BtAppService.curDevIdx = id;
			curBtDev = BtAppService.items.get(id);
		} else {
			return;
		}
		TextView_deviceName.setText(curBtDev.devName);

		LinearLayout_playBar = (LinearLayout) this
				.findViewById(R.id.playerLayout);

		ImageButton_plus = (ImageButton) this
				.findViewById(R.id.ImageButtonPlus);
		ImageButton_minus = (ImageButton) this
				.findViewById(R.id.ImageButtonMinus);

		BtnBT = (ImageButton) this.findViewById(R.id.ImgBtnBT);
		BtnAux35 = (ImageButton) this.findViewById(R.id.ImgBtnAuxin35);
		BtnUSB = (ImageButton) this.findViewById(R.id.ImgBtnUsb);

		ImgBtnForward = (ImageButton) this.findViewById(R.id.music_back);
		ImgBtnStart = (ImageButton) this.findViewById(R.id.music_start);
		ImgBtnBackward = (ImageButton) this.findViewById(R.id.music_forward);

		TextView_display = (TextView) this
				.findViewById(R.id.TextViewSourceDisplay);
		TextView_display.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_message = (TextView) this
				.findViewById(R.id.TextViewSpeakerMessage);
		TextView_message.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_volume = (TextView) this.findViewById(R.id.TextViewVolume);
		TextView_volume.setTextSize(BtInfoView.strFontSize(width, height));

		// Volume buttons send their command straight away without the flowCtrl gate.
		ImageButton_plus.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				BtCommenClass.volUp(devAddress);
			}
		});

		ImageButton_minus.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				BtCommenClass.volDown(devAddress);
			}
		});

		TextView_source = (TextView) this.findViewById(R.id.TextViewSource);
		TextView_source.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_source.setText(R.string.speaker_source);

		// Switching to the Bluetooth source is sent only when it is not already active with A2DP
		// up, and never during a solo or while the gate is closed.
		BtnBT.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if ((curBtDev.audioSource != BtDeviceData.SOURCE_BT) || (curBtDev.a2dpConn == false)) {

					if (flowCtrl && !BtCommenClass.soloStartFlag) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.bluetooth(devAddress);
					}
				}
			}
		});

		// AUX and USB source switches check the gate but not the solo flag, and do nothing when
		// that source is already active.
		BtnAux35.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (curBtDev.audioSource != BtDeviceData.SOURCE_AUX1) {

					if (flowCtrl) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.aux1(devAddress);
					}
				}
			}
		});

		BtnUSB.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (curBtDev.audioSource != BtDeviceData.SOURCE_USB) {
					if (flowCtrl) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.usb(devAddress);
					}
				}
			}
		});

		// Toggles USB playback from the cached usb_state: true sends pause, false sends play.
		ImgBtnStart.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);

					if (curBtDev.usb_state) {
						BtCommenClass.usbPause(devAddress);
					} else {
						BtCommenClass.usbPlay(devAddress);
					}
				}
			}
		});

		ImgBtnForward.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.usbNext(devAddress);
				}
			}
		});

		ImgBtnBackward.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					BtCommenClass.usbPre(devAddress);
				}
			}
		});

		TextView_more = (TextView) this.findViewById(R.id.TextView_more);
		TextView_more.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_more.setText(R.string.speaker_more);

		// Paints source buttons and connection status from the cached device state before any
		// broadcast arrives.
		initAudioSourceMode();
		initDevConnSt();

		if (curBtDev.speaker) {
			ImageButton_speaker.setImageResource(R.drawable.standby_on);
			TabHost_tab = getTabHost();
			TabHost_tab.setVisibility(View.VISIBLE);
		}
		TabHost_tab = getTabHost();
		LinearLayout.LayoutParams linearParams8 = (LinearLayout.LayoutParams) TabHost_tab
				.getLayoutParams();
		linearParams8.height = height * 240 / 800;
		linearParams8.leftMargin = width * 3 / 480;
		linearParams8.rightMargin = width * 3 / 480;
		TabHost_tab.setLayoutParams(linearParams8);

		// With the light on, the seek bar shows the cached grade; with it off, both the bar and
		// the percentage label are hidden.
		if (curBtDev.light) {
			ImageButton_light.setImageResource(R.drawable.light_on);
			BtSeekBar_light.setVisibility(View.VISIBLE);
			BtSeekBar_light.setProgress(curBtDev.lightGrade);
		} else {
			ImageButton_light.setImageResource(R.drawable.light_off);
			TextView_lightGrade.setVisibility(View.INVISIBLE);
			BtSeekBar_light.setVisibility(View.INVISIBLE);
		}

		// Tab indicators are sized against an 800x1280 reference, unlike the 480x800 one above; on
		// a 480-wide screen this indicator is 480 * 280 / 800 = 168 px wide.
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new RelativeLayout.LayoutParams(width * 280 / 800,
				height * 90 / 1280));
		tv.setTextColor(Color.parseColor("#f4d98c"));
		tv.setText(R.string.Master);
		tv.setTextSize(BtInfoView.strFontSize(width, height));
		TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test1")
				.setIndicator(tv).setContent(R.id.RelativeLayoutOperateMaster));

		TextView tv1 = new TextView(this);
		tv1.setGravity(Gravity.CENTER);
		tv1.setLayoutParams(new RelativeLayout.LayoutParams(width * 240 / 800,
				height * 90 / 1280));
		tv1.setTextColor(Color.parseColor("#f4d98c"));
		tv1.setText(R.string.Source);
		tv1.setTextSize(BtInfoView.strFontSize(width, height));
		TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test2")
				.setIndicator(tv1)
				.setContent(R.id.LinearLayoutOperateSource));

		TextView tv2 = new TextView(this);
		tv2.setGravity(Gravity.CENTER);
		tv2.setLayoutParams(new RelativeLayout.LayoutParams(width * 220 / 800,
				height * 90 / 1280));
		tv2.setTextColor(Color.parseColor("#f4d98c"));
		tv2.setText(R.string.More);
		tv2.setTextSize(BtInfoView.strFontSize(width, height));
		TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test3")
				.setIndicator(tv2).setContent(R.id.RelativeLayoutOperateMore));

		TabHost_tab.setBackgroundResource(R.drawable.master_background);
		// The screen opens on the master tab, matching the background set just above.
		TabHost_tab.setCurrentTabByTag("tab_test1");

		TabWidget tw = getTabWidget();
		// Replaces each indicator's default background so only the tab host background shows.
		for (int i = 0; i < tw.getChildCount(); i++) {
			tw.getChildAt(i).setBackgroundResource(R.drawable.alpha);
		}

		// Keeps the tab host background in step with the selected tab; unknown tab ids leave it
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

		// Returns to the device search screen with this address and finishes; ignored while a solo
		// runs. onKeyDown repeats the same steps for the back key.
		ImgBtnBack.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				if (!BtCommenClass.soloStartFlag) {
					ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);

					Intent intent = new Intent();
					intent.setClass(BtOperateL2600Activity.this,
							BtSearchBluDevActivity.class);
					intent.putExtra("devAddr", devAddress);
					startActivity(intent);
					BtOperateL2600Activity.this.finish();
				}
			}
		});

		// RENAME
		Button_rename.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Button_rename
						.setBackgroundResource(R.drawable.rename_button_touch);
				Button_rename.setText(R.string.rename);
				setDeviceName();
			}
		});

		// Connects or disconnects the device link; blocked during a solo so the sequence is not
		// interrupted.
		ImageButton_partnerShip.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!BtCommenClass.soloStartFlag) {
					LDPConnOrDisc();
				}
			}
		});

		ImageView_solo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!BtCommenClass.soloStartFlag) {
					soloStart();
				}
			}
		});

		// Needs an active connection, otherwise a short toast is shown. The command toggles from
		// the cached light flag and is gated by flowCtrl and the solo flag.
		ImageButton_light.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (curBtDev.connStatus == BtDeviceData.CONNECT) {
					if (flowCtrl && !BtCommenClass.soloStartFlag) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						if (curBtDev.light) {
							BtCommenClass.lightClose(devAddress);
						} else {
							BtCommenClass.lightOpen(devAddress);
						}
					}
				} else {
					Toast.makeText(BtOperateL2600Activity.this, "蓝牙没有连接上",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Turning the speaker off first drops the A2DP link, then sends the speaker-off command.
		ImageButton_speaker.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (curBtDev.connStatus == BtDeviceData.CONNECT) {
					if (flowCtrl && !BtCommenClass.soloStartFlag) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						if (curBtDev.speaker) {
							BtCommenClass.diconnA2dp(devAddress);
							BtCommenClass.speakerClose(devAddress);
						} else {
							BtCommenClass.speakerOpen(devAddress);
						}
					}
				} else {
					Toast.makeText(BtOperateL2600Activity.this, "蓝牙没有连接上",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// vertical light seek bar
		BtSeekBar_light
				.setOnSeekBarChangeListener(new BtSeekBar.OnSeekBarChangeListener() {
					// Only device-driven changes are handled here: the flag is consumed and the
					// progress written again. User drags send nothing until the touch ends.
					public void onProgressChanged(BtSeekBar VerticalSeekBar,
							int curLav, boolean fromUser) {
						if (lightValFromDev) {
							lightValFromDev = false;
							VerticalSeekBar.setProgress(curLav);
						}
					}

					public void onStartTrackingTouch(BtSeekBar seekBar) {
					}

					// Sends at most one grade per 500 ms. A grade below 1 is raised to 1, and the
					// label shows grade * 10, so grade 7 reads "70%". The label hides itself 2000
					// ms later.
					public void onStopTrackingTouch(BtSeekBar seekBar) {
						if (lightFlowCtrl) {
							lightFlowCtrl = false;
							int temLightGrade = seekBar.getProgress();
							if (temLightGrade < 1) {
								temLightGrade = 1;
								seekBar.setProgress(1);
							}
							TextView_lightGrade.setVisibility(View.VISIBLE);
							TextView_lightGrade.setText((temLightGrade * 10)
									+ "%");
							BtCommenClass.lightGrade(devAddress,
									temLightGrade);
							lightFlowHdl.postDelayed(lightFlowRunNable, 500);

							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									TextView_lightGrade
											.setVisibility(View.INVISIBLE);
								}
							}, 2000);
						}
					}
				});
	}

	/**
	 * Acts only while LDPST is false and sets it to true first, so a second call does nothing
	 * until something else clears it. If connected, it disconnects; otherwise it starts the bomb
	 * animation and a sound, shows "connecting" and opens the socket connection.
	 */
	public void LDPConnOrDisc() {
		if (!curBtDev.LDPST) {
			curBtDev.LDPST = true;
			if (curBtDev.connStatus == BtDeviceData.CONNECT) {
				BtAppUtils.disconnectFromServer(devAddress);
			} else {
				bombAnimationStart();

				BtCommenClass.PlayMusic(BtOperateL2600Activity.this, R.raw.di,
						true);
				TextView_conMsg.setText(R.string.Connecting);
				BtAppUtils.startConnectSocketClt(devAddress);
			}
		}
	}

	/**
	 * Sends only the first missing step: link, speaker, light, then A2DP via the Bluetooth source.
	 * The broadcast handlers send the later steps while soloStartFlag stays set. When all four are
	 * ready, musicStartFlag becomes false and no command is sent.
	 */
	public void soloStart() {
		boolean musicStartFlag = true;
		BtCommenClass.soloStartFlag = true;

		if (BtDeviceData.CONNECT == curBtDev.connStatus) {
			if (curBtDev.speaker) {
				if (curBtDev.light) {
					if (curBtDev.a2dpConn) {
						musicStartFlag = false;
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

		// If a step was sent, playback pauses and the moon animation runs until a handler finishes
		// the solo or the 12 s timeout does. Otherwise the solo ends: right away if music is
		// already playing, or after the jingle.
		if (musicStartFlag) {
			pc.doPause();
			soloAnimationStart();
		} else {
			if (!pc.isPlay()) {

				BtCommenClass.PlayMusic(BtOperateL2600Activity.this, R.raw.moon,
						false);

				// Playback resumes and the solo ends three seconds later, so the jingle plays
				// first; the calling thread does not wait.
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

		// A step was sent but A2DP is already up and nothing is playing, for example when the
		// light had to be turned on. The jingle plays now and playback resumes after 3000 ms,
		// while the animation keeps running.
		if (curBtDev.a2dpConn && musicStartFlag && (!pc.isPlay())) {

			BtCommenClass.PlayMusic(BtOperateL2600Activity.this, R.raw.moon,
					false);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					pc.doPlay();
				}
			}, 3000);
		}
	}

	/**
	 * If showDialog returns 0, the label is refreshed from curBtDev.devName; any other result
	 * leaves it unchanged.
	 */
	public void setDeviceName() {
		BtRenameDialog btRenameDialog = new BtRenameDialog(this,
				R.style.BtRenameDialog, devAddress);
		btRenameDialog.setCanceledOnTouchOutside(true);
		int ret = btRenameDialog.showDialog();
		if (ret == 0) {
			TextView_deviceName.setText(curBtDev.devName);
		}
	}

	/**
	 * All touches go to the gesture detector; of its callbacks, onFling is the only one that acts.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling counts when the horizontal travel exceeds 30 px and the horizontal speed exceeds 200
	 * px/s; both are ignored during a solo. Always returns true.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!BtCommenClass.soloStartFlag) {
			if ((e1.getX() - e2.getX() > snsConstant.getFlingMinDistance())
					&& (Math.abs(velocityX) > snsConstant
							.getFlingMinVelocity())) {
				// leftward fling: open the next device
				Intent intent = new Intent();
				// The next index wraps with modulo: with 3 devices at index 2, 3 % 3 gives 0. An
				// address not found gives -1 + 1 = 0, the first device.
				int nextPos = BtAppService.findIdByBDAdress(devAddress) + 1;
				// The target screen is chosen by the device type at that index, so a neighbour of
				// another model opens its own activity class.
				switch (BtAppService.items.get(nextPos
						% BtAppService.getCount()).devType) {
				case BtDeviceData.DEV_L2300:// BT_2300
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateL2300Activity.class);
					break;
				case BtDeviceData.DEV_L2600:// BT_2600
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateL2600Activity.class);
					break;
				case BtDeviceData.DEV_I2910:// BT_2910
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateI2910Activity.class);
					break;
				case BtDeviceData.DEV_BT3511:// BT_3511
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateBt3511Activity.class);
					break;
				case BtDeviceData.DEV_BT3512:// BT_3512
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateBt3512Activity.class);
					break;
				case BtDeviceData.DEV_L2500:// BT_2500
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateL2500Activity.class);
					break;
				}
				intent.putExtra("devAddr",
						BtAppService.items.get(
								nextPos % BtAppService.getCount()).devAddress);
				// Finishing replaces this screen instead of stacking it; the transition slides the
				// new screen in from the right.
				startActivity(intent);
				BtOperateL2600Activity.this.finish();
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else if ((e2.getX() - e1.getX() > snsConstant
					.getFlingMinDistance())
					&& (Math.abs(velocityX) > snsConstant.getFlingMinVelocity())) {
				Intent intent = new Intent();
				// Stepping back wraps by adding the count: index 0 becomes -1, then 2 with 3
				// devices. The modulo below then leaves the index unchanged.
				int previousPos = BtAppService.findIdByBDAdress(devAddress);
				if (--previousPos < 0) {
					previousPos += BtAppService.getCount();
				}

				switch (BtAppService.items.get(
						previousPos % BtAppService.getCount()).devType) {
				case BtDeviceData.DEV_L2300:// BT_2300
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateL2300Activity.class);
					break;
				case BtDeviceData.DEV_L2600:// BT_2600
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateL2600Activity.class);
					break;
				case BtDeviceData.DEV_I2910:// BT_2910
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateI2910Activity.class);
					break;
				case BtDeviceData.DEV_BT3511:// BT_3511
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateBt3511Activity.class);
					break;
				case BtDeviceData.DEV_BT3512:// BT_3512
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateBt3512Activity.class);
					break;
				case BtDeviceData.DEV_L2500:// BT_2500
					intent.setClass(BtOperateL2600Activity.this,
							BtOperateL2500Activity.class);
					break;
				}
				intent.putExtra("devAddr",
						BtAppService.items.get(
								previousPos % BtAppService.getCount()).devAddress);
				startActivity(intent);
				BtOperateL2600Activity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}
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

	/**
	 * Requests window features; it must run before setContentView, which is why onCreate calls it
	 * first.
	 */
	private void HideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
	}

	/**
	 * Handles only the first back press, not auto-repeats, and only outside a solo. It does what
	 * the back button does; other keys return false and are left unhandled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bKeyProc = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& !BtCommenClass.soloStartFlag) {
			ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
			Intent intent = new Intent();
			intent.setClass(BtOperateL2600Activity.this,
					BtSearchBluDevActivity.class);
			intent.putExtra("devAddr", devAddress);
			startActivity(intent);
			BtOperateL2600Activity.this.finish();
			bKeyProc = true;
		}
		return bKeyProc;
	}

	/**
	 * Shown from onResume when Bluetooth is off. The positive button turns Bluetooth off and kills
	 * the process. The negative button logs a message if Bluetooth is already on; otherwise it
	 * dismisses the dialog and asks the system to enable Bluetooth.
	 */
	public void OpenBluetooth(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("您的蓝牙被关闭，退出程序或打开电源?");
		dialog.setTitle("提示");
		dialog.setPositiveButton("退出程序",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						BtAppUtils.turnBtOff();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		dialog.setNegativeButton("打开电源",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (BtAppUtils.isBtOn()) {
							BtCommenClass.Log(BtOperateL2600Activity.this,
									"蓝牙电源已打开!");
						} else {
							dialog.dismiss();
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// onActivityResult checks only the result code.
							startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);
						}
					}
				});
		dialog.create().show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			BtCommenClass.Log(this, "蓝牙电源打开!");
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the connected state and returns to the master tab. After 3000 ms, if a solo still
	 * runs, it sends the next missing step (speaker, then A2DP, then light) or ends the solo when
	 * all are ready.
	 */
	private void handleLDPConned() {
		bombAnimationStop();
		ImageView_ledSpeaker
				.setImageResource(R.drawable.product_ledspeaker_pairing_connected);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
		TextView_conMsg.setText(R.string.Connected);
		TabHost_tab.setCurrentTabByTag("tab_test1");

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

		// Reads the "itcast" preferences keyed by device address; unless that entry is true,
		// BtCommenClass.dialog is shown for this device.
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"itcast", Context.MODE_PRIVATE);
		boolean autoConn = sharedPreferences.getBoolean(curBtDev.devAddress,
				false);
		if (autoConn == false) {
			BtCommenClass.dialog(this, devAddress);
		}
	}

	/**
	 * A failed connect resets the visuals to disconnected and ends any running solo, since the
	 * sequence cannot go on without a link.
	 */
	private void handleLDPConnFail() {
		bombAnimationStop();
		ImageView_ledSpeaker
				.setImageResource(R.drawable.product_ledspeaker_pairing_disconnect);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		TabHost_tab.setVisibility(View.INVISIBLE);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		ImageButton_light.setImageResource(R.drawable.light_off);
		TextView_conMsg.setText(R.string.Disconnected);
		// This overrides the bomb_disconnect image set a few lines above, so the plain bomb image
		// is what shows.
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);

		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	/**
	 * Like the connect-failure path, but it also hides the light controls and play bar and resets
	 * all three source buttons to their unselected images.
	 */
	private void handleLDPDisced() {
		bombAnimationStop();
		ImageView_ledSpeaker
				.setImageResource(R.drawable.product_ledspeaker_pairing_disconnect);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		ImageButton_light.setImageResource(R.drawable.light_off);
		TextView_lightGrade.setVisibility(View.INVISIBLE);
		BtSeekBar_light.setVisibility(View.INVISIBLE);
		TabHost_tab.setVisibility(View.INVISIBLE);
		LinearLayout_playBar.setVisibility(View.INVISIBLE);

		TextView_conMsg.setText(R.string.Disconnected);
		BtnBT.setImageResource(R.drawable.bluetooth);
		BtnAux35.setImageResource(R.drawable.aux_in_35);
		BtnUSB.setImageResource(R.drawable.usb);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);

		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	/**
	 * Two kinds of message arrive here. A "Light-on-off" string switches the light on or off.
	 * Without that string the bundle is a grade update carrying the byte "LightGrade".
	 */
	private void handleLightSTChange(Bundle bundle) {
		String Light_State = bundle.getString("Light-on-off");
		if (Light_State != null) {
			if (Light_State.equals("on")) {
				ImageButton_light.setImageResource(R.drawable.light_on);
				BtSeekBar_light.setVisibility(View.VISIBLE);
				BtSeekBar_light.setProgress(curBtDev.lightGrade);

				// With the light now on, a solo finishes if A2DP is already up; otherwise it
				// selects the Bluetooth source, whose A2DP broadcast continues the sequence.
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
		} else {
			// The device's grade report reopens the light gate at once instead of waiting 500 ms.
			lightFlowHdl.removeCallbacks(lightFlowRunNable);
			lightFlowCtrl = true;

			if (curBtDev.light) {
				Byte progress = bundle.getByte("LightGrade");
				// Setting the flag before setProgress lets onProgressChanged treat this change as
				// device-driven. The label shows grade * 10, so a grade of 5 reads "50%" for 2000
				// ms.
				lightValFromDev = true;
				BtSeekBar_light.setProgress(progress);
				TextView_lightGrade.setVisibility(View.VISIBLE);
				TextView_lightGrade.setText((progress * 10) + "%");

				new Handler().postDelayed(new Runnable() {
					public void run() {
						TextView_lightGrade.setVisibility(View.INVISIBLE);
					}
				}, 2000);
			}
		}
	}

	/**
	 * "on" shows the tabs, and shows the play bar when the source is Bluetooth. "off" hides them,
	 * drops A2DP and pauses. "AUX1" and "USB" update the source buttons and texts, pause and drop
	 * A2DP. "USB-PLAY" and "USB-PAUSE" only swap the play icon; other values change nothing.
	 */
	private void handleSpeakerSTChange(Bundle bundle) {
		String Speaker_State = bundle.getString("SpeakerOn");

		if (Speaker_State.equals("on")) {
			ImageButton_speaker.setImageResource(R.drawable.standby_on);
			TabHost_tab.setVisibility(View.VISIBLE);
			if (curBtDev.audioSource == BtDeviceData.SOURCE_BT) {
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			}

			// Solo step after the speaker turns on: a missing light or A2DP link is requested
			// next. When both are ready, the jingle plays and the solo ends at 1000 ms, and
			// playback resumes at 4000 ms, after the jingle.
			if (BtCommenClass.soloStartFlag) {
				if (curBtDev.light) {
					if (curBtDev.a2dpConn) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								BtCommenClass.PlayMusic(BtOperateL2600Activity.this,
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
				} else {
					BtCommenClass.lightOpen(devAddress);
				}
			}
		} else if (Speaker_State.equals("off")) {
			ImageButton_speaker.setImageResource(R.drawable.standby_off);
			TabHost_tab.setVisibility(View.INVISIBLE);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtCommenClass.diconnA2dp(devAddress);
			// musicPause leaves playback running if another listed device still has an A2DP link.
			musicPause();
		} else if (Speaker_State.equals("BT")) {

		} else if (Speaker_State.equals("AUX1")) {
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnAux35.setImageResource(R.drawable.aux_in_35_touch);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			// AUX input has no track controls, so they are removed from the layout with GONE
			// instead of just hidden.
			ImgBtnForward.setVisibility(View.GONE);
			ImgBtnStart.setVisibility(View.GONE);
			ImgBtnBackward.setVisibility(View.GONE);

			TextView_display.setText(R.string.source_auxin35mm);
			TextView_message.setText(R.string.msg_auxin35mm);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);

		} else if (Speaker_State.equals("USB")) {
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnUSB.setImageResource(R.drawable.usb_touch);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			ImgBtnForward.setVisibility(View.VISIBLE);
			ImgBtnStart.setVisibility(View.VISIBLE);
			ImgBtnBackward.setVisibility(View.VISIBLE);

			TextView_display.setText(R.string.source_usb);
			TextView_message.setText(R.string.msg_usb);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("USB-PLAY")) {
			ImgBtnStart.setImageResource(R.drawable.source_play);
		} else if (Speaker_State.equals("USB-PAUSE")) {
			ImgBtnStart.setImageResource(R.drawable.source_pause);
		} else if (Speaker_State.equals("USB-PREVIOUS")) {

		} else if (Speaker_State.equals("USB-NEXT")) {

		}
	}

	/**
	 * A2DP_CONN_SUCC selects the Bluetooth source and, during a solo, ends it, plays the jingle at
	 * 1000 ms and resumes playback at 4000 ms. A2DP_CONN_FAIL offers the system Bluetooth
	 * settings. A2DP_CONN_EXIST ends a solo if the light is on, otherwise it turns the light on.
	 */
	private void handleSAudioStChange(Bundle bundle) {
		String Speaker_State = bundle.getString("AUDIO_STATE_CHANGE");
		if (Speaker_State.equals("A2DP_CONN_SUCC")) {
			BtnBT.setImageResource(R.drawable.bluetooth_touch);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.VISIBLE);
			ImgBtnForward.setVisibility(View.GONE);
			ImgBtnStart.setVisibility(View.GONE);
			ImgBtnBackward.setVisibility(View.GONE);
			TextView_display.setText(R.string.source_bt);
			TextView_message.setText(R.string.msg_bt);

			if (BtCommenClass.soloStartFlag) {
				soloAnimationStop();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						BtCommenClass.PlayMusic(BtOperateL2600Activity.this, R.raw.moon,
								false);
					}
				}, 1000);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pc.doPlay();
					}
				}, 4000);
			}
		} else if (Speaker_State.equals("A2DP_CONN_FAIL")) {
			bluetoothSettings(BtOperateL2600Activity.this);
		} else if (Speaker_State.equals("A2DP_CONN_EXIST")) {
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

	/**
	 * Source states not listed leave the views as the layout defines them. The Bluetooth source
	 * shows its texts and play bar only while A2DP is connected.
	 */
	private void initAudioSourceMode() {
		switch (curBtDev.audioSource) {
		case BtDeviceData.SOURCE_BT:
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
			TextView_display.setText(R.string.source_auxin35mm);
			TextView_message.setText(R.string.msg_auxin35mm);
			break;
		case BtDeviceData.SOURCE_USB:
			BtnUSB.setImageResource(R.drawable.usb_touch);
			TextView_display.setText(R.string.source_usb);
			TextView_message.setText(R.string.msg_usb);
			ImgBtnForward.setVisibility(View.VISIBLE);
			ImgBtnStart.setVisibility(View.VISIBLE);
			ImgBtnBackward.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Any status other than CONNECT is drawn as disconnected.
	 */
	private void initDevConnSt() {
		if (curBtDev.connStatus == BtDeviceData.CONNECT) {
			ImageView_ledSpeaker
					.setImageResource(R.drawable.product_ledspeaker_pairing_connected);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
			TextView_conMsg.setText(R.string.Connected);
		} else {
			ImageView_ledSpeaker
					.setImageResource(R.drawable.product_ledspeaker_pairing_disconnect);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb);
			TextView_conMsg.setText(R.string.Disconnected);
		}
	}

	private void soloAnimationStart() {
		// The animation list is set as the image, so getDrawable returns it as an
		// AnimationDrawable that can be started.
		ImageView_solo.setImageResource(R.anim.moon);

		AnimationDrawable_solo = (AnimationDrawable) ImageView_solo
				.getDrawable();
		AnimationDrawable_solo.start();
		final AnimationDrawable started = AnimationDrawable_solo;

		// Solo mode ends on its own after 12000 ms if no handler stopped it earlier. Once this
		// animation was stopped, it does nothing, so a newer solo goes on.
		new Handler().postDelayed(new Runnable() {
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

	/**
	 * Clears the solo flag in every case and restores the static moon image only if an animation
	 * is running. Later calls just clear the flag again; this also cancels the 12 s timeout's
	 * effect, as it checks the drawable.
	 */
	private void soloAnimationStop() {
		BtCommenClass.soloStartFlag = false;
		if (AnimationDrawable_solo != null) {
			AnimationDrawable_solo.stop();
			AnimationDrawable_solo = null;
			ImageView_solo.setImageResource(R.drawable.moon);
		}
	}

	/**
	 * Runs until a connect, connect-failure or disconnect broadcast calls bombAnimationStop.
	 */
	private void bombAnimationStart() {
		ImageButton_partnerShip.setImageResource(R.anim.bomb);

		AnimationDrawable_bomb = (AnimationDrawable) ImageButton_partnerShip
				.getDrawable();
		AnimationDrawable_bomb.start();
	}

	/**
	 * Stops the connect animation if one is running; the image is then replaced by the caller's
	 * handler.
	 */
	private void bombAnimationStop() {
		if (AnimationDrawable_bomb != null) {
			AnimationDrawable_bomb.stop();
			AnimationDrawable_bomb = null;
		}
	}

	/**
	 * Pauses local playback only when no other listed device has an A2DP link. With two devices
	 * where the other one has a2dpConn true, nothing is paused.
	 */
	private void musicPause() {
		boolean hasA2dpConn = false;
		for (int i = 0; i < BtAppService.items.size(); i++) {
			if (BtAppService.items.get(i).a2dpConn
					&& !BtAppService.items.get(i).devAddress.equals(devAddress)) {
				hasA2dpConn = true;
				break;
			}
		}

		if (!hasA2dpConn) {
			pc.doPause();
		}
	}

	/**
	 * "Yes" opens the system Bluetooth settings with request code 1, whose result reaches
	 * onActivityResult; "No" only cancels the dialog.
	 */
	private void bluetoothSettings(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context)
				.setTitle(R.string.btsetTitle).setMessage(R.string.btsetMsg);
		b.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(
								"android.settings.BLUETOOTH_SETTINGS");
						startActivityForResult(intent, 1);
					}
				});

		b.setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Fling thresholds: distance in pixels, from the MotionEvent x positions, and speed in pixels
	 * per second, as GestureDetector reports velocity.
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
}
