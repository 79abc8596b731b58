/*
 * Checks the start screen built by Robolectric: its texts and logo, the enable request when
 * Bluetooth is off, the switch to the search screen on a tap, and the quit dialog on back. Each
 * test goes through start, which sets the shadow adapter's state before the activity is set up,
 * because setup is when the screen reacts to that state.
 */
package com.garlelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelio.music.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BtStartingUpActivityTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private ActivityController<BtStartingUpActivity> controller;

	@Before
	public void setUp() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		// controller is assigned only in start, so a test that never calls start fails here.
		controller.pause().stop().destroy();
		System.clearProperty("robolectric.bindRealServices");
	}

	private BtStartingUpActivity start(boolean btOn) {
		shadowOf(adapter).setEnabled(btOn);
		controller = Robolectric.buildActivity(BtStartingUpActivity.class).setup();
		// Idling runs the work the activity posted during setup before the test looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void showsTextsAndLogo() {
		Activity a = start(true);
		assertEquals(a.getString(R.string.Version), ((TextView) a.findViewById(R.id.version)).getText().toString());
		assertEquals(a.getString(R.string.copyright), ((TextView) a.findViewById(R.id.copyright)).getText().toString());
		assertEquals(a.getString(R.string.ui), ((TextView) a.findViewById(R.id.ui)).getText().toString());
		assertEquals(a.getString(R.string.rWithd), ((TextView) a.findViewById(R.id.rWithd)).getText().toString());
		ImageView logo = (ImageView) a.findViewById(R.id.logo_png);
		assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bluetoothOffAsksToEnableAndRefusalCloses() {
		Activity a = start(false);
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// Feeding RESULT_CANCELED back is what makes the screen finish.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapOpensSearchScreen() {
		Activity a = start(true);
		// Clears the activities started during setup, so the next one read is the one the tap
		// started.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.background).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BtSearchBluDevActivity.class.getName(), next.getComponent().getClassName());
		// The start screen finishes once the search screen is launched.
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAsksQuitOrMinimiseAndQuitTurnsBluetoothOff() {
		Activity a = start(true);
		// Back is consumed and opens the dialog rather than finishing the activity.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("退出或最小化程序?", shadowOf(dialog).getMessage().toString());
		assertFalse(a.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's work run before the adapter and the process kill are
		// checked. ShadowProcess records the kill rather than ending the test run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(adapter.isEnabled());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
