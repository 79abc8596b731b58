/*
 * Splash screen that scales its logo and text to the display, binds a service token on create and
 * releases it on destroy, and asks the system to turn Bluetooth on when it is off. A background
 * click, a confirmed single tap or a successful enable result opens BtSearchBluDevActivity and
 * closes this screen, while a failed enable just closes it. Back opens an exit-or-minimize dialog.
 */
package com.garlelio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlelio.music.R;

public class BtStartingUpActivity extends Activity {
	private FrameLayout mfrmlayout = null;
	private ImageView mlogo = null;
	private TextView TextView_version = null;
	private TextView TextView_copyright = null;
	private TextView TextView_ui = null;
	private TextView TextView_rWithd = null;
	private BtAppUtils.BtServiceToken Token = null;

	/**
	 * Only height has an explicit initializer, and both fields are overwritten in onCreate before
	 * any use.
	 */
	private int width, height = 0;
	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		HideStatusBar();// 去掉状态栏

		setContentView(R.layout.main);
		Window w = getWindow();
		width = w.getWindowManager().getDefaultDisplay().getWidth();
		height = BtCommenClass.getScreenHeight(this);
		mfrmlayout = (FrameLayout) findViewById(R.id.background);

		mfrmlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(BtStartingUpActivity.this,
						BtSearchBluDevActivity.class);
				BtStartingUpActivity.this.startActivity(mainIntent);
				BtStartingUpActivity.this.finish();
			}
		});

		mlogo = (ImageView) findViewById(R.id.logo_png);
		RelativeLayout.LayoutParams lpmlogo = (RelativeLayout.LayoutParams) mlogo.getLayoutParams();
		// Sizes scale from a 480x800 reference, multiplying before dividing to keep integer
		// precision: on a 720x1280 screen the logo becomes 300 wide and 480 tall, with a top
		// margin of 944.
		lpmlogo.height = (300 * height) / 800;
		lpmlogo.width = (200 * width) / 480;
		lpmlogo.topMargin = (590 * height) / 800;
		mlogo.setLayoutParams(lpmlogo);

		TextView_version = (TextView) findViewById(R.id.version);
		TextView_copyright = (TextView) findViewById(R.id.copyright);
		TextView_ui = (TextView) findViewById(R.id.ui);
		TextView_rWithd = (TextView) findViewById(R.id.rWithd);

		// Font size depends only on width, so on a 720-wide screen every one of these views gets
		// 24.
		TextView_version.setTextSize(adjustFontSize(width, height));
		TextView_copyright.setTextSize(adjustFontSize(width, height));
		TextView_ui.setTextSize(adjustFontSize(width, height));
		TextView_rWithd.setTextSize(adjustFontSize(width, height));

		TextView_version.setText(R.string.Version);
		TextView_copyright.setText(R.string.copyright);
		TextView_ui.setText(R.string.ui);
		TextView_rWithd.setText(R.string.rWithd);

		RelativeLayout.LayoutParams lpTextViewVersion = (RelativeLayout.LayoutParams) TextView_version
				.getLayoutParams();
		lpTextViewVersion.topMargin = (750 * height) / 800;
		TextView_version.setLayoutParams(lpTextViewVersion);

		// The token kept here is what onDestroy hands back to unbind.
		Token = BtAppUtils.bindToService(BtStartingUpActivity.this);

		// Runs after binding, and when Bluetooth is already on nothing is requested and the screen
		// waits for a tap.
		init();

		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onSingleTapConfirmed(MotionEvent e) {
						Intent mainIntent = new Intent(
								BtStartingUpActivity.this,
								BtSearchBluDevActivity.class);
						BtStartingUpActivity.this.startActivity(mainIntent);
						BtStartingUpActivity.this.finish();
						return true;
					}

					public boolean onDoubleTap(MotionEvent e) {
						// 双击不做处理
						return true;
					}

					public void onLongPress(MotionEvent e) {
					}
				});

	}

	/* 触摸事件交给手势检测器处理 */
	public boolean onTouchEvent(MotionEvent event) {
		// The activity only receives touches that no view consumed, so taps on the clickable
		// background go to its click listener instead.
		return mGestureDetector.onTouchEvent(event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the result code is checked, so any returned result, whatever its request code,
		// leads to one of these two branches.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// 进入设备搜索界面
			BtCommenClass.Log(this, "蓝牙电源打开!");

			Intent mainIntent = new Intent(BtStartingUpActivity.this,
					BtSearchBluDevActivity.class);
			BtStartingUpActivity.this.startActivity(mainIntent);
			BtStartingUpActivity.this.finish();
			break;

		default:
			// 蓝牙电源打开不成功，退出
			finish();
			break;
		}
	}

	public void onDestroy() {

		// 服务解绑
		BtAppUtils.unbindFromService(Token);

		super.onDestroy();
	}

	// 去掉状态栏
	private void HideStatusBar() {
		requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	void init() {
		boolean on = BtAppUtils.isBtOn();
		if (!on) {
			/* 没有蓝牙电的情况下 */
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, BtAppService.REQUEST_ENABLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys and auto-repeated Back events return false without calling the superclass.
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A held Back key repeats, and only the first press opens the dialog, so holding it
			// does not stack dialogs.
			if (event.getRepeatCount() == 0) {
				result = true;
				warnDialog(BtStartingUpActivity.this);// 弹出提示框
			}
			break;

		default:
			break;
		}

		return result;
	}

	public static int adjustFontSize(int width, int height) {

		// Thresholds are inclusive, so a width of 320 gives 12 and 321 gives 16, and height is
		// ignored.
		if (width <= 240) {
			return 8;
		} else if (width <= 320) {
			return 12;
		} else if (width <= 480) {
			return 16;
		} else if (width <= 540) {
			return 20;
		} else if (width <= 800) {
			return 24;
		} else {
			return 26;
		}
	}

	public void warnDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("退出或最小化程序?");
		builder.setTitle("提示");
		builder.setPositiveButton("退出",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Music is paused and Bluetooth turned off before the process is killed,
						// since nothing runs after killProcess.
						BtAppUtils.pauseMusic();
						BtAppUtils.turnBtOff();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton("最小化",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Minimize only finishes this activity and leaves the process running.
						BtStartingUpActivity.this.finish();
					}
				});

		builder.create().show();
	}

}
