/*
 * Dialog that renames a Bluetooth device found by address in BtAppService.items, showing its
 * current name and saving the edited one to the in-memory item and to the "rename" preferences
 * keyed by device address. showDialog blocks its caller in a nested message loop until endDialog
 * posts a message whose handler throws, which unwinds the loop. The result is 0 after a confirmed
 * rename and -1 after a cancel, and showDialog must run first so that endDialog has a handler.
 */
package com.garlelio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garlelio.music.R;

public class BtRenameDialog extends Dialog {
	Context context;
	private  ImageButton ImageButton_Right;
	private String devAddr;
	private EditText edit;
	private int dialogResult,height;
	 String mLocalDeviceName = "";
	private Handler  mHandler;   
	public BtRenameDialog(Context context) {
		super(context);
		this.context = context;
	}
	public BtRenameDialog(Context context, int theme,String devAddress) {
		super(context, theme);
		this.context = context;
		devAddr = devAddress;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		edit=(EditText) findViewById(R.id.EditText_Rename);//EditText默认显示的devName
		// If the address is not in the list, nothing is filled in and no click listener is set, so
		// only a cancel can end the dialog.
		if(BtAppService.findIdByBDAdress(devAddr)!=-1)
		{
			edit.setText(BtAppService.items.get(BtAppService.findIdByBDAdress(devAddr)).devName);
			ImageButton_Right = (ImageButton)findViewById(R.id.ImageButton_Right);
			//获取窗口的属性、为给定的窗口设定新的属性。必须在调用setContentView()之后调用		
			Window w = getWindow();
			height = w.getWindowManager().getDefaultDisplay().getHeight();

			//把 Window 窗口的属性复制给WindowManager.LayoutParams
			WindowManager.LayoutParams wl = w.getAttributes();
			// 设置属性
			wl.x=0;//x是水平方向的偏移量
			// The offset is a quarter of the screen height, so a display 800 pixels high gives y =
			// -200 and the dialog moves up by 200 pixels.
			wl.y=(int) -(0.25*height); // 新位置Y坐标    
			//配置属性
			w.setAttributes(wl);//它把一个WindowManager.LayoutParams的值复制给窗口，
			
			ImageButton_Right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ImageButton_Right.setBackgroundResource(R.drawable.right_touch);
					//获取EditText的文字并保存在mLocalDeviceName字符串中
					mLocalDeviceName = edit.getText().toString();
					//更改键值对中该设备的devName
					if(BtAppService.findIdByBDAdress(devAddr)!=-1)
					{
						// The index is looked up again when the button is clicked, so the item is
						// found by its address rather than by an index saved earlier.
						BtAppService.items.get(BtAppService.findIdByBDAdress(devAddr)).devName = mLocalDeviceName;
						SharedPreferences sharedPreferences = context.getSharedPreferences("rename",Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// The key is the device address, so renaming the same device again
						// overwrites its earlier saved name.
						editor.putString(BtAppService.items.get(BtAppService.findIdByBDAdress(devAddr)).devAddress,mLocalDeviceName);
						BtAppService.items.get(BtAppService.findIdByBDAdress(devAddr)).devName = mLocalDeviceName;
						// commit writes the preferences synchronously, so the new name is saved
						// before endDialog releases the blocked caller.
						editor.commit();
						endDialog(0);
					}
				}
			});
		}
	}
	// Back or a touch outside cancels the dialog. That ends showDialog too, with a result that
	// renames nothing.
	public void cancel(){
		super.cancel();
		endDialog(-1);
	}
	public void endDialog(int result){//中断showDialog()的阻塞状态		     
		dismiss();				 
		// The result is stored before the message is sent, so showDialog reads it after the loop
		// unwinds.
		setDialogResult(result);		 
		Message m = mHandler.obtainMessage();		 
		mHandler.sendMessage(m);
	}
	//显示对话框并阻塞，直到endDialog()发送的消息抛出异常跳出消息循环
	public int showDialog(){
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				// This exception is the only way out of the Looper.loop call in showDialog, where
				// it is caught.
				throw new RuntimeException();
			}
		};
		super.show();
		try{
			Looper.getMainLooper();
			// The nested loop keeps handling UI events, so the dialog still responds while this
			// call does not return.
			Looper.loop();
		}catch(RuntimeException e2){}
		return dialogResult;
	}
	public int getDialogResult() {
		return dialogResult;
	}
	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}
	
}
