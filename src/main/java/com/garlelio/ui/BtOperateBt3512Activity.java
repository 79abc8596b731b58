/*
 * Drives the control screen for one speaker, chosen by the "devAddr" extra and looked up in
 * BtAppService.items. Volume, tone, EQ, source, USB transport and power commands go out through
 * BtCommenClass with that address. Replies arrive as broadcasts, which mReceiver routes to the
 * handle* methods; these repaint the buttons and reopen the flowCtrl gate that gated commands
 * close for up to 5 s. A "solo" sequence, started by a tap on the solo image or by two quick
 * shakes, brings the device up through link, speaker power, Bluetooth source and A2DP. Each step
 * is triggered by the previous step's broadcast while BtCommenClass.soloStartFlag stays set, and
 * soloAnimationStop or a 12 s timeout ends it. Horizontal flings replace this screen with the one
 * for the next or previous device in the list, wrapping at both ends.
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
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * TabActivity holding the Master, Source and More tabs. As the OnGestureListener given to the
 * GestureDetector, it receives the touch events forwarded by onTouchEvent, and only onFling acts
 * on them.
 */
public class BtOperateBt3512Activity extends TabActivity implements
		OnGestureListener {

	/**
	 * Service binding returned by bindToService in onCreate and handed back to unbindFromService
	 * in onDestroy.
	 */
	private BtAppUtils.BtServiceToken token;
	/**
	 * Device address read from the launch intent. It selects the device record, is passed to every
	 * BtCommenClass command, and decides which broadcasts mReceiver treats as this device's own.
	 */
	private String devAddress;
	/**
	 * Throttle gate: true lets a gated command go out. Each gated click sets it false and posts
	 * runNable for 5000 ms; a broadcast for this device, or onResume, sets it true sooner.
	 */
	private boolean flowCtrl = true;
	private Handler flowCtrlHdl = new Handler();
	/**
	 * Reopens the gate when a gated command got no broadcast within 5 s. mReceiver removes every
	 * pending copy before setting the gate itself.
	 */
	private Runnable runNable = new Runnable() {
		@Override
		public void run() {
			if (!flowCtrl) {
				flowCtrl = true;
			}
		}
	};

	/**
	 * Views looked up in onCreate. The source, tone, EQ, transport and most text views are found
	 * only when the device record exists, so they stay null when curBtDev is null.
	 */
	private ImageButton BtnBT = null;
	private ImageButton BtnAux35 = null;
	private ImageButton BtnAuxRca = null;
	private ImageButton BtnCoaxial = null;
	private ImageButton BtnOptical = null;
	private ImageButton BtnUSB = null;
	private ImageButton ImgBtnBack = null;
	private Button BtnRename = null;
	private TabHost TabHost_tab = null;
	private TextView devName = null;
	private TextView TextView_source = null;
	private TextView TextView_display = null;
	private TextView sourceAutoDisply = null;
	private TextView TextView_message = null;
	private TextView TextView_volume = null;
	private TextView TextView_treble = null;
	private TextView TextView_bass = null;
	private TextView TextView_eq = null;
	private TextView TextView_more = null;
	private GestureDetector detector;
	private ImageButton ImageButton_Plus = null;
	private ImageButton ImageButton_Minus = null;
	private ImageButton ImageButton_Plus_High = null;
	private ImageButton ImageButton_Minus_High = null;
	private ImageButton ImageButton_Plus_Low = null;
	private ImageButton ImageButton_Minus_Low = null;
	private ImageButton ImageButton_partnerShip = null;
	private ImageButton ImageButton_Nor = null;
	private ImageButton ImageButton_Jaz = null;
	private ImageButton ImageButton_Roc = null;
	private ImageButton ImageButton_Cla = null;
	private ImageButton ImageButton_VirtualSurround = null;
	private ImageButton ImageButton_VirtualBass = null;
	private ImageButton ImgBtnSpeaker = null;
	private TextView TextView_conMsg = null;
	private LinearLayout LinearLayout_playBar = null;
	private ImageButton BtnForward;
	private ImageButton BtnBackward;
	private ImageButton BtnStart;
	/**
	 * Solo image: tapping it starts the solo sequence, and it shows the moon animation while the
	 * sequence runs.
	 */
	private ImageView ImgViewSolo = null;
	private ImageView ImageView_soundbar = null;
	/**
	 * Non-null only while the solo animation runs. The timeout in soloAnimationStart compares
	 * against this reference to tell whether the run it started is still the current one.
	 */
	private AnimationDrawable AnimationDrawable_solo = null;
	/**
	 * Connecting animation on the partnership button, started by LDPConnOrDisc and stopped by the
	 * link broadcast handlers.
	 */
	private AnimationDrawable AnimationDrawable_bomb = null;
	/**
	 * Screen size in pixels. Sizes below scale from a 480x800 reference (800x1280 for tab
	 * indicators) with truncating integer division; for example, 290 * height / 800 gives 464 on a
	 * 1280-pixel-tall screen.
	 */
	private int width, height;
	private SensorManager sm;
	/**
	 * Shared record of this device in BtAppService.items. The click handlers read its flags
	 * (connStatus, speaker, a2dpConn, audioSource, masterVs, masterVb, usb_state) to choose a
	 * command. It is null when the address is not in the list.
	 */
	private BtDeviceData curBtDev;
	/**
	 * Previous accelerometer reading per axis; the shake test works on the change from it. Because
	 * these start at zero, the first event is measured against (0, 0, 0).
	 */
	private float bx = 0;
	private float by = 0;
	private float bz = 0;
	/**
	 * Local playback controller. It receives the service interface once the binding connects, and
	 * the solo sequence pauses and resumes it.
	 */
	private PlayerControler pc = new PlayerControler();
	/**
	 * 滑动手势的常量
	 */
	private SnsConstant snsConstant = new SnsConstant();
	/**
	 * Static, so the latest connected service interface is visible to every instance of this
	 * screen; cleared on disconnect.
	 */
	private static IBtMediaPlaybackService mService = null;
	/**
	 * Binding callback: on connect it turns the binder into the AIDL interface and registers pc
	 * with it.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = IBtMediaPlaybackService.Stub.asInterface(obj);
			pc.registeControler(BtOperateBt3512Activity.this, mService);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * SensorEventListener接口的实现
	 * 下面传感器的方法需要重写
	 */
	public SensorEventListener myAccelerometerListener = new SensorEventListener() {

		// 复写onSensorChanged方法
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			// Shake test: the absolute changes on the three axes since the last event are summed
			// and compared with 24. For example, a jump from (0, 9.8, 0) to (12, -2, 3) gives 12 +
			// 11.8 + 3 = 26.8, which counts as a shake.
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// 这里是Sensor.TYPE_ACCELEROMETER
				// values[0]、values[1]和values[2]反应的是加速度三个方向的数据
				float X_lateral = sensorEvent.values[0];
				float Y_longitudinal = sensorEvent.values[1];
				float Z_vertical = sensorEvent.values[2];
				float speadX = X_lateral - bx;
				float speadY = Y_longitudinal - by;
				float speadZ = Z_vertical - bz;
				bx = X_lateral;
				by = Y_longitudinal;
				bz = Z_vertical;
				// A shake is ignored while a solo sequence runs. The first qualifying shake only
				// arms BtCommenClass.sensorFlag for 1000 ms, and a second one inside that window
				// calls soloStart, so a single jolt does not start it.
				if (!BtCommenClass.soloStartFlag
						&& (Math.abs(speadX) + Math.abs(speadY) + Math
								.abs(speadZ)) > 24.0F) {
					if (BtCommenClass.sensorFlag) {
						soloStart();
					} else {
						BtCommenClass.sensorFlag = true;
						// Disarms after 1000 ms. The second shake does not post a new timer, so
						// the window is measured from the first shake.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								BtCommenClass.sensorFlag = false;
							}
						}, 1000);
					}
				}
			}
		}

		// 重写的另一个方法
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Every broadcast carries the sender's address in the "devAddr" extra. Broadcasts for this
	 * device are ignored if its record was not found. Otherwise they cancel the pending gate
	 * reset, reopen the gate and go to the handler for their action.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle re_Bundle = intent.getExtras();
			String devAddr = re_Bundle.getString("devAddr");
			if (devAddr.equals(devAddress)) {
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
				} else if (action.equals("speaker state change")) {
					handleSpeakerSTChange(re_Bundle);
				} else if (action.equals("A2DP state change")) {
					handleSAudioStChange(re_Bundle);
				}
			} else {
				// When another device releases A2DP and BtCommenClass.exA2DPConnFlag is set, A2DP
				// is reconnected to this screen's device. Other actions for other devices are
				// ignored.
				if (action.equals("A2DP state change")) {
					String Speaker_State = re_Bundle
							.getString("AUDIO_STATE_CHANGE");
					if (Speaker_State.equals("A2DP_DISC_SUCC")) {
						if (BtCommenClass.exA2DPConnFlag) {
							BtCommenClass.connA2dp(devAddress);
						}
					}
				}
			}
		}
	};

	/**
	 * Teardown: unbinds the service, detaches pc and the receiver, and releases and nulls the
	 * shared player in BtCommenClass.mp.
	 */
	public void onDestroy() {
		BtAppUtils.unbindFromService(token);
		super.onDestroy();
		pc.unRegisteControler();
		unregisterReceiver(mReceiver);
		if (BtCommenClass.mp != null) {
			BtCommenClass.mp.release();
			BtCommenClass.mp = null;
		}
	}

	/**
	 * Counterpart of the registration in onResume; without it, shakes would keep being detected
	 * while the screen is hidden.
	 */
	public void onStop() {
		super.onStop();
		sm.unregisterListener(myAccelerometerListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		pc.queueNextRefresh(500);
	}

	public void onResume() {
		super.onResume();
		// With Bluetooth off, the user is asked to exit or enable it. The rest of resume still
		// runs while the dialog is up.
		if (!BtAppUtils.isBtOn()) {
			OpenBluetooth(this);
		}
		// Resyncs a screen returning after A2DP dropped: the play bar is hidden and the Bluetooth
		// source is shown unhighlighted.
		if (curBtDev != null && !curBtDev.a2dpConn) {
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnBT.setImageResource(R.drawable.bluetooth);
		}
		// The accelerometer listener is registered on each resume of a screen whose device was
		// found, and removed in onStop.
		if (curBtDev != null)
			sm.registerListener(myAccelerometerListener,
					sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		// Reopens the gate in case it was left closed while paused. A runNable still queued will
		// only set it true again.
		flowCtrl = true;
	}

	/**
	 * Builds the screen in order: window features and layout, then screen-scaled sizes, service
	 * binding and broadcast registration. Only when devAddr names a known device does it go on to
	 * all click listeners, initial highlights and the three tabs. For an unknown device the screen
	 * keeps its static layout with no click listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		HideStatusBar();
		setContentView(R.layout.dev_bt3512_activity);
		// Width comes from the default display and height from BtCommenClass.getScreenHeight.
		// Every scaled layout value below uses these two.
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = BtCommenClass.getScreenHeight(this);
		token = BtAppUtils.bindToService(this, osc);

		// These action strings must match those compared in mReceiver; an action not added here is
		// never delivered to it.
		IntentFilter f = new IntentFilter();
		f.addAction("LDP connected");
		f.addAction("LDP disconnected");
		f.addAction("LDP connect failed");

		f.addAction("speaker state change");
		f.addAction("A2DP state change");
		registerReceiver(mReceiver, f);

		// Back
		ImgBtnBack = (ImageButton) findViewById(R.id.ImgBtnBack);
		ImgBtnBack.setBackgroundResource(R.drawable.back_big);
		// get BtDevName
		devName = (TextView) findViewById(R.id.BTDevName);
		// The device name is drawn 8 units larger than the shared size from
		// BtInfoView.strFontSize.
		devName.setTextSize(BtInfoView.strFontSize(width, height) + 8);
		// rename
		BtnRename = (Button) findViewById(R.id.BtnRename);
		BtnRename.setBackgroundResource(R.drawable.rename_button);
		BtnRename.setText(R.string.rename);
		BtnRename.setTextColor(Color.WHITE);
		// speaker
		ImgBtnSpeaker = (ImageButton) findViewById(R.id.ImgBtnOperateBT3512Speaker);
		RelativeLayout.LayoutParams rlment_2 = (RelativeLayout.LayoutParams) ImgBtnSpeaker
				.getLayoutParams();
		// Speaker button offsets scale with the screen: on 480x800 they are exactly 290 and 8
		// pixels, and on 720x1280 they become 464 and 12.
		rlment_2.topMargin = 290 * height / 800;
		rlment_2.leftMargin = 8 * width / 480;
		ImgBtnSpeaker.setLayoutParams(rlment_2);
		// soundbar
		ImageView_soundbar = (ImageView) findViewById(R.id.ImgViewBT3512Soundbar);
		RelativeLayout.LayoutParams rlment_5 = (RelativeLayout.LayoutParams) ImageView_soundbar
				.getLayoutParams();
		rlment_5.height = 50 * height / 800;
		rlment_5.width = 280 * width / 480;
		ImageView_soundbar.setLayoutParams(rlment_5);
		// bomb
		LinearLayout bombLayout = (LinearLayout) findViewById(R.id.LinearLayoutBomb3512);
		RelativeLayout.LayoutParams rlment_6 = (RelativeLayout.LayoutParams) bombLayout
				.getLayoutParams();
		rlment_6.leftMargin = 150 * width / 480;
		rlment_6.topMargin = 204 * height / 800;
		bombLayout.setLayoutParams(rlment_6);

		TextView_conMsg = (TextView) findViewById(R.id.TextViewBT3512Partnership);
		TextView_conMsg.setTextSize(BtInfoView.strFontSize(width, height));
		ImageButton_partnerShip = (ImageButton) findViewById(R.id.ImgBtnBT3512Partnership);
		LinearLayout.LayoutParams rlment_4 = (LinearLayout.LayoutParams) ImageButton_partnerShip
				.getLayoutParams();
		rlment_4.height = 80 * height / 800;
		rlment_4.width = 80 * width / 480;
		ImageButton_partnerShip.setLayoutParams(rlment_4);
		// solo
		ImgViewSolo = (ImageView) findViewById(R.id.ImgViewBT3512Solo);
		RelativeLayout.LayoutParams rlment_3 = (RelativeLayout.LayoutParams) ImgViewSolo
				.getLayoutParams();
		rlment_3.height = 90 * height / 800;
		rlment_3.width = 90 * width / 480;
		rlment_3.topMargin = 85 * height / 800;
		ImgViewSolo.setLayoutParams(rlment_3);
		LinearLayout_playBar = (LinearLayout) findViewById(R.id.playerLayout);
		detector = new GestureDetector(this);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		Bundle extras = getIntent().getExtras();
		devAddress = extras.getString("devAddr");

		// findIdByBDAdress gives -1 when the address is absent. In that case all the control setup
		// below is skipped and curBtDev stays null.
		int devIdx = BtAppService.findIdByBDAdress(devAddress);
		if (devIdx != -1) {
			// Marks this device as current in the service's shared index.
			BtAppService.curDevIdx = devIdx;
			curBtDev = BtAppService.items.get(devIdx);
			// set the dev name
			devName.setText(curBtDev.devName);
			// Volume
			ImageButton_Plus = (ImageButton) findViewById(R.id.BT3512BtnPlus);
			ImageButton_Minus = (ImageButton) findViewById(R.id.BT3512BtnMinus);
			ImageButton_Plus_High = (ImageButton) findViewById(R.id.BT3512BtnPlusHigh);
			ImageButton_Minus_High = (ImageButton) findViewById(R.id.BT3512BtnMinusHigh);
			ImageButton_Plus_Low = (ImageButton) findViewById(R.id.BT3512BtnPlusLow);
			ImageButton_Minus_Low = (ImageButton) findViewById(R.id.BT3512BtnMinusLow);
			// Eq
			ImageButton_Nor = (ImageButton) findViewById(R.id.BtnBT3512Nor);
			ImageButton_Jaz = (ImageButton) findViewById(R.id.BtnBT3512Jaz);
			ImageButton_VirtualSurround = (ImageButton) findViewById(R.id.BtnBT3512VirtualSurround);
			ImageButton_VirtualBass = (ImageButton) findViewById(R.id.BtnBT3512VirtualBass);
			ImageButton_Cla = (ImageButton) findViewById(R.id.BtnBT3512Cla);
			ImageButton_Roc = (ImageButton) findViewById(R.id.BtnBT3512Roc);
			// Source
			BtnBT = (ImageButton) findViewById(R.id.BT3512BtnBT);
			BtnAux35 = (ImageButton) findViewById(R.id.BT3512BtnAux_in_35);
			BtnAuxRca = (ImageButton) findViewById(R.id.BT3512BtnAux_in_rca);
			BtnCoaxial = (ImageButton) findViewById(R.id.BT3512BtnCoaxial);
			BtnOptical = (ImageButton) findViewById(R.id.BT3512BtnOptical);
			BtnUSB = (ImageButton) findViewById(R.id.BT3512BtnUSB);
			BtnForward = (ImageButton) findViewById(R.id.music_back);
			BtnStart = (ImageButton) findViewById(R.id.music_start);
			BtnBackward = (ImageButton) findViewById(R.id.music_forward);

			// TextView
			TextView_display = (TextView) findViewById(R.id.TextViewBT3512SpeakerSourceDisplay);
			TextView_display.setTextSize(BtInfoView.strFontSize(width, height));
			sourceAutoDisply = (TextView) findViewById(R.id.autoSpeakerSourceDisplay);
			sourceAutoDisply.setTextSize(BtInfoView.strFontSize(width, height));
			// TextViewMsg
			TextView_message = (TextView) findViewById(R.id.TextViewBT3512SpeakerMsg);
			TextView_message.setTextSize(BtInfoView.strFontSize(width, height));
			// TextView_volume
			TextView_volume = (TextView) findViewById(R.id.TextViewBT3512Volume);
			TextView_volume.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_treble = (TextView) findViewById(R.id.TextViewBT3512Treble);
			TextView_treble.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_bass = (TextView) findViewById(R.id.TextViewBT3512Bass);
			TextView_bass.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_eq = (TextView) findViewById(R.id.TextViewBT3512EQ);
			TextView_eq.setTextSize(BtInfoView.strFontSize(width, height));

			// The Plus/Minus, High and Low steps are sent on every click with no throttle gate,
			// unlike the EQ, source, transport and power buttons.
			ImageButton_Plus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					BtCommenClass.volUp(devAddress);
				}
			});
			ImageButton_Minus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					BtCommenClass.volDown(devAddress);
				}
			});
			ImageButton_Plus_High.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					BtCommenClass.highVolUp(devAddress);
				}
			});
			ImageButton_Minus_High.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					BtCommenClass.highVolDown(devAddress);
				}
			});
			ImageButton_Plus_Low.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					BtCommenClass.lowVolUp(devAddress);
				}
			});
			ImageButton_Minus_Low.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					BtCommenClass.lowVolDown(devAddress);
				}
			});
			// Eq Nor,Jaz,Roc,Cal
			ImageButton_Nor.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Gated pattern used by most buttons below: only when the gate is open, send
					// once, close the gate and schedule runNable to reopen it after 5000 ms. A
					// second tap within that time does nothing unless the device's reply broadcast
					// has already reopened the gate.
					if (flowCtrl) {
						BtCommenClass.nor(devAddress);
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
					}
				}
			});
			ImageButton_Jaz.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (flowCtrl) {
						BtCommenClass.jaz(devAddress);
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
					}
				}
			});
			ImageButton_VirtualSurround
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Toggles according to the record's masterVs flag, which this class
							// only reads. The button image changes on the VS-ON and VS-OFF
							// broadcasts.
							if (curBtDev.masterVs) {
								if (flowCtrl) {
									BtCommenClass.vsClose(devAddress);
									flowCtrl = false;
									flowCtrlHdl.postDelayed(runNable, 5000);
								}
							} else {
								if (flowCtrl) {
									BtCommenClass.vsOpen(devAddress);
									flowCtrl = false;
									flowCtrlHdl.postDelayed(runNable, 5000);
								}
							}
						}
					});
			ImageButton_VirtualBass.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same toggle for masterVb, answered by the VB-ON and VB-OFF broadcasts.
					if (curBtDev.masterVb) {
						if (flowCtrl) {
							BtCommenClass.vbClose(devAddress);
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
						}
					} else {
						if (flowCtrl) {
							BtCommenClass.vbOpen(devAddress);
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
						}
					}
				}
			});
			ImageButton_Cla.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (flowCtrl) {
						BtCommenClass.cla(devAddress);
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
					}
				}
			});
			ImageButton_Roc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (flowCtrl) {
						BtCommenClass.roc(devAddress);
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
					}
				}
			});
			// Source
			TextView_source = (TextView) findViewById(R.id.TextViewBT3512SpeakerSource);
			TextView_source.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_source.setText(R.string.speaker_source);
			BtnBT.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The Bluetooth source is requested again even when it is already current if
					// A2DP is down, so a tap can restore the audio link. It is blocked during a
					// solo sequence, which sends the same command itself.
					if (curBtDev.audioSource != BtDeviceData.SOURCE_BT || !curBtDev.a2dpConn) {
						if (flowCtrl && !BtCommenClass.soloStartFlag) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.bluetooth(devAddress);
						}
					}
				}
			});
			BtnAux35.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Selecting the source that is already current sends nothing.
					if (curBtDev.audioSource != BtDeviceData.SOURCE_AUX1) {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.aux1(devAddress);
						}
					}
				}
			});
			BtnAuxRca.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (curBtDev.audioSource != BtDeviceData.SOURCE_AUXRCA) {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.rca(devAddress);
						}
					}
				}
			});
			BtnCoaxial.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (curBtDev.audioSource != BtDeviceData.SOURCE_COAXIAL) {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.coaxial(devAddress);
						}
					}
				}
			});
			BtnOptical.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (curBtDev.audioSource != BtDeviceData.SOURCE_OPTICAL) {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.optical(devAddress);
						}
					}
				}
			});
			BtnUSB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (curBtDev.audioSource != BtDeviceData.SOURCE_USB) {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.usb(devAddress);
						}
					}
				}
			});
			BtnStart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// usb_state from the record picks pause over play. The button image follows
					// the USB-PLAY and USB-PAUSE broadcasts.
					if (curBtDev.usb_state) {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.usbPause(devAddress);
						}
					} else {
						if (flowCtrl) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							BtCommenClass.usbPlay(devAddress);
						}
					}
				}
			});
			BtnForward.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (flowCtrl) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.usbNext(devAddress);
					}
				}
			});
			BtnBackward.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (flowCtrl) {
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.usbPre(devAddress);
					}
				}
			});
			// more
			TextView_more = (TextView) findViewById(R.id.TextView_more);
			TextView_more.setTextSize(BtInfoView.strFontSize(width, height));
			TextView_more.setText(R.string.speaker_more);
			// Initial highlights come from the stored device record; later changes arrive through
			// the broadcast handlers.
			initAudioEQMode(curBtDev.audioEq);
			if (curBtDev.masterVb) {
				ImageButton_VirtualBass
						.setImageResource(R.drawable.vb_touch);
			}
			if (curBtDev.masterVs) {
				ImageButton_VirtualSurround
						.setImageResource(R.drawable.vs_touch);
			}
			initAudioSourceMode();
			initDevConnSt();

			// The tab host is made visible here only when the speaker is powered on. The speaker
			// on/off broadcasts show and hide it later.
			if (curBtDev.speaker) {
				TabHost_tab = getTabHost();
				TabHost_tab.setVisibility(View.VISIBLE);
				ImgBtnSpeaker.setImageResource(R.drawable.standby_on);
			} else {
				// Fetched in both branches because the sizing and tab setup below need it
				// regardless of power state.
				TabHost_tab = getTabHost();
			}
			LinearLayout.LayoutParams rlment_7 = (LinearLayout.LayoutParams) TabHost_tab
					.getLayoutParams();
			rlment_7.height = 240 * height / 800;
			rlment_7.leftMargin = 3 * width / 480;
			rlment_7.rightMargin = 3 * width / 480;
			TabHost_tab.setLayoutParams(rlment_7);

			// Indicator widths scale from an 800-pixel-wide reference; for example, 280 * 720 /
			// 800 = 252 pixels for Master on a 720-wide screen. Heights use 90 of 1280.
			TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new RelativeLayout.LayoutParams(280 * width
					/ 800, 90 * height / 1280));
			tv.setTextColor(Color.parseColor("#f4d98c"));
			tv.setText(R.string.Master);
			tv.setTextSize(BtInfoView.strFontSize(width, height));
			// The tags tab_test1 to tab_test3 are matched again in the tab-change listener and in
			// handleLDPConned, which jumps back to the Master tab.
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test1")
					.setIndicator(tv)
					.setContent(R.id.RelativeLayoutOperateBT3512Master));

			TextView tv1 = new TextView(this);
			tv1.setGravity(Gravity.CENTER);
			tv1.setLayoutParams(new RelativeLayout.LayoutParams(240 * width
					/ 800, 90 * height / 1280));
			tv1.setTextColor(Color.parseColor("#f4d98c"));
			tv1.setText(R.string.Source);
			tv1.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test2")
					.setIndicator(tv1)
					.setContent(R.id.LinearLayoutOperateBT3512Source));

			TextView tv2 = new TextView(this);
			tv2.setGravity(Gravity.CENTER);
			tv2.setLayoutParams(new RelativeLayout.LayoutParams(220 * width
					/ 800, 90 * height / 1280));
			tv2.setTextColor(Color.parseColor("#f4d98c"));
			tv2.setText(R.string.More);
			tv2.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test3")
					.setIndicator(tv2)
					.setContent(R.id.RelativeLayoutOperateBT3512More));

			TabHost_tab.setBackgroundResource(R.drawable.master_background);
			TabHost_tab.setCurrentTabByTag("tab_test1");
			TabWidget tw = getTabWidget();
			// Indicator backgrounds are made transparent so the per-tab image set on the TabHost
			// shows through.
			for (int i = 0; i < tw.getChildCount(); i++) {
				tw.getChildAt(i).setBackgroundResource(R.drawable.alpha);
			}
			TabHost_tab
					.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
						@Override
						public void onTabChanged(String arg0) {
							if (arg0.equals("tab_test1")) {
								TabHost_tab
										.setBackgroundResource(R.drawable.master_background);
							} else if (arg0.equals("tab_test2")) {
								TabHost_tab
										.setBackgroundResource(R.drawable.source_background);
							} else if (arg0.equals("tab_test3")) {
								TabHost_tab
										.setBackgroundResource(R.drawable.more_background);
							}
						}
					});

			ImgBtnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Leaving is blocked while a solo sequence runs. Otherwise the device search
					// screen opens with this address and this screen finishes.
					if (!BtCommenClass.soloStartFlag) {
						ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
						Intent intent = new Intent();
						intent.setClass(BtOperateBt3512Activity.this,
								BtSearchBluDevActivity.class);
						intent.putExtra("devAddr", devAddress);
						startActivity(intent);
						finish();
					}
				}
			});

			BtnRename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BtnRename
							.setBackgroundResource(R.drawable.rename_button_touch);
					BtnRename.setText(R.string.rename);
					setDeviceName();
				}
			});
			ImageButton_partnerShip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Link connect and disconnect are refused while a solo sequence runs, since
					// the sequence drives the link itself.
					if (!BtCommenClass.soloStartFlag) {
						LDPConnOrDisc();
					}
				}
			});
			ImgViewSolo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!BtCommenClass.soloStartFlag) {
						soloStart();
					}
				}
			});

			ImgBtnSpeaker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Speaker power is toggled only over an established link; otherwise a short
					// toast says Bluetooth is not connected.
					if (curBtDev.connStatus == BtDeviceData.CONNECT) {
						if (flowCtrl && !BtCommenClass.soloStartFlag) {
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							if (curBtDev.speaker) {
								BtCommenClass.speakerClose(devAddress);
							} else {
								BtCommenClass.speakerOpen(devAddress);
							}
						}
					} else {
						Toast.makeText(BtOperateBt3512Activity.this,
								"蓝牙没有连接上", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * 接口点击事件，连接或断开一个音箱		
	 */
	public void LDPConnOrDisc() {
		// LDPST marks a link operation in progress: a call does anything only while it is false,
		// and this method never clears it. If the link is connected, it disconnects. Otherwise the
		// connecting animation, the di prompt sound and the Connecting label start before the
		// socket connect; the results are handled by handleLDPConned and handleLDPConnFail.
		if (curBtDev.LDPST == false) {
			curBtDev.LDPST = true;
			if (BtDeviceData.CONNECT == curBtDev.connStatus) {
				BtAppUtils.disconnectFromServer(devAddress);
			} else {
				bombAnimationStart();//播放连接动画
				BtCommenClass.PlayMusic(this, R.raw.di, true);
				TextView_conMsg.setText(R.string.Connecting);
				BtAppUtils.startConnectSocketClt(devAddress);
			}
		}
	}

	/**
	 * 接口点击事件，启动连接音箱 
	 */
	public void soloStart() {
		// Starts the solo chain at the first missing step. No link leads to LDPConnOrDisc, a link
		// with the speaker off to speakerOpen, and a powered speaker without A2DP to the Bluetooth
		// source. With everything up nothing is sent and soloConn turns false. The later steps run
		// from the broadcast handlers while soloStartFlag stays true.
		boolean soloConn = true;
		BtCommenClass.soloStartFlag = true;//独奏的标志
		if (BtDeviceData.CONNECT == curBtDev.connStatus) {//连接蓝牙
			if (curBtDev.speaker) {
				if (curBtDev.a2dpConn) {
					soloConn = false;
				} else {
					BtCommenClass.bluetooth(devAddress);
				}
			} else {			//打开音响
				BtCommenClass.speakerOpen(devAddress);
			}
		} else {				//连接音箱
			LDPConnOrDisc();
		}
		// Local playback pauses while the chain runs. When nothing was missing, the prompt sound
		// plays and playback resumes 3 s later.
		if (soloConn) {
			pc.doPause();
			// The animation also carries the 12 s timeout that clears the flag if no handler
			// completes the chain.
			soloAnimationStart();
		} else {
			// If pc is already playing, nothing is resumed and the sequence ends at once.
			// Otherwise the flag stays set for the 3 s until the delayed task stops it.
			if (!pc.isPlay()) {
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
	}

	/**
	 * 蓝牙重命名
	 */
	public void setDeviceName() {
		// Shows the rename dialog for this address; a result of 0 refreshes the label from
		// curBtDev.devName.
		BtRenameDialog mRenameDialog = new BtRenameDialog(this,
				R.style.BtRenameDialog, devAddress);
		mRenameDialog.setCanceledOnTouchOutside(true);
		if (mRenameDialog.showDialog() == 0) {
			devName.setText(curBtDev.devName);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every touch goes to the detector, and of its callbacks only onFling does anything.
		return detector.onTouchEvent(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Device switching is blocked during a solo sequence. A left swipe needs more than 30
		// pixels of leftward travel and a horizontal speed over 200 pixels per second.
		if (!BtCommenClass.soloStartFlag) {
			if (e1.getX() - e2.getX() > snsConstant.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) { // Fling
																					// left
				Intent intent = new Intent();
				// The next index wraps through the modulo: with 3 devices and this one at index 2,
				// (2 + 1) % 3 = 0.
				int
				nextDevIdx = BtAppService.findIdByBDAdress(devAddress)+1;
				// The target screen class follows the device type, so the next device may open a
				// different activity.
				switch (BtAppService.items.get(nextDevIdx%BtAppService.	getCount()).devType) {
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
						BtAppService.items.get(nextDevIdx%BtAppService.getCount()).devAddress);
				startActivity(intent);
				finish();
				// The new screen slides in from the right while this one slides out to the left.
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else if (e2.getX() - e1.getX() > snsConstant.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent = new Intent();
				int
				prevDevIdx = BtAppService.findIdByBDAdress(devAddress)-1;
				if(prevDevIdx<0)
				{
					prevDevIdx+=BtAppService.getCount();
				}
				// Fling right
				switch (BtAppService.items.get(prevDevIdx%BtAppService.	getCount()).devType) {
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
						BtAppService.items.get(prevDevIdx%BtAppService.getCount()).devAddress);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}
		// The fling is reported as consumed whether or not it switched screens.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Fling thresholds read by onFling: 30 pixels of travel and 200 pixels per second.
	 */
	public class SnsConstant {
		// 滑动最小距离  
		private static final int FLING_MIN_DISTANCE = 30;
		// 滑动最小速度  
		private static final int FLING_MIN_VELOCITY = 200;

		/**
		 * 得到滑动最小距离  
		 */
		public int getFlingMinDistance() {
			return FLING_MIN_DISTANCE;
		}

		/**
		 * 得到滑动最小速度  
		 */
		public int getFlingMinVelocity() {
			return FLING_MIN_VELOCITY;
		}

	}

	/**
	 * Requests the no-title and context-menu window features. It is called first in onCreate
	 * because features cannot be requested after the content is set.
	 */
	private void HideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ifHandled = false;
		// Hardware back mirrors the on-screen back button. Repeats are ignored, and so is back
		// during a solo sequence. Otherwise the search screen opens and the method returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!BtCommenClass.soloStartFlag) {
				ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
				Intent intent = new Intent();
				intent.setClass(BtOperateBt3512Activity.this,
						BtSearchBluDevActivity.class);
				intent.putExtra("devAddr", devAddress);
				startActivity(intent);
				finish();
				ifHandled = true;
			}
		}
		return ifHandled;
	}

	/**
	 * Asks whether to exit or turn Bluetooth on. Exit turns Bluetooth off and kills the whole
	 * process. The other choice sends the system enable request with BtAppService.REQUEST_ENABLE,
	 * or only logs if Bluetooth has come on meanwhile.
	 */
	public void OpenBluetooth(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("您的蓝牙被关闭，退出程序或打开电源??");
		builder.setTitle("提示");
		builder.setPositiveButton("退出程序",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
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
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);
						} else {
							BtCommenClass.Log(BtOperateBt3512Activity.this,
									"蓝牙电源已打开!");
						}
					}
				});
		builder.create().show();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the result code is checked, so both the enable request and the settings request
		// (code 1) log on RESULT_OK. Other results are ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			BtCommenClass.Log(BtOperateBt3512Activity.this, "蓝牙电源打开!");
			break;
		}
	}

	/**
	 * @param mode
	 *            初始化声音模式
	 */
	private void initAudioEQMode(int mode) {
		// Highlights the stored EQ mode. A mode outside the four cases leaves the buttons as the
		// layout set them.
		switch (mode) {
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

	/**
	 * 初始化源模式
	 */
	private void initAudioSourceMode() {
		// Highlights the stored source. Bluetooth counts as active only with A2DP connected, which
		// also shows the play bar. USB instead shows its transport buttons and hides the auto
		// display line.
		switch (curBtDev.audioSource) {
		case BtDeviceData.SOURCE_BT:
			if (curBtDev.a2dpConn) {
				BtnBT.setImageResource(R.drawable.bluetooth_touch);
				TextView_display.setText("");
				sourceAutoDisply.setVisibility(View.VISIBLE);
				sourceAutoDisply.setText(R.string.source_bt);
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
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_auxin35mm);
			TextView_message.setText(R.string.msg_auxin35mm);
			break;
		case BtDeviceData.SOURCE_AUXRCA:
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca_touch);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_auxinrca);
			TextView_message.setText(R.string.msg_auxinrca);
			break;
		case BtDeviceData.SOURCE_COAXIAL:
			BtnCoaxial.setImageResource(R.drawable.coaxial_touch);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_coaxial);
			TextView_message.setText(R.string.msg_coaxial);
			break;
		case BtDeviceData.SOURCE_USB:
			BtnUSB.setImageResource(R.drawable.usb_touch);
			TextView_display.setText(R.string.source_usb);
			TextView_message.setText(R.string.msg_usb);
			sourceAutoDisply.setVisibility(View.GONE);
			BtnForward.setVisibility(View.VISIBLE);
			BtnStart.setVisibility(View.VISIBLE);
			BtnBackward.setVisibility(View.VISIBLE);
			break;
		case BtDeviceData.SOURCE_OPTICAL:
			BtnOptical.setImageResource(R.drawable.optical_touch);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_optical);
			TextView_message.setText(R.string.msg_optical);
			break;
		}
	}

	/**
	 * 初始化设备图片（音箱图片，蓝牙图片）
	 */
	private void initDevConnSt() {
		// A connected link shows the connected product and partnership images; any other status
		// shows the disconnected ones.
		if (BtDeviceData.CONNECT == curBtDev.connStatus) {
			ImageView_soundbar.setImageResource(R.drawable.bt3512_conn_product);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
			TextView_conMsg.setText(R.string.Connected);
		} else {
			ImageView_soundbar.setImageResource(R.drawable.bt3512_disc_product);
			ImageButton_partnerShip.setImageResource(R.drawable.bomb);
			TextView_conMsg.setText(R.string.Disconnected);
		}
	}

	/**
	 * @action LDP connected
	 * 	
	 */
	private void handleLDPConned() {
		// Link is up: stops the connecting animation, shows the connected images and returns to
		// the Master tab.
		bombAnimationStop();
		ImageView_soundbar.setImageResource(R.drawable.bt3512_conn_product);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
		TextView_conMsg.setText(R.string.Connected);
		TabHost_tab.setCurrentTabByTag("tab_test1");
		// 等音箱开机后开启蓝牙
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only a running solo sequence continues after the 3000 ms wait. Its next missing
				// step is speakerOpen or the Bluetooth source, and with both already up the
				// sequence ends.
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
		// auto
		SharedPreferences sharedPre = getSharedPreferences("itcast", Context.MODE_PRIVATE);
		boolean dialogAuto = sharedPre
				.getBoolean(
						BtAppService.items.get(BtAppService.findIdByBDAdress(devAddress)).devAddress,
						false);
		if (!dialogAuto) {
			BtCommenClass.dialog(BtOperateBt3512Activity.this, devAddress);
		}
	}

	/**
	 * @action LDP connect failed
	 * 
	 */
	private void handleLDPConnFail() {
		// Connect failed: returns to the disconnected images, hides the tabs and ends any solo
		// sequence. The partnership button ends on the plain image.
		bombAnimationStop();
		ImageView_soundbar
				.setImageResource(R.drawable.bt3512_disc_product);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImgBtnSpeaker.setImageResource(R.drawable.standby_off);
		TabHost_tab.setVisibility(View.INVISIBLE);
		TextView_conMsg.setText(R.string.Disconnected);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);
		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	/**
	 * @action LDP disconnected
	 * 	
	 */
	private void handleLDPDisced() {
		// Link lost: resets every EQ, virtual-effect and source highlight to its plain image,
		// hides the tabs and play bar, and ends any solo sequence.
		bombAnimationStop();
		ImageView_soundbar
				.setImageResource(R.drawable.bt3512_disc_product);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImgBtnSpeaker.setImageResource(R.drawable.standby_off);
		TabHost_tab.setVisibility(View.INVISIBLE);
		LinearLayout_playBar.setVisibility(View.INVISIBLE);
		TextView_conMsg.setText(R.string.Disconnected);
		ImageButton_Jaz.setImageResource(R.drawable.jaz);
		ImageButton_Roc.setImageResource(R.drawable.roc);
		ImageButton_Cla.setImageResource(R.drawable.cla);
		ImageButton_Nor.setImageResource(R.drawable.nor);
		ImageButton_VirtualBass.setImageResource(R.drawable.vb);
		ImageButton_VirtualSurround.setImageResource(R.drawable.vs);
		BtnBT.setImageResource(R.drawable.bluetooth);
		BtnAux35.setImageResource(R.drawable.aux_in_35);
		BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
		BtnCoaxial.setImageResource(R.drawable.coaxial);
		BtnOptical.setImageResource(R.drawable.optical);
		BtnUSB.setImageResource(R.drawable.usb);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);
		if (BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
	}

	/**
	 * @action speaker state change
	 *	
	 */
	private void handleSpeakerSTChange(Bundle re_Bundle) {
		// The SpeakerOn extra carries one state token, and tokens not listed here are ignored. BT,
		// USB-PREVIOUS and USB-NEXT change nothing here; the Bluetooth highlight comes from the
		// A2DP handler instead.
		String Speaker_State = re_Bundle.getString("SpeakerOn");
		if (Speaker_State.equals("on")) {
			ImgBtnSpeaker.setImageResource(R.drawable.standby_on);
			TabHost_tab.setVisibility(View.VISIBLE);
			// The play bar is shown only when the stored source is Bluetooth.
			if (BtAppService.items
					.get(BtAppService.findIdByBDAdress(devAddress)).audioSource == BtDeviceData.SOURCE_BT) {
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			}
			// Solo chain step. With A2DP up, 1 s later it plays the prompt and stops the animation,
			// and playback resumes 3 s after that; the calling thread does not wait. Without
			// A2DP it requests the Bluetooth source next.
			if (BtCommenClass.soloStartFlag) {
				if (curBtDev.a2dpConn) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							BtCommenClass.PlayMusic(BtOperateBt3512Activity.this, R.raw.moon, false);
							soloAnimationStop();
						}
					}, 1000);
					new Handler().postDelayed(new Runnable() {
						// Runs 4000 ms from now, i.e. 3 s after the prompt sound, to resume local
						// playback.
						public void run() {
							pc.doPlay();
						}
					}, 4000);
				} else {
					BtCommenClass.bluetooth(devAddress);
				}
			}
		} else if (Speaker_State.equals("off")) {
			// Speaker off: hides the controls, drops A2DP to this device and pauses local playback
			// unless another device still has A2DP.
			ImgBtnSpeaker.setImageResource(R.drawable.standby_off);
			TabHost_tab.setVisibility(View.INVISIBLE);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtCommenClass.diconnA2dp(devAddress);
			musicPause();
		} else if (Speaker_State.equals("EQ-CLA")) {
			// Each EQ token highlights exactly one of the four EQ buttons and resets the other
			// three.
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
			// A non-Bluetooth source is highlighted alone, the play bar is hidden, this device's
			// A2DP is dropped and local playback is paused through musicPause. USB differs from
			// the others by showing the transport buttons instead of the auto display line.
			BtnAux35.setImageResource(R.drawable.aux_in_35_touch);
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnCoaxial.setImageResource(R.drawable.coaxial);
			BtnOptical.setImageResource(R.drawable.optical);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnForward.setVisibility(View.GONE);
			BtnStart.setVisibility(View.GONE);
			BtnBackward.setVisibility(View.GONE);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_auxin35mm);
			TextView_message.setText(R.string.msg_auxin35mm);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("RCA")) {
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca_touch);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnCoaxial.setImageResource(R.drawable.coaxial);
			BtnOptical.setImageResource(R.drawable.optical);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnForward.setVisibility(View.GONE);
			BtnStart.setVisibility(View.GONE);
			BtnBackward.setVisibility(View.GONE);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_auxinrca);
			TextView_message.setText(R.string.msg_auxinrca);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("COAXIAL")) {
			BtnCoaxial.setImageResource(R.drawable.coaxial_touch);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnOptical.setImageResource(R.drawable.optical);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnForward.setVisibility(View.GONE);
			BtnStart.setVisibility(View.GONE);
			BtnBackward.setVisibility(View.GONE);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_coaxial);
			TextView_message.setText(R.string.msg_coaxial);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("USB")) {
			BtnCoaxial.setImageResource(R.drawable.coaxial);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnOptical.setImageResource(R.drawable.optical);
			BtnUSB.setImageResource(R.drawable.usb_touch);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnForward.setVisibility(View.VISIBLE);
			BtnStart.setVisibility(View.VISIBLE);
			BtnBackward.setVisibility(View.VISIBLE);
			sourceAutoDisply.setVisibility(View.GONE);
			TextView_display.setText(R.string.source_usb);
			TextView_message.setText(R.string.msg_usb);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("USB-PLAY")) {
			BtnStart.setImageResource(R.drawable.source_play);
		} else if (Speaker_State.equals("USB-PAUSE")) {
			BtnStart.setImageResource(R.drawable.source_pause);
		} else if (Speaker_State.equals("USB-PREVIOUS")
				|| Speaker_State.equals("USB-NEXT")) {
		} else if (Speaker_State.equals("OPTICAL")) {
			BtnCoaxial.setImageResource(R.drawable.coaxial);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
			BtnBT.setImageResource(R.drawable.bluetooth);
			BtnOptical.setImageResource(R.drawable.optical_touch);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.INVISIBLE);
			BtnForward.setVisibility(View.GONE);
			BtnStart.setVisibility(View.GONE);
			BtnBackward.setVisibility(View.GONE);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_optical);
			TextView_message.setText(R.string.msg_optical);
			musicPause();
			BtCommenClass.diconnA2dp(devAddress);
		} else if (Speaker_State.equals("VB-ON")) {
			ImageButton_VirtualBass.setImageResource(R.drawable.vb_touch);
		} else if (Speaker_State.equals("VB-OFF")) {
			ImageButton_VirtualBass.setImageResource(R.drawable.vb);
		} else if (Speaker_State.equals("VS-ON")) {
			ImageButton_VirtualSurround
					.setImageResource(R.drawable.vs_touch);
		} else if (Speaker_State.equals("VS-OFF")) {
			ImageButton_VirtualSurround.setImageResource(R.drawable.vs);
		}
	}

	/**
	 * @action A2DP state change
	 *
	 */
	private void handleSAudioStChange(Bundle re_Bundle) {
		// Token in AUDIO_STATE_CHANGE. Success highlights the Bluetooth source and shows the play
		// bar with the USB transport hidden. Failure offers the system Bluetooth settings, an
		// existing connection only ends a solo sequence, and disconnect success changes nothing
		// here.
		String Speaker_State = re_Bundle.getString("AUDIO_STATE_CHANGE");
		if (Speaker_State.equals("A2DP_CONN_SUCC")) {
			BtnBT.setImageResource(R.drawable.bluetooth_touch);
			BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
			BtnAux35.setImageResource(R.drawable.aux_in_35);
			BtnCoaxial.setImageResource(R.drawable.coaxial);
			BtnOptical.setImageResource(R.drawable.optical);
			BtnUSB.setImageResource(R.drawable.usb);
			LinearLayout_playBar.setVisibility(View.VISIBLE);
			TextView_display.setText("");
			sourceAutoDisply.setVisibility(View.VISIBLE);
			sourceAutoDisply.setText(R.string.source_bt);
			TextView_message.setText(R.string.msg_bt);
			BtnForward.setVisibility(View.GONE);
			BtnStart.setVisibility(View.GONE);
			BtnBackward.setVisibility(View.GONE);
			// Completes a running solo sequence: 1 s later the prompt sound and the animation stop,
			// 3 s after that playback resumes.
			if (BtCommenClass.soloStartFlag) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						BtCommenClass.PlayMusic(BtOperateBt3512Activity.this, R.raw.moon, false);
						soloAnimationStop();
					}
				}, 1000);
				// Playback resumes 4000 ms from now, 3 s after the prompt sound.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						pc.doPlay();
					}
				}, 4000);
			}
		} else if (Speaker_State.equals("A2DP_CONN_FAIL")) {
			bluetoothSettings(this);
		} else if (Speaker_State.equals("A2DP_CONN_EXIST")) {
			if (BtCommenClass.soloStartFlag) {
				soloAnimationStop();
			}
		} else if (Speaker_State.equals("A2DP_DISC_SUCC")) {
		}
	}

	/**
	 * 独奏按钮动画
	 */
	private void soloAnimationStart() {
		// Loads the moon animation, keeps its reference and posts a 12000 ms timeout that acts
		// only if the same animation is still current. For example: start at 0 s, stop at 5 s,
		// restart at 6 s. The first timeout at 12 s finds a different drawable and returns,
		// leaving the second run to time out at 18 s.
		ImgViewSolo.setImageResource(R.anim.moon);
		AnimationDrawable_solo = (AnimationDrawable) ImgViewSolo
				.getDrawable();
		AnimationDrawable_solo.start();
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
					ImgViewSolo.setImageResource(R.drawable.moon);
				}
			}
		}, 12000);
	}

	/**
	 * 停止独奏动画按钮
	 */
	private void soloAnimationStop() {
		// Always clears soloStartFlag, even when no animation is running, so every call also ends
		// the solo sequence.
		BtCommenClass.soloStartFlag = false;
		if (AnimationDrawable_solo != null) {
			AnimationDrawable_solo.stop();
			AnimationDrawable_solo = null;
			ImgViewSolo.setImageResource(R.drawable.moon);
		}
	}

	/**
	 * 连接状态动画开始
	 */
	private void bombAnimationStart() {
		// The animation resource is set as the button image, and its drawable is cast to
		// AnimationDrawable and started. bombAnimationStop only stops it; the handlers then set a
		// static image.
		ImageButton_partnerShip.setImageResource(R.anim.bomb);
		AnimationDrawable_bomb = (AnimationDrawable) ImageButton_partnerShip
				.getDrawable();
		AnimationDrawable_bomb.start();
	}

	/**
	 * 连接状态动画停止
	 */
	private void bombAnimationStop() {
		// Does nothing when no connecting animation is running.
		if (AnimationDrawable_bomb != null) {
			AnimationDrawable_bomb.stop();
			AnimationDrawable_bomb = null;
		}
	}

	/**
	 * 停止播放音乐（其他设备仍有A2DP连接时不停止）
	 */
	private void musicPause() {
		// Local playback keeps running if any other device still has A2DP connected; it is paused
		// only when none has, including when the list is empty.
		for (int i = 0; i < BtAppService.items.size(); i++) {
			if (BtAppService.items.get(i).a2dpConn
					&& !BtAppService.items.get(i).devAddress
							.equals(devAddress)) {
				return;
			}
		}
		pc.doPause();
	}

	/**
	 * @param ct
	 * @see 蓝牙菜单设置栏
	 */
	private void bluetoothSettings(Context ct) {
		// Offers the system Bluetooth settings screen after an A2DP connect failure; the negative
		// choice just cancels the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(ct)
				.setTitle(R.string.btsetTitle).setMessage(R.string.btsetMsg);
		b.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(
								"android.settings.BLUETOOTH_SETTINGS");
						startActivityForResult(intent, 1);
					}
				}).setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
	}

}
