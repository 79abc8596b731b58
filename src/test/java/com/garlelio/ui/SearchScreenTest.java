package com.garlelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelio.host.SpeakerCommands;
import com.garlelio.midware.MidwareDataCenter;
import com.garlelio.music.R;
import com.garlelio.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
	BtSearchBluDevActivity search;

	@Before
	public void setUp() {
		// Set before any screen binds the service, and cleared again in tearDown.
		System.setProperty("robolectric.bindRealServices", "true");
		FreshProcess.reset();
		// Set as a new process finds it, so the search screen runs its auto-connect phase. The
		// auto-connect test waits for it to turn false.
		ReflectionHelpers.setStaticField(BtSearchBluDevActivity.class, "initFlag", true);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		StandInSpeaker.clearAll();
		System.clearProperty("robolectric.bindRealServices");
	}

	/** The start screen, then a tap on it opens the search screen, as the app joins them. */
	void openSearch() {
		ActivityController<BtStartingUpActivity> start = Robolectric.buildActivity(BtStartingUpActivity.class).setup();
		idle();
		// Clears earlier starts, so the next started activity is the one the tap opens.
		shadowOf(start.get()).clearNextStartedActivities();
		start.get().findViewById(R.id.background).performClick();
		Intent i = shadowOf(start.get()).getNextStartedActivity();
		// The start screen is paused before the search screen is created and stopped afterwards,
		// the order Android runs the two lifecycles in.
		start.pause();
		search = Robolectric.buildActivity(BtSearchBluDevActivity.class, i).setup().get();
		start.stop().destroy();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		FreshProcess.waitFor(done);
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
		// SpeakerCommands.item picks the wheel child shown in the named slot.
		View v = SpeakerCommands.item(wheel(), "centre");
		// Gives the name and the image's resource entry name, for example "BT3511
		// soundbar_pairing_disconnect".
		return ((TextView) v.findViewById(R.id.productName)).getText() + " "
				+ search.getResources().getResourceEntryName(res((ImageView) v.findViewById(R.id.productImg)));
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the search screen and lets its first search and the auto-connect phase finish. */
	void searchDone(int found) throws Exception {
		openSearch();
		// Discovery lists the speakers on another thread.
		waitFor(() -> BtAppService.items.size() == found);
		// Waits out the auto-connect phase. Until it ends, the switch and the search button are
		// refused.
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

		// After the phase, a stored name for address 01 shows on the wheel once a new search lists
		// it again.
		later(3300);
		search.getSharedPreferences("rename", 0).edit().putString("00:11:22:33:44:01", "Kitchen").commit();
		search.findViewById(R.id.search_BT_device).performClick();
		// The search button empties the list at once, before discovery refills it.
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
		// The centre speaker at position 0 is linked first, so the status can be seen to follow
		// the centre as the wheel turns.
		tapSwitch();
		waitFor(() -> "Connected".equals(status()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		List<String> turns = new ArrayList<>();
		BroadcastReceiver r = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				turns.add(i.getAction());
			}
		};
		// Records each "gallery position change" broadcast the wheel sends.
		search.registerReceiver(r, new IntentFilter("gallery position change"));

		// A tap on the right item turns one step to position 1. The status follows the new centre,
		// which is not linked.
		SpeakerCommands.item(wheel(), "right").performClick();
		later(2000);
		assertEquals(1, wheel().getCurrentPossion());
		assertEquals(1, turns.size());
		assertEquals("Disconnected", status());
		assertEquals(R.drawable.button_pairing_disconnect, switchImage());

		// A 150 px drag turns back to position 0, the linked speaker, and the images switch to
		// connected.
		SpeakerCommands.drag(wheel(), 150, SearchScreenTest::idle);
		later(2000);
		assertEquals(0, wheel().getCurrentPossion());
		assertEquals("Connected", status());
		assertEquals(R.drawable.button_pairing_connected, switchImage());
		assertEquals(R.drawable.android_connect, androidImage());

		// From position 0, five steps over three items wrap to position 2 (5 mod 3). By then the
		// receiver has seen three changes in all.
		SpeakerCommands.fling(wheel(), -4500); // 5 turns
		later(5000);
		assertEquals(3, turns.size());
		assertEquals(2, wheel().getCurrentPossion());
		assertEquals("Disconnected", status());
	}

	/** A finger on the wheel moved dx pixels, then back pixels the other way, 5 at a time, and lifted. */
	void dragAndBack(int dx, int back) {
		long t = SystemClock.uptimeMillis();
		// The finger starts at the wheel's middle. The step sign follows the drag direction.
		int x = wheel().getWidth() / 2, n = 0, step = dx < 0 ? -5 : 5;
		touch(t, n, MotionEvent.ACTION_DOWN, x);
		// There are |dx|/5 + back/5 moves. The first |dx|/5 go the drag direction and the rest go
		// back. For dx -150 and back 75, that is 30 moves of -5 then 15 of +5, ending 75 px left
		// of the middle.
		for (int i = 0; i < Math.abs(dx) / 5 + back / 5; i++)
			touch(t, ++n, MotionEvent.ACTION_MOVE, x += i < Math.abs(dx) / 5 ? step : -step);
		touch(t, ++n, MotionEvent.ACTION_UP, x);
		// Lets the wheel settle after the finger lifts.
		later(1500);
	}

	void touch(long down, int n, int action, int x) {
		// All events share the down time, each 20 ms after the one before, at y 1 with no meta
		// state.
		MotionEvent e = MotionEvent.obtain(down, down + n * 20, action, x, 1, 0);
		wheel().dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	String slot(String slot) {
		return ((TextView) SpeakerCommands.item(wheel(), slot).findViewById(R.id.productName)).getText().toString();
	}

	@Test
	public void wheelDraggedPastTheTopAndBackKeepsItsItems() throws Exception {
		String[] models = { "BT3511", "L2300", "I2910", "L2600" };
		for (int k = 0; k < models.length; k++)
			speaker("00:11:22:33:44:0" + (k + 1), models[k]);
		searchDone(4);
		// With four speakers, dragging left past the end and half back leaves BT3511 in the centre
		// at position 0, with the last item wrapped in on its left.
		dragAndBack(-150, 75);
		assertEquals("L2600 BT3511 L2300", slot("left") + " " + slot("centre") + " " + slot("right"));
		assertEquals(0, wheel().getCurrentPossion());
		dragAndBack(150, 75);
		assertEquals("L2600 BT3511 L2300", slot("left") + " " + slot("centre") + " " + slot("right"));
		// Tapping the left item wraps to the last index, 3.
		SpeakerCommands.item(wheel(), "left").performClick();
		later(1500);
		assertEquals("L2600", slot("centre"));
		assertEquals(3, wheel().getCurrentPossion());
	}

	@Test
	public void switchLinksAndUnlinksTheCentreSpeaker() throws Exception {
		StandInSpeaker s = speaker("00:11:22:33:44:03", "L2300");
		searchDone(1);
		tapSwitch();
		// The switch shows "Connecting" at once, with the Android animation running and the sound
		// playing in a loop.
		assertEquals("Connecting", status());
		ImageView android = (ImageView) search.findViewById(R.id.ImageView_Android);
		assertTrue(((AnimationDrawable) android.getDrawable()).isRunning());
		assertTrue(BtCommenClass.mp.isPlaying() && BtCommenClass.mp.isLooping());
		waitFor(() -> "Connected".equals(status()));
		assertTrue(s.isLinked());
		assertEquals(R.drawable.android_connect, androidImage());
		assertEquals(R.drawable.button_pairing_connected, switchImage());
		assertEquals("L2300 lightspeaker_pairing_connected", centre());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The status images are changed back only after a delay, so 800 ms are let pass between
		// steps.
		later(800);
		tapSwitch();
		waitFor(() -> "Disconnected".equals(status()));
		assertFalse(s.isLinked());
		assertEquals(R.drawable.android_disconnect, androidImage());
		assertEquals("L2300 lightspeaker_pairing_disconnect", centre());
		later(800);
		assertEquals(R.drawable.android, androidImage());

		// A refused connect ends with the disconnect image and Disconnected, and clears
		// connLDPflag so the next tap can connect.
		s.refuseNextConnect();
		tapSwitch();
		waitFor(() -> androidImage() == R.drawable.android_disconnect);
		assertEquals("Disconnected", status());
		assertFalse(BtCommenClass.connLDPflag);
		later(800);
		assertEquals(R.drawable.android, androidImage());

		tapSwitch();
		waitFor(() -> "Connected".equals(status()));
		// The speaker ends the link from its side, and the status follows.
		s.drop();
		waitFor(() -> "Disconnected".equals(status()));
	}

	@Test
	public void promptAfterLinkStoresWhetherToLinkAutomatically() throws Exception {
		speaker("00:11:22:33:44:02", "BT3512");
		speaker("00:11:22:33:44:04", "L2600");
		searchDone(2);
		SharedPreferences itcast = search.getSharedPreferences("itcast", 0);
		tapSwitch();
		waitFor(() -> "Connected".equals(status()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.prompt), shadowOf(d).getMessage().toString());
		// The positive answer stores true under the centre speaker's address in "itcast".
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(itcast.getBoolean("00:11:22:33:44:02", false));

		SpeakerCommands.item(wheel(), "right").performClick();
		later(2000);
		tapSwitch();
		// Waits on the second item's own status, then answers no. No key is stored for that
		// address.
		waitFor(() -> BtAppService.items.get(1).connStatus == BtDeviceData.CONNECT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(itcast.contains("00:11:22:33:44:04"));
	}

	@Test
	public void autoConnectWalkLinksEachAutomaticBondedSpeakerInTurn() throws Exception {
		StandInSpeaker a = speaker("00:11:22:33:44:01", "BT3511");
		StandInSpeaker b = speaker("00:11:22:33:44:05", "L2500");
		StandInSpeaker c = speaker("00:11:22:33:44:06", "I2910");
		StandInSpeaker d = speaker("00:11:22:33:44:04", "L2600");
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("itcast", 0).edit();
		for (StandInSpeaker s : new StandInSpeaker[] { a, b, c, d }) {
			// All four are bonded. "itcast" holds true for each except c, and b refuses its first
			// connect.
			s.bond();
			e.putBoolean(s.address, s != c);
		}
		e.commit();
		b.refuseNextConnect();
		searchDone(4);
		// The walk is over once initFlag is false. It links a and d, leaves b (refused) and c
		// (stored false), and shows no prompt.
		waitFor(() -> a.isLinked() && d.isLinked()
				&& !(Boolean) ReflectionHelpers.getStaticField(BtSearchBluDevActivity.class, "initFlag"));
		assertFalse(b.isLinked());
		assertFalse(c.isLinked());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void centreItemOpensItsScreenAndCopyrightBackAndBluetoothOff() throws Exception {
		speaker("00:11:22:33:44:05", "L2500");
		searchDone(1);
		// A click on the centre item opens that model's screen with its address and finishes the
		// search screen.
		SpeakerCommands.item(wheel(), "centre").performClick();
		Intent i = shadowOf(search).getNextStartedActivity();
		assertEquals(BtOperateL2500Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("00:11:22:33:44:05", i.getStringExtra("devAddr"));
		assertTrue(search.isFinishing());

		openSearch();
		search.findViewById(R.id.ImageButton_copyright).performClick();
		assertEquals(BtStartingUpActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertTrue(search.isFinishing());

		openSearch();
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(BtStartingUpActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		// With Bluetooth off, a newly opened search screen asks at once. Its negative button
		// requests enabling for a result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		openSearch();
		shadowOf(search).clearNextStartedActivities();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的蓝牙被关闭，退出程序或打开电源?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void pairingAndBluetoothCallsForACaller() throws Exception {
		StandInSpeaker s = speaker("00:11:22:33:44:06", "I2910");
		// before the service is bound
		assertEquals(MidwareDataCenter.PAIR_ERROR, BtAppUtils.isPairToDevice(s.address));
		assertFalse(BtAppUtils.turnBtOff());
		openSearch();
		assertTrue(BtAppUtils.isBtOn());
		assertEquals(MidwareDataCenter.PAIR_OK, BtAppUtils.isPairToDevice(s.address));
		assertTrue(BtAppUtils.getBondedDevices().contains(s.device()));
		// A second pair of a bonded device returns PAIR_ALREADY. After unpairing, pairing returns
		// PAIR_OK again.
		assertEquals(MidwareDataCenter.PAIR_ALREADY, BtAppUtils.isPairToDevice(s.address));
		BtAppUtils.isUnpairDevice(s.address);
		assertFalse(BtAppUtils.getBondedDevices().contains(s.device()));
		assertEquals(MidwareDataCenter.PAIR_OK, BtAppUtils.isPairToDevice(s.address));

		assertTrue(BtAppUtils.turnBtOff());
		assertFalse(BtAppUtils.isBtOn());
		// init turns Bluetooth back on and returns true. With Bluetooth already on it returns
		// false.
		assertTrue(MidwareDataCenter.init());
		assertTrue(BtAppUtils.isBtOn());
		assertFalse(MidwareDataCenter.init());
	}

	@Test
	public void namesAndModelCodesDecideWhatIsListedAndWhichScreenOpens() throws Exception {
		new StandInSpeaker("00:11:22:33:44:10", null, "Short  S1").comeIntoReach();
		new StandInSpeaker("00:11:22:33:44:11", null, "ABCDEFGHIJKLMNX9").comeIntoReach();
		new StandInSpeaker("00:11:22:33:44:12", null, "Den  xxxxxxxxxS1").comeIntoReach();
		new StandInSpeaker("00:11:22:33:44:13", null, "ABCDEFGHIJKLMNS2").comeIntoReach();
		String[] models = { "L2300", "L2600", "I2910", "L2500" };
		for (int k = 0; k < models.length; k++)
			speaker("00:11:22:33:44:2" + k, models[k]);
		searchDone(6);
		assertEquals("Den", BtAppService.items.get(0).devName);
		assertEquals("ABCDEFGHIJKLM", BtAppService.items.get(1).devName);
		Class<?>[] screens = { BtOperateBt3511Activity.class, BtOperateBt3512Activity.class,
				BtOperateL2300Activity.class, BtOperateL2600Activity.class, BtOperateI2910Activity.class,
				BtOperateL2500Activity.class };
		int[] types = { BtDeviceData.DEV_BT3511, BtDeviceData.DEV_BT3512, BtDeviceData.DEV_L2300, BtDeviceData.DEV_L2600,
				BtDeviceData.DEV_I2910, BtDeviceData.DEV_L2500 };
		for (int k = 0; k < 6; k++) {
			assertEquals(types[k], BtAppService.items.get(k).devType);
			// Each item is brought to the centre in turn, and its click must start the screen for
			// its type.
			wheel().setSelection(k);
			SpeakerCommands.item(wheel(), "centre").performClick();
			assertEquals(screens[k].getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void switchAndSearchAreRefusedWhileBusy() throws Exception {
		StandInSpeaker s = speaker("00:11:22:33:44:01", "BT3511");
		openSearch();
		waitFor(() -> BtAppService.items.size() == 1);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// the auto-connect phase is still running
		tapSwitch();
		search.findViewById(R.id.search_BT_device).performClick();
		assertFalse(BtCommenClass.connLDPflag);
		assertFalse(adapter.isDiscovering());
		later(3300);
		// a connect is running
		tapSwitch();
		assertTrue(BtCommenClass.connLDPflag);
		search.findViewById(R.id.search_BT_device).performClick();
		assertFalse(adapter.isDiscovering());
		waitFor(() -> s.isLinked() && "Connected".equals(status()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// a search is running
		later(800);
		// Once a search is running, the switch is ignored and the speaker stays linked. After
		// "Search finished", the switch unlinks it.
		search.findViewById(R.id.search_BT_device).performClick();
		tapSwitch();
		assertTrue(s.isLinked());
		waitFor(() -> "Search finished".equals(ShadowToast.getTextOfLatestToast()));
		tapSwitch();
		waitFor(() -> !s.isLinked());
	}
}
