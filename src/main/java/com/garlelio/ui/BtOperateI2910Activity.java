/*
 * Drives the control screen for one speaker chosen by the devAddr intent extra: onCreate finds its
 * BtDeviceData in BtAppService.items, scales views to the screen against a 480×800 reference,
 * builds three tabs and wires the buttons, which send commands through BtCommenClass and
 * BtAppUtils. Results come back as broadcasts (LDP connected, LDP connect failed, LDP
 * disconnected, speaker state change, A2DP state change), which mReceiver routes to the handle
 * methods that repaint the views. The flowCtrl flag blocks most command buttons after a click
 * until the device's next broadcast, a 5000 ms timeout or onResume. Solo mode, started by the moon
 * image or by shaking the phone, steps through server connection, speaker power and A2DP using
 * those same broadcasts. While the static BtCommenClass.soloStartFlag is set, back, fling,
 * partnership, BT source and speaker clicks are ignored, and a horizontal fling otherwise opens
 * the screen for the next or previous device in the list.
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

/**
 * I2910音箱操作界面
 */
public class BtOperateI2910Activity extends TabActivity implements GestureDetector.OnGestureListener{ 
	
	private ImageButton ImgBtnBack;//返回按钮
	private Button Button_rename;//重命名按钮
	private TextView TextView_deviceName;//设备名称
	private TextView TextView_conMsg;//连接状态信息
	private ImageButton ImageButton_partnerShip;//Pairing按钮
	private ImageButton ImageButton_speaker;//连接OLA Boom按钮
	private ImageView ImageView_ipadSpeaker;//Speaker影像
	private ImageButton ImageButton_plus; // 音量加号
	private ImageButton ImageButton_minus;// 音量减号
	private ImageButton ImageButton_eq;//EQ按钮
	private AnimationDrawable AnimationDrawable_bomb;//Partnership中Bomb影像
	/**
	 * Moon image that starts solo when tapped; its drawable switches between the moon animation
	 * while solo runs and the static moon image afterwards.
	 */
	private ImageView ImageView_solo;
	private AnimationDrawable AnimationDrawable_solo;//sloo影像
	/**
	 * Shows the current EQ name; set once in onCreate from masterEq and then updated only by EQ-*
	 * speaker state broadcasts, not by the EQ button itself.
	 */
	private TextView TextView_eq;
	/**
	 * Found and sized only when the device address is known, so it stays null if onCreate cannot
	 * find the device.
	 */
	private TextView TextView_volume;
	private TextView TextView_more;//More文字
    /*蓝牙源选择与显示*/
	private TextView TextView_source;//source按钮
	private ImageButton BtnBT;//蓝牙模式按钮
	private ImageButton BtnIpad;//ipad iphone模式按钮
	private ImageButton BtnAuxRca;//AuxIn Rca模式按钮左
	private ImageButton BtnAux35;//AuxIn 3.5mm模式按钮右
	/*音源播放*/
	private LinearLayout LinearLayout_playBar;//BT音源选择销毁的Radio播放列表
	private ImageButton ImageButton_ipadiphone_back;	
	private ImageButton ImageButton_ipadiphone_forward;
	private ImageButton ImageButton_ipadiphone_start;
	/**
	 * Name of the active audio source; cleared for BT without A2DP and for the iPad source.
	 */
	private TextView TextView_display;
	/**
	 * Hint text for the active audio source, set together with TextView_display.
	 */
	private TextView TextView_message;
	
	/*屏幕的宽度*/
    private int width;
    /*屏幕的高度*/
    private int height;   
   	/**
   	 * Set in onCreate only when the device is found; the broadcast handlers use it, and mReceiver
   	 * returns early when curBtDev is null, so they never run without it.
   	 */
   	private TabHost TabHost_tab;//tab页
    
    /**
     * Key for this screen: incoming broadcasts are matched against it, and it is passed to every
     * BtCommenClass command.
     */
    private String devAddress;//设备地址
    /**
     * Points at the shared entry in BtAppService.items, so reads here see state updated elsewhere;
     * null when the address is not in the list, in which case onCreate wires no listeners and the
     * receiver and sensor registration do nothing.
     */
    private BtDeviceData curBtDev;//存储当前设备信息
    /**
     * Created in onCreate with this activity as its listener; onTouchEvent feeds it every touch so
     * onFling can switch devices.
     */
    private GestureDetector detector;
    /**
     * Returned by bindToService in onCreate and handed back to unbindFromService in onDestroy.
     */
    private BtAppUtils.BtServiceToken token;
    /**
     * Static, so it is shared by every instance of this screen; osc sets it when the playback
     * service binds and clears it when the service disconnects.
     */
    private static IBtMediaPlaybackService mService = null;//接口类对象
    /**
     * Controls the shared music player; registered with the service in osc and unregistered in
     * onDestroy.
     */
    private PlayerControler pc = new PlayerControler();//音乐播放器控制
    /**
     * Used in onResume to register and in onStop to unregister the shake listener.
     */
    private SensorManager sm;//监听plus手机移动的传感器管理器
    
 
    /**
     * True when a new command may be sent. A click that sends a command sets it false and posts
     * runNable for 5000 ms; a broadcast for this device, the runNable timeout or onResume set it
     * back to true.
     */
    private boolean flowCtrl = true;
    /**
     * The timeout is posted on this handler so mReceiver can cancel a pending runNable with
     * removeCallbacks when the device answers first.
     */
    private Handler flowCtrlHdl = new Handler();
    //流控超时后恢复可操作
    private Runnable runNable = new Runnable() {
		// Reopens the controls when no broadcast for this device arrived within the 5000 ms posted
		// by the click.
		public void run() {
			if(!flowCtrl) {
				flowCtrl = true;
			}		
		}
	};
	       
    // 监听三个方向上面的加速度
    private float bx = 0;
    /**
     * Last accelerometer reading per axis (bx, by, bz). They start at 0, so the first event's
     * change equals the raw reading; a phone lying still reads about 9.8 on one axis, which stays
     * under the shake threshold of 24.
     */
    private float by = 0;
    private float bz = 0;
    /**
     * Holds the fling distance and speed limits that onFling compares against.
     */
    private SnsConstant snsConstant = new SnsConstant();   
		
    /*实现用户自定义手势类*/
    public class SnsConstant{
    	/**
    	 * A fling counts only when it moves more than 30 px horizontally and its horizontal speed
    	 * exceeds 200 px per second.
    	 */
    	private static final int FLING_MIN_DISTANCE = 30;
    	private static final int FLING_MIN_VELOCITY = 200;
    	public int getFlingMinDistance(){
    		return FLING_MIN_DISTANCE;
    	}
    	public int getFlingMinVelocity(){
    		return FLING_MIN_VELOCITY;
    	}
    }
    
    /**
     * Pairs with the registration in onResume, so the accelerometer is listened to only while the
     * screen is in the foreground.
     */
    @Override  
    public void onStop() {  
        super.onStop();
    	//取消注册加速度传感器监听
    	sm.unregisterListener(myAccelerometerListener);
    }
    
    /**
     * Undoes what onCreate set up: the service binding, the player controller and the broadcast
     * receiver. Then it releases the shared MediaPlayer and sets it to null so it is not released
     * a second time.
     */
    @Override
    public void onDestroy() {
		// 解除服务绑定
		BtAppUtils.unbindFromService(token);
		super.onDestroy();
		pc.unRegisteControler();
		unregisterReceiver(mReceiver);
		// 释放MediaPlayer实例
		if (BtCommenClass.mp != null) {
			BtCommenClass.mp.release();
			BtCommenClass.mp = null;
		}
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Asks the player controller to refresh after a 500 ms delay each time the screen becomes
    	// visible.
    	pc.queueNextRefresh(500);
    }
    
