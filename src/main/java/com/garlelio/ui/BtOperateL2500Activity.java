/*
 * Drives the control screen for one Bluetooth speaker device, chosen by the "devAddr" extra and
 * looked up in BtAppService.items. onCreate scales the layout to the screen, wires buttons that
 * send commands through BtCommenClass, and builds three tabs. The device's replies arrive as
 * broadcasts, which mReceiver routes to handlers that redraw the buttons and advance the
 * shake-started solo sequence. The flowCtrl and lightFlowCtrl flags hold back further commands
 * until a reply arrives or a timeout runs out. The shared static BtCommenClass.soloStartFlag
 * blocks navigation and repeated solo starts while a sequence runs, and horizontal flings move to
 * the neighbouring device's screen.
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

/**
 * Extends TabActivity so that getTabHost and getTabWidget supply the tab host from the layout.
 * Implements OnGestureListener so the activity itself receives the callbacks of the
 * GestureDetector built in onCreate.
 */
public class BtOperateL2500Activity extends TabActivity implements  GestureDetector.OnGestureListener {

	
	/**
	 * Static, so the binder from the latest connection is shared by every instance of this
	 * activity. onServiceConnected sets it and onServiceDisconnected resets it to null.
	 */
	private static IBtMediaPlaybackService mService=null; 	
	private  TabHost TabHost_tab;
	
	private  ImageButton ImgBtnBack;
	private  TextView TextView_deviceName;
	private  ImageButton ImageButton_light;
	private  ImageButton ImageButton_speaker;
	private  ImageButton ImageButton_partnerShip;
	private  ImageButton ImageButton_solo;//发光
	
	private  TextView TextView_lightGrade;//发光级别文本
	private  BtSeekBar VerticalSeekBar_light;//调发光级别滚动条
	
	private  TextView TextView_conMsg;//谁谁连上
	
	private  ImageView ImageView_lightSpeaker;
	private  LinearLayout LinearLayout_playBar;
	
	private  Button Button_rename;
	
	/**
	 * Entry of BtAppService.items for devAddress. It stays null when the address is not found, and
	 * in that case onCreate returns before any control is wired.
	 */
	private BtDeviceData curBtDev;
	private String devAddress;
	/**
	 * Width comes from the default display and height from BtCommenClass.getScreenHeight. Most
	 * sizes below scale these against a 480 by 800 reference; for example, height 1280 turns a 290
	 * margin into 1280*290/800 = 464 pixels.
	 */
	private int width, height;
	
	private GestureDetector detector;
	/**
	 * Allows one brightness command at a time. onStopTrackingTouch clears it, and
	 * lightFlowRunNable sets it back after 500 ms unless handleLightSTChange does so first when
	 * the grade report arrives.
	 */
	private boolean lightFlowCtrl=true;
	private Handler lightFlowHdl=new Handler();
	private Runnable lightFlowRunNable =new Runnable() {
		public void run() {
			if(!lightFlowCtrl){
				lightFlowCtrl=true;
			}
		}
	};
	
	/**
	 * Gates the source, playback, light and speaker commands. Each of them sends only while this
	 * is true, then clears it and schedules runNable to set it back after 5000 ms. mReceiver
	 * restores it at once, and cancels the pending runNable, when any broadcast for this device
	 * arrives.
	 */
	private boolean flowCtrl=true;
	private Handler flowCtrlHdl=new Handler();
	private Runnable runNable =new Runnable() {
		public void run() {
			if(!flowCtrl){
				flowCtrl=true;
			}
		};
	}; 
	
	
	//模式选择
	private ImageButton BtnIpad;//ipad模式
	private ImageButton BtnBT;//蓝牙模式
	private ImageButton BtnAux35;//Aux in模式
	private ImageButton BtnFM;//FM模式
	private ImageButton BtnUSB;//USB模式
	private ImageButton ImageButton_up;
	private ImageButton ImageButton_down;
	private TextView TextView_display;
	private TextView TextView_source;
	
	private ImageButton ImageButton_ipadiphone_start;
	private ImageButton ImageButton_ipadiphone_forward;
	private ImageButton ImageButton_ipadiphone_back;
	private ImageButton ImageButton_fm_start;
	private ImageButton ImageButton_fm_forward;
	private ImageButton ImageButton_fm_back;
	private ImageButton ImageButton_usb_start;
	private ImageButton ImageButton_usb_forward;
	private ImageButton ImageButton_usb_back;
	
	private TextView TextView_message;
	
	
	
	private TextView TextView_more;
	
	private TextView TextView_volume;
	
	/**
	 * Frame animations for the partnership button while connecting and for the solo button during
	 * a solo sequence. Each is null when not running, and the stop methods and the solo timeout
	 * rely on that.
	 */
	private AnimationDrawable AnimationDrawable_bomb,AnimationDrawable_solo;

		
		/**
		 * Stops shake detection when the screen leaves view. onCreate obtains sensorManager before
		 * its early return, so the field is set here even for an unknown device.
		 */
		@Override
		public void onStop() 
		{		
			super.onStop();
			sensorManager.unregisterListener(myAccelerometerListener);
			
		}
		
		@Override
		protected void onStart() {
			
			super.onStart();
			
			// Asks the player controller for a refresh 500 ms after the screen becomes visible.
			playerControler.queueNextRefresh(500);
			
		}
	    
		/**
		 * Handle returned by BtAppUtils.bindToService in onCreate; onDestroy passes it back to
		 * unbindFromService.
		 */
		private BtAppUtils.BtServiceToken token;
		
		@Override
	    public void onResume() {
			super.onResume();
			
			// Checked on every resume: while Bluetooth is off, OpenBluetooth shows the
			// exit-or-enable dialog.
			if(!BtAppUtils.isBtOn()){
				OpenBluetooth(this);
			}
			
		
			// Without an A2DP link, the play bar is hidden and the Bluetooth source button shows
			// its unselected image.
			if(curBtDev!=null)
			{
				if(!curBtDev.a2dpConn )
				{
					LinearLayout_playBar.setVisibility(View.INVISIBLE);
					BtnBT.setImageResource(R.drawable.bluetooth);
					
				}
			}
					
			
			// The shake listener is registered in onResume, for a screen whose device was found,
			// and removed in onStop, so shakes are only detected while the screen is visible.
			if(curBtDev!=null)
				sensorManager.registerListener(myAccelerometerListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			// Both throttles are reopened on resume, so a command whose reply never came before
			// the pause does not keep the buttons blocked.
			lightFlowCtrl=true;
			flowCtrl=true;
			
		}

	    @Override
	  public void onDestroy() {
	      // Undoes the binding, the controller registration and the receiver registration made in
	      // onCreate and in the service connection.
	      BtAppUtils.unbindFromService(token);
	       super.onDestroy();
	       playerControler.unRegisteControler();
	       
	       unregisterReceiver(mReceiver);
	       
	       // BtCommenClass.mp is a static player shared across screens. It is released and set to
	       // null so no later code sees a released instance through the field.
	       if(BtCommenClass.mp!=null)
	        {
	        	BtCommenClass.mp.release();
	        	BtCommenClass.mp=null;
	        }
	       
	    }

		/**
		 * Registered with the bound service in onServiceConnected. soloStart, musicPause and the
		 * state handlers pause and resume playback through it.
		 */
		private PlayerControler playerControler = new PlayerControler();//播放歌曲控制器
		private SnsConstant snsConstant;//定义滑动常量类
		
		
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Created before any touch can reach onFling, which reads its thresholds.
			snsConstant=new SnsConstant();//定义滑动常量类
			// Window features must be requested before setContentView, so this call has to stay
			// above it.
			HideStatusBar();
	        setContentView(R.layout.dev_l2500_activity);
	           
	        Window w = getWindow(); 
			
			width = w.getWindowManager().getDefaultDisplay().getWidth(); 
			height = BtCommenClass.getScreenHeight(this);
	        
			// Binding is asynchronous: playerControler is only registered later, in
			// serviceConnection.onServiceConnected.
			token = BtAppUtils.bindToService(this, serviceConnection);
			
			// Registered before the device lookup below, so the receiver is active even when
			// onCreate returns early. onDestroy unregisters it in both cases.
			IntentFilter intentFilter=new IntentFilter();
	        intentFilter.addAction("LDP connected");
	        intentFilter.addAction("LDP disconnected");
	        intentFilter.addAction("LDP connect failed");
	        intentFilter.addAction("light state change");
	        intentFilter.addAction("speaker state change");
	        intentFilter.addAction("A2DP state change");
	        registerReceiver(mReceiver,intentFilter);  
	        
	        ImgBtnBack=(ImageButton)findViewById(R.id.ImageButton_l2500back);
	        ImgBtnBack.setBackgroundResource(R.drawable.back_big);
	        TextView_deviceName=(TextView)findViewById(R.id.TextView_l2500_name);
	        TextView_deviceName.setTextSize(BtInfoView.strFontSize(width, height)+8);
	        
	        Button_rename=(Button)findViewById(R.id.Button_l2500rename);
	        Button_rename.setBackgroundResource(R.drawable.rename_button);
	        Button_rename.setText(R.string.rename);
			Button_rename.setTextColor(Color.WHITE);
	        
	        
	        ImageButton_light =(ImageButton)findViewById(R.id.ImageButton_operate_l2500_light);
	        RelativeLayout.LayoutParams lp2=(RelativeLayout.LayoutParams) ImageButton_light.getLayoutParams();
	        // The light and speaker buttons sit at the same height, 290/800 of the screen. For
	        // example, width 720 gives the light button a right margin of 720*8/480 = 12 pixels.
	        lp2.topMargin=height*290/800;
			lp2.rightMargin=width*8/480;
	        ImageButton_light.setLayoutParams(lp2);
	        
	        TextView_lightGrade=(TextView)findViewById(R.id.lightGradeText); //发光级别
	        TextView_lightGrade.setTextSize(BtInfoView.strFontSize(width, height));//
	        RelativeLayout.LayoutParams layoutGrade = (RelativeLayout.LayoutParams) TextView_lightGrade.getLayoutParams();
	        layoutGrade.rightMargin = width*10/480;
	        layoutGrade.topMargin = height*140/800; 
	        layoutGrade.leftMargin = width*310/480;
	        
	        TextView_lightGrade.setLayoutParams(layoutGrade);
	          
	        
	        VerticalSeekBar_light=(BtSeekBar)findViewById(R.id.VerticalSeeker);//调发光级别滚动条
	        RelativeLayout.LayoutParams layoutBar = (RelativeLayout.LayoutParams) VerticalSeekBar_light.getLayoutParams();
	        // The seek bar's height is 210/800 of the screen height, for example 336 pixels at
	        // height 1280.
	        layoutBar.height = height*210/800;
	        layoutBar.topMargin=height*80/800;
	        layoutBar.leftMargin = width*390/480;
	      
	        
	        VerticalSeekBar_light.setLayoutParams(layoutBar);
	        
	        ImageButton_speaker=(ImageButton)findViewById(R.id.ImageButton_operate_l2500_speaker);
			RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams) ImageButton_speaker.getLayoutParams();
			
