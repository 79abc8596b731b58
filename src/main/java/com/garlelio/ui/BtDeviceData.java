/*
 * Per-device record for a paired speaker, plus the integer codes used to fill it: connection
 * status, device model, source, equalizer and timing constants. initBtDevData resets a record's
 * identity and connection status in place. initBtDevState resets its control state.
 * updateBtDevIcon chooses the drawable stored in resourceId from the model and connection status.
 */
package com.garlelio.ui;

import com.garlelio.music.R;

public class BtDeviceData {
	public static final int CONNECT_NOT = 0;
	public static final int CONNECT = 1;
	
	public static final int DEV_L2300 = 1;
	public static final int DEV_L2600 = 2;
	public static final int DEV_I2910 = 3;
	public static final int DEV_BT3511 = 4;
	public static final int DEV_BT3512 = 5;
	public static final int DEV_L2500  = 6;
	
	public static final int AUDIO_MASTER_NOR = 0;
	public static final int AUDIO_MASTER_JAZ = 1;
	public static final int AUDIO_MASTER_CLA = 2;		
	public static final int AUDIO_MASTER_ROC = 3;
	
	public static final int SOURCE_BT = 0;
	public static final int SOURCE_IPAD = 1;
	public static final int SOURCE_AUX1 = 2;
	public static final int SOURCE_AUXRCA = 3;
	public static final int SOURCE_COAXIAL = 4;
	public static final int SOURCE_AUX2 = 5;
	public static final int SOURCE_FM = 6;
	public static final int SOURCE_USB = 7;
	public static final int SOURCE_USBAUDIO = 8;
	public static final int SOURCE_OPTICAL = 9;
	public static final int SOURCE_HDMI = 10;
	public static final int SOURCE_SDCARD = 11;
	public static final int SOURCE_NETWORK = 12;
	/**
	 * This is 127, the same value as DEFAULT_VALUE, so a freshly reset audioSource compares equal
	 * to SOURCE_UNKNOWN.
	 */
	public static final int SOURCE_UNKNOWN = 127;

	public static final int TIMEOUT = 5000;
	public static final int NULL_VAULE = 0;
	public static final int DEFAULT_VALUE = 127;
	
	public static final int eqMusic = 0x01;
	public static final int eqNews = 0x02;
	public static final int eqMovie = 0x03;
	public static final int eqRock = 0x04;
	
	public BtDeviceData(){
		// Type NULL_VAULE (0) matches no DEV_ code, so updateBtDevIcon would leave resourceId at 0
		// for this record.
		this(null, NULL_VAULE, null, false, CONNECT_NOT);
	}
	
	/**
	 * The body runs after the field initializers below, so a null name or address passed here
	 * replaces their empty-string defaults.
	 */
	public BtDeviceData(String mdevName,int mdevType,String mdevAddress,boolean mAuth, int mconnFlag){
		this.devName = mdevName;
		this.devType = mdevType;
		this.devAddress = mdevAddress;
		this.autoConn = mAuth;
		this.connStatus = mconnFlag;
	}
	public String devAddress = "";
	String devName = "";
	String devNickName = "";
	public int devType;
	boolean autoConn = false;
	public int connStatus = CONNECT_NOT;
	int audioSource = DEFAULT_VALUE;	
	int audioEq = DEFAULT_VALUE;
	boolean masterVb = false;
	boolean masterVs = false;
	int masterEq = eqMusic;
	boolean ipad_state = false;
	boolean usb_state = false;
	boolean fm_state = false;
	boolean light = false;
	/**
	 * Starts at 6 for a new record, but initBtDevState resets it to 1.
	 */
	int lightGrade = 6;
	boolean speaker = false;
	boolean a2dpConn = false;
	boolean LDPST  = false;
	int resourceId;
	
	public static void initBtDevData(BtDeviceData BtDev, String BTAddr, String BTName, int BTType ){
		BtDev.devAddress = BTAddr;
		BtDev.devName = BTName;
		BtDev.devType = BTType;
		BtDev.connStatus = CONNECT_NOT;
		updateBtDevIcon(BtDev,BTType,CONNECT_NOT);		
	}
	
	/**
	 * Resets the control flags and connStatus but leaves the address, name, type, autoConn,
	 * devNickName, LDPST and resourceId as they are.
	 */
	public static void initBtDevState(BtDeviceData BTDev){
		BTDev.speaker = false;		
		BTDev.audioSource = DEFAULT_VALUE;		
		BTDev.audioEq = DEFAULT_VALUE;
		BTDev.connStatus = CONNECT_NOT;
		BTDev.masterVb = false;		
		BTDev.masterVs = false;		
		BTDev.masterEq = eqMusic;		
		BTDev.ipad_state = false;
		BTDev.usb_state = false;
		BTDev.fm_state = false;
		
		BTDev.light = false;
		BTDev.lightGrade = 1;
		BTDev.a2dpConn = false;
	}
	
	/**
	 * Connected records are matched on their stored devType, others on the BTType argument. A type
	 * outside the six DEV_ codes leaves resourceId unchanged. initBtDevData passes the type it has
	 * just stored, so both branches agree there.
	 */
	public static void updateBtDevIcon(BtDeviceData BtDev,int BTType,int connST){
		if(connST == CONNECT){
			switch(BtDev.devType){
			case DEV_L2300:
				BtDev.resourceId = R.drawable.lightspeaker_pairing_connected;
				break;
			case DEV_L2600:
				BtDev.resourceId = R.drawable.ledspeaker_pairing_connected;
				break;
			case DEV_I2910:
				BtDev.resourceId = R.drawable.ipadspeaker_pairing_connected;
				break;
			case DEV_BT3511:
				BtDev.resourceId = R.drawable.soundbar_pairing_connected;
				break;
			case DEV_BT3512:
				BtDev.resourceId = R.drawable.bt3512_conn;
				break;
			case DEV_L2500:
				BtDev.resourceId = R.drawable.l2500_conn;
				break;		
			}
		}
		else{
			switch(BTType){
			case DEV_L2300:
				BtDev.resourceId = R.drawable.lightspeaker_pairing_disconnect;
				break;
			case DEV_L2600:
				BtDev.resourceId = R.drawable.ledspeaker_pairing_disconnect;
				break;
			case DEV_I2910:
				BtDev.resourceId = R.drawable.ipadspeaker_pairing_disconnect;
				break;
			case DEV_BT3511:
				BtDev.resourceId = R.drawable.soundbar_pairing_disconnect;
				break;
			case DEV_BT3512:
				BtDev.resourceId = R.drawable.bt3512_disc;
				break;
			case DEV_L2500:
				BtDev.resourceId = R.drawable.l2500_disc;
				break;	
			}
		}

	}

}
