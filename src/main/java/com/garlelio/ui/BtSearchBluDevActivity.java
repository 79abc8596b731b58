/*
 * Shows the Bluetooth devices held in the shared BtAppService.items list on a wheel gallery. From
 * this screen the user can search again, connect or disconnect the centred device, or open that
 * device's own operation screen. A broadcast receiver reacts to service events (device found,
 * discovery finished, LDP connected, failed or disconnected) by refreshing the list and the status
 * views. While the static initFlag is true, the first finished discovery starts a walk over the
 * bonded devices through the shared iterator, and each connect result resumes that walk through
 * handleConnect. The searchFlag and initFlag fields keep the search and switch buttons from
 * starting work while a search or the initial auto-connect walk is still running.
 */
package com.garlelio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelio.music.R;

import java.util.Iterator;
import java.util.List;

public class BtSearchBluDevActivity extends Activity {
	/** 搜索活动 */

	private BtWheelGallery Gallery_showDevice; // 显示自定义的轮盘
	private ImageView ImageView_android;  // 显示android机
	private ImageButton ImageButton_switch; // 控制连接与断开的按钮
	private ImageButton ImageButton_copyRight; // Copyright按钮
	private TextView TextView_connect; // 提示状态信息
	private TextView TextView_searchDevice; // 搜索按钮
	/**
	 * Filled in onResume from the devAddr extra of the intent that started this screen.
	 */
	private String devBluAddr = null;
	private ListAdapter listAdapter;
	private AnimationDrawable animation;
	/**
	 * Static, so it keeps its value across new instances of this activity in the same process.
	 * Once the bonded-device walk has ended, onStart no longer starts an automatic search.
	 */
	private static boolean initFlag = true;
	/**
	 * Returned by bindToService in onCreate and handed back to unbindFromService in onDestroy.
	 */
	private BtAppUtils.BtServiceToken Token;
	/**
	 * Shared by the delayed runnable in the receiver and by handleConnect, so each connect result
	 * continues from the device after the one that was just connected.
	 */
	private Iterator<BluetoothDevice> iterator;
	/**
	 * False from a search-button click until the discovery-finished broadcast arrives or onResume
	 * runs; while false, the search and switch buttons do nothing.
	 */
	private boolean searchFlag = true;
	/**
	 * Sizes below scale a 480x800 baseline by these screen dimensions.
	 */
	private int width;
	private int height;

	public void onPause() {
		super.onPause();
		// Also called before a connect attempt and before opening a device screen, so leaving the
		// screen follows the same path.
		BtAppUtils.isCancelSearch();
	}

	public void onStop() {
		super.onStop();
		
	}

	public void onDestroy() {
		// The token from onCreate is released here, and the receiver registered in onCreate is
		// unregistered.
		BtAppUtils.unbindFromService(Token);
		super.onDestroy();
		unregisterReceiver(mReceiver);

		// The player is a static field shared through BtCommenClass, so nulling it after release
		// keeps a later check from releasing it a second time.
		if (BtCommenClass.mp != null) {
			BtCommenClass.mp.release();
			BtCommenClass.mp = null;
		}
	}