			lp1.topMargin=height*290/800;
			lp1.leftMargin=width*8/480;
	        ImageButton_speaker.setLayoutParams(lp1);
	        
	        ImageView_lightSpeaker=(ImageView)findViewById(R.id.ImageView_product_lightspeaker);
	        RelativeLayout.LayoutParams lp5=(RelativeLayout.LayoutParams) ImageView_lightSpeaker.getLayoutParams();
	        lp5.height=height*170/800;
	        lp5.width=width*100/480;
	        lp5.leftMargin=height*20/480;
	        lp5.topMargin=height*123/800;
	        ImageView_lightSpeaker.setLayoutParams(lp5);
	        
	        
	        ImageButton_solo=(ImageButton)findViewById(R.id.ImageButton_l2500solo);
	        RelativeLayout.LayoutParams lp3=(RelativeLayout.LayoutParams) ImageButton_solo.getLayoutParams();
	        lp3.height=height*90/800;
	        lp3.width=width*90/480;
	        lp3.topMargin=height*85/800;
	        ImageButton_solo.setLayoutParams(lp3);
	        
	        LinearLayout ll=(LinearLayout) findViewById(R.id.LinearLayout_bomb2500);
	        RelativeLayout.LayoutParams lp6=(RelativeLayout.LayoutParams) ll.getLayoutParams();
	        lp6.leftMargin=width*125/480;
	        lp6.topMargin=height*203/800;
	        ll.setLayoutParams(lp6);

	        TextView_conMsg=(TextView)findViewById(R.id.TextView_l2500_partnership);
	        TextView_conMsg.setTextSize(BtInfoView.strFontSize(width, height));

	      
	        
	        ImageButton_partnerShip=(ImageButton)findViewById(R.id.l2500ImageButton_partnership);
	        LinearLayout.LayoutParams lp4=(LinearLayout.LayoutParams) ImageButton_partnerShip.getLayoutParams();
	        lp4.height=height*80/800;
	        lp4.width=width*80/480;
	        ImageButton_partnerShip.setLayoutParams(lp4);
	        

	        
	       
	        
	        LinearLayout_playBar=(LinearLayout)findViewById(R.id.playerLayout);
	        
	        
	        
	        
	        
	       
	        // Uses this activity as the listener; onTouchEvent feeds it every touch that reaches
	        // the activity.
	        detector = new GestureDetector(this);
	        
	        //加速度传感器
	        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	      
	       
	       // The caller must supply the "devAddr" extra; this class itself passes it the same way
	       // when it opens the neighbouring device screens.
	       Bundle rec= getIntent().getExtras();
	       devAddress=rec.getString("devAddr"); 
	       
	       // Returns -1 for an unknown address. Otherwise the index is also stored in
	       // BtAppService.curDevIdx, a shared current-device index. On -1, onCreate returns with
	       // curBtDev null, and both onResume and mReceiver check for that.
	       int id=BtAppService.findIdByBDAdress(devAddress);
	    
	       if(id!=-1)
	       {
	    	   BtAppService.curDevIdx = id;
	    	   curBtDev=BtAppService.items.get(id);
	       } 
	       else
	       {
	    	   return ;
	       }
	       
	       TextView_deviceName.setText(curBtDev.devName);
	     
	  
			ImageButton_up=(ImageButton)findViewById(R.id.l2500ImageButton_plus);			
			ImageButton_down=(ImageButton)findViewById(R.id.l2500ImageButton_minus);
			BtnBT=(ImageButton)findViewById(R.id.l2500ImageButton_Bluetooth);			
			BtnIpad=(ImageButton)findViewById(R.id.l2500ImageButton_ipad_iphone);
			BtnAux35=(ImageButton)findViewById(R.id.l2500ImageButton_aux_in_3_5mm);
			BtnFM=(ImageButton)findViewById(R.id.l2500ImageButton_fm);
			BtnUSB=(ImageButton)findViewById(R.id.l2500ImageButton_usb);
			ImageButton_ipadiphone_start=(ImageButton)findViewById(R.id.l2500ImageButton_ipadiphone_start);
			ImageButton_ipadiphone_forward=(ImageButton)findViewById(R.id.l2500ImageButton_ipadiphone_forward);
			ImageButton_ipadiphone_back=(ImageButton)findViewById(R.id.l2500ImageButton_ipadiphone_back);		
			ImageButton_fm_start=(ImageButton)findViewById(R.id.l2500ImageButton_fm_start);
			ImageButton_fm_forward=(ImageButton)findViewById(R.id.l2500ImageButton_fm_forward);
			ImageButton_fm_back=(ImageButton)findViewById(R.id.l2500ImageButton_fm_back);
			ImageButton_usb_start=(ImageButton)findViewById(R.id.l2500ImageButton_usb_start);
			ImageButton_usb_forward=(ImageButton)findViewById(R.id.l2500ImageButton_usb_forward);
			ImageButton_usb_back=(ImageButton)findViewById(R.id.l2500ImageButton_usb_back);
			
			
			
			TextView_display=(TextView)findViewById(R.id.TextView_L2500_speaker_source_display);
			TextView_display.setTextSize(BtInfoView.strFontSize(width, height));
			
			 
	        TextView_message = (TextView)findViewById(R.id.TextView_L2500_speaker_message); 
	        TextView_message.setTextSize(BtInfoView.strFontSize(width, height));
	        
	        TextView_source = (TextView)findViewById(R.id.TextView_L2500_speaker_source); 
	        TextView_source.setTextSize(BtInfoView.strFontSize(width, height));
	        TextView_source.setText(R.string.speaker_source);
	        
