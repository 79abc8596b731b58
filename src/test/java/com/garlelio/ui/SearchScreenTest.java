package com.garlelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelio.host.SpeakerCommands;
import com.garlelio.music.R;
import com.garlelio.stubs.ShadowSpeakerDevice;
import com.garlelio.stubs.ShadowSpeakerSocket;
import com.garlelio.stubs.StandInSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSpeakerDevice.class, ShadowSpeakerSocket.class })
public class SearchScreenTest {
	BtSearchBluDevActivity search;
	BtAppService service;

	@Before
	public void setUp() {
		StandInSpeaker.clearAll();
		BtAppService.items.clear();
		BtAppService.curDevIdx = -1;
		BtCommenClass.connLDPflag = false;
		BtCommenClass.exA2DPConnFlag = false;
		BtCommenClass.soloStartFlag = false;
		BtCommenClass.mp = null;
		ReflectionHelpers.setStaticField(BtSearchBluDevActivity.class, "initFlag", true);
		ReflectionHelpers.setStaticField(BtAppUtils.class, "sService", null);
		ReflectionHelpers.setStaticField(BtAppUtils.class, "mService", null);
		((HashMap<?, ?>) ReflectionHelpers.getStaticField(BtAppUtils.class, "sConnectionMap")).clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// BtAppUtils binds with flags 0 after startService, so the real service is created first
		// and its binder handed to bindService, as Android does.
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(BtAppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BtAppService.class),
				service.onBind(new Intent(app, BtAppService.class)));
	}

	/**
	 * The search screen with BtAppService bound. The start screen has bound it before the search
	 * screen starts, so the service connects here between onCreate and onStart.
	 */
	void openSearch() {
		ActivityController<BtSearchBluDevActivity> c = Robolectric.buildActivity(BtSearchBluDevActivity.class).create();
		idle();
		search = c.start().postCreate(null).resume().visible().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
			if (!done.getAsBoolean())
				Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	String status() {
		return ((TextView) search.findViewById(R.id.TextView_search_connect)).getText().toString();
	}

	static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	int androidImage() {
		return res((ImageView) search.findViewById(R.id.ImageView_Android));
	}

	int switchImage() {
		return res((ImageView) search.findViewById(R.id.ImageButton_Switch));
	}

	BtWheelGallery wheel() {
		return (BtWheelGallery) search.findViewById(R.id.gallery);
	}

	/** The name and image the wheel's centre item shows. */
	String centre() {
		View v = SpeakerCommands.tap(wheel(), "centre");
		return ((TextView) v.findViewById(R.id.productName)).getText() + " "
				+ search.getResources().getResourceEntryName(res((ImageView) v.findViewById(R.id.productImg)));
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the search screen and lets its first search and the auto-connect phase finish. */
	void searchDone(int found) throws Exception {
		openSearch();
		waitFor(() -> BtAppService.items.size() == found);
		later(3300);
	}

	void tapSwitch() {
		search.findViewById(R.id.ImageButton_Switch).performClick();
	}

	static StandInSpeaker speaker(String addr, String model) {
		return new StandInSpeaker(addr, model).comeIntoReach();
	}

	@Test
	public void discoveryListsSpeakersAndSearchButtonSearchesAgain() throws Exception {
		speaker("00:11:22:33:44:01", "BT3511");
		speaker("00:11:22:33:44:02", "L2300");
		openSearch();
		waitFor(() -> BtAppService.items.size() == 2);
		assertEquals("Search finished", ShadowToast.getTextOfLatestToast());
		assertEquals("BT3511 soundbar_pairing_disconnect", centre());
		assertEquals(2, wheel().getChildCount());
		assertEquals("Disconnected", status());

		later(3300);
		search.getSharedPreferences("rename", 0).edit().putString("00:11:22:33:44:01", "Kitchen").commit();
		search.findViewById(R.id.search_BT_device).performClick();
		assertEquals(0, BtAppService.items.size());
		assertEquals("Searching…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> BtAppService.items.size() == 2);
		assertEquals("Kitchen soundbar_pairing_disconnect", centre());
	}

	@Test
	public void wheelTurnsByTapDragAndFlingAndStatusFollows() throws Exception {
		speaker("00:11:22:33:44:01", "BT3511");
		speaker("00:11:22:33:44:02", "L2300");
		speaker("00:11:22:33:44:03", "I2910");
		searchDone(3);
		tapSwitch();
		waitFor(() -> "Connected".equals(status()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		List<String> turns = new ArrayList<>();
		BroadcastReceiver r = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				turns.add(i.getAction());
			}
		};
		search.registerReceiver(r, new IntentFilter("gallery position change"));

		SpeakerCommands.tap(wheel(), "right").performClick();
		later(2000);
		assertEquals(1, wheel().getCurrentPossion());
		assertEquals(1, turns.size());
		assertEquals("Disconnected", status());
		assertEquals(R.drawable.button_pairing_disconnect, switchImage());

		SpeakerCommands.drag(wheel(), 150, SearchScreenTest::idle);
		later(2000);
		assertEquals(0, wheel().getCurrentPossion());
		assertEquals("Connected", status());
		assertEquals(R.drawable.button_pairing_connected, switchImage());
		assertEquals(R.drawable.android_connect, androidImage());

		SpeakerCommands.fling(wheel(), -4500); // 5 turns
		later(5000);
		assertEquals(3, turns.size());
		assertEquals(2, wheel().getCurrentPossion());
		assertEquals("Disconnected", status());
	}
}
