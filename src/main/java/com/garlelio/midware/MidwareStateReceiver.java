/*
 * Starts MidwareService when Bluetooth turns on and stops it when Bluetooth turns off, ignoring
 * other states and actions.
 */
package com.garlelio.midware;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 本广播为了在蓝牙打开和关闭是同时启动或停止服务
 * */
public class MidwareStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing state extra defaults to 0, which matches neither STATE_ON nor STATE_OFF,
			// so nothing happens.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
				context.startService(new Intent(context, MidwareService.class));
			} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
				context.stopService(new Intent(context, MidwareService.class));
			}
		}
	}
}
