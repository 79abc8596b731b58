package com.garlelio.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.garlelio.stubs.StandInSpeaker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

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

	/** BtAppService created, and its binder handed to whoever binds it, as Android does. */
	static IBinder bindAppService() {
		Application app = RuntimeEnvironment.getApplication();
		BtAppService service = Robolectric.setupService(BtAppService.class);
		IBinder binder = service.onBind(new Intent(app, BtAppService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BtAppService.class), binder);
		return binder;
	}

	/** Lets the link threads post back: idles the main looper until done, 3 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!done.getAsBoolean())
				Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