    /*@在此需更改A2DP状态信息，重新注册传感器*/
    @Override
    public void onResume() {  
        // Each time the screen returns, it checks Bluetooth power first and asks the user to turn
        // it on if it is off.
        super.onResume();
        if(!BtAppUtils.isBtOn()){
       	 OpenBluetooth(this);
        }
        //check a2dp状态是否改变
        if(curBtDev!=null&&curBtDev.a2dpConn==false){
       	 // A2DP may have dropped while the screen was paused, so the play bar is hidden and the BT
       	 // icon is reset; the other source buttons are left unchanged.
       	 LinearLayout_playBar.setVisibility(View.INVISIBLE);
       	 BtnBT.setImageResource(R.drawable.bluetooth);
        }
      //注册加速度传感器监听
        if(curBtDev!=null)
        	sm.registerListener(myAccelerometerListener, 
        			sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL); 
        // Clears any lock left from before the pause. A pending runNable still fires later but
        // only sets the flag to true, so it does no harm.
        flowCtrl = true;
    }  
    
    /**
     * 监听主动触发播放的传感器监听
     * @exception
     * @param
     * @return void
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener(){		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    //检测值发生变化时候会触发该回调
		public void onSensorChanged(SensorEvent sensorEvent) {
		// Works on the change from the previous event on each axis rather than the absolute
		// values, so steady gravity does not count as a shake.
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { //加速度 
				float X_lateral = sensorEvent.values[0];//音箱平移值
				float Y_longitudinal = sensorEvent.values[1];//音箱纵向值
				float Z_vertical = sensorEvent.values[2];//音箱周向值
				float speadX = X_lateral-bx;
				float speadY = Y_longitudinal-by;
				float speadZ = Z_vertical-bz;
	            
	            // Saved before the solo check so the next event compares against this reading even
	            // while solo is running.
	            bx = X_lateral;
	            by = Y_longitudinal;
	            bz = Z_vertical;
			 /*soloStartFlag true加速度监听不管用并且将为false，com*/
	            if(BtCommenClass.soloStartFlag == false) {
	            	// Shakes are ignored while solo runs, so a running solo cannot be restarted.
	            	float cnt_a = Math.abs(speadX);
		            float cnt_b = Math.abs(speadY);
		            float cnt_c = Math.abs(speadZ);
		            // Example: a change of (10, −8, 7) gives 10+8+7 = 25 > 24, so it counts. The
		            // first shake only arms sensorFlag for 1000 ms; a second shake inside that
		            // window calls soloStart.
		            if((cnt_a + cnt_b + cnt_c) > 24){
		            	if(BtCommenClass.sensorFlag) {
		            		soloStart();
		            	}
		            	else {
		            		// sensorFlag is a static in BtCommenClass, so the arming is shared
		            		// with any other listener that uses it.
		            		BtCommenClass.sensorFlag = true;
		            		// Disarms after one second, so two shakes more than a second apart
		            		// never start solo.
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
	};
	
	/** 注册本地广播 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Expects every broadcast to carry a devAddr extra. Those for this device cancel the
		// flow-control timeout and unlock the buttons, because the device has answered, before the
		// action is dispatched.
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取Action
			final String action = intent.getAction();
			final Bundle bundle = intent.getExtras();		
			String dev_addr = bundle.getString("devAddr");
			// 发送AuidioManager到本地
			if (dev_addr.equals(devAddress)) {
				// With no device record there is nothing to update, so the flow control is left as
				// it is.
				if (curBtDev == null)
					return;
				flowCtrlHdl.removeCallbacks(runNable);
				flowCtrl = true;
				if (action.equals("LDP connected")) { // LDP连接服务器成功
					handleLDPConned();
				} else if (action.equals("LDP connect failed")) { // LPD连接失败
					handleLDPConnFail();
				} else if (action.equals("LDP disconnected")) { // LDP与服务器断开
					handleLDPDisced();
				} else if (action.equals("speaker state change")) { // Speaker状态发生变化
					handleSpeakerSTChange(bundle);
				} else if (action.equals("A2DP state change")) { // A2DP状态变化
					handleSAudioStChange(bundle);
				}
			}
			else{
				// For another device, only an A2DP disconnect matters: when that device reports
				// A2DP_DISC_SUCC and exA2DPConnFlag is set, A2DP is connected to this screen's
				// device, which moves the audio link over here.
				if(action.equals("A2DP state change")) {
					String  Speaker_State = bundle.getString("AUDIO_STATE_CHANGE");
					if(Speaker_State.equals("A2DP_DISC_SUCC") && BtCommenClass.exA2DPConnFlag) {
						BtCommenClass.connA2dp(devAddress);
					}
				}
			}
		}
	};
	
    /**
     * 创建操作Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)  {
    	// HideStatusBar must run before setContentView, because Android accepts
    	// requestWindowFeature only before content is set.
    	super.onCreate(savedInstanceState);	     
    	HideStatusBar();	    
		setContentView(R.layout.dev_i2910_activity);
		// Screen width in pixels. Layout values below scale as width * n / 480 and height * n /
		// 800; on a 480×800 screen they equal the design pixels.
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		height = BtCommenClass.getScreenHeight(this);
		//绑定本地服务
		token = BtAppUtils.bindToService(this, osc);				
		/// 注册本地广播
		IntentFilter filter = new IntentFilter();
		// Plain action strings registered on this context; they must match exactly the strings
		// compared in mReceiver.
		filter.addAction("LDP connected");
		filter.addAction("LDP disconnected");
		filter.addAction("LDP connect failed");
		filter.addAction("speaker state change");
		filter.addAction("A2DP state change");
		registerReceiver(mReceiver, filter);
		
    	/*返回按钮*/ 	
		ImgBtnBack = (ImageButton)findViewById(R.id.ImageButton_i2910back);
		ImgBtnBack.setBackgroundResource(R.drawable.back_big);
		/*设备名称*/
        TextView_deviceName = (TextView)findViewById(R.id.TextView_i2910_name);
        // Device name uses the common font size plus 8 so it stands out over the other labels.
        TextView_deviceName.setTextSize(BtInfoView.strFontSize(width, height)+8);
        /*重命名按钮*/
        Button_rename  = (Button)findViewById(R.id.Button_i2910rename);
        Button_rename.setBackgroundResource(R.drawable.rename_button);//rename_button
        Button_rename.setText(R.string.rename);
        Button_rename.setTextColor(Color.WHITE);
        /*SpeakerBar按钮*/
        ImageButton_speaker = (ImageButton)findViewById(R.id.ImageButton_operate_i2910_speaker);
        // Cast to RelativeLayout.LayoutParams, which must match the parent layout in the XML or a
        // ClassCastException is thrown. Example: on 720×1280 the top margin is 1280*290/800 = 464
        // and the left margin is 720*8/480 = 12.
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) ImageButton_speaker.getLayoutParams();
		lp1.topMargin = height * 290/800;
		lp1.leftMargin = width * 8/480;
		ImageButton_speaker.setLayoutParams(lp1);
        /*建立动画的Layout*/
		LinearLayout LinearLayout_bomb = (LinearLayout)findViewById(R.id.LinearLayout_bombi2910);
		RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) LinearLayout_bomb.getLayoutParams();
		lp6.leftMargin = width * 145/480;
		lp6.topMargin = height * 223/800;
		LinearLayout_bomb.setLayoutParams(lp6);
        /*Partnership按钮*/
        ImageButton_partnerShip  = (ImageButton)findViewById(R.id.ImageButton_i2910partnership);
        // Square button: on 480×800 both sides are 80 px, and they scale separately along each
        // axis.
        LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) ImageButton_partnerShip.getLayoutParams();
        lp4.height = height * 80/800;
        lp4.width = width * 80/480;
        ImageButton_partnerShip.setLayoutParams(lp4);
        //Partnership文字提示
		TextView_conMsg = (TextView)findViewById(R.id.TextView_i2910partnership); 
		TextView_conMsg.setTextSize(BtInfoView.strFontSize(width, height));
        /*Solo按钮*/
        ImageView_solo = (ImageView)findViewById(R.id.ImageView_i2910solo);
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) ImageView_solo.getLayoutParams();
		// Example on 480×800: 90×90 px placed at (210, 90); on 720×1280 it becomes 135×144 at
		// (315, 144).
		lp3.height = height * 90/800;
		lp3.width = width * 90/480;
		lp3.topMargin = height * 90/800;
		lp3.leftMargin = width * 210/480;
		ImageView_solo.setLayoutParams(lp3);
		//EQ文字提示
		TextView_eq = (TextView)findViewById(R.id.i2910TextView_music_cla_news_movie);
		TextView_eq.setTextSize(BtInfoView.strFontSize(width, height));
        ///product_speaker
		ImageView_ipadSpeaker = (ImageView) this.findViewById(R.id.ImageView_product_ipadspeaker);
		RelativeLayout.LayoutParams lp5 =(android.widget.RelativeLayout.LayoutParams) ImageView_ipadSpeaker.getLayoutParams();
		lp5.height = height*150/800;
		lp5.width = width*150/480;
		lp5.leftMargin = height*160/480;
		lp5.topMargin = height*158/800;
		ImageView_ipadSpeaker.setLayoutParams(lp5);		
		//音量加减
		ImageButton_plus = (ImageButton) findViewById(R.id.i2910ImageButton_plus);
		ImageButton_minus = (ImageButton) findViewById(R.id.i2910ImageButton_minus);
		//EQ
		ImageButton_eq = (ImageButton) findViewById(R.id.i2910ImageButton_eq);
		//sourse下的各个button
        BtnBT = (ImageButton)findViewById(R.id.i2910ImageButton_Bluetooth);
		BtnIpad = (ImageButton)findViewById(R.id.i2910ImageButton_ipad_iphone);
		BtnAuxRca = (ImageButton)findViewById(R.id.i2910ImageButton_aux_in_rca);
		BtnAux35 = (ImageButton)findViewById(R.id.i2910ImageButton_auxin35mm);
		ImageButton_ipadiphone_start = (ImageButton)findViewById(R.id.i2910ImageButton_ipadiphone_start);
		ImageButton_ipadiphone_forward = (ImageButton)findViewById(R.id.i2910ImageButton_ipadiphone_forward);
		ImageButton_ipadiphone_back = (ImageButton)findViewById(R.id.i2910ImageButton_ipadiphone_back);
		TextView_display = (TextView)findViewById(R.id.TextView_I2910_speaker_source_display);
		TextView_display.setTextSize(BtInfoView.strFontSize(width, height));
		TextView_message = (TextView)findViewById(R.id.TextView_I2910_speaker_message);
		TextView_message.setTextSize(BtInfoView.strFontSize(width, height));	
        //new gestureDetector
        detector = new GestureDetector(this);
        //获取加速度传感器管理器
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);//
        //BT Source播放器栏
		LinearLayout_playBar = (LinearLayout)findViewById(R.id.playerLayout);
		// 获取传递参数为bundle对象
		Bundle rec = getIntent().getExtras();
		// Precondition: the intent that started this screen carries a devAddr extra; getExtras
		// returns null when there are no extras at all.
		this.devAddress = rec.getString("devAddr");
    	//根据设备地址找到相应设备信息赋值给Dev对象，并得到下标
        int id = BtAppService.findIdByBDAdress(this.devAddress);
        // findIdByBDAdress gives -1 when the address is not in the list; then the layout stays
        // visible but no listeners or tabs are set up.
        if(id!=-1){
        	// Records this device as the current one in the shared service state.
        	BtAppService.curDevIdx = id;
            this.curBtDev = BtAppService.items.get(id);
            //设置界面显示内容
            TextView_deviceName.setText(this.curBtDev.devName);
            //音量文字
            TextView_volume = (TextView) findViewById(R.id.i2910TextView_volume);
            TextView_volume.setTextSize(BtInfoView.strFontSize(width, height));
            
            //音量加号
    		ImageButton_plus.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					// Volume steps bypass flowCtrl and solo, so they can be sent repeatedly.
					BtCommenClass.volUp(devAddress);					
				}
			});
    		//音量么号
    		ImageButton_minus.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					BtCommenClass.volDown(devAddress);
				}
			});
    		//EQ按键
    		ImageButton_eq.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					// Changes masterEq before the device answers, so the next click moves on from
					// the new value. Example: at eqRock, ++ goes past eqRock and wraps to eqMusic,
					// so music is sent. The label changes only when the EQ-* broadcast arrives.
					if(flowCtrl) {
					flowCtrl = false;
					flowCtrlHdl.postDelayed(runNable, 5000);
					curBtDev.masterEq++;
					if(curBtDev.masterEq > BtDeviceData.eqRock) {
						curBtDev.masterEq = BtDeviceData.eqMusic;
					}
					switch(curBtDev.masterEq) {
					case BtDeviceData.eqMusic:
						BtCommenClass.music(devAddress);
						break;
					case BtDeviceData.eqNews:
						BtCommenClass.news(devAddress);
						break;
					case BtDeviceData.eqMovie:
						BtCommenClass.movie(devAddress);
						break;
					case BtDeviceData.eqRock:
						BtCommenClass.rock(devAddress);
						break;
					}	
					}
				}
			});
    		//source文字
    		TextView_source = (TextView) findViewById(R.id.TextView_I2910_speaker_source);
    	    TextView_source.setTextSize(BtInfoView.strFontSize(width, height));
    	    TextView_source.setText(R.string.speaker_source);
    	    //BT按键		
    	    BtnBT.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					// Ignored when BT is already the source with A2DP up, when a command is
					// pending, or during solo, which drives the BT connection itself.
					if((curBtDev.audioSource==BtDeviceData.SOURCE_BT&&curBtDev.a2dpConn)||!flowCtrl||BtCommenClass.soloStartFlag){
						;	
					}else{
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.bluetooth(devAddress);
					}							
				}
			});
    		//AUX 1
    		BtnAux35.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					// Ignored when AUX1 is already the source or a command is still pending.
					if(curBtDev.audioSource==BtDeviceData.SOURCE_AUX1||!flowCtrl){
						;
					}else{
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.aux1(devAddress);
					}
				}
			});
    		//AUX 2
    		BtnAuxRca.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					// Ignored when the RCA source is already active or a command is still pending.
					if(curBtDev.audioSource==BtDeviceData.SOURCE_AUXRCA||!flowCtrl){
						;
					}else{
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);	
						BtCommenClass.rca(devAddress);
					}
				}
			});
    		//IPAD按键
    		BtnIpad.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					// Ignored when the iPad source is already active or a command is still
					// pending.
					if(curBtDev.audioSource==BtDeviceData.SOURCE_IPAD||!flowCtrl){
						;
					}else{
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.ipad(devAddress);
					}
				}
			});
    		//InPod音乐开始按键
    		ImageButton_ipadiphone_start.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					if(flowCtrl){
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						// ipad_state chooses between pause and play; the button icon changes only
						// on IPAD-PLAY or IPAD-PAUSE broadcasts.
						if(curBtDev.ipad_state==true){
							BtCommenClass.ipadPause(devAddress);
						}else{					
							BtCommenClass.ipadPlay(devAddress);
						}
					}
				}
			});
    		//ImageButton_ipodiphone_forward
    		ImageButton_ipadiphone_forward.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					if(flowCtrl){
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						// Next and previous track use the same 5000 ms lock as play and pause, so
						// only one iPad command can be pending at a time.
						BtCommenClass.ipadNext(devAddress);
					}
				}
			});
    		//ImageButton_ipodiphone_back
    		ImageButton_ipadiphone_back.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					if(flowCtrl){
						flowCtrl = false;
						flowCtrlHdl.postDelayed(runNable, 5000);
						BtCommenClass.ipadPre(devAddress);
					}	
				    				    	
				}
			});
    		
			/*@更多选项卡显示以及点击显示界面
			 */
			 TextView_more = (TextView) findViewById(R.id.TextView_more);
			 TextView_more.setTextSize(BtInfoView.strFontSize(width, height));
			 TextView_more.setText(R.string.speaker_more);
			 				   	         
            /*bombList的初始化，由curBtDev传递相关数据到Activity初始化界面*/
            
        	//格式化EQ_MUSIC文字
        	switch(curBtDev.masterEq){
	        	 // Values outside the four EQ constants leave the label as the layout defines it.
	        	 case BtDeviceData.eqMusic:
	        		 TextView_eq.setText(R.string.EQ_MUSIC);
	        	 break;
	        	 case BtDeviceData.eqNews:
	        		 TextView_eq.setText(R.string.EQ_NEWS);
	             break;
	        	 case BtDeviceData.eqMovie:
	        		 TextView_eq.setText(R.string.EQ_MOVIE);
	             break;
	        	 case BtDeviceData.eqRock:
	        		 TextView_eq.setText(R.string.EQ_ROCK);
	             break;
        	}
        	//初始化音源播放器
            initAudioSourceMode();
            //根据当前连接状态初始化界面
            initDevConnSt();

            /*根据Speaker状态初始化界面*/
            if(curBtDev.speaker){
           	  // Speaker on shows the tabs; when it is off, the TabHost keeps the visibility the
           	  // layout gives it, and a later "on" broadcast shows it.
           	  ImageButton_speaker.setImageResource(R.drawable.standby_on);
           	  TabHost_tab = getTabHost();//Tabhost
    		  TabHost_tab.setVisibility(View.VISIBLE);
            }
            else{
           	  TabHost_tab = getTabHost();
            }
            //动态定义TabHost的位置
            android.widget.LinearLayout.LayoutParams lp7 = 
            		(LinearLayout.LayoutParams)TabHost_tab.getLayoutParams();
     		// Only the height is scaled, e.g. 240 px on 480×800 and 384 px on 720×1280; the width
     		// comes from the layout.
     		lp7.height = height*240/800;
     		lp7.leftMargin = width*3/480;
     		lp7.rightMargin = width*3/480;
     		TabHost_tab.setLayoutParams(lp7); 
     		//根据播放状态初始化按钮图片
            if(curBtDev.ipad_state){
           	  // ipad_state true shows the play image, false the pause image, matching the
           	  // IPAD-PLAY and IPAD-PAUSE handling.
           	  ImageButton_ipadiphone_start.setImageResource(R.drawable.source_play);
            }
            else{
           	  ImageButton_ipadiphone_start.setImageResource(R.drawable.source_pause);
            }
            //设置Tab张页Master文字提示将LAYOUT当做Tab载体
			TextView tv = new TextView(this); 
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new RelativeLayout.LayoutParams(width*280/800, height*90/1280));
			tv.setTextColor(Color.parseColor("#f4d98c"));
			tv.setText(R.string.Master);
		    tv.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test1") 
						.setIndicator(tv)
						.setContent(R.id.RelativeLayout_operatei2910_master));	
			//设置Tab张页Source文字提示将LAYOUT当做Tab载体
			TextView tv1 = new TextView(this); 
			tv1.setGravity(Gravity.CENTER);
			tv1.setLayoutParams(new RelativeLayout.LayoutParams(width*240/800, height*90/1280));
			tv1.setTextColor(Color.parseColor("#f4d98c"));
			tv1.setText(R.string.Source);
			tv1.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test2") 
						.setIndicator(tv1)
						.setContent(R.id.LinearLayout_operatei2910_source));
			//设置Tab张页More文字提示将LAYOUT当做Tab载体
			TextView tv2 = new TextView(this); 
			tv2.setGravity(Gravity.CENTER);
			tv2.setLayoutParams(new RelativeLayout.LayoutParams(width*220/800, height*90/1280));
			tv2.setTextColor(Color.parseColor("#f4d98c"));
			tv2.setText(R.string.More);
			tv2.setTextSize(BtInfoView.strFontSize(width, height));
			TabHost_tab.addTab(TabHost_tab.newTabSpec("tab_test3") 
						.setIndicator(tv2)
						.setContent(R.id.RelativeLayout_operatei2910_more));
			//初始化Tab背景
            TabHost_tab.setBackgroundResource(R.drawable.master_background);
            // 设置第一个选项定义默认的场景
            TabHost_tab.setCurrentTabByTag("tab_test1");
             //Tab标签背景设为透明
            TabWidget tw = getTabWidget();
            for (int i = 0; i < tw.getChildCount(); i++)
            {
            		tw.getChildAt(i).setBackgroundResource(R.drawable.alpha );
            }
            //TABHOST tab的监听事件，切换时改变背景
	        TabHost_tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					// Swaps the whole TabHost background to match the selected tab; unknown tags
					// leave it unchanged.
					public void onTabChanged(String tabId) {
						if (tabId.equals("tab_test1")) 
							TabHost_tab.setBackgroundResource(R.drawable.master_background);
						else if (tabId.equals("tab_test2")) 
							TabHost_tab.setBackgroundResource(R.drawable.source_background);
						else if (tabId.equals("tab_test3")) 
							TabHost_tab.setBackgroundResource(R.drawable.more_background);
					}
				});	
            //Back按钮的监听事件
			ImgBtnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Back is blocked during solo. Otherwise it opens the search screen with this
					// device address and finishes this one, the same path as the hardware back key
					// in onKeyDown.
					if(BtCommenClass.soloStartFlag==false){
						ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
            			Intent intent=new Intent();
						intent.setClass(BtOperateI2910Activity.this, BtSearchBluDevActivity.class);
						intent.putExtra("devAddr", devAddress);
						startActivity(intent);
						finish();
					}
					
				}
			});
			//Rename按钮的方法
			Button_rename.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Button_rename.setBackgroundResource(R.drawable.rename_button_touch);
					Button_rename.setText(R.string.rename);
					// The rename dialog decides the new name; this screen refreshes only its label
					// afterwards.
					setDeviceName();
				}
			});	
			//partnership设置监听事件
			ImageButton_partnerShip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Blocked during solo, because soloStart calls LDPConnOrDisc itself when it
					// needs the server.
					if(BtCommenClass.soloStartFlag==false){
						LDPConnOrDisc();
					}
				}
			});
			//solo按钮的监听时间
			ImageView_solo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(BtCommenClass.soloStartFlag==false){
						soloStart();
					}
				}
			});
			//spearker点击按钮的监听事件
			ImageButton_speaker.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Speaker power works only while connected. Which command is sent depends on
					// curBtDev.speaker, and the result returns as a speaker state change with "on"
					// or "off".
					if(curBtDev.connStatus==BtDeviceData.CONNECT){
						//加入流控处理
						if(flowCtrl&&BtCommenClass.soloStartFlag==false){
							flowCtrl = false;
							flowCtrlHdl.postDelayed(runNable, 5000);
							if(curBtDev.speaker){
								BtCommenClass.speakerClose(devAddress);
							}else{
								BtCommenClass.speakerOpen(devAddress);
							}
						}
					}else{						
						Toast.makeText(BtOperateI2910Activity.this, "蓝牙没有连接上", Toast.LENGTH_SHORT).show();
					}
				}
			});
        }
    }
    
    /**
     * 主动触发Partnership的连接或注销，断开或连接音箱
     * @exception
     * @param
     * @return void
     */
    public void LDPConnOrDisc(){
    	//LDP状态值处理，已在处理中则不再响应
    	if(curBtDev.LDPST);
    	else{
    	    // LDPST acts as a busy flag: while it is true, further calls do nothing. It is set
    	    // here before either request is sent.
    	    curBtDev.LDPST = true;//改变服务器连接状态
			// Already connected means this call disconnects. Otherwise it starts the bomb
			// animation, plays the short sound, shows Connecting and opens the socket; the outcome
			// comes back as an LDP broadcast.
			if(BtDeviceData.CONNECT == curBtDev.connStatus) { //已于服务器连接,断开服务器
			     BtAppUtils.disconnectFromServer(devAddress);
			}else{	 
				//开始连接BombList中相应服务器			
				bombAnimationStart();//启动Partnervip动画
				BtCommenClass.PlayMusic(this, R.raw.di, true);
				TextView_conMsg.setText(R.string.Connecting);		
				//开始连接服务器
				BtAppUtils.startConnectSocketClt(devAddress);
			}   	    		
    	}
    }
    
    /**
     * 主动触发Solo
     * @exception
     * @param
     * @return void
     */
    public void soloStart(){
    	
    	// Set first so shakes, back, fling and the other solo triggers are locked out while the
    	// chain runs.
    	BtCommenClass.soloStartFlag = true;
    	//solo 判断蓝牙或音源是否已连上，未连上时flag保持true
		boolean flag = true;
		// flag stays true when something still has to connect. Cases: connected with speaker on
		// and A2DP up makes it false; speaker on without A2DP asks for BT; speaker off powers it
		// on; not connected starts the server connection.
		if(BtDeviceData.CONNECT == curBtDev.connStatus) {
			if(curBtDev.speaker){//等待蓝牙连接成功去连接音源
				if(curBtDev.a2dpConn){
					flag = false;
				}
				else{
					BtCommenClass.bluetooth(devAddress);
				}
			}
			else{
				BtCommenClass.speakerOpen(devAddress);
			}
		}
		else {
			LDPConnOrDisc();
		}	
        // Waiting case: the player pauses and the moon animation runs. The broadcast handlers
        // continue the chain and stop the animation, and the 12000 ms limit in soloAnimationStart
        // ends it if nothing arrives.
        if(flag) {
        	/*@判断溢出播放器音源*/
      	    pc.doPause();
      	    //启动溢出动画效果
      	    soloAnimationStart();
        }
    	else{
    		// Ready case: if music is not playing, the moon sound plays and after 3000 ms the
    		// player starts and solo ends; soloStartFlag stays true for those 3 seconds.
    		if(!pc.isPlay()) {
    			//启动溢出音乐
    			BtCommenClass.PlayMusic(this, R.raw.moon, false);
    			new Handler().postDelayed(new Runnable() {
    				public void run() {
    					pc.doPlay();
    					//停止月亮溢出动画
    					soloAnimationStop();
    				}},3000);
    		}
    		else{
    			//停止月亮溢出动画
    			soloAnimationStop();
    		}
    	}
    }
   
    /**
     * 显示输入设备名称的窗口
     * @exception
     * @param
     * @return void
     */
	public void setDeviceName() {
		// Builds the rename dialog for this device's address; a tap outside the dialog closes it.
		BtRenameDialog dialog = new BtRenameDialog(BtOperateI2910Activity.this,
				R.style.BtRenameDialog,devAddress);
		dialog.setCanceledOnTouchOutside(true);
		// A return of 0 means success here, and the label is then reread from curBtDev.devName.
		if (0 == dialog.showDialog()) { // 修改成功后更新名称
			TextView_deviceName.setText(BtOperateI2910Activity.this.curBtDev.devName);
		}
	}

	/**
	 * 显示手势触发实现Plus各个界面的切换
	 * @exception
     * @param
     * @return boolean
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity goes to the gesture detector, and its result is
		// returned.
		Log.i("Fling", "Activity onTouchEvent!");
		return detector.onTouchEvent(event); 
	} 

	/**
	 * None of these other gesture callbacks do any work; only onFling acts.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * 手势切换的实现
	 * @see SnsConstant
	 * @exception
     * @param
     * @return boolean
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		/*
		 * @监听手势更换界面
		 */
		if (BtCommenClass.soloStartFlag==false) {
			// Right-to-left swipe. index = current + 1 wraps with % count; example with 3 devices
			// and current index 2: 3 % 3 = 0, so the first device opens.
			if (e1.getX() - e2.getX() > snsConstant.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent=new Intent();
				// The screen class is picked from the target device's devType, and the new screen
				// gets its address as devAddr.
				int index = BtAppService.findIdByBDAdress(devAddress) + 1 ;
				switch(BtAppService.items.get(index%BtAppService.getCount()).devType){						
				case BtDeviceData.DEV_L2300: intent.setClass(this, BtOperateL2300Activity.class);break;
				case BtDeviceData.DEV_L2600: intent.setClass(this, BtOperateL2600Activity.class);break;
				case BtDeviceData.DEV_I2910: intent.setClass(this, BtOperateI2910Activity.class);break;
				case BtDeviceData.DEV_BT3511: intent.setClass(this, BtOperateBt3511Activity.class);break;
				case BtDeviceData.DEV_BT3512: intent.setClass(this, BtOperateBt3512Activity.class);break;
				case BtDeviceData.DEV_L2500: intent.setClass(this, BtOperateL2500Activity.class);break;    				
				}
				intent.putExtra("devAddr", BtAppService.items.get(index%BtAppService.getCount()).devAddress);		
				startActivity(intent);	
				finish();
				// Slide-in-from-right animation, matching the leftward swipe direction.
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else if (e2.getX() - e1.getX() > snsConstant.getFlingMinDistance()
					&& Math.abs(velocityX) > snsConstant.getFlingMinVelocity()) {
				Intent intent=new Intent();
				int index = BtAppService.findIdByBDAdress(devAddress) - 1 ;
				// Left-to-right swipe goes to the previous device; example with 3 devices and
				// current index 0: -1 + 3 = 2, so the last device opens.
				if(index < 0) 
					index+=BtAppService.getCount();
				switch(BtAppService.items.get(index%BtAppService.getCount()).devType){						
				case BtDeviceData.DEV_L2300: intent.setClass(this, BtOperateL2300Activity.class);break;
				case BtDeviceData.DEV_L2600: intent.setClass(this, BtOperateL2600Activity.class);break;
				case BtDeviceData.DEV_I2910: intent.setClass(this, BtOperateI2910Activity.class);break;
				case BtDeviceData.DEV_BT3511: intent.setClass(this, BtOperateBt3511Activity.class);break;
				case BtDeviceData.DEV_BT3512: intent.setClass(this, BtOperateBt3512Activity.class);break;
				case BtDeviceData.DEV_L2500: intent.setClass(this, BtOperateL2500Activity.class);break; 
			
				}
				intent.putExtra("devAddr", BtAppService.items.get(index%BtAppService.getCount()).devAddress);		
				startActivity(intent);	
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
		// Returns true even when solo blocks the switch or the fling is too short or slow.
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
	
    /** 隐藏掉Android的StatusBar */
    private void HideStatusBar() {
    	//去掉标题栏
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Drops the window title; both features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
    }
    
    @Override
    /*重写OnKeyDown监听*/
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Hardware back does the same as the on-screen back button and is consumed only for the
    	// first press, not key repeats, and only outside solo.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0)&&(BtCommenClass.soloStartFlag == false)) {
    		//BtnBack背景图片改变
    		ImgBtnBack.setBackgroundResource(R.drawable.back_touch_big);
			Intent intent = new Intent();//
			intent.setClass(this, BtSearchBluDevActivity.class);		
			intent.putExtra("devAddr", devAddress);		
			startActivity(intent);
			finish();
			return true;
    	}
		else {
			// Repeats, other keys and back during solo are reported as not handled.
			return false;
		}
	}
    
    /**
     * 判断用户是否打开蓝牙
     * @exception
     * @param
     * @return void
     */
    public void OpenBluetooth(Context context){       
   	    // Two choices: exit turns Bluetooth off and kills the whole process, and enable asks the
   	    // system to turn Bluetooth on.
   	    AlertDialog.Builder builder = new AlertDialog.Builder(context);      
   	    builder.setMessage("您的蓝牙被关闭，退出程序或打开电源??");       
   	    builder.setTitle("提示");       
   	    builder.setPositiveButton("退出程序",
   	      new android.content.DialogInterface.OnClickListener(){
   	    	public void onClick(DialogInterface dialog, int which) {
   	    		dialog.dismiss();
   	    		// Turns the adapter off before killing the process, so Bluetooth is left off after
   	    		// exit.
   	    		BtAppUtils.turnBtOff();
   	    		android.os.Process.killProcess(android.os.Process.myPid());
   	    	}
   	    });       
   	    builder.setNegativeButton("打开电源",
   	      new android.content.DialogInterface.OnClickListener(){
   	    	public void onClick(DialogInterface dialog, int which){
   	    		// Bluetooth may have been switched on while the dialog was open; then only a log
   	    		// message is shown and the dialog stays up.
   	    		if(!BtAppUtils.isBtOn()){
   	    			dialog.dismiss();
   	    			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);	
   	    		}
   	    		else{
   	    			BtCommenClass.Log(BtOperateI2910Activity.this, "蓝牙电源已打开!");
   	    		}
   	    	}
   	    });       
   	    builder.create().show();       
    }
    /**
     * 是否打开蓝牙
     * @exception
     * @param
     * @return void
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so this also receives the result of the settings screen
        // started with request code 1; only RESULT_OK logs a message.
        switch (resultCode) {
        	case Activity.RESULT_OK:
        		BtCommenClass.Log(this, "蓝牙电源打开!");
        		break;
        	default:
        		break;
        }
    }
    
    /**
     * 各个模式的界面初始化时候判断状态
     * @exception
     * @param audioSource    
     * @return 
     */
    private void initAudioSourceMode(){
    	// Highlights only the current source's button; the others keep their layout images. The
    	// iPad playback buttons are made visible only in the iPad case.
    	switch(curBtDev.audioSource) {
			case BtDeviceData.SOURCE_BT:
				  if(curBtDev.a2dpConn){
					  BtnBT.setImageResource(R.drawable.bluetooth_touch);
					  TextView_display.setText(R.string.source_bt);
					  TextView_message.setText(R.string.msg_bt);
					  LinearLayout_playBar.setVisibility(View.VISIBLE);
				  }
				  else{
					  BtnBT.setImageResource(R.drawable.bluetooth);
					  TextView_display.setText("");
					  TextView_message.setText("");
					  LinearLayout_playBar.setVisibility(View.INVISIBLE);
				  }
			  
			  break;
			case BtDeviceData.SOURCE_IPAD:
				// Shows the play, next and back buttons for the iPad source and hides the
				// Bluetooth play bar.
				ImageButton_ipadiphone_start.setVisibility(View.VISIBLE);
				ImageButton_ipadiphone_forward.setVisibility(View.VISIBLE);
				ImageButton_ipadiphone_back.setVisibility(View.VISIBLE);
				BtnIpad.setImageResource(R.drawable.iphone_touch);
				TextView_display.setText("");
				TextView_message.setText(R.string.msg_ipadiphone);
				LinearLayout_playBar.setVisibility(View.INVISIBLE);
			break;
			case BtDeviceData.SOURCE_AUX1:
				BtnAux35.setImageResource(R.drawable.aux_in_1_touch);          											
				TextView_message.setText(R.string.msg_auxin35mm);
				TextView_display.setText(R.string.source_auxin35mm);
				LinearLayout_playBar.setVisibility(View.INVISIBLE);
				break;
			case BtDeviceData.SOURCE_AUXRCA:
				BtnAuxRca.setImageResource(R.drawable.aux_in_rca_touch);     
				TextView_message.setText(R.string.msg_auxinrca);
				TextView_display.setText(R.string.source_auxinrca);
				LinearLayout_playBar.setVisibility(View.INVISIBLE);
				break;
    	}
    }
    
    /**
     * 根据连接状态初始化界面
     * @exception
     * @param      
     * @return 
     */
    private void initDevConnSt(){
    	// Sets the speaker picture, partnership icon and status text from connStatus at creation;
    	// later changes arrive through the LDP handlers.
    	if(BtDeviceData.CONNECT == curBtDev.connStatus ) { //已连接
      	  ImageView_ipadSpeaker.setImageResource(R.drawable.product_ipadspeaker_pairing_connected);
      	  ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
      	  TextView_conMsg.setText(R.string.Connected);
         }
      	 else{ //未连接
      	  ImageView_ipadSpeaker.setImageResource(R.drawable.product_ipadspeaker_pairing_disconnect);
      	  ImageButton_partnerShip.setImageResource(R.drawable.bomb);
      	  TextView_conMsg.setText(R.string.Disconnected);
         }
    }
    
    /**
     * 处理LDP连接成功后信息
     */
    private void handleLDPConned(){
		 // Stops the connecting animation before the bomb_connect image replaces it, and moves the
		 // view back to the Master tab.
		 bombAnimationStop();
	 	 ImageView_ipadSpeaker.setImageResource(R.drawable.product_ipadspeaker_pairing_connected);
		 ImageButton_partnerShip.setImageResource(R.drawable.bomb_connect);
		 TextView_conMsg.setText(R.string.Connected);
		 TabHost_tab.setCurrentTabByTag("tab_test1");
		 //延时继续处理solo流程
		 new Handler().postDelayed(new Runnable() {
			// Runs 3000 ms later and continues solo only if the flag is still set then. It uses
			// the same speaker, A2DP and bluetooth steps as soloStart, but with no player or sound
			// handling of its own.
			public void run() {
				if(BtCommenClass.soloStartFlag) {		// 进入solo模式			
					if(curBtDev.speaker){//等待蓝牙连接成功去连接音源
						if(curBtDev.a2dpConn) {
							soloAnimationStop();
						}
						else{
							BtCommenClass.bluetooth(devAddress);
						}
					}
					else{
						BtCommenClass.speakerOpen(devAddress);
					}
				}
		}}, 3000);
		 // Reads a per-device boolean keyed by the device address, default false; the follow-up
		 // dialog appears unless it is true.
		 SharedPreferences sharedPreferences = getSharedPreferences("itcast", Context.MODE_PRIVATE);
		 boolean autoConn = sharedPreferences.getBoolean(curBtDev.devAddress,false);
          //如果用户选择不在保存就不再提示
		 if(!autoConn){
		 BtCommenClass.dialog(this,devAddress);
		 }
    }
    
    /**
     * 处理LDP连接失败后信息
     */
    private void handleLDPConnFail(){
    	   //连接OLA Boom失败隐藏OLA LOGO
    	 bombAnimationStop(); 
		 // Resets the connected images, hides the tabs and ends solo, since nothing further in the
		 // chain can succeed without the server.
		 ImageView_ipadSpeaker.setImageResource(R.drawable.product_ipadspeaker_pairing_disconnect);
		 ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		 ImageButton_speaker.setImageResource(R.drawable.standby_off);
		 TabHost_tab.setVisibility(View.INVISIBLE);
		 TextView_conMsg.setText(R.string.Disconnected);
		 ImageButton_partnerShip.setImageResource(R.drawable.bomb);
		 //如果在进行solo操练的情况下
		if(BtCommenClass.soloStartFlag) {  		
			// Stops any waiting solo so the lockout on back, fling and the other buttons is
			// lifted.
			soloAnimationStop();
		}
    }
    
    /**
     * 处理LDP断开连接成功后信息
     */
    private void handleLDPDisced(){	
    	// Same reset as a failed connection, plus the play bar is hidden and all four source
    	// buttons return to their plain images.
    	bombAnimationStop();
		ImageView_ipadSpeaker.setImageResource(R.drawable.product_ipadspeaker_pairing_disconnect);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb_disconnect);
		ImageButton_speaker.setImageResource(R.drawable.standby_off);
		TabHost_tab.setVisibility(View.INVISIBLE);
		LinearLayout_playBar.setVisibility(View.INVISIBLE);
		TextView_conMsg.setText(R.string.Disconnected);
		   //audiosource设置为默认
		BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
		// Every source button is cleared, because no source is active without the server link.
		BtnBT.setImageResource(R.drawable.bluetooth);
		BtnIpad.setImageResource(R.drawable.iphone);
		BtnAux35.setImageResource(R.drawable.aux_in_1);
		ImageButton_partnerShip.setImageResource(R.drawable.bomb);
			//在进行solo操练的情况下
		if(BtCommenClass.soloStartFlag) {
			soloAnimationStop();
		}
    }
    
    /**
     * 处理LDP状态变化后信息，1，spearker音箱状态变化
     * 2,EQ变化
     * 3,source变化
     */
    private void handleSpeakerSTChange(Bundle bundle){
    	// The SpeakerOn extra carries power (on/off), EQ names, source names or iPad play events;
    	// unknown values change nothing.
    	String Speaker_State = bundle.getString("SpeakerOn");
        // Power on: show the tabs, and the play bar only when BT is the source.
        if(Speaker_State.equals("on")){
       	  ImageButton_speaker.setImageResource(R.drawable.standby_on);
       	  TabHost_tab.setVisibility(View.VISIBLE);
       	  if(curBtDev.audioSource==BtDeviceData.SOURCE_BT){
       		  LinearLayout_playBar.setVisibility(View.VISIBLE);
       	  }
       	/*处理solo情况*/ 
          if(BtCommenClass.soloStartFlag) {				
      		// Solo with A2DP already up: the moon sound plays and the animation stops after 1000
      		// ms, and the player starts at 4000 ms, 3 seconds after the sound. Without A2DP it
      		// asks for BT and the A2DP success handler finishes solo.
      		if(curBtDev.a2dpConn) {  					
     			new Handler().postDelayed(new Runnable() {
     				public void run() {
    					//启动溢出音乐
    					BtCommenClass.PlayMusic(BtOperateI2910Activity.this, R.raw.moon, false);
    					soloAnimationStop();
    				}},1000);
    			new Handler().postDelayed(new Runnable() {
    				public void run() {
    					pc.doPlay();
    				}},4000);
      		 }
      		else{
      			BtCommenClass.bluetooth(devAddress);
      		}
      		}
        }
       	else if(Speaker_State.equals("off")){
       		//音箱关闭
       		  ImageButton_speaker.setImageResource(R.drawable.standby_off);
       		  // Power off hides the controls, drops A2DP for this device and pauses music if no
       		  // other device still has A2DP.
       		  TabHost_tab.setVisibility(View.INVISIBLE);
       		  LinearLayout_playBar.setVisibility(View.INVISIBLE);
       		  BtCommenClass.diconnA2dp(devAddress);
       		  musicPause();
       	}//EQ状态改变
       	else if(Speaker_State.equals("EQ-MUSIC")){
       	   TextView_eq.setText("");
       	   TextView_eq.setText(R.string.EQ_MUSIC);
       	}
       	else if(Speaker_State.equals("EQ-NEWS")){
       	   TextView_eq.setText("");
       	   TextView_eq.setText(R.string.EQ_NEWS);
        }
       	else if(Speaker_State.equals("EQ-MOVIE")){
       	   TextView_eq.setText("");
       	   TextView_eq.setText(R.string.EQ_MOVIE);
      	}
       	else if(Speaker_State.equals("EQ-ROCK")){
       		 TextView_eq.setText("");
       		 TextView_eq.setText(R.string.EQ_ROCK);
       	}
       	else if(Speaker_State.equals("BT")){//BT音源状态改变
       		// Switching to BT needs no change here; the BT highlight and play bar appear on
       		// A2DP_CONN_SUCC.
       		;//界面没有什么改变
       	}
       	else if(Speaker_State.equals("IPAD")){
       	  // iPad, AUX1 and RCA each highlight their own button, reset the other three, set the
       	  // matching text, drop A2DP and pause music if no other device still has A2DP.
       	  BtnIpad.setImageResource(R.drawable.iphone_touch);
       	  BtnBT.setImageResource(R.drawable.bluetooth);
          BtnAux35.setImageResource(R.drawable.aux_in_1);
          BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
          LinearLayout_playBar.setVisibility(View.INVISIBLE);
          ImageButton_ipadiphone_start.setVisibility(View.VISIBLE);
    	  ImageButton_ipadiphone_forward.setVisibility(View.VISIBLE);
		  ImageButton_ipadiphone_back.setVisibility(View.VISIBLE);
		  TextView_display.setText("");
          TextView_message.setText(R.string.msg_ipadiphone);
          musicPause();
          BtCommenClass.diconnA2dp(devAddress);
       	}
       	else if(Speaker_State.equals("IPAD-PLAY")){
       		// Only the icon changes; ipad_state is not touched here.
       		ImageButton_ipadiphone_start.setImageResource(R.drawable.source_play);
       	}
       	else if(Speaker_State.equals("IPAD-PAUSE")){
       		ImageButton_ipadiphone_start.setImageResource(R.drawable.source_pause);       		
       	}
       	else if(Speaker_State.equals("IPAD-PREVIOUS")||Speaker_State.equals("IPAD-NEXT")){
       	}
       	else if(Speaker_State.equals("AUX1")){
       	  BtnAux35.setImageResource(R.drawable.aux_in_1_touch);
       	  BtnBT.setImageResource(R.drawable.bluetooth);
       	  BtnIpad.setImageResource(R.drawable.iphone);
       	  BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
       	  LinearLayout_playBar.setVisibility(View.INVISIBLE);
       	  ImageButton_ipadiphone_start.setVisibility(View.INVISIBLE);
    	  ImageButton_ipadiphone_forward.setVisibility(View.INVISIBLE);
    	  ImageButton_ipadiphone_back.setVisibility(View.INVISIBLE);
       	  TextView_message.setText(R.string.msg_auxin35mm);
       	  TextView_display.setText(R.string.source_auxin35mm);
       	  musicPause();//
       	  BtCommenClass.diconnA2dp(devAddress);
       	}
       	else if(Speaker_State.equals("RCA")){
         BtnAuxRca.setImageResource(R.drawable.aux_in_rca_touch);
         BtnBT.setImageResource(R.drawable.bluetooth);
         BtnIpad.setImageResource(R.drawable.iphone);
         BtnAux35.setImageResource(R.drawable.aux_in_1);
         LinearLayout_playBar.setVisibility(View.INVISIBLE);
    	 ImageButton_ipadiphone_start.setVisibility(View.INVISIBLE);
		 ImageButton_ipadiphone_forward.setVisibility(View.INVISIBLE);
		 ImageButton_ipadiphone_back.setVisibility(View.INVISIBLE);
         TextView_message.setText(R.string.msg_auxinrca);
         TextView_display.setText(R.string.source_auxinrca);
         musicPause();
         BtCommenClass.diconnA2dp(devAddress);
       }		
    }
    
    /**
     * 处理A2DP状态变化
     * 1，设备主动发起的A2DP_CONN_SUCC，
     * 2,设备主动发起的A2DP_CONN_FAIL
     * 3,对端设备发起的A2DP_CONN_EXIST,处理
     *A2DP与SPEARKER ON
     */
    private void handleSAudioStChange(Bundle bundle){
		 String Speaker_State = bundle.getString("AUDIO_STATE_CHANGE");
		 // A2DP success makes BT the displayed source: its button is highlighted, the play bar
		 // shown and the iPad controls hidden.
		 if(Speaker_State.equals("A2DP_CONN_SUCC")){
		  BtnBT.setImageResource(R.drawable.bluetooth_touch);
		  BtnIpad.setImageResource(R.drawable.iphone);
		  BtnAux35.setImageResource(R.drawable.aux_in_1);
		  BtnAuxRca.setImageResource(R.drawable.aux_in_rca);
		  LinearLayout_playBar.setVisibility(View.VISIBLE);
		  ImageButton_ipadiphone_start.setVisibility(View.INVISIBLE);
		  ImageButton_ipadiphone_forward.setVisibility(View.INVISIBLE);
		  ImageButton_ipadiphone_back.setVisibility(View.INVISIBLE);
		  TextView_display.setText(R.string.source_bt);
		  TextView_message.setText(R.string.msg_bt);
		  // Final step of solo: the moon sound and animation stop at 1000 ms and playback starts
		  // at 4000 ms, matching the timing in handleSpeakerSTChange.
		  if(BtCommenClass.soloStartFlag) {  		
	    		 	new Handler().postDelayed(new Runnable() {
	    		 		public void run() {
	    				//启动溢出音乐
	    				BtCommenClass.PlayMusic(BtOperateI2910Activity.this, R.raw.moon, false);
	    			    //停止月亮动画效果
	    				soloAnimationStop();
	    			}},1000);
	    			new Handler().postDelayed(new Runnable() {
	    				public void run() {
	    					pc.doPlay();
	    			}},4000);
    		}
		 }
		 else if(Speaker_State.equals("A2DP_CONN_FAIL")){
			 // A failed A2DP connection offers to open the system Bluetooth settings.
			 bluetoothSettings(this);//APP的A2DP连接失败提示对话框是否搜索BT3512
		 }
		 else if(Speaker_State.equals("A2DP_CONN_EXIST")){
			 // A link that was already there ends a waiting solo with no sound or playback start.
			 if(BtCommenClass.soloStartFlag) {//已经连接
				 soloAnimationStop();
			 }
		 }
		 else if(Speaker_State.equals("A2DP_DISC_SUCC")){
		 }	
    }
    
    /**
     * 月亮溢出动画
     */
    private void soloAnimationStart(){
    	//模式变为Solo模式
	   	ImageView_solo.setImageResource(R.anim.moon);
	    // The drawable set from R.anim.moon is expected to be an animation list, or this cast
	    // fails.
	    AnimationDrawable_solo = (AnimationDrawable) ImageView_solo.getDrawable();
	    AnimationDrawable_solo.start();
	    // Keeps this run's animation so the delayed stop can tell whether it still belongs to this
	    // run.
	    final AnimationDrawable started = AnimationDrawable_solo;
	    // Unless it was stopped before, solo ends after 12000 ms. The flag is cleared and the static
	    // moon image comes back.
	    new Handler().postDelayed(new Runnable() {
			public void run() {
			    // If soloAnimationStop cleared the field or a newer run replaced it, the field no
			    // longer matches and this timeout does nothing; otherwise an old timeout would cut
			    // a later solo short.
			    if (AnimationDrawable_solo != started)
			    	return;
			    //标记退出Solo溢出模式
			    BtCommenClass.soloStartFlag = false;
			    //停止copy动画效果
				if(AnimationDrawable_solo!=null){
					AnimationDrawable_solo.stop();
					AnimationDrawable_solo=null;	
					ImageView_solo.setImageResource(R.drawable.moon);
				}
				
			}},12000);
    }
    
    /**
     * 处理月亮溢出动画已经发送音乐
     */
    private void soloAnimationStop(){
    	   // Clears the flag even when no animation is running, for example when solo ends without
    	   // ever entering the waiting state.
    	   BtCommenClass.soloStartFlag=false;
    	   if(AnimationDrawable_solo!=null){
				AnimationDrawable_solo.stop();
				AnimationDrawable_solo=null;
				ImageView_solo.setImageResource(R.drawable.moon);
		   }
    }
    
    /**
     * 炸弹动画模仿LDP连接行为
     */
    private void bombAnimationStart(){
    	// Replaces the partnership icon with the bomb animation; the drawable from R.anim.bomb
    	// must be an animation list for the cast below.
    	ImageButton_partnerShip.setImageResource(R.anim.bomb);
		AnimationDrawable_bomb = (AnimationDrawable)ImageButton_partnerShip.getDrawable();
		AnimationDrawable_bomb.start(); 
    }
    
    /**
     * 处理炸弹动画
     */
    private void bombAnimationStop(){
    	// Stopping only halts the frames; the LDP handlers set the final icon right after.
    	if(AnimationDrawable_bomb!=null){
			AnimationDrawable_bomb.stop();
			AnimationDrawable_bomb=null;	
		} 	
    }
    
    /**
     * 音源通道池Pause，当所有设备的A2DP断开时候
     * 1，取消BT模式
     * 2，app点击ipod或ipad
     * 3，蓝牙模块接受到a2dp disc
     */
    private void musicPause(){
    	//判断蓝牙源服务器是否全部断开连接
    	for(int i=0;i<BtAppService.items.size();i++){
     	  // Returns early when any other device still has A2DP, so that device's playback is not
     	  // paused. Example: this device plus B with a2dpConn true means nothing is paused.
     	  if(BtAppService.items.get(i).a2dpConn && (!BtAppService.items.get(i).devAddress.equals(this.devAddress))){
     		  return;
     	  }	    		  
        }
    	// Reached only when no other device in the list has an active A2DP link.
    	pc.doPause();
    }
    
    /**
     * 后台播放服务的连接回调
     * @exception
     * @param 
     * @return void
     */
    private ServiceConnection osc = new ServiceConnection() {
		// The binder is wrapped into the AIDL interface and handed to the player controller; pc
		// works only once this callback has run.
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = IBtMediaPlaybackService.Stub.asInterface(obj);
			pc.registeControler(BtOperateI2910Activity.this, mService);
		}
		public void onServiceDisconnected(ComponentName classname) {
			// Only the static reference is cleared; pc stays registered until onDestroy.
			mService = null;
		}
	};
	
	/**
     * A2DP连接失败提示用户是否进行蓝牙扫描获取蓝牙模块
     * @exception
     * @param
     * @return void
     */
	private void bluetoothSettings(Context context){
		// No other action follows the dialog here; Yes opens settings and No only closes it.
		AlertDialog.Builder b= new AlertDialog.Builder(context).setTitle(R.string.btsetTitle)
	   	 .setMessage(R.string.btsetMsg);
	     b.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
	    	 public void onClick(DialogInterface dialog, int whichButton){
	        	///启动需要搜索的蓝牙界面
				Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				// Opens the system Bluetooth settings with request code 1; the result goes to
				// onActivityResult, which only logs RESULT_OK.
				startActivityForResult(intent,1);
	    	 }
	     })
	     .setNeutralButton(R.string.no,new DialogInterface.OnClickListener(){ 
	    	 public void onClick(DialogInterface dialog,int whichButton) {
	    		 dialog.cancel();	
	    	 }
	     }).show();
	}
}
