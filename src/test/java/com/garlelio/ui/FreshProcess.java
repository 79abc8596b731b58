package com.garlelio.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.garlelio.stubs.StandInSpeaker;

import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** The app's static state as a new process finds it, Bluetooth on and no speaker within reach. */
final class FreshProcess {
	static void reset() {
		StandInSpeaker.clearAll();
		BtAppService.items.clear();
		BtAppService.curDevIdx = -1;
		BtCommenClass.connLDPflag = false;
		BtCommenClass.exA2DPConnFlag = false;
		BtCommenClass.soloStartFlag = false;
		BtCommenClass.sensorFlag = false;
		BtCommenClass.mp = null;
		ReflectionHelpers.setStaticField(BtAppUtils.class, "sService", null);
		ReflectionHelpers.setStaticField(BtAppUtils.class, "mService", null);
		((HashMap<?, ?>) ReflectionHelpers.getStaticField(BtAppUtils.class, "sConnectionMap")).clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}
}