	public void onResume() {
		super.onResume();
		if (!BtAppUtils.isBtOn())// 判断本地蓝牙是否打开
		{
			OpenBluetooth(this);
		}
		// The list may have changed while the screen was away, so the gallery is refreshed before
		// the current position is read.
		listAdapter.notifyDataSetChanged();
		
		if (BtAppService.items.size() != 0)
			displayCurrentState(Gallery_showDevice.getCurrentPossion());
		Bundle rec = getIntent().getExtras();

		// Extras are present when this screen is reached from a device screen. That screen passes
		// back the address it was opened with. If the address is no longer in the list, the method
		// returns before searchFlag is reset.
		if (rec != null && BtAppService.items.size() != 0) {// 不空说明是从输出命令转过来的
			devBluAddr = rec.getString("devAddr");
			int dev_position = BtAppService.findIdByBDAdress(devBluAddr);
			if (dev_position == -1) { // 如果没找到
				return;
			}
			listAdapter.notifyDataSetChanged();
			Gallery_showDevice.setSelection(dev_position);
			displayCurrentState(dev_position);
		}
		// Reset so that the search button works again after returning from another screen.
		searchFlag = true;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {

			// The actions are plain custom strings and must match the filter built in onCreate.
			String action = intent.getAction();

			if (action.equals("found device")) { // 找到设备
				// The overridden notifyDataSetChanged also re-sets the adapter, so the status is
				// redrawn for whichever device is now centred.
				listAdapter.notifyDataSetChanged();
				displayCurrentState(Gallery_showDevice.getCurrentPossion());
			} else if (action.equals("gallery position change")) { // 轮盘页面切换
				displayCurrentState(Gallery_showDevice.getCurrentPossion());
			} else if (action.equals("discovery device finished")) { // 找完设备
				searchFlag = true;
				Toast.makeText(BtSearchBluDevActivity.this, R.string.search_finish,
						Toast.LENGTH_SHORT).show();
				// Only while initFlag is true, that is for the first discovery of the process,
				// does a bonded-device walk start, 3000 ms after the broadcast.
				if (initFlag == true)
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if(BtAppUtils.getBondedDevices().size()>0){
								// The iterator is kept in a field so that handleConnect can
								// continue the same pass later.
								iterator = BtAppUtils.getBondedDevices().iterator();
								while (iterator.hasNext()) {
									BluetoothDevice device = iterator.next();
									// Stops at the first device whose auto-connect started; the
									// rest are handled when that attempt reports LDP connected or
									// LDP connect failed.
									boolean bAutoConn = addPairDev2ItemAndAutoConnLDP(device);
									if(bAutoConn == true){
										break;
									}
								}
								// No connection was started, or the connecting device was the last
								// one, so the auto-connect phase ends here.
								if (!iterator.hasNext()) {
										initFlag = false;
								}
								// Redraws the list 200 ms later so that devices just added show up
								// in the gallery.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										listAdapter.notifyDataSetChanged();
									}
								}, 200);
							} else {
								initFlag = false;
							}
						}
					}, 3000);
			} else if (action.equals("LDP connected")) { // LDP连接建立
				Bundle extra = intent.getExtras();
				// The sender must put the address under devAddr; an unknown address skips all
				// handling below.
				String dev_addr = extra.getString("devAddr");
				int idx = BtAppService.findIdByBDAdress(dev_addr);
				if (idx != -1) {
					// 判断是不是需要自动连接
					SharedPreferences setting = getSharedPreferences("itcast", Context.MODE_PRIVATE);
					boolean autoConn = setting.getBoolean(dev_addr, false);
					// Stops the connecting animation started in connectDevice.
					if (animation != null) {
						animation.stop();
						animation = null;
					}
					Gallery_showDevice.setSelection(idx);
					displayCurrentState(idx);
					// Asks only for devices not already marked for auto-connect, so a saved yes
					// suppresses the prompt.
					if (autoConn != true) { // 不是自动连接 弹出询问是否需要下次自动连接
						dialog(idx);
					}
					// 建立连接后 继续自动连接剩下的已配对设备
					if (iterator != null && iterator.hasNext()) {
						Message msg = handleConnect.obtainMessage();
						Bundle b = new Bundle();// 存放数据
						b.putString("key", "value");
						msg.setData(b);
						handleConnect.sendMessage(msg);
					} else {
						initFlag = false; // 全部连接完或者全部没连接
											// 自动连接都结束了 那么initFlag就设置成false
					}
				}
			} else if (action.equals("LDP connect failed")) { // LDP连接失败
				// The centred position is kept, its status is redrawn, and the disconnect image is
				// shown for 800 ms before the normal image returns.
				int possion = Gallery_showDevice.getCurrentPossion();
				if (animation != null) {
					animation.stop();
					animation = null;
				}
				Gallery_showDevice.setSelection(possion);
				displayCurrentState(possion);
				ImageView_android
						.setImageResource(R.drawable.android_disconnect);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ImageView_android.setImageResource(R.drawable.android);
					}
				}, 800);

				// A failed attempt also advances the walk, so one device that cannot be reached
				// does not stop auto-connect for the devices after it.
				if (iterator != null && iterator.hasNext() == true) {
					Message msg = handleConnect.obtainMessage();
					Bundle b = new Bundle();// 存放数据
					b.putString("key", "value");
					msg.setData(b);
					handleConnect.sendMessage(msg);
				} else {
					initFlag = false;
				}
			} else if (action.equals("LDP disconnected")) { // LDP连接断开
				// Only redraws the status; unlike the failure branch it neither advances the walk
				// nor changes initFlag.
				int possion = Gallery_showDevice.getCurrentPossion();
				if (animation != null) {
					animation.stop();
					animation = null;
				}
				Gallery_showDevice.setSelection(possion);
				displayCurrentState(possion);
				ImageView_android
						.setImageResource(R.drawable.android_disconnect);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ImageView_android.setImageResource(R.drawable.android);
					}
				}, 800);
			}
		}
	};

	// 根据设备的名字 得到设备的类型 返回是否自动连接
	private boolean addPairDev2ItemAndAutoConnLDP(BluetoothDevice device) {
		// Returns true only for a device already in items that is marked for auto-connect, once
		// its connection has been started. A device not yet in the list is only added, never
		// connected, in this pass.
		String dev_addr = device.getAddress();
		String devName = device.getName(); // 设备名
		int devId = BtAppService.findIdByBDAdress(dev_addr); // 搜索到的列表中的ID
		int curDevType;
		BtDeviceData di;

		// Only 16-character names are recognised, and the characters at index 14 and 15 pick the
		// type; a name ending in L2, for example, gives DEV_L2600. Any other length or suffix
		// returns false without adding anything.
		if (devName.length() == 16) {// 如果名字固定长度是16
			String strTpye = devName.substring(14); // 取名字的最后2位是设备类型名
			if (strTpye.equals("S1"))
				curDevType = BtDeviceData.DEV_BT3511;
			else if (strTpye.equals("S2"))
				curDevType = BtDeviceData.DEV_BT3512;
			else if (strTpye.equals("L1"))
				curDevType = BtDeviceData.DEV_L2300;
			else if (strTpye.equals("L2"))
				curDevType = BtDeviceData.DEV_L2600;
			else if (strTpye.equals("L3"))
				curDevType = BtDeviceData.DEV_L2500;
			else if (strTpye.equals("I1"))
				curDevType = BtDeviceData.DEV_I2910;
			else
				return false;
			
			// The rename preferences hold a user-chosen display name per address; a missing or
			// empty entry falls back to a name cut from the advertised one.
			SharedPreferences setting = getSharedPreferences("rename", Context.MODE_PRIVATE);
			String name = setting.getString(dev_addr, null);
			if ((name == null) || (name.equals("")) ){
				// The name is cut at the first double space: "Lamp" plus two spaces plus eight
				// characters plus "L1" (16 characters) becomes "Lamp". Without a double space,
				// characters 0 to 12 are kept, which drops the type suffix.
				int idx = devName.indexOf("  ");
				if (idx != -1){
					devName = devName.substring(0, idx );
				}
				else{
					devName = devName.substring(0, 13 );
				}
			}
			else{
				devName = name;
			}

			// Only new addresses are added; an existing entry keeps its name and type here.
			if (devId == -1) { // 表不存在
				di = new BtDeviceData();
				BtDeviceData.initBtDevData(di, dev_addr, devName, curDevType);
				BtAppService.items.add(di);
			} else {
				// 判断是不是需要自动连接
				SharedPreferences setting1 = getSharedPreferences("itcast", Context.MODE_PRIVATE);
				boolean autoConn = setting1.getBoolean(dev_addr, false);
				if (autoConn == true) {
					// 开始建立自动连接
					connectDevice(dev_addr);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// 开始搜索蓝牙设备
		if (initFlag == true) {
			Toast.makeText(BtSearchBluDevActivity.this, R.string.start_search,
					Toast.LENGTH_SHORT).show();
			BtAppUtils.startSearch(); 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HideStatusBar(); // 隐藏电池以下栏
		setContentView(R.layout.search_device); // 加载搜索的布局文件

		Token = BtAppUtils.bindToService(BtSearchBluDevActivity.this);
		
		Window w = getWindow();

		// The width comes from the default display and the height from the BtCommenClass helper;
		// both feed the scaling and font sizes below.
		width = w.getWindowManager().getDefaultDisplay().getWidth();
		height = BtCommenClass.getScreenHeight(this);
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("found device"); // 找到设备

		// 和低功耗连接有关的广播
		filter.addAction("LDP connected"); // LDP连接建立
		filter.addAction("LDP disconnected"); // LDP连接断开
		filter.addAction("LDP connect failed"); // LDP连接失败

		filter.addAction("discovery device finished"); // 找完设备
		filter.addAction("gallery position change"); // 轮盘页面切换
		registerReceiver(mReceiver, filter); // 新建完广播后必须使用这个函数注册才有效


		ImageButton_switch = (ImageButton) findViewById(R.id.ImageButton_Switch);
		ImageButton_switch
				.setImageResource(R.drawable.button_pairing_disconnect);

		ImageButton_copyRight = (ImageButton) findViewById(R.id.ImageButton_copyright);
		ImageButton_copyRight.setBackgroundResource(R.drawable.i_big);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout_android);
		LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) ll
				.getLayoutParams();
		lp5.leftMargin = width * 10 / 480;
		ll.setLayoutParams(lp5);

		TextView_connect = (TextView) findViewById(R.id.TextView_search_connect);
		TextView_connect.setTextSize(stFontSize(width, height));
		TextView_connect.setText(R.string.Disconnected);

		ImageView_android = (ImageView) findViewById(R.id.ImageView_Android);
		LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) ImageView_android
				.getLayoutParams();
		// Square image scaled from 170 px at 800 px height; for example, a height of 1280 gives
		// 1280*170/800 = 272 px.
		lp3.height = height * 170 / 800;
		lp3.width = height * 170 / 800;
		ImageView_android.setLayoutParams(lp3);

		TextView_searchDevice = (TextView) findViewById(R.id.search_BT_device);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) TextView_searchDevice
				.getLayoutParams();
		lp1.topMargin = height * 60 / 800;
		TextView_searchDevice.setLayoutParams(lp1);
		TextView_searchDevice.setText(R.string.search);
		TextView_searchDevice.setTextSize(searchFontSize(width, height));

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayout_btWheelGallery);
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rl
				.getLayoutParams();
		lp2.width = LinearLayout.LayoutParams.FILL_PARENT;
		// Tall screens get a slightly taller gallery with a smaller top margin; for example, a
		// height of 1280 gives a height of 520 and a margin of 64.
		if (height >= 1100) {
			lp2.height = height * 325 / 800;
			lp2.topMargin = height * 40 / 800;
		} else {
			lp2.height = height * 315 / 800;
			lp2.topMargin = height * 50 / 800;
		}
		rl.setLayoutParams(lp2);
		Gallery_showDevice = (BtWheelGallery) findViewById(R.id.gallery);

		listAdapter = new ListAdapter(BtSearchBluDevActivity.this,
				BtAppService.items);
		Gallery_showDevice.setAdapter(listAdapter); 

		// 点击搜索按钮 去掉未连接的设备后重新搜索
		TextView_searchDevice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A search starts only when no search is running, no LDP connection is in progress
				// and the initial auto-connect walk has ended.
				if ((searchFlag == true) && (BtCommenClass.connLDPflag == false)
						&& (initFlag == false)) // 没有正在搜索和没有正在连接
				{
					searchFlag = false;
					Toast.makeText(BtSearchBluDevActivity.this,
							R.string.start_search, Toast.LENGTH_SHORT).show();
					// Drops entries that are neither connected nor in the middle of a connect. The
					// i-- is needed because remove shifts the rest down: with [A, B] both idle, A
					// is removed at 0, B moves to 0 and is checked next.
					for (int i = 0; i < BtAppService.items.size(); i++) {
						if ((BtAppService.items.get(i).connStatus == BtDeviceData.CONNECT_NOT)
								&& (BtAppService.items.get(i).LDPST != true)) {
							BtAppService.items.remove(i);
							i--;
						}
					}
					BtAppUtils.startSearch();
					listAdapter.notifyDataSetChanged();
				}
			}
		});

		/***********************
		 * 设置击中中间位置的回调函数
		 *******************************/
		Gallery_showDevice.setSelectedItemOnClickListener(new View.OnClickListener() {

			// implement onClick event for gallery
			public void onClick(View view) {
				BtAppUtils.isCancelSearch();
				
				Intent intent = new Intent();
				// Here the position indexes items directly, whereas getView applies a modulo.
				int num = Gallery_showDevice.getCurrentPossion();

				// 根据设备的类型跳转输出对应的活动界面
				switch (BtAppService.items.get(num).devType) {
				case BtDeviceData.DEV_L2300:
					intent.setClass(BtSearchBluDevActivity.this,
							BtOperateL2300Activity.class);
					break;
				case BtDeviceData.DEV_L2600:
					intent.setClass(BtSearchBluDevActivity.this,
							BtOperateL2600Activity.class);
					break;
				case BtDeviceData.DEV_I2910:
					intent.setClass(BtSearchBluDevActivity.this,
							BtOperateI2910Activity.class);
					break;
				case BtDeviceData.DEV_BT3511:
					intent.setClass(BtSearchBluDevActivity.this,
							BtOperateBt3511Activity.class);
					break;
				case BtDeviceData.DEV_BT3512:
					intent.setClass(BtSearchBluDevActivity.this,
							BtOperateBt3512Activity.class);
					break;
				case BtDeviceData.DEV_L2500:
					intent.setClass(BtSearchBluDevActivity.this,
							BtOperateL2500Activity.class);
					break;
				}
				intent.putExtra("devAddr", BtAppService.items.get(num).devAddress);
				
				startActivity(intent);
				// Finishing means a return creates this screen anew, running onCreate and the
				// receiver registration again.
				finish();
			}
		});

		/********************************* 控制连接断开的开关函数 ***********************/
		ImageButton_switch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only when the list has entries, no LDP connect is pending, no search is
				// running and auto-connect has ended.
				if ((!BtAppService.items.isEmpty())
						&& (BtCommenClass.connLDPflag != true) // 不能有低功耗正在连接
						&& (searchFlag == true) && (initFlag != true)) {
					connectDevice(BtAppService.items.get(
							Gallery_showDevice.getCurrentPossion()).devAddress);
				}
			}
		});

		/*****************************************
		 * copyRight铵钮
		 *******************************************************************/
		ImageButton_copyRight.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BtSearchBluDevActivity.this,
						BtStartingUpActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/** 继续自动连接剩下的已配对设备 */
	Handler handleConnect = new Handler() {
		// Continues the same bonded-device loop as the delayed runnable in the receiver, stopping
		// again at the next device whose auto-connect has started.
		public void handleMessage(Message msg) {
			while (iterator != null && iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				boolean bAutoConn = addPairDev2ItemAndAutoConnLDP(device);
				if(bAutoConn == true){
					break;
				}
			}
			if (!iterator.hasNext()) {
				initFlag = false;
			}
			listAdapter.notifyDataSetChanged();
		}
	};

	/** 隐藏手机电池以下的栏 */
	private void HideStatusBar() {
		// Window features must be requested before setContentView, so onCreate calls this method
		// first.
		requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * 询问下次是否自动连接该位置的设备 并记录选择
	 * 
	 * @param dev_position
	 */
	protected void dialog(final int dev_position) {
		// dev_position is an index into items and is read only when a button is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.prompt);
		builder.setPositiveButton(R.string.yes,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences setting = getSharedPreferences(
								"itcast", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = setting.edit();

						// Yes stores true; the next LDP connected broadcast for this address then
						// skips the prompt.
						editor.putBoolean(
								BtAppService.items.get(dev_position).devAddress,
								true);
						editor.commit();
						dialog.dismiss(); // 将对话框关闭
					}

				});
		builder.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences setting = getSharedPreferences("itcast", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				// The put followed by remove in the same editor leaves the key absent, so later
				// reads fall back to the default false.
				editor.putBoolean(
						BtAppService.items.get(dev_position).devAddress, false);
				editor.remove(BtAppService.items.get(dev_position).devAddress);
				editor.commit();
				dialog.dismiss(); // 将对话框关闭
			}
		});
		builder.create().show();
	}

	/**
	 * 对指定地址的设备 已连接则断开 否则开始连接
	 * 
	 * @param devAddr
	 */
	public void connectDevice(String devAddr) {
		// An address not in the list does nothing beyond the search cancel on the next line.
		int idx = BtAppService.findIdByBDAdress(devAddr);
		BtAppUtils.isCancelSearch();			
		if (idx != -1) {
			BtDeviceData curBtDev = BtAppService.items.get(idx);
			
			// LDPST marks an operation as pending and is set before it starts; while it is true,
			// further calls for this device do nothing, and the search button keeps the entry.
			if (curBtDev.LDPST != true) {
				curBtDev.LDPST = true;
				// Toggles: a connected device is disconnected, and any other state starts a
				// connection.
				if (curBtDev.connStatus == BtDeviceData.CONNECT) { // //如果连接则断开
					BtAppUtils.disconnectFromServer(devAddr);		
					
				} else { // 否则准备建立连接
					
					
					BtCommenClass.PlayMusic(BtSearchBluDevActivity.this, R.raw.di, true);// 连接的时候放一个声音
					// Setting the animation resource is what lets getDrawable below be cast to
					// AnimationDrawable.
					ImageView_android.setImageResource(R.anim.android);
					if (animation != null) {
						animation.stop();
						animation = null;
					}
					animation = (AnimationDrawable) ImageView_android
							.getDrawable();
					animation.start();
					TextView_connect.setText(R.string.Connecting);
					BtAppUtils.startConnectSocketClt(devAddr);
					
				}
			}
		} 
	}

	/**
	 * 根据指定位置的设备 显示连接状态
	 * 
	 * @param devPosition
	 */
	public void displayCurrentState(int devPosition) {
		// devPosition must be a valid index into items whenever the list is not empty.
		if (BtAppService.items.size() > 0) {
			Log.d("displayCurrentState(int devPosition)+++++++++++++++++++",
					String.valueOf(devPosition));
			if (BtAppService.items.get(devPosition).connStatus == BtDeviceData.CONNECT) {
				TextView_connect.setText(R.string.Connected);
				ImageButton_switch
						.setImageResource(R.drawable.button_pairing_connected);
				ImageView_android
						.setImageResource(R.drawable.android_connect);
			} else {
				TextView_connect.setText(R.string.Disconnected);
				ImageView_android.setImageResource(R.drawable.android);
				ImageButton_switch
						.setImageResource(R.drawable.button_pairing_disconnect);
			}
		}
	}

	/** 响应返回键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacting only when the repeat count is 0 makes a held key act once; the user returns to
		// the starting screen instead of the previous one.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			Intent intent = new Intent();
			intent.setClass(BtSearchBluDevActivity.this,
					BtStartingUpActivity.class);
			startActivity(intent);

			finish();
			return true;
		}
		return false;
	}

	/**
	 * 搜索按钮的字体大小的调节 返回搜索按钮文字字体大小
	 */
	public static int searchFontSize(int width, int height) {
		// Depends on width, and on height only in the 321 to 480 band; for example, 480x854 gives
		// 20 and a width of 720 gives 24.
		int size = 10;
		if (width <= 240) {
			size = 10;
		} else if (width <= 320) {
			size = 14;
		} else if (width <= 480) {
			if (height <= 800)
				size = 18;
			else
				size = 20;
		} else if (width <= 540) {
			size = 24;
		} else if (width <= 720) {
			size = 24;
		} else if (width <= 800) {
			size = 32;
		} else {
			size = 32;
		}
		return size;
	}

	/**
	 * 根据分辨率字体选择
	 */
	public int stFontSize(int width, int height) {
		// Only width is used; for example, a width of 1080 falls in the last branch and gives 22.
		int size = 8;
		if (width <= 240) {
			size = 8;
		} else if (width <= 320) {
			size = 10;
		} else if (width <= 480) {
			size = 12;
		} else if (width <= 540) {
			size = 16;
		} else if (width <= 720) {
			size = 18;
		} else if (width <= 800) {
			size = 20;
		} else {
			size = 22;
		}
		return size;
	}

	/** 打开本地蓝牙设备 */
	public void OpenBluetooth(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("您的蓝牙被关闭，退出程序或打开电源?");
		builder.setTitle("提示");
		builder.setPositiveButton("退出程序",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// The exit choice turns Bluetooth off and then ends the whole process.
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
							// 打开蓝牙配置页面
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// The system enable dialog reports back through onActivityResult.
							startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);
						} else {
							BtCommenClass.Log(BtSearchBluDevActivity.this, "蓝牙电源已打开!");
						}

					}

				});
		builder.create().show();

	}

	/** 打开蓝牙时 退出时处理 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any result other than RESULT_OK turns Bluetooth off
		// and ends the process.
		switch (resultCode) {
		case RESULT_OK:
			BtCommenClass.Log(this, "蓝牙电源打开!");
			break;
		default:

			BtAppUtils.turnBtOff();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}
	}

	/*****************************************************************************************
	 * 类 名 称：ListAdapter
	 *******************************************************************************************/
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Reassigned in notifyDataSetChanged, while getCount, getItem and getView read
		 * BtAppService.items directly.
		 */
		private List<BtDeviceData> data;

		public ListAdapter(Context context, List<BtDeviceData> data) {
			this.mInflater = LayoutInflater.from(context);
			this.data = data;
		}

		public int getCount() {
			return BtAppService.items.size();
		}

		public Object getItem(int position) {
			return BtAppService.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag instead of looking up the
			// views again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.product_item, null);
				holder.productName = (TextView) convertView
						.findViewById(R.id.productName);
				holder.productImg = (ImageView) convertView
						.findViewById(R.id.productImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 位置对设备列表长度取模
			BtDeviceData di = BtAppService.items.get(position
					% BtAppService.items.size());
			holder.productImg.setImageResource(di.resourceId);
			holder.productName.setText(di.devName);
			return convertView;
		}

		/**
		 * Called by the receiver, onResume and the search button; besides the normal refresh it
		 * re-sets the adapter on the gallery.
		 */
		public void notifyDataSetChanged() {
			data = BtAppService.items; // 重新获取数组
			Log.d("data size : ", "   " + data.size());
			super.notifyDataSetChanged(); // 重画上级
			Gallery_showDevice.setAdapter(listAdapter);
		}

		class ViewHolder {
			TextView productName;
			ImageView productImg;
		}
	}
}
