/*
 * Keeps a shared static list of Bluetooth speaker and light devices and turns Bluetooth, call and
 * device events into app-level broadcasts. The system delivers discovery, bond and outgoing-call
 * intents to mReceiver, which adds found devices to the list. MidwareDataCenter calls receiveData
 * with SPP link events and data packets, which update the matching BtDeviceData entry. Every
 * change is sent out as an intent whose action is one of the string constants below, usually with
 * a "devAddr" extra naming the device. The binder returned by onBind forwards pairing, search,
 * connect and write requests to MidwareDataCenter.
 */
package com.garlelio.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garlelio.midware.MidwareClientData;
import com.garlelio.midware.MidwareDataCenter;
import com.garlelio.midware.MidwareInterface;
import com.garlelio.midware.MidwareProfileUUID;
import com.garlelio.midware.MidwareSPPClient;
import com.garlelio.music.BtMediaPlaybackService;
import com.garlelio.music.R;

import java.util.ArrayList;
import java.util.Set;

public class BtAppService extends BtMediaPlaybackService implements
		MidwareInterface {
	public static final int REQUEST_ENABLE = 0;
	public static final int MSG_TYPE_INFO = 0;// 获取远端设备状态信息
	public static final int MSG_TYPE_DATA = 1;// 数据流传输
	public static final int DEV_CLASS = 0x418;

	public static final String LDP_CONN = "LDP connected";// LDP连接成功
	public static final String LDP_CONN_FAIL = "LDP connect failed";// LDP连接失败
	public static final String LDP_DISC = "LDP disconnected";// LDP已经断开
	public static final String FOUND_DEV = "found device";// 找到设备
	public static final String FIND_FINISHED = "discovery device finished";// 扫描完毕
	public static final String LIGHT_STATE_CHANGE = "light state change";// 灯状态改变
	public static final String SPEAKER_STATE_CHANGE = "speaker state change";// 音响状态改变
	public static final String GALLERY_ACTION_POSITION_CHANGE = "gallery position change";// 切换设备
	public static final String A2DP_STATE_CHANGE = "A2DP state change";// A2DP状态改变

	/**
	 * Device list shared through static members with the rest of the app. An entry's position is
	 * its id: findIdByBDAdress returns it, deleteItem takes it, and every handler here looks an
	 * entry up by address again instead of keeping the index.
	 */
	public static ArrayList<BtDeviceData> items = new ArrayList<BtDeviceData>();
	public static int curDevIdx = -1;
	/**
	 * Set to true only when an outgoing call pauses music that was playing; nothing in this class
	 * sets it back to false.
	 */
	public static boolean playState = false;

	/**
	 * Kept in a field so onDestroy can unregister the same listener object with LISTEN_NONE.
	 */
	private BtPhoneListener myPhoneCallListener;

	/**
	 * Created with the service; the constructor registers this service as its interface handle,
	 * which is how receiveData gets called.
	 */
	MidwareDataCenter mMidwareDataCenter = new MidwareDataCenter();
	/**
	 * Returned from onBind; as an inner class it reaches mMidwareDataCenter for the SPP connect
	 * and write calls.
	 */
	MidwareSerivceBinder serviceBinder = new MidwareSerivceBinder(this);
	String rmtDevName = "";

	public BtAppService() {
		// Must run before the data center reports anything, otherwise there is no receiveData
		// target for link and packet events.
		mMidwareDataCenter.setInterfaceHandle(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The four Bluetooth actions feed device discovery and pairing; the outgoing-call action
		// lets music pause when a call is dialled.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(mReceiver, filter);
		myPhoneCallListener = new BtPhoneListener();
		TelephonyManager TM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes go to BtPhoneListener, separate from the outgoing-call intent handled
		// in mReceiver.
		TM.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The parent's binder is discarded, but MidwareSerivceBinder extends ServiceStub, so
		// clients still get the playback interface plus IBtAppService.
		super.onBind(arg0);
		return serviceBinder;
	}

	@Override
	public void onDestroy() {
		// Undoes both registrations made in onCreate before the parent shuts down.
		unregisterReceiver(mReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneCallListener,
				PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	public static void addItem(BtDeviceData item) {
		items.add(item);
	}

	public static void deleteItem(int position) {
		// Takes a position, not an address; an out-of-range position throws
		// IndexOutOfBoundsException from ArrayList.
		items.remove(position);
	}

	public static void removeAllItem() {
		items.clear();
	}

	public static int getCount() {
		return items.size();
	}

	/**
	 * Linear scan that returns the first index whose stored address equals Bd exactly, or -1. The
	 * comparison is case-sensitive, so "aa:bb:cc:dd:ee:ff" does not match an entry stored as
	 * "AA:BB:CC:DD:EE:FF".
	 */
	public static int findIdByBDAdress(String Bd) {
		for (int i = 0; i < getCount(); i++) {
			BtDeviceData tmp = items.get(i);
			if (tmp.devAddress.equals(Bd)) {
				return i;
			}
		}
		return -1;
	}



	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Outgoing calls are handled first; every other action falls through to the Bluetooth
			// branches.
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				// Pauses only if music is playing, so playState is set only when a call really
				// interrupted playback.
				if (BtAppUtils.musicIsPlay()) {
					BtAppUtils.pauseMusic();
					playState = true;
				}
			} else {
				if (action.equals(BluetoothDevice.ACTION_FOUND)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Each found device is filtered and added or refreshed by handleFoundDev.
					handleFoundDev(device);
				} else if (action
						.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

				} else if (action
						.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					// Rebroadcast under the app's own action so screens can stop showing scan
					// progress.
					Intent i2 = new Intent(FIND_FINISHED);
					sendBroadcast(i2);
				} else if (action
						.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					// A missing extra gives 0, which matches neither BOND_BONDED nor BOND_NONE, so
					// that intent only falls through.
					int bondState = intent
							.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
					if (bondState == BluetoothDevice.BOND_BONDED) {
						BtCommenClass.Log(BtAppService.this, "已配对!");
					}
					if (bondState == BluetoothDevice.BOND_NONE) {
						BtCommenClass.Log(BtAppService.this, "未配对!");
						// After unpairing, the device goes back through handleFoundDev, which
						// refreshes its type and icon or adds it again if it was removed.
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						handleFoundDev(device);
					}
				}
			}

		}

	};

	@Override
	public void receiveData(Message msg) {
		// For MSG_CLIENT_INFO, arg1 carries the LDP link state: connected, connect failed or disconnected.
		// For MSG_CLIENT_DATA, obj is a MidwareClientData packet. Other codes are ignored.
		switch (msg.what) {
		// Server-side messages are accepted but ignored; only client links are tracked.
		case MidwareDataCenter.MSG_SERVER_INFO:
			break;
		case MidwareDataCenter.MSG_SERVER_DATA:
			break;
		case MidwareDataCenter.MSG_CLIENT_INFO:
			switch (msg.arg1) {
			// On connect, obj is the client handler, and the address is taken from it rather than
			// from a string.
			case MidwareDataCenter.SPP_CLIENT_CONNECT:
				BtCommenClass.Log(this, "LDP连接成功!");
				MidwareSPPClient.ClientHandler tmpSocketClt = (MidwareSPPClient.ClientHandler) msg.obj;
				String Addr = tmpSocketClt.getAddress();
				int idx = findIdByBDAdress(Addr);
				BtCommenClass.PlayMusic(this, R.raw.ding, false);
				// The flag is cleared before the lookup, so it is reset even when the address is
				// not in the list.
				BtCommenClass.connLDPflag = false;
				if (idx != -1) {
					BtDeviceData BTDev = items.get(idx);
					// Schedules LDPST to clear 800 ms later; the status and icon update happen at
					// once.
					LDPStReset(Addr);
					BTDev.connStatus = BtDeviceData.CONNECT;
					BtDeviceData.updateBtDevIcon(BTDev, BTDev.devType,
							BTDev.connStatus);
					Intent i = new Intent(LDP_CONN);
					i.putExtra("devAddr", Addr);
					sendBroadcast(i);
				}
				break;
			case MidwareDataCenter.SPP_SERVER_CONNECT:
				break;
			// On failure, obj is the address string. The entry is reset through initBtDevState
			// before the icon is redrawn from its new connStatus.
			case MidwareDataCenter.SPP_CLIENT_CONNECT_FAILED:
				BtCommenClass.Log(this, "LDP连接失败!");
				String tmpAddr = (String) msg.obj;
				BtCommenClass.PlayMusic(this, R.raw.woo, false);
				int idx1 = findIdByBDAdress(tmpAddr);
				BtCommenClass.connLDPflag = false;
				if (idx1 != -1) {

					BtDeviceData BTDev = items.get(idx1);
					LDPStReset(tmpAddr);
					BtDeviceData.initBtDevState(BTDev);
						BtDeviceData.updateBtDevIcon(BTDev, BTDev.devType,
								BTDev.connStatus);
					Intent i = new Intent(LDP_CONN_FAIL);
					i.putExtra("devAddr", tmpAddr);
					sendBroadcast(i);
				}
				break;
			case MidwareDataCenter.SPP_SERVER_CONNECT_FAILED:
				break;
			// On disconnect, obj is also the address string. Entry reset and icon update follow
			// the failure path, then LDPDiscMusicPause runs for that address before LDP_DISC goes
			// out.
			case MidwareDataCenter.SPP_CLIENT_DISCONNECT:
				BtCommenClass.Log(this, "LDP已断开!");
				String Addr1 = (String) msg.obj;
				BtCommenClass.PlayMusic(this, R.raw.woo, false);
				int idx2 = findIdByBDAdress(Addr1);
				if (idx2 != -1) {
					BtDeviceData BTDev = items.get(idx2);
					LDPStReset(Addr1);
					BtDeviceData.initBtDevState(BTDev);
						BtDeviceData.updateBtDevIcon(BTDev, BTDev.devType,
								BTDev.connStatus);
					BtAppUtils.LDPDiscMusicPause(Addr1);
					Intent i = new Intent(LDP_DISC);
					i.putExtra("devAddr", Addr1);
					sendBroadcast(i);

				}
				break;
			case MidwareDataCenter.SPP_SERVER_DISCONNECT:
				break;
			default:
				break;
			}
			break;
		// Packet layout as read below: byte 0 picks the group (0x00 light/speaker, 0x0F A2DP),
		// byte 1 the function, byte 3 the value. For some sources byte 2 is 1 for "switched to" or
		// 2 for a control whose code is in byte 4.
		case MidwareDataCenter.MSG_CLIENT_DATA:
			MidwareClientData cdata = (MidwareClientData) msg.obj;
			String btAddr = cdata.address;
			byte data[] = cdata.data;
			// Prints the leading bytes to standard output and stops at the first zero byte, so a
			// packet starting with 0x00 prints nothing.
			for (int i = 0; i < data.length && data[i] != 0; i++) {
				System.out.println(data[i]);
			}
			int idx = findIdByBDAdress(btAddr);
			// Packets from unknown addresses or shorter than four bytes are dropped without any
			// broadcast.
			if (idx != -1 && data.length >= 4) {
				BtDeviceData btCurDev = items.get(idx);
				if (data[0] == 0x00) { // 单灯/单音箱

					switch (data[1]) {
					// Byte 3 of 0x00 means on and 0xff means off; any other value changes nothing.
					case 0x01:
						switch (data[3]) {
						case 0x00:
							BtCommenClass.Log(this, "Light open!");
							// 单灯开
							btCurDev.light = true;
							Intent i3 = new Intent(LIGHT_STATE_CHANGE);
							i3.putExtra("devAddr", btAddr);
							i3.putExtra("Light-on-off", "on");
							sendBroadcast(i3);
							break;
						// The cast is needed because byte is signed: 0xff as an int is 255, which
						// cannot match a byte switch, while (byte) 0xff is -1.
						case (byte) 0xff:
							BtCommenClass.Log(this, "Light close!");
							// 单灯关
							btCurDev.light = false;
							Intent i4 = new Intent(LIGHT_STATE_CHANGE);
							i4.putExtra("devAddr", btAddr);
							i4.putExtra("Light-on-off", "off");
							sendBroadcast(i4);
							break;
						}
						break;
					// Brightness from 1 to 10 is stored as is; any other value stores 5. The
					// broadcast carries the raw byte, not the stored value. For example, a value
					// byte of 0x0C stores 5 but sends 12, and 0xff stores 5 but sends -1.
					case 0x02:
						// 灯光亮度
						if (data[3] <= 0x0A && data[3] >= 0x01) {
							btCurDev.lightGrade = (int) data[3];
						} else {
							btCurDev.lightGrade = 5;
						}
						Intent i6 = new Intent(LIGHT_STATE_CHANGE);
						i6.putExtra("devAddr", btAddr);
						i6.putExtra("LightGrade", data[3]);
						sendBroadcast(i6);
						break;
					case 0x03:
						switch (data[3]) {
						case 0x00:
							BtCommenClass.Log(this, "Speaker open!");
							// 音箱开
							btCurDev.speaker = true;
							Intent i8 = new Intent(SPEAKER_STATE_CHANGE);
							i8.putExtra("devAddr", btAddr);
							i8.putExtra("SpeakerOn", "on");
							sendBroadcast(i8);
							break;
						case (byte) 0xff:
							BtCommenClass.Log(this, "Speaker close!");
							// 音箱关
							btCurDev.speaker = false;
							// Turning the speaker off also resets source, EQ, VB/VS, master EQ and
							// the iPad/USB/FM play flags, so a later power-on starts from
							// defaults.
							btCurDev.audioSource = BtDeviceData.SOURCE_UNKNOWN;
							btCurDev.audioEq = BtDeviceData.DEFAULT_VALUE;
							btCurDev.masterVb = false;
							btCurDev.masterVs = false;
							btCurDev.masterEq = BtDeviceData.eqMusic;
							btCurDev.ipad_state = false;
							btCurDev.usb_state = false;
							btCurDev.fm_state = false;
							Intent i9 = new Intent(SPEAKER_STATE_CHANGE);
							i9.putExtra("devAddr", btAddr);
							i9.putExtra("SpeakerOn", "off");
							sendBroadcast(i9);
							break;
						}
						break;
					// VB (0x05) and VS (0x06) use the same 0x00 on / 0xff off coding as the light.
					case 0x05:
						switch (data[3]) {
						case 0x00:
							BtCommenClass.Log(this, "VB open!");
							btCurDev.masterVb = true;
							Intent i8 = new Intent(SPEAKER_STATE_CHANGE);
							i8.putExtra("devAddr", btAddr);
							i8.putExtra("SpeakerOn", "VB-ON");
							sendBroadcast(i8);
							break;
						case (byte) 0xff:
							BtCommenClass.Log(this, "VB close!");
							btCurDev.masterVb = false;
							Intent i9 = new Intent(SPEAKER_STATE_CHANGE);
							i9.putExtra("devAddr", btAddr);
							i9.putExtra("SpeakerOn", "VB-OFF");
							sendBroadcast(i9);
							break;
						}
						break;
					case 0x06:
						switch (data[3]) {
						case 0x00:
							BtCommenClass.Log(this, "VS open!");
							btCurDev.masterVs = true;
							Intent i10 = new Intent(SPEAKER_STATE_CHANGE);
							i10.putExtra("devAddr", btAddr);
							i10.putExtra("SpeakerOn", "VS-ON");
							sendBroadcast(i10);
							break;
						case (byte) 0xff:
							BtCommenClass.Log(this, "VS close!");
							btCurDev.masterVs = false;
							Intent i11 = new Intent(SPEAKER_STATE_CHANGE);
							i11.putExtra("devAddr", btAddr);
							i11.putExtra("SpeakerOn", "VS-OFF");
							sendBroadcast(i11);
							break;
						}
						break;
					// Values 0x05 to 0x08 set audioEq, and values 0x01 to 0x04 set masterEq, a
					// separate field; each broadcast names which mode was chosen.
					case 0x07:
						switch (data[3]) {
						case 0x07:
							BtCommenClass.Log(this, "EQ 下  NOR模式!");
							btCurDev.audioEq = BtDeviceData.AUDIO_MASTER_NOR;
							Intent i12 = new Intent(SPEAKER_STATE_CHANGE);
							i12.putExtra("devAddr", btAddr);
							i12.putExtra("SpeakerOn", "EQ-NOR");
							sendBroadcast(i12);
							break;
						case 0x06:
							BtCommenClass.Log(this, "EQ 下  JAZ模式!");
							btCurDev.audioEq = BtDeviceData.AUDIO_MASTER_JAZ;
							Intent i13 = new Intent(SPEAKER_STATE_CHANGE);
							i13.putExtra("devAddr", btAddr);
							i13.putExtra("SpeakerOn", "EQ-JAZ");
							sendBroadcast(i13);
							break;
						case 0x05:
							BtCommenClass.Log(this, "EQ 下  CLA模式!");
							btCurDev.audioEq = BtDeviceData.AUDIO_MASTER_CLA;
							Intent i14 = new Intent(SPEAKER_STATE_CHANGE);
							i14.putExtra("devAddr", btAddr);
							i14.putExtra("SpeakerOn", "EQ-CLA");
							sendBroadcast(i14);
							break;
						case 0x08:
							BtCommenClass.Log(this, "EQ 下  ROC模式!");
							btCurDev.audioEq = BtDeviceData.AUDIO_MASTER_ROC;
							Intent i20 = new Intent(SPEAKER_STATE_CHANGE);
							i20.putExtra("devAddr", btAddr);
							i20.putExtra("SpeakerOn", "EQ-ROC");
							sendBroadcast(i20);
							break;

						case 0x01:
							BtCommenClass.Log(this, "EQ下MUSIC模式!");
							btCurDev.masterEq = BtDeviceData.eqMusic;
							Intent i15 = new Intent(SPEAKER_STATE_CHANGE);
							i15.putExtra("devAddr", btAddr);
							i15.putExtra("SpeakerOn", "EQ-MUSIC");
							sendBroadcast(i15);
							break;
						case 0x02:
							BtCommenClass.Log(this, "EQ下NEWS模式!");
							btCurDev.masterEq = BtDeviceData.eqNews;
							Intent i16 = new Intent(SPEAKER_STATE_CHANGE);
							i16.putExtra("devAddr", btAddr);
							i16.putExtra("SpeakerOn", "EQ-NEWS");
							sendBroadcast(i16);
							break;
						case 0x03:
							BtCommenClass.Log(this, "EQ 下  MOVIE模式!");
							btCurDev.masterEq = BtDeviceData.eqMovie;
							Intent i17 = new Intent(SPEAKER_STATE_CHANGE);
							i17.putExtra("devAddr", btAddr);
							i17.putExtra("SpeakerOn", "EQ-MOVIE");
							sendBroadcast(i17);
							break;
						case 0x04:
							BtCommenClass.Log(this, "EQ 下  ROCK模式!");
							btCurDev.masterEq = BtDeviceData.eqRock;
							Intent i18 = new Intent(SPEAKER_STATE_CHANGE);
							i18.putExtra("devAddr", btAddr);
							i18.putExtra("SpeakerOn", "EQ-ROCK");
							sendBroadcast(i18);
							break;
						}
						break;
					// Source switch. Each case stores the new audioSource and broadcasts its name.
					// Cases are matched by value, so their order in the switch does not matter.
					case 0x08:
						switch (data[3]) {
						case 0x01:
							BtCommenClass.Log(this, "已切换到Bluetooth状态!");

							btCurDev.audioSource = BtDeviceData.SOURCE_BT;
							// Only the Bluetooth source also triggers exchangeA2dpConn for this
							// address.
							BtCommenClass.exchangeA2dpConn(btAddr);
							Intent i22 = new Intent(SPEAKER_STATE_CHANGE);
							i22.putExtra("devAddr", btAddr);
							i22.putExtra("SpeakerOn", "BT");
							sendBroadcast(i22);
							break;
						case 0x02:
							// For iPad, FM and USB, byte 2 equal to 1 is a source switch. Byte 2
							// equal to 2 is a control that needs a fifth byte: 0 play, 1 pause, 2
							// previous, 3 next. Previous and next only broadcast and leave the
							// stored flags unchanged. For example, {0x00, 0x08, 0x02, 0x02, 0x01}
							// sets ipad_state false and sends "IPAD-PAUSE".
							if (data[2] == 1) {
								BtCommenClass.Log(this, "已切换到IPAD状态!");
								btCurDev.audioSource = BtDeviceData.SOURCE_IPAD;
								Intent i23 = new Intent(SPEAKER_STATE_CHANGE);
								i23.putExtra("devAddr", btAddr);
								i23.putExtra("SpeakerOn", "IPAD");
								sendBroadcast(i23);
							} else if (data[2] == 2 && data.length > 4) {
								// IPAD状态的控制
								switch (data[4]) {
								case 0x00:
									BtCommenClass.Log(this, "IPAD状态播放!");
									btCurDev.ipad_state = true;
									Intent i24 = new Intent(
											SPEAKER_STATE_CHANGE);
									i24.putExtra("devAddr", btAddr);
									i24.putExtra("SpeakerOn", "IPAD-PLAY");
									sendBroadcast(i24);
									break;
								case 0x01:
									BtCommenClass.Log(this, "IPAD状态暂停!");
									btCurDev.ipad_state = false;
									Intent i25 = new Intent(
											SPEAKER_STATE_CHANGE);
									i25.putExtra("devAddr", btAddr);
									i25.putExtra("SpeakerOn", "IPAD-PAUSE");
									sendBroadcast(i25);
									break;
								case 0x02:
									BtCommenClass.Log(this, "IPAD状态上一首!");
									// 上一首
									Intent i26 = new Intent(
											SPEAKER_STATE_CHANGE);
									i26.putExtra("devAddr", btAddr);
									i26.putExtra("SpeakerOn", "IPAD-PREVIOUS");
									sendBroadcast(i26);
									break;
								case 0x03:
									BtCommenClass.Log(this, "IPAD状态下一首!");
									// 下一首
									Intent i27 = new Intent(
											SPEAKER_STATE_CHANGE);
									i27.putExtra("devAddr", btAddr);
									i27.putExtra("SpeakerOn", "IPAD-NEXT");
									sendBroadcast(i27);
									break;
								}
							}
							break;
						case 0x03:
							BtCommenClass.Log(this, "已切换到AUX1状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_AUX1;
							Intent i28 = new Intent(SPEAKER_STATE_CHANGE);
							i28.putExtra("devAddr", btAddr);
							i28.putExtra("SpeakerOn", "AUX1");
							sendBroadcast(i28);
							break;
						case 0x04:
							BtCommenClass.Log(this, "已切换到RCA状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_AUXRCA;
							Intent i29 = new Intent(SPEAKER_STATE_CHANGE);
							i29.putExtra("devAddr", btAddr);
							i29.putExtra("SpeakerOn", "RCA");
							sendBroadcast(i29);
							break;
						case 0x05:
							BtCommenClass.Log(this, "已切换到COAXIAL状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_COAXIAL;
							Intent i30 = new Intent(SPEAKER_STATE_CHANGE);
							i30.putExtra("devAddr", btAddr);
							i30.putExtra("SpeakerOn", "COAXIAL");
							sendBroadcast(i30);
							break;
						case 0x06:
							BtCommenClass.Log(this, "已切换到AUX2状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_AUX2;
							Intent i31 = new Intent(SPEAKER_STATE_CHANGE);
							i31.putExtra("devAddr", btAddr);
							i31.putExtra("SpeakerOn", "AUX2");
							sendBroadcast(i31);
							break;
						case 0x07:
							// Same byte 2 / byte 4 scheme as the iPad case, setting fm_state.
							if (data[2] == 1) {
								BtCommenClass.Log(this, "已切换到FM状态!");
								btCurDev.audioSource = BtDeviceData.SOURCE_FM;
								Intent i32 = new Intent(SPEAKER_STATE_CHANGE);
								i32.putExtra("devAddr", btAddr);
								i32.putExtra("SpeakerOn", "FM");
								sendBroadcast(i32);
							} else if (data[2] == 2 && data.length > 4) {
								// FM状态的控制
								switch (data[4]) {
								case 0x00:
									BtCommenClass.Log(this, "FM状态播放!");
									btCurDev.fm_state = true;
									Intent i33 = new Intent(
											SPEAKER_STATE_CHANGE);
									i33.putExtra("devAddr", btAddr);
									i33.putExtra("SpeakerOn", "FM-PLAY");
									sendBroadcast(i33);
									break;
								case 0x01:
									BtCommenClass.Log(this, "FM状态暂停!");
									btCurDev.fm_state = false;
									Intent i34 = new Intent(
											SPEAKER_STATE_CHANGE);
									i34.putExtra("devAddr", btAddr);
									i34.putExtra("SpeakerOn", "FM-PAUSE");
									sendBroadcast(i34);
									break;
								case 0x02:
									BtCommenClass.Log(this, "FM状态上一首!");
									// FM上一台
									Intent i35 = new Intent(
											SPEAKER_STATE_CHANGE);
									i35.putExtra("devAddr", btAddr);
									i35.putExtra("SpeakerOn", "FM-PREVIOUS");
									sendBroadcast(i35);
									break;
								case 0x03:
									BtCommenClass.Log(this, "FM状态下一首!");
									// FM下一台
									Intent i36 = new Intent(
											SPEAKER_STATE_CHANGE);
									i36.putExtra("devAddr", btAddr);
									i36.putExtra("SpeakerOn", "FM-NEXT");
									sendBroadcast(i36);
									break;
								}
							}
							break;
						case 0x08:
							// Same scheme again, setting usb_state.
							if (data[2] == 1) {
								BtCommenClass.Log(this, "已切换到USB状态!");
								btCurDev.audioSource = BtDeviceData.SOURCE_USB;
								Intent i37 = new Intent(SPEAKER_STATE_CHANGE);
								i37.putExtra("devAddr", btAddr);
								i37.putExtra("SpeakerOn", "USB");
								sendBroadcast(i37);
							} else if (data[2] == 2 && data.length > 4) {
								// USB状态的控制
								switch (data[4]) {
								case 0x00:
									BtCommenClass.Log(this, "USB状态播放!");
									btCurDev.usb_state = true;
									Intent i38 = new Intent(
											SPEAKER_STATE_CHANGE);
									i38.putExtra("devAddr", btAddr);
									i38.putExtra("SpeakerOn", "USB-PLAY");
									sendBroadcast(i38);
									break;
								case 0x01:
									BtCommenClass.Log(this, "USB状态暂停!");
									btCurDev.usb_state = false;
									Intent i39 = new Intent(
											SPEAKER_STATE_CHANGE);
									i39.putExtra("devAddr", btAddr);
									i39.putExtra("SpeakerOn", "USB-PAUSE");
									sendBroadcast(i39);
									break;
								case 0x02:
									BtCommenClass.Log(this, "USB状态上一首!");
									// USB上一首
									Intent i40 = new Intent(
											SPEAKER_STATE_CHANGE);
									i40.putExtra("devAddr", btAddr);
									i40.putExtra("SpeakerOn", "USB-PREVIOUS");
									sendBroadcast(i40);
									break;
								case 0x03:
									BtCommenClass.Log(this, "USB状态下一首!");
									// USB下一首
									Intent i41 = new Intent(
											SPEAKER_STATE_CHANGE);
									i41.putExtra("devAddr", btAddr);
									i41.putExtra("SpeakerOn", "USB-NEXT");
									sendBroadcast(i41);
									break;
								}
							}
							break;
						case 0x0A:
							BtCommenClass.Log(this, "已切换到OPTICAL状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_OPTICAL;
							Intent i43 = new Intent(SPEAKER_STATE_CHANGE);
							i43.putExtra("devAddr", btAddr);
							i43.putExtra("SpeakerOn", "OPTICAL");
							sendBroadcast(i43);
							break;
						case 0x0B:
							BtCommenClass.Log(this, "已切换到HDMI状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_HDMI;
							Intent i44 = new Intent(SPEAKER_STATE_CHANGE);
							i44.putExtra("devAddr", btAddr);
							i44.putExtra("SpeakerOn", "HDMI");
							sendBroadcast(i44);
							break;
						case 0x0C:
							BtCommenClass.Log(this, "已切换到SDCARD状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_SDCARD;
							Intent i45 = new Intent(SPEAKER_STATE_CHANGE);
							i45.putExtra("devAddr", btAddr);
							i45.putExtra("SpeakerOn", "SDCARD");
							sendBroadcast(i45);
							break;
						case 0x0D:
							BtCommenClass.Log(this, "已切换到NETWORK状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_NETWORK;
							Intent i46 = new Intent(SPEAKER_STATE_CHANGE);
							i46.putExtra("devAddr", btAddr);
							i46.putExtra("SpeakerOn", "NETWORK");
							sendBroadcast(i46);
							break;
						case 0x09:
							BtCommenClass.Log(this, "已切换到USB audio状态!");
							btCurDev.audioSource = BtDeviceData.SOURCE_USBAUDIO;
							Intent i42 = new Intent(SPEAKER_STATE_CHANGE);
							i42.putExtra("devAddr", btAddr);
							i42.putExtra("SpeakerOn", "USBAUDIO");
							sendBroadcast(i42);
							break;
						}
						break;
					}
				} else if (data[0] == 0x0F) {
					switch (data[1]) {
					case 0x01:
						// Each result clears exA2DPConnFlag. Only a fresh success (0x00) also sets
						// the source to Bluetooth; an existing link (0x01) leaves the source as it
						// is.
						switch (data[3]) {
						case 0x00:
							BtCommenClass.Log(this, "A2DP连接成功!");
							btCurDev.a2dpConn = true;
							btCurDev.audioSource = BtDeviceData.SOURCE_BT;
							BtCommenClass.exA2DPConnFlag = false;
							Intent i47 = new Intent(A2DP_STATE_CHANGE);
							i47.putExtra("devAddr", btAddr);
							i47.putExtra("AUDIO_STATE_CHANGE", "A2DP_CONN_SUCC");
							sendBroadcast(i47);
							break;
						case 0x01:
							BtCommenClass.Log(this, "A2DP连接已存在!");
							BtCommenClass.exA2DPConnFlag = false;
							btCurDev.a2dpConn = true;
							Intent i48 = new Intent(A2DP_STATE_CHANGE);
							i48.putExtra("devAddr", btAddr);
							i48.putExtra("AUDIO_STATE_CHANGE",
									"A2DP_CONN_EXIST");
							sendBroadcast(i48);
							break;
						case 0x02:
							BtCommenClass.Log(this, "A2DP连接失败!");
							BtCommenClass.exA2DPConnFlag = false;
							btCurDev.a2dpConn = false;
							Intent i49 = new Intent(A2DP_STATE_CHANGE);
							i49.putExtra("devAddr", btAddr);
							i49.putExtra("AUDIO_STATE_CHANGE", "A2DP_CONN_FAIL");
							sendBroadcast(i49);
							break;
						}
						break;
					case 0x02:
						switch (data[3]) {
						case 0x00:
							BtCommenClass.Log(this, "A2DP断开成功!");
							// Local playback is paused and the source is cleared only if it was
							// Bluetooth, so a speaker on another input keeps showing that input.
							BtAppUtils.pauseMusic();
							btCurDev.a2dpConn = false;
							if (btCurDev.audioSource == BtDeviceData.SOURCE_BT) {
								btCurDev.audioSource = BtDeviceData.SOURCE_UNKNOWN;
							}
							Intent i50 = new Intent(A2DP_STATE_CHANGE);
							i50.putExtra("devAddr", btAddr);
							i50.putExtra("AUDIO_STATE_CHANGE", "A2DP_DISC_SUCC");
							sendBroadcast(i50);
							break;
						}
						break;
					}
				}
			}
			break;
		}
	}

	/**
	 * Accepts only 16-character names, and the last two characters pick the device type. For
	 * example, a 16-character name ending in "S2" gives DEV_BT3512, while any unlisted suffix
	 * returns without touching the list.
	 */
	private void handleFoundDev(BluetoothDevice device) {
		String devName = device.getName();
		if (devName != null && devName.length() == 16) {
			int curDevType = 0;
			String strTpye = devName.substring(14);
			if (strTpye.equals("S1")) {
				curDevType = BtDeviceData.DEV_BT3511;
			} else if (strTpye.equals("S2")) {
				curDevType = BtDeviceData.DEV_BT3512;
			} else if (strTpye.equals("L1")) {
				curDevType = BtDeviceData.DEV_L2300;
			} else if (strTpye.equals("L2")) {
				curDevType = BtDeviceData.DEV_L2600;
			} else if (strTpye.equals("L3")) {
				curDevType = BtDeviceData.DEV_L2500;
			} else if (strTpye.equals("I1")) {
				curDevType = BtDeviceData.DEV_I2910;
			} else {
				return;
			}

			String devAddr = device.getAddress();
			// A non-empty alias saved under the device address in the "rename" preferences
			// replaces the broadcast name.
			SharedPreferences deviceRemark = getSharedPreferences("rename",
					MODE_PRIVATE);

			String name = deviceRemark.getString(devAddr, null);
			if (name != null && !name.equals("")) {
				devName = name;// 如果有别名,则更新别名
			} else {
				// Without an alias, the name is cut at the first double space, or else to 13
				// characters. For example, "Lamp" followed by two spaces, eight more characters
				// and "L1" is shown as "Lamp".
				int idx = devName.indexOf("  ");
				if (idx != -1) {
					devName = devName.substring(0, idx);
				} else {
					devName = devName.substring(0, 13);
				}
			}
			// 查找当前设备在列表中的位置
			int devId = findIdByBDAdress(devAddr);
			// A known device only gets its type and icon refreshed, and the display name computed
			// above is used only for new entries. Both branches send FOUND_DEV with no extras.
			if (devId != -1) {
				BtDeviceData BTDev = items.get(devId);
				BTDev.devType = curDevType;
				BtDeviceData.updateBtDevIcon(BTDev, curDevType, BTDev.connStatus);
				Intent in = new Intent(FOUND_DEV);
				sendBroadcast(in);
			} else {
				BtDeviceData di = new BtDeviceData();
				BtDeviceData.initBtDevData(di, devAddr, devName, curDevType);
				items.add(di);
				Intent i = new Intent(FOUND_DEV);
				sendBroadcast(i);
			}

		}
	}

	/**
	 * The delayed task clears LDPST on the address passed here, 800 ms later. new Handler() binds
	 * to the calling thread's Looper, so this must run on a thread that has one.
	 */
	private void LDPStReset(final String tmpBD) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The address is looked up again when the task runs, because the list can change
				// during the 800 ms; if the device is gone, nothing happens.
				int idx = findIdByBDAdress(tmpBD);
				if (idx != -1) {
					items.get(idx).LDPST = false;
				}
			}
		}, 800);
	}

	/**
	 * Adds IBtAppService to the playback binder. Adapter and pairing calls go to static
	 * MidwareDataCenter methods, while socket connect, write and disconnect use this service's own
	 * mMidwareDataCenter instance.
	 */
	public class MidwareSerivceBinder extends
			BtMediaPlaybackService.ServiceStub implements IBtAppService {

		public MidwareSerivceBinder(BtMediaPlaybackService service) {
			super(service);
		}

		// 查询蓝牙适配器状态
		@Override
		public boolean isBtAdapterOn() {
			return MidwareDataCenter.isBtAdapterOn();
		}

		// 开始搜索蓝牙设备
		public boolean startSearch() {
			return MidwareDataCenter.startSearch();
		}

		// 取消搜索蓝牙设备
		public boolean isCancelSearch() {
			return MidwareDataCenter.cancelSearch();
		}

		// 配对成功
		public int isPairOk() {
			// isPairOk, isPairError and isPair_Already return the fixed values 0, -1 and 1 without
			// checking any state.
			return 0;
		}

		// 关蓝牙
		public boolean turnBtOff() {
			return MidwareDataCenter.turnBtOff();
		}

		// 配对失败
		public int isPairError() {
			return -1;
		}

		public int isPair_Already() {
			return 1;
		}

		// 配对蓝牙设备
		public int isPairToDevice(String address) {
			// Returns whatever int the data center produces for pairing this address.
			return MidwareDataCenter.pairToDevice(address);
		}

		// 取消与被连接设备的绑定(配对)
		public void isUnpairDevice(String address) {
			MidwareDataCenter.unpairDevice(address);
		}

		// 获取已绑定的设备
		public Set<BluetoothDevice> getBondedDevices() {
			return MidwareDataCenter.getBondedDevices();
		}

		// 向远端设备传送数据
		public void writeDataToRemoteDev(String address, byte[] msg) {
			if (mMidwareDataCenter == null) {
				return;
			}
			// Hands the bytes and their target address to the data center; this call does not
			// check whether a link to that address exists.
			mMidwareDataCenter.setOutputData(address, msg);
		}

		public void startConnectSocketClt(String address) {
			if (mMidwareDataCenter == null) {
				return;
			}
			// Starts a client connection using the SPP UUID. receiveData handles the
			// SPP_CLIENT_CONNECT and SPP_CLIENT_CONNECT_FAILED messages that carry this address.
			mMidwareDataCenter.startSocketClientConnect(address,
					MidwareProfileUUID.SPP_UUID);
		}

		public boolean disconnectFromServer(String address) {
			return mMidwareDataCenter.disconnectFromServer(address);
		}
	}

}