	        TextView_volume = (TextView)findViewById(R.id.l2500TextView_volume); 
	        TextView_volume.setTextSize(BtInfoView.strFontSize(width, height));
			
			
			// The volume buttons send at once, with no flowCtrl throttle and no connection or solo
			// check.
			ImageButton_up.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		BtCommenClass.volUp(devAddress);
				}
				});
			
			ImageButton_down.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		BtCommenClass.volDown(devAddress);
				}
				});
			
			// Switches to the Bluetooth source only when another source is active or A2DP is down.
			// It also skips during a solo sequence, because the sequence sends this command
			// itself.
			BtnBT.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) { 
	        		if(curBtDev.audioSource!=BtDeviceData.SOURCE_BT || !curBtDev.a2dpConn){
	        			if(flowCtrl && !BtCommenClass.soloStartFlag)  {
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				BtCommenClass.bluetooth(devAddress);
						}
	        		}	
				}
				});
			
			// Each source button sends nothing when its source is already active; for example,
			// tapping FM while audioSource is SOURCE_FM is ignored.
			BtnAux35.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(curBtDev.audioSource!=BtDeviceData.SOURCE_AUX1){	
	        			if( flowCtrl){
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				BtCommenClass.aux1(devAddress);
	        			}
					}
				}
				});
			
			BtnFM.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(curBtDev.audioSource!=BtDeviceData.SOURCE_FM){
	        			 
	        			if( flowCtrl){
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				BtCommenClass.fm(devAddress);
	        			}
					}
				}
				});
			
			// Toggles FM play and pause based on curBtDev.fm_state. The new state comes back as an
			// FM-PLAY or FM-PAUSE broadcast, which changes the button image.
			ImageButton_fm_start.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        			if(flowCtrl){
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				if(curBtDev.fm_state)
	        				{
	        					BtCommenClass.fmPause(devAddress);
	        				}
	        				else
	        				{
	        					BtCommenClass.fmPlay(devAddress);
	        				}
	        			}
				}
				});
			
			// Next and previous share the 5000 ms throttle with every other command. A second tap
			// inside that window is ignored unless a reply from the device arrives first.
			ImageButton_fm_forward.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        			flowCtrl=false;
	        			flowCtrlHdl.postDelayed(runNable,5000);
	        			BtCommenClass.fmNext(devAddress);
	        		}
				}
				});
			ImageButton_fm_back.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        			flowCtrl=false;
	        			flowCtrlHdl.postDelayed(runNable,5000);
	        			BtCommenClass.fmPre(devAddress);
	        		}
				}
				});
			
			BtnIpad.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(curBtDev.audioSource!=BtDeviceData.SOURCE_IPAD){	
	        			if( flowCtrl){
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				BtCommenClass.ipad(devAddress);
	        			}
					}
				}
				});
			
			// Same toggle as the FM button, driven by ipad_state and answered by IPAD-PLAY or
			// IPAD-PAUSE.
			ImageButton_ipadiphone_start.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        			if(flowCtrl){
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				if(curBtDev.ipad_state)
	        				{
	        					BtCommenClass.ipadPause(devAddress);
	        				}
	        				else
	        				{
	        					BtCommenClass.ipadPlay(devAddress);
	        				}
	        			}
				}
				});
			
			ImageButton_ipadiphone_forward.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        			flowCtrl=false;
	        			flowCtrlHdl.postDelayed(runNable,5000);
	        			BtCommenClass.ipadNext(devAddress);
	        		}
				}
				});
			ImageButton_ipadiphone_back.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        			flowCtrl=false;
	        			flowCtrlHdl.postDelayed(runNable,5000);
	        			BtCommenClass.ipadPre(devAddress);
	        		}
				}
				});
			BtnUSB.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(curBtDev.audioSource!=BtDeviceData.SOURCE_USB){
	        			
	        			if( flowCtrl){
	        				flowCtrl=false;
	        				flowCtrlHdl.postDelayed(runNable,5000);
	        				BtCommenClass.usb(devAddress);
	        			}
					}
				}
				});
			
			// Same toggle again, driven by usb_state and answered by USB-PLAY or USB-PAUSE.
			ImageButton_usb_start.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        			flowCtrl=false;
	        			flowCtrlHdl.postDelayed(runNable,5000);
	        			if(curBtDev.usb_state)
        				{
        					BtCommenClass.usbPause(devAddress);
        				}
        				else
        				{
        					BtCommenClass.usbPlay(devAddress);
        				}
	        		}
				}
				});
			
			ImageButton_usb_forward.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        		flowCtrl=false;
 				    flowCtrlHdl.postDelayed(runNable,5000);
				    BtCommenClass.usbNext(devAddress);
	        		}
				}
				});
			ImageButton_usb_back.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		if(flowCtrl){
	        			flowCtrl=false;
	        			flowCtrlHdl.postDelayed(runNable,5000);
	    				BtCommenClass.usbPre(devAddress);
	        		}
				}
				});
	        
			
			TextView_more = (TextView)findViewById(R.id.TextView_more);
			TextView_more.setTextSize(BtInfoView.strFontSize(width, height));	
			TextView_more.setText(R.string.speaker_more);
	        // Both init methods read the curBtDev fields as they are when the screen opens; later
	        // changes arrive through mReceiver.
	        initAudioSourceMode();
	        initDevConnSt();
	        
	        // Both branches take the same TabHost. Only a powered speaker also gets the standby-on
	        // image and an explicit VISIBLE.
	        if(!curBtDev.speaker){
	        	TabHost_tab=getTabHost();
	        }
	        else{
	        	ImageButton_speaker.setImageResource(R.drawable.standby_on);
	        	TabHost_tab = getTabHost();
		        TabHost_tab.setVisibility(View.VISIBLE);
	        }
	        //设置控制模块的属性
	        LinearLayout.LayoutParams lp7=(LinearLayout.LayoutParams) TabHost_tab.getLayoutParams();
	        lp7.height=height*240/800;
	        lp7.leftMargin=width*3/480;
	        lp7.rightMargin=width*3/480;
	        TabHost_tab.setLayoutParams(lp7);
	        
	        // With the light on, the seek bar starts at the stored curBtDev.lightGrade. With it
	        // off, both the bar and its percentage label are hidden.
	        if(curBtDev.light){
	        	ImageButton_light.setImageResource(R.drawable.light_on);
	        	VerticalSeekBar_light.setVisibility(View.VISIBLE);
	        	VerticalSeekBar_light.setProgress(curBtDev.lightGrade);
			}
	        else{
	        	ImageButton_light.setImageResource(R.drawable.light_off);
	        	TextView_lightGrade.setVisibility(View.INVISIBLE);
	        	VerticalSeekBar_light.setVisibility(View.INVISIBLE);
			}
			
		        
	        // Tab indicators are centred white labels whose sizes use an 800 by 1280 base instead
	        // of 480 by 800. For example, width 720 gives the first label 720*280/800 = 252
	        // pixels.
	        TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new RelativeLayout.LayoutParams(width*280/800,height*90/1280));
			tv.setTextColor(Color.WHITE);
			tv.setText(R.string.Master);
			tv.setTextSize(BtInfoView.strFontSize(width, height));
			
	        
	        // The tags tab_test1 to tab_test3 are matched again in onTabChanged and
	        // handleLDPConned, so all three places must stay in step.
	        TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test1")							
					.setIndicator(tv).setContent(R.id.RelativeLayout_operatel2500_master));
			
			
			
			TextView tv1 = new TextView(this);
			tv1.setGravity(Gravity.CENTER);
			tv1.setLayoutParams(new RelativeLayout.LayoutParams(width*240/800,height*90/1280));
			tv1.setTextColor(Color.WHITE);
			tv1.setText(R.string.Source);
			tv1.setTextSize(BtInfoView.strFontSize(width, height));
			
			
	        
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test2")
					.setIndicator(tv1).setContent(R.id.LinearLayout_operateL2500_source));

			
			
			
			TextView tv2 = new TextView(this);
			tv2.setGravity(Gravity.CENTER);
			tv2.setLayoutParams(new RelativeLayout.LayoutParams(width*220/800,height*90/1280));
			tv2.setTextColor(Color.WHITE);
			tv2.setText(R.string.More);
			tv2.setTextSize(BtInfoView.strFontSize(width, height));
	
			
			
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test3")
					.setIndicator(tv2).setContent(R.id.RelativeLayout_operatel2500_more));				
			
			TabHost_tab.setBackgroundResource(R.drawable.master_background);
			TabHost_tab.setCurrentTabByTag("tab_test1");//设置默认项
			TabWidget tw = getTabWidget();
			for (int i = 0; i < tw.getChildCount(); i++) {
				tw.getChildAt(i).setBackgroundResource(R.drawable.alpha);
			}
			
			// Swaps the whole TabHost background for the selected tab; an unknown tag leaves the
			// previous background in place.
			TabHost_tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				
				public void onTabChanged(String tabId) {
					if(tabId.equals("tab_test1")){
						TabHost_tab.setBackgroundResource(R.drawable.master_background);
					}else if(tabId.equals("tab_test2")){
						TabHost_tab.setBackgroundResource(R.drawable.source_background);
					}else if(tabId.equals("tab_test3")){
						TabHost_tab.setBackgroundResource(R.drawable.more_background);
					}
				}
			});
					
	        // Back is refused while a solo sequence runs. Otherwise the search screen opens with
	        // this address and this screen finishes; onKeyDown repeats this for the hardware key.
	        ImgBtnBack.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if(!BtCommenClass.soloStartFlag){
						ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
						Intent intent = new Intent();
						intent.setClass(BtOperateL2500Activity.this, BtSearchBluDevActivity.class);
						intent.putExtra("devAddr", devAddress);
						startActivity(intent);
						finish();
					}			
					
				}
			});
	        
	        
	        Button_rename.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Button_rename.setBackgroundResource(R.drawable.rename_button_touch);
					Button_rename.setText(R.string.rename);
							setDeviceName();
				}
			});
	        
	        // The light and speaker toggles need the control link, connStatus CONNECT; without it
	        // a short toast is shown. The command sent depends on the current flag, and the button
	        // image changes only when the state broadcast comes back.
	        ImageButton_light.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {				
					
					if(curBtDev.connStatus==BtDeviceData.CONNECT){
						if(flowCtrl && !BtCommenClass.soloStartFlag)
					     {	     
							 flowCtrl=false;
							 flowCtrlHdl.postDelayed(runNable,5000); 
							 if(curBtDev.light)
							 BtCommenClass.lightClose(devAddress);
							 else
							 BtCommenClass.lightOpen(devAddress);
					     } 	
						
					}	
					else
					{
						Toast.makeText(BtOperateL2500Activity.this, "蓝牙没有连接上", Toast.LENGTH_SHORT).show();
					}
					
								
				}
			});	
	        
	        ImageButton_speaker.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					
					if(curBtDev.connStatus==BtDeviceData.CONNECT){
						if(flowCtrl && !BtCommenClass.soloStartFlag)
					     {	     
							flowCtrl=false;
							flowCtrlHdl.postDelayed(runNable,5000);
							if(curBtDev.speaker)
							BtCommenClass.speakerClose(devAddress);
							else
				        	BtCommenClass.speakerOpen(devAddress);
					     }
					}
					else
					{
						Toast.makeText(BtOperateL2500Activity.this, "蓝牙没有连接上", Toast.LENGTH_SHORT).show();
					}
																
				}
			});		
	        
			
			
			VerticalSeekBar_light.setOnSeekBarChangeListener(new BtSeekBar.OnSeekBarChangeListener() {
				
				// Brightness is sent only when the finger lifts, not while dragging. Progress is
				// clamped to at least 1 and shown as ten times its value in percent: 0 becomes 1
				// and shows 10%, and 7 shows 70%. The label hides again after 2000 ms.
				public void onStopTrackingTouch(BtSeekBar SeekBar) {
					if(lightFlowCtrl){
						lightFlowCtrl=false;
						int progress = SeekBar.getProgress();
						if(progress < 1)
						{
							progress = 1;				
							SeekBar.setProgress(1);
						}
						TextView_lightGrade.setVisibility(View.VISIBLE);
						TextView_lightGrade.setText(String.valueOf(progress*10)+"%");
						BtCommenClass.lightGrade(devAddress, progress);
						// Reopens lightFlowCtrl after 500 ms if no grade report arrives before
						// then.
						lightFlowHdl.postDelayed(lightFlowRunNable,500);	
						new android.os.Handler().postDelayed(
								new Runnable() {
									public void run() {	
										TextView_lightGrade.setVisibility(View.INVISIBLE);
										
									}
								},2000);
					}
				}
				
				public void onStartTrackingTouch(BtSeekBar SeekBar) {}
				
				public void onProgressChanged(BtSeekBar VerticalSeekBar, int progress, boolean fromUser) {}
			});
		
			
			// The partnership and solo buttons are both ignored while a solo sequence runs.
			ImageButton_partnerShip.setOnClickListener(new ImageButton.OnClickListener() {
				
				public void onClick(View v) {
					if( !BtCommenClass.soloStartFlag){
						LDPConnOrDisc();
					}							
				}
			});
			
			ImageButton_solo.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {	
					
					if( !BtCommenClass.soloStartFlag){	
						soloStart();				
					}		
				}
			});
			
	        
	        
	        
	    } 
	    /**
	     * Keeps mService in step with the binding; the controller is registered with the service
	     * only once this callback runs.
	     */
	    private ServiceConnection serviceConnection = new ServiceConnection() {
	    	public void onServiceConnected(ComponentName classname, IBinder obj) {
	    		mService = IBtMediaPlaybackService.Stub.asInterface(obj);
	    		
	    		playerControler.registeControler(BtOperateL2500Activity.this,mService);
	    	}
	    	public void onServiceDisconnected(ComponentName classname) {
	    		
	    		mService = null;
	    	}
	    };
	    
	    
	    /**
	     * Handles a tap on the partnership button. It acts only while curBtDev.LDPST is false and
	     * sets it true first, so a repeated tap before it is cleared does nothing. A connected
	     * link is disconnected. Otherwise the bomb animation starts, R.raw.di plays, the status
	     * reads Connecting and a socket connection to devAddress starts; its outcome arrives as an
	     * LDP broadcast.
	     */
	    public  void LDPConnOrDisc()//点击bomb时调用
		 {
			if(!curBtDev.LDPST){
				curBtDev.LDPST =true;
				if(BtDeviceData.CONNECT==curBtDev.connStatus)
					 BtAppUtils.disconnectFromServer(devAddress);
				else 
				{
				
				   bombAnimationStart();
				   //播放音乐
				   BtCommenClass.PlayMusic(this, R.raw.di,true);
				   TextView_conMsg.setText(R.string.Connecting);
				   BtAppUtils.startConnectSocketClt(devAddress);
				}
				
			}
			 
		}
	    
	    
	    
	    /**
	     * Starts the solo sequence. It sets the shared soloStartFlag, then sends at most one
	     * command, for the first missing step in the order link, speaker power, light, A2DP. The
	     * state handlers see the flag and send the next step, for example speaker on, then
	     * lightOpen, then bluetooth. When A2DP is up and the light is on, a handler calls
	     * soloAnimationStop. If every step is already done, startFlag becomes false and no command
	     * is sent.
	     */
	    public void soloStart()
		{
			boolean startFlag=true; 	
			   BtCommenClass.soloStartFlag=true; 	
			 if(BtDeviceData.CONNECT==curBtDev.connStatus)
			 {
				if(curBtDev.speaker)
				{
					if(curBtDev.light)
					{
						if(curBtDev.a2dpConn)
						{
							startFlag=false;
						}else
						{
						   BtCommenClass.bluetooth(devAddress);
						}
					}else
					{
						BtCommenClass.lightOpen(devAddress);
					}

				}
				else
				{
					BtCommenClass.speakerOpen(devAddress);	
				}
			 }else
			 {
				 // Without the control link, the first step is connecting; handleLDPConned
				 // continues the sequence 3000 ms after the link comes up.
				 LDPConnOrDisc();	
			 }
			 // When a step was sent, music pauses and the solo animation starts, along with its
			 // 12000 ms fallback. When nothing was sent, R.raw.moon plays only if the player is
			 // not already playing; otherwise the flag is cleared at once.
			 if(startFlag)//正常开机播放音效
			 {
				playerControler.doPause();
				soloAnimationStart();  
			 }else
			 {
				 if(!(playerControler.isPlay()))//等待后把Music的音效播放了，判断音乐有没有播过(避免重复播放,播放多个音乐)
				 {
					 BtCommenClass.PlayMusic(this, R.raw.moon,false);
					 // Playback resumes and the solo ends 3 seconds later, once the sound has
					 // played; the thread that called soloStart does not wait.
					 new Handler().postDelayed(new Runnable() {
						 public void run() {
							 playerControler.doPlay();
							 soloAnimationStop();
						 }
					 }, 3000);
				 }else
				 {
					 soloAnimationStop();
				 }
				 
			 }
			 
			 // Also plays the sound and resumes playback after 3000 ms when a command was sent
			 // while A2DP was already up. For example, with speaker and A2DP on but the light off,
			 // only lightOpen was sent.
			 if(curBtDev.a2dpConn && startFlag && !(playerControler.isPlay()))
			 {
				 BtCommenClass.PlayMusic(this, R.raw.moon,false);
				 new Handler().postDelayed(new Runnable() {
					 public void run() {
						 playerControler.doPlay();
					 }
				 }, 3000);
			 }
				  
		}
	    
	    
	    /**
	     * Shows the rename dialog for this address. When showDialog returns 0, the name label is
	     * reloaded from curBtDev.devName.
	     */
	    public  void setDeviceName(){// 控制设备重命名
    		BtRenameDialog dialog=  new BtRenameDialog(this,R.style.BtRenameDialog,devAddress);
    		dialog.setCanceledOnTouchOutside(true); 
    		if(dialog.showDialog()==0)
    			TextView_deviceName.setText(curBtDev.devName);
    	}
	    
	    
	    
		 @Override
		    public boolean onTouchEvent(MotionEvent event) {
			  return detector.onTouchEvent(event);
			
		}


		public boolean onDown(MotionEvent e) {
		
			return false;
		}


		/**
		 * A fling counts only outside a solo sequence, with more than 30 pixels of horizontal
		 * travel and more than 200 pixels per second of horizontal speed. Right-to-left opens the
		 * next device in BtAppService.items, wrapping with modulo: with 3 devices, index 2 goes to
		 * (2+1)%3 = 0. The switch picks the screen class from devType, and can pick this class
		 * again for another device of the same type.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			
			if(!BtCommenClass.soloStartFlag)
			{
			if(e1.getX()-e2.getX() >snsConstant.getFlingMinDistance() && Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) 		//自右向左滑
	    	{
				
				Intent intent = new Intent();
				int index = BtAppService.findIdByBDAdress(devAddress);
				
				index = (index + 1)  ;
				index = index % BtAppService.getCount();
				 
			       switch(BtAppService.items.get(index).devType) {
			        case BtDeviceData.DEV_L2300:
			        	 intent.setClass(BtOperateL2500Activity.this, BtOperateL2300Activity.class);
			        	  break;
			        case BtDeviceData.DEV_L2600:
			        	 intent.setClass(BtOperateL2500Activity.this, BtOperateL2600Activity.class);
			        	  break;
			        case BtDeviceData.DEV_I2910:
			        	intent.setClass(BtOperateL2500Activity.this, BtOperateI2910Activity.class);
			        break;
			        case BtDeviceData.DEV_BT3511:
			        	intent.setClass(BtOperateL2500Activity.this, BtOperateBt3511Activity.class);
			        break;
			        case BtDeviceData.DEV_BT3512:
			             intent.setClass(BtOperateL2500Activity.this, BtOperateBt3512Activity.class);
			           break;
			        case BtDeviceData.DEV_L2500:
			             intent.setClass(BtOperateL2500Activity.this, BtOperateL2500Activity.class);
			           break;
			       }
			           
				
				intent.putExtra("devAddr", BtAppService.items.get(index).devAddress);
				startActivity(intent);
				finish();
				// Called right after startActivity and finish, which is when
				// overridePendingTransition takes effect.
				this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	    	}
	    	else if(e2.getX()-e1.getX() >snsConstant.getFlingMinDistance() && Math.abs(velocityX) > snsConstant.getFlingMinVelocity())//自左向右滑
	    	{
	    		Intent intent = new Intent();
	    		int index = BtAppService.findIdByBDAdress(devAddress);
				// Left-to-right goes to the previous device: with 3 devices, index 0 becomes -1,
				// then -1+3 = 2. The modulo that follows leaves values already in range unchanged.
				index = index-1;
				if (index < 0) 
					index += BtAppService.getCount();
				index = index % BtAppService.getCount();
				
				 switch(BtAppService.items.get(index).devType) {
			        case BtDeviceData.DEV_L2300:
			        	 intent.setClass(BtOperateL2500Activity.this, BtOperateL2300Activity.class);
			        	  break;
			        case BtDeviceData.DEV_L2600:
			        	 intent.setClass(BtOperateL2500Activity.this, BtOperateL2600Activity.class);
			        	  break;
			        case BtDeviceData.DEV_I2910:
				 			intent.setClass(BtOperateL2500Activity.this, BtOperateI2910Activity.class);
				 	  break;
				    case BtDeviceData.DEV_BT3511:
				 			intent.setClass(BtOperateL2500Activity.this, BtOperateBt3511Activity.class);
				 	  break;
				    case BtDeviceData.DEV_BT3512:
				            intent.setClass(BtOperateL2500Activity.this, BtOperateBt3512Activity.class);
						  break;
			        case BtDeviceData.DEV_L2500:
			            intent.setClass(BtOperateL2500Activity.this, BtOperateL2500Activity.class);
			          break;
			       }
			       
				intent.putExtra("devAddr", BtAppService.items.get(index).devAddress);
				
				
				startActivity(intent);
				finish();
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	    	}
			}
			
			// Reports every fling as consumed, whether or not it switched screens.
			return true;
		}


		public void onLongPress(MotionEvent e) {
			
			
		}


		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
			
			return false;
		}


		public void onShowPress(MotionEvent e) {
			
			
		}


		public boolean onSingleTapUp(MotionEvent e) {
			
			return false;
		}
		
		/**
		 * Requests a window without a title and with the context-menu feature. onCreate calls it
		 * before setContentView, as window features require.
		 */
		private void HideStatusBar() {
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
		  
			
		}
		
		/**
		 * Fling thresholds read by onFling: 30 pixels of horizontal travel and 200 pixels per
		 * second of horizontal speed.
		 */
		public class SnsConstant  
		{  
			public int getFlingMinDistance()  
			{  
				return FLING_MIN_DISTANCE;  
			}  
			public int getFlingMinVelocity()  
			{  
				return FLING_MIN_VELOCITY;  
			}  	
			private static final int FLING_MIN_DISTANCE = 30;  
			private static final int FLING_MIN_VELOCITY = 200;  

		}

		  /**
		   * Acts only on the first back-key event (repeat count 0) outside a solo sequence,
		   * opening the search screen as the back button does. Every other key, held back presses
		   * and back during a solo all return false without calling the superclass method.
		   */
		  @Override    
		    public boolean onKeyDown(int keyCode, KeyEvent event) {       
		      
		        if ((keyCode == KeyEvent.KEYCODE_BACK)  
		                && event.getRepeatCount() == 0) {      	
		        	
		        	if(!BtCommenClass.soloStartFlag){
		        		ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
		        		Intent intent = new Intent();
		 				intent.setClass(BtOperateL2500Activity.this, BtSearchBluDevActivity.class);
		 				intent.putExtra("devAddr", devAddress);
		 				startActivity(intent);
		 				finish();
		 				return true;
		        	}			
		        }
		        return false;
		    }
		  
		  
			/**
			 * Shown when Bluetooth is off. The positive button calls turnBtOff and then kills this
			 * process. The negative button asks the system to enable Bluetooth through
			 * ACTION_REQUEST_ENABLE if it is still off, and only logs if it has come on in the
			 * meantime.
			 */
			public  void OpenBluetooth(Context context){
				// 自定义一个提示对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setMessage("您的蓝牙被关闭，退出程序或打开电源??");
				builder.setTitle("提示");
				builder.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					    BtAppUtils.turnBtOff();
						   // Ends the whole app process right away, without finishing its
						   // activities.
						   android.os.Process.killProcess(android.os.Process.myPid());			
					}
					
				});

				builder.setNegativeButton("打开电源", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(!BtAppUtils.isBtOn())
						{
							dialog.dismiss();
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);//请求打开蓝牙
							
					    }else{
					    	BtCommenClass.Log(BtOperateL2500Activity.this,"蓝牙电源已打开!");
						
					    }
					}
				});

				builder.create().show();

		 }    

			/**
			 * Receives the results of both the enable request and the Bluetooth settings screen,
			 * since it switches on resultCode only. RESULT_OK only logs; any other result is
			 * ignored.
			 */
			@Override
			protected void onActivityResult(int requestCode, int resultCode,Intent data) {

				switch (resultCode) {
				case RESULT_OK:
					BtCommenClass.Log(BtOperateL2500Activity.this,"蓝牙电源打开!");
				
					break;
				default:
					break;
				}
			}

			
			
			
	/**
	 * Sets the initial source highlight from curBtDev.audioSource. For Bluetooth, the play bar and
	 * texts appear only with A2DP up. The iPad, FM and USB cases also reveal their own playback
	 * buttons, and an unknown source leaves the layout defaults.
	 */
	private void initAudioSourceMode()
	{
		switch(curBtDev.audioSource){
		
		case BtDeviceData.SOURCE_BT://蓝牙
			if(curBtDev.a2dpConn ){
				BtnBT.setImageResource(R.drawable.bluetooth_touch);
				TextView_display.setText(R.string.source_bt);
				TextView_message.setText(R.string.msg_bt);
				LinearLayout_playBar.setVisibility(View.VISIBLE);
			}else{
				BtnBT.setImageResource(R.drawable.bluetooth);
				TextView_display.setText("");
				TextView_message.setText(""); 
				LinearLayout_playBar.setVisibility(View.INVISIBLE); 
			}					
			break;
		case BtDeviceData.SOURCE_IPAD://ipad ipod iphone
			ImageButton_ipadiphone_start.setVisibility(View.VISIBLE);
			ImageButton_ipadiphone_forward.setVisibility(View.VISIBLE);
			ImageButton_ipadiphone_back.setVisibility(View.VISIBLE);
			BtnIpad.setImageResource(R.drawable.iphone_touch);
			TextView_display.setText("");
			TextView_message.setText(R.string.msg_ipadiphone); 
			break;
		case BtDeviceData.SOURCE_AUX1://aux in 3.5mm
			BtnAux35.setImageResource(R.drawable.aux_in_1_touch);
			TextView_message.setText(R.string.msg_auxin35mm);
    	    TextView_display.setText(R.string.source_auxin35mm);  
			break;
		case BtDeviceData.SOURCE_FM://fm
			ImageButton_fm_start.setVisibility(View.VISIBLE);
			ImageButton_fm_forward.setVisibility(View.VISIBLE);
			ImageButton_fm_back.setVisibility(View.VISIBLE);
			BtnFM.setImageResource(R.drawable.fm_touch);
		    TextView_display.setText(R.string.source_fm); 
			TextView_message.setText(R.string.msg_fm); 
			break;
		case BtDeviceData.SOURCE_USB://usb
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
	
	/**
	 * Picks the connected or disconnected product image, partnership image and status text from
	 * connStatus when the screen is created.
	 */
	private void initDevConnSt()
	{
		if(BtDeviceData.CONNECT==curBtDev.connStatus){
        	 ImageView_lightSpeaker.setImageResource(R.drawable.l2500_conn_product); 
        	 ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
             TextView_conMsg.setText(R.string.Connected);
		}else{
			 ImageView_lightSpeaker.setImageResource(R.drawable.l2500_disc_product);
        	 ImageButton_partnerShip.setImageResource(R.drawable.bomb);
             TextView_conMsg.setText(R.string.Disconnected);
		}
	}
	/**
	 * Receives the six actions registered in onCreate, and reads "devAddr" from every one of them.
	 * Broadcasts for this device reopen flowCtrl and go to one handler per action.
	 */
	private BroadcastReceiver mReceiver=new BroadcastReceiver(){
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			String dev_addr = bundle.getString("devAddr");
			// A broadcast for another address matters only when it reports A2DP_DISC_SUCC while
			// BtCommenClass.exA2DPConnFlag is set. This screen then reconnects A2DP for its own
			// device.
			if(dev_addr.equals(devAddress))
			{
				// curBtDev is null when onCreate returned early; nothing is updated then.
				if (curBtDev == null)
					return;
				// Any reply from the device counts as the answer to the pending command, so the
				// 5000 ms fallback is cancelled.
				flowCtrlHdl.removeCallbacks(runNable);
				flowCtrl=true;
				if(action.equals("LDP connected")){
					handleLDPConned();
				}else if(action.equals("LDP connect failed")){
					handleLDPConnFail();
				}else if(action.equals("LDP disconnected")){
					handleLDPDisced();
				}else if(action.equals("light state change")){
					handleLightSTChange(bundle);
				}else if(action.equals("speaker state change")){
					handleSpeakerSTChange(bundle);
				}else if(action.equals("A2DP state change")){
					handleSAudioStChange(bundle);
				}
			}
			else if(action.equals("A2DP state change")
					&& bundle.getString("AUDIO_STATE_CHANGE").equals("A2DP_DISC_SUCC") && BtCommenClass.exA2DPConnFlag)
			{
				//其他设备断开a2dp后恢复本设备的a2dp连接
				BtCommenClass.connA2dp(devAddress);
			}
		}
	};
		
	    	/**
	    	 * Shows the connected state and returns to the master tab. After 3000 ms, if a solo
	    	 * sequence is still running, it sends the next missing step in the order speaker,
	    	 * A2DP, light, or ends the solo when all three are on. This order differs from
	    	 * soloStart, which asks for the light before A2DP.
	    	 */
	    	private void handleLDPConned()
	    	{
	    		//连接成功
	    		bombAnimationStop();//连接成功终止动画

	    		ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
	    		ImageView_lightSpeaker.setImageResource(R.drawable.l2500_conn_product); 
			     TextView_conMsg.setText(R.string.Connected);	
	    	
			     TabHost_tab.setCurrentTabByTag("tab_test1");
						     
	    		new android.os.Handler().postDelayed(
	    				new Runnable() {
	    					public void run() {
	    						if(BtCommenClass.soloStartFlag){	    							
	    							if(curBtDev.speaker)
	    							{
	    								if(curBtDev.a2dpConn)
	    								{
	    									if(curBtDev.light)
	    									{
	    										soloAnimationStop();	
	    									}
	    									else
	    									{
	    								       BtCommenClass.lightOpen(devAddress);
	    									}
	    									
	    								}else
	    								{
	    									BtCommenClass.bluetooth(devAddress);	
	    								}
	    							}else
	    							{
	    								BtCommenClass.speakerOpen(devAddress);					
	    							}   					
	    						}
		
	    					}
	    				},3000);
	    		/***********************弹出对话框*******************************/
	    		SharedPreferences sharedPreferences;
	    		// Reads a boolean stored under the device address in the "itcast" preferences.
	    		// While it is false, including when it was never stored, BtCommenClass.dialog is
	    		// shown on each connect.
	    		sharedPreferences= getSharedPreferences("itcast", Context.MODE_PRIVATE); 
	    		boolean autoConn=sharedPreferences.getBoolean(curBtDev.devAddress, false);
	    		if(!autoConn){
	    			BtCommenClass.dialog(BtOperateL2500Activity.this,devAddress);
	    		}
	    		
	    	}
	    	
	    	/**
	    	 * Shows the link as down and marks speaker and light off. The partnership image ends
	    	 * as R.drawable.bomb, and a running solo ends here because its link step failed.
	    	 */
	    	private void handleLDPConnFail()
	    	{
	    		bombAnimationStop();//连接失败终止动画
	    		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
	    		ImageView_lightSpeaker.setImageResource(R.drawable.l2500_disc_product); 
			    ImageButton_speaker.setImageResource(R.drawable.standby_off); 
	    		ImageButton_light.setImageResource(R.drawable.light_off);
		        TabHost_tab.setVisibility(View.INVISIBLE);
		    	TextView_conMsg.setText(R.string.Disconnected);
		    	ImageButton_partnerShip.setImageResource(R.drawable.bomb);//背景圈恢复
		    	if(BtCommenClass.soloStartFlag){
		    		soloAnimationStop();	
		    	}
	    	}
	    	
	    	/**
	    	 * Same reset as a failed connect. It also hides the light controls, the tabs and the
	    	 * play bar, and clears every source highlight.
	    	 */
	    	private void handleLDPDisced()
	    	{
	    		bombAnimationStop();//断开连接终止动画
	    		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
	    		ImageView_lightSpeaker.setImageResource(R.drawable.l2500_disc_product); 
			    ImageButton_speaker.setImageResource(R.drawable.standby_off); 
	    		ImageButton_light.setImageResource(R.drawable.light_off);
	    		
	    		TextView_lightGrade.setVisibility(View.INVISIBLE);
	    		VerticalSeekBar_light.setVisibility(View.INVISIBLE);
		        TabHost_tab.setVisibility(View.INVISIBLE);
		        LinearLayout_playBar.setVisibility(View.INVISIBLE);
		        
		        TextView_conMsg.setText(R.string.Disconnected);
		        
		        BtnUSB.setImageResource(R.drawable.usb);
				BtnFM.setImageResource(R.drawable.fm);
				BtnAux35.setImageResource(R.drawable.aux_in_1);
				BtnIpad.setImageResource(R.drawable.iphone);
				BtnBT.setImageResource(R.drawable.bluetooth);
				ImageButton_partnerShip.setImageResource(R.drawable.bomb);
				if(BtCommenClass.soloStartFlag){	
		    		soloAnimationStop();	
		    	}
	    	}
	    	
	    	
	    /**
	     * The bundle carries either Light-on-off with "on" or "off", or, when that key is absent,
	     * a LightGrade byte reporting brightness. When the light comes on during a solo, the next
	     * step is A2DP, or the solo ends if A2DP is already up.
	     */
	    private void handleLightSTChange(Bundle bundle)
	    {
	    	
	    	String Light_State = bundle.getString("Light-on-off");	//Light-on off
	    	
			if(Light_State != null)
			{

				if(Light_State.equals("on")){
					ImageButton_light.setImageResource(R.drawable.light_on);					
					VerticalSeekBar_light.setVisibility(View.VISIBLE);
					VerticalSeekBar_light.setProgress(curBtDev.lightGrade);
					if(BtCommenClass.soloStartFlag){
						if(curBtDev.a2dpConn)
						{
							soloAnimationStop();
						}else
						{
							BtCommenClass.bluetooth(devAddress);
						}
						
					}
				}
				else if(Light_State.equals("off")){
					ImageButton_light.setImageResource(R.drawable.light_off);	
					TextView_lightGrade.setVisibility(View.INVISIBLE);
					VerticalSeekBar_light.setVisibility(View.INVISIBLE);
				} 

			}
			else
			{
				// A grade report answers the pending brightness command, so the 500 ms fallback is
				// cancelled and lightFlowCtrl reopens.
				lightFlowHdl.removeCallbacks(lightFlowRunNable);//灯类超时回调
				lightFlowCtrl=true;
				
				// The grade is shown only while curBtDev.light is set; for example, a LightGrade
				// of 4 moves the bar to 4 and shows 40% for 2000 ms.
				if(curBtDev.light){
					Byte progress=bundle.getByte("LightGrade");
	
					VerticalSeekBar_light.setProgress(progress);
					TextView_lightGrade.setVisibility(View.VISIBLE);
					TextView_lightGrade.setText(String.valueOf(progress*10)+"%");
					new android.os.Handler().postDelayed(
			    				new Runnable() {
			    					public void run() {	
			    						TextView_lightGrade.setVisibility(View.INVISIBLE);
			    						
			    					}
			    				},2000);
				}
			}
		  	    
	    	  
	    }
	    
	/**
	 * Interprets the SpeakerOn string. "on" and "off" are power states; IPAD, AUX1, FM and USB
	 * select that source; the -PLAY and -PAUSE forms set a playback button image. BT and the
	 * PREVIOUS and NEXT forms change nothing.
	 */
	private void handleSpeakerSTChange(Bundle bundle)
	    {
	    	String Speaker_State = bundle.getString("SpeakerOn");	
	    	     
				if(Speaker_State.equals("on")){
					ImageButton_speaker.setImageResource(R.drawable.standby_on);
					TabHost_tab.setVisibility(View.VISIBLE);
					
					if(curBtDev.audioSource==BtDeviceData.SOURCE_BT)
					{
						LinearLayout_playBar.setVisibility(View.VISIBLE);
						
					}
					// During a solo with the speaker now on, and with light and A2DP ready,
					// R.raw.moon plays after 1000 ms and the solo ends at the same moment.
					// Playback resumes after 4000 ms, 3000 ms after the sound starts. Otherwise
					// the missing A2DP or light step is sent.
					if(BtCommenClass.soloStartFlag){
						if(curBtDev.light){
							if(curBtDev.a2dpConn)
							{
								new Handler().postDelayed(new Runnable() {
									public void run() {
										BtCommenClass.PlayMusic(BtOperateL2500Activity.this, R.raw.moon,false);
										soloAnimationStop();
									}
								}, 1000);
								new Handler().postDelayed(new Runnable() {
									public void run() {
										playerControler.doPlay();
									}
								}, 4000);
							}
							else
							{
								BtCommenClass.bluetooth(devAddress);
							}

						}else
						{
							 BtCommenClass.lightOpen(devAddress);
						}
					}
				}
				else if(Speaker_State.equals("off")){
					
					// Power off hides the tabs and play bar, drops this device's A2DP link, and
					// pauses playback unless another device still holds A2DP.
					ImageButton_speaker.setImageResource(R.drawable.standby_off);
					TabHost_tab.setVisibility(View.INVISIBLE);
					LinearLayout_playBar.setVisibility(View.INVISIBLE);
				    BtCommenClass.diconnA2dp(devAddress);//断开a2dp连接	
					musicPause();	
				} 			
				else if(Speaker_State.equals("BT")){
				} 
				else if(Speaker_State.equals("IPAD")){//ipad ipod iphone
					// Selecting a non-Bluetooth source highlights only that button, hides the play
					// bar and the other sources' playback buttons, pauses music and drops this
					// device's A2DP link.
					BtnIpad.setImageResource(R.drawable.iphone_touch);
					BtnUSB.setImageResource(R.drawable.usb);
					BtnFM.setImageResource(R.drawable.fm);
					BtnAux35.setImageResource(R.drawable.aux_in_1);
					BtnBT.setImageResource(R.drawable.bluetooth);
					LinearLayout_playBar.setVisibility(View.INVISIBLE);//小窗体
					ImageButton_usb_start.setVisibility(View.GONE);
					ImageButton_usb_forward.setVisibility(View.GONE);
					ImageButton_usb_back.setVisibility(View.GONE);
		
					ImageButton_fm_start.setVisibility(View.GONE);
					ImageButton_fm_forward.setVisibility(View.GONE);
					ImageButton_fm_back.setVisibility(View.GONE);

					ImageButton_ipadiphone_start.setVisibility(View.VISIBLE);
					ImageButton_ipadiphone_forward.setVisibility(View.VISIBLE);
					ImageButton_ipadiphone_back.setVisibility(View.VISIBLE);
					TextView_display.setText("");
					TextView_message.setText(R.string.msg_ipadiphone);
					musicPause();//暂停音乐
					BtCommenClass.diconnA2dp(devAddress);//断开a2dp连接	
				} 
				else if(Speaker_State.equals("IPAD-PLAY")){
					// The play and pause images are set from the device's reply, never when the
					// start button is tapped.
					ImageButton_ipadiphone_start.setImageResource(R.drawable.source_play);
				}
				else if(Speaker_State.equals("IPAD-PAUSE")){
					ImageButton_ipadiphone_start.setImageResource(R.drawable.source_pause);
				}
				else if(Speaker_State.equals("IPAD-PREVIOUS")){
				}
				else if(Speaker_State.equals("IPAD-NEXT")){
				}		
				else if(Speaker_State.equals("AUX1")){//AUX1			
					BtnAux35.setImageResource(R.drawable.aux_in_1_touch);
					BtnIpad.setImageResource(R.drawable.iphone);
					BtnBT.setImageResource(R.drawable.bluetooth);
					BtnUSB.setImageResource(R.drawable.usb);
					BtnFM.setImageResource(R.drawable.fm);						
					LinearLayout_playBar.setVisibility(View.INVISIBLE);//小窗体 
					ImageButton_ipadiphone_start.setVisibility(View.GONE);
					ImageButton_ipadiphone_forward.setVisibility(View.GONE);
					ImageButton_ipadiphone_back.setVisibility(View.GONE);
					ImageButton_fm_start.setVisibility(View.GONE);
					ImageButton_fm_forward.setVisibility(View.GONE);
					ImageButton_fm_back.setVisibility(View.GONE);	
					ImageButton_usb_start.setVisibility(View.GONE);
					ImageButton_usb_forward.setVisibility(View.GONE);
					ImageButton_usb_back.setVisibility(View.GONE);
					TextView_message.setText(R.string.msg_auxin35mm);
					TextView_display.setText(R.string.source_auxin35mm);  
					musicPause();//暂停音乐
					BtCommenClass.diconnA2dp(devAddress);//断开a2dp连接	
				} 
				else if(Speaker_State.equals("FM")){//fm
					BtnFM.setImageResource(R.drawable.fm_touch);
					BtnAux35.setImageResource(R.drawable.aux_in_1);
					BtnIpad.setImageResource(R.drawable.iphone);
					BtnBT.setImageResource(R.drawable.bluetooth);
					BtnUSB.setImageResource(R.drawable.usb);						
					LinearLayout_playBar.setVisibility(View.INVISIBLE);
					ImageButton_ipadiphone_start.setVisibility(View.GONE);
					ImageButton_ipadiphone_forward.setVisibility(View.GONE);
					ImageButton_ipadiphone_back.setVisibility(View.GONE);
					ImageButton_usb_start.setVisibility(View.GONE);
					ImageButton_usb_forward.setVisibility(View.GONE);
					ImageButton_usb_back.setVisibility(View.GONE);						
					
					ImageButton_fm_start.setVisibility(View.VISIBLE);
					ImageButton_fm_forward.setVisibility(View.VISIBLE);
					ImageButton_fm_back.setVisibility(View.VISIBLE);
				 	TextView_display.setText(R.string.source_fm); 
					TextView_message.setText(R.string.msg_fm);
					
					musicPause();//暂停音乐
					BtCommenClass.diconnA2dp(devAddress);//断开a2dp连接
				} 
				else if(Speaker_State.equals("FM-PLAY")){
					ImageButton_fm_start.setImageResource(R.drawable.source_play);
				}
				else if(Speaker_State.equals("FM-PAUSE")){
					ImageButton_fm_start.setImageResource(R.drawable.source_pause);
				}
				else if(Speaker_State.equals("FM-PREVIOUS")){
				
				}
				else if(Speaker_State.equals("FM-NEXT")){
				}
			    else if(Speaker_State.equals("USB")){//USB
					BtnUSB.setImageResource(R.drawable.usb_touch);
					BtnFM.setImageResource(R.drawable.fm);
					BtnAux35.setImageResource(R.drawable.aux_in_1);
					BtnIpad.setImageResource(R.drawable.iphone);
					BtnBT.setImageResource(R.drawable.bluetooth);
					LinearLayout_playBar.setVisibility(View.INVISIBLE);
					ImageButton_ipadiphone_start.setVisibility(View.GONE);
					ImageButton_ipadiphone_forward.setVisibility(View.GONE);
					ImageButton_ipadiphone_back.setVisibility(View.GONE);
					ImageButton_fm_start.setVisibility(View.GONE);
					ImageButton_fm_forward.setVisibility(View.GONE);
					ImageButton_fm_back.setVisibility(View.GONE);
					
					ImageButton_usb_start.setVisibility(View.VISIBLE);
					ImageButton_usb_forward.setVisibility(View.VISIBLE);
					ImageButton_usb_back.setVisibility(View.VISIBLE);
					TextView_message.setText(R.string.msg_usb);
					TextView_display.setText(R.string.source_usb); 
					
					musicPause();//暂停音乐
					BtCommenClass.diconnA2dp(devAddress);//断开a2dp连接
				} 
				else if(Speaker_State.equals("USB-PLAY")){
					ImageButton_usb_start.setImageResource(R.drawable.source_play);
				}
				else if(Speaker_State.equals("USB-PAUSE")){
					ImageButton_usb_start.setImageResource(R.drawable.source_pause);
				}
				else if(Speaker_State.equals("USB-PREVIOUS")){
					
				}
				else if(Speaker_State.equals("USB-NEXT")){
				}
			  	    
	    	  
	    }
	    
		/**
		 * Handles A2DP results. A successful connect selects the Bluetooth source view; during a
		 * solo it then ends the solo if the light is on, or else sends lightOpen, and schedules
		 * the sound at 1000 ms and playback at 4000 ms. A failed connect offers the system
		 * Bluetooth settings.
		 */
		private void handleSAudioStChange(Bundle bundle)
	    {	    	
	    	String Speaker_State = bundle.getString("AUDIO_STATE_CHANGE");
	    	
				if(Speaker_State.equals("A2DP_CONN_SUCC")){
					BtnBT.setImageResource(R.drawable.bluetooth_touch);
					BtnIpad.setImageResource(R.drawable.iphone);
					BtnUSB.setImageResource(R.drawable.usb);
					BtnFM.setImageResource(R.drawable.fm);
					BtnAux35.setImageResource(R.drawable.aux_in_1);						
					LinearLayout_playBar.setVisibility(View.VISIBLE);//小窗体
					ImageButton_ipadiphone_start.setVisibility(View.GONE);
					ImageButton_ipadiphone_forward.setVisibility(View.GONE);
					ImageButton_ipadiphone_back.setVisibility(View.GONE);
					ImageButton_fm_start.setVisibility(View.GONE);
					ImageButton_fm_forward.setVisibility(View.GONE);
					ImageButton_fm_back.setVisibility(View.GONE);
					ImageButton_usb_start.setVisibility(View.GONE);
					ImageButton_usb_forward.setVisibility(View.GONE);
					ImageButton_usb_back.setVisibility(View.GONE);
					TextView_display.setText(R.string.source_bt);
					TextView_message.setText(R.string.msg_bt); 
					if(BtCommenClass.soloStartFlag){
						if(curBtDev.light){
							soloAnimationStop();		
						}
						else
						{
							BtCommenClass.lightOpen(devAddress);
						}
						new Handler().postDelayed(new Runnable() {
							public void run() {
								BtCommenClass.PlayMusic(BtOperateL2500Activity.this, R.raw.moon,false);
							}
						}, 1000);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								playerControler.doPlay();
							}
						}, 4000);
					}
				}else if(Speaker_State.equals("A2DP_CONN_FAIL")){
					//连接失败							
					bluetoothSettings(BtOperateL2500Activity.this);				
				}else if(Speaker_State.equals("A2DP_CONN_EXIST")){				
					// An existing connection only continues a solo: it ends the solo when the
					// light is on, or asks for the light, after which handleLightSTChange ends it.
					if(BtCommenClass.soloStartFlag){
						if(curBtDev.light){
							soloAnimationStop();		
						}
						else
						{
							BtCommenClass.lightOpen(devAddress);
						}
					} 
				}else if(Speaker_State.equals("A2DP_DISC_SUCC")){
				} 

		}

		/**
		 * Sets the moon frame animation as the solo button image and starts it. The drawable is
		 * cast to AnimationDrawable, so R.anim.moon must be an animation list.
		 */
		private void soloAnimationStart()
		  {
			  ImageButton_solo.setImageResource(R.anim.moon);
			  AnimationDrawable_solo = (AnimationDrawable)ImageButton_solo.getDrawable();  
			  AnimationDrawable_solo.start();
			  final AnimationDrawable started = AnimationDrawable_solo;
			  // Safety net for the solo sequence. After 12000 ms the flag is cleared and the
			  // animation is reset, even if no state broadcast finished the chain. If
			  // soloAnimationStop already ran, it does nothing, so a newer sequence goes on.
			  new android.os.Handler().postDelayed(
		    				new Runnable() {
		    					public void run() {
		    						if (AnimationDrawable_solo != started)
		    							return;
		    						BtCommenClass.soloStartFlag=false;
		    						if(AnimationDrawable_solo!=null)
		    						{
		    						AnimationDrawable_solo.stop();
		    						AnimationDrawable_solo=null;
		    					    ImageButton_solo.setImageResource(R.drawable.moon);
		    						
		    						}
		    					}
		    				},12000);
			  
		  }
		  
		  /**
		   * Ends a solo sequence. It clears the shared flag even when no animation runs, as when
		   * soloStart found every step done, and restores the still moon image only if an
		   * animation was set.
		   */
		  private void soloAnimationStop()
		  {
			  BtCommenClass.soloStartFlag=false;
				if(AnimationDrawable_solo!=null)
				{
				AnimationDrawable_solo.stop();
				AnimationDrawable_solo=null;
				 ImageButton_solo.setImageResource(R.drawable.moon);
				}
		  }
		  
		  
		  /**
		   * Replaces the partnership image with the bomb frame animation. bombAnimationStop only
		   * stops it; the LDP handlers set the final image.
		   */
		  private void bombAnimationStart()
		  {
			  ImageButton_partnerShip.setImageResource(R.anim.bomb);
			  AnimationDrawable_bomb = (AnimationDrawable)ImageButton_partnerShip.getDrawable();
			  AnimationDrawable_bomb.start();
			 
		  }
		  private void bombAnimationStop()
		  {
			  if(AnimationDrawable_bomb!=null){
				  AnimationDrawable_bomb.stop();
				  AnimationDrawable_bomb=null;  
			  }	  
		  }
		
		
		/**
		 * Previous accelerometer reading per axis, starting at 0. The first event is compared
		 * against zero: gravity of about 9.8 on one axis gives a sum near 9.8, under the threshold
		 * of 24.
		 */
		private float lastX=0,lastY=0, lastZ=0;//上一次的加速度值

		private SensorManager sensorManager;//加速度传感器
		
	    
		/**
		 * Detects a shake when the absolute changes on the three axes since the last event sum to
		 * more than 24; for example, changes of 10, 9 and 6 sum to 25. The first such shake only
		 * sets BtCommenClass.sensorFlag for 1000 ms, and a second strong shake inside that window
		 * starts a solo. During a solo, shakes are ignored, but the stored reading is still
		 * updated.
		 */
		public   SensorEventListener myAccelerometerListener = new SensorEventListener(){
		
			 //复写onSensorChanged方法
			public void onSensorChanged(SensorEvent sensorEvent){
				//检测摇晃，摇一摇操作。   
				if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{ 
					float X_lateral = sensorEvent.values[0];
					float Y_longitudinal = sensorEvent.values[1];
					float Z_vertical = sensorEvent.values[2];
					float deltaX= X_lateral - lastX;
					float deltaY = Y_longitudinal - lastY;
					float deltaZ=Z_vertical- lastZ;
					lastX=X_lateral;
					lastY=Y_longitudinal;
					lastZ=Z_vertical;
					if (!BtCommenClass.soloStartFlag &&(Math.abs(deltaX)+ Math.abs(deltaY)+ Math.abs(deltaZ) > 24))
					{ 
						
						if(BtCommenClass.sensorFlag ){		
							soloStart();					
						}else{
							BtCommenClass.sensorFlag =true;
							new Handler().postDelayed(new Runnable() {
									public void run()
									{
										BtCommenClass.sensorFlag =false;
									}
								}, 1000);
			
							}
						
					
					}
				}
			}

			 //精度改变时被触发
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}
		};
		
		
		/**
		 * Scans every known device and returns without pausing if any other device has a2dpConn
		 * set. With an empty list, or with only this device connected, playback pauses.
		 */
		private void musicPause(){//其他设备仍有a2dp连接时不暂停
			for(int i=0;i<BtAppService.items.size();i++){
				if(BtAppService.items.get(i).a2dpConn && !BtAppService.items.get(i).devAddress.equals(devAddress)){
					
					return ;

				}
				
			}
			playerControler.doPause() ;
		}
		
	  	
	    /**
	     * Shown when an A2DP connect fails. Yes opens the system Bluetooth settings with request
	     * code 1, whose result reaches onActivityResult; No only cancels the dialog.
	     */
	    private  void bluetoothSettings(Context context){
				AlertDialog.Builder builder = new AlertDialog.Builder(context).
				setTitle(R.string.btsetTitle). 
				setMessage(R.string.btsetMsg);
				builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
							startActivityForResult(intent, 1);
						
					}	
				})			
				.setNeutralButton(R.string.no,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						dialog.cancel();
					}
					
				})				
				.show();
				
			}
     
}
