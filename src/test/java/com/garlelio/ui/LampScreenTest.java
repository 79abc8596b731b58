package com.garlelio.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlelio.host.ScreenCommands;
import com.garlelio.host.StartedServices;
import com.garlelio.music.IBtMediaPlaybackService;
import com.garlelio.music.R;
import com.garlelio.stubs.StandInSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The lamp speaker screens (L2300, L2600, L2500) with stand-in speakers, as the search screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class LampScreenTest {
	/**
	 * Addresses handed out by open() in the order the models are passed; A1 is always the speaker
	 * whose screen opens.
	 */
	static final String A1 = "00:11:22:33:44:03", A2 = "00:11:22:33:44:04", A3 = "00:11:22:33:44:05";
	Application app;
	/**
	 * The screen under test; v(), text(), image() and shown() read it, so a test must reassign it
	 * after building another screen.
	 */
	Activity a;
	StandInSpeaker sp;

	@Before
	public void setUp() throws Exception {
		FreshProcess.reset();
		// Set before the service starts and before any screen binds to it.
		System.setProperty("robolectric.bindRealServices", "true");
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		// Two empty files give the music side a two-track list, which lets the next-track test see
		// the song text change.
		for (String n : new String[] { "01.wav", "02.wav" })
			new FileOutputStream(new File(dir, n)).close();
		// Empty files have no real content, so every data source is reported as 60000 ms long with
		// no preparation delay, which lets ShadowMediaPlayer prepare and play them.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app = RuntimeEnvironment.getApplication();
		// The service is started before any screen exists, as it would be in the app. idle() then
		// runs what the start posted to the main looper.
		app.startService(new Intent(app, BtAppService.class));
		idle();
	}

	/** Speakers found by the service (models in address order A1, A2, A3), then the first one's screen opened. */
	<T extends Activity> T open(Class<T> cls, String... models) {
		// At most three models can be passed, one per address; a fourth would index past the end
		// of addrs.
		String[] addrs = { A1, A2, A3 };
		for (int i = 0; i < models.length; i++) {
			StandInSpeaker s = new StandInSpeaker(addrs[i], models[i]).comeIntoReach();
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, s.device()));
			idle();
		}
		sp = StandInSpeaker.at(A1);
		// The "devAddr" extra tells the screen which listed speaker it controls. setup() runs
		// create, start and resume.
		T t = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("devAddr", sp.address)).setup().get();
		a = t;
		idle();
		return t;
	}

	/**
	 * Runs only what is already due. Delayed posts wait for later().
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long ms) {
		// Advances the looper clock so that timed posts fire, such as animations, the 500 ms
		// brightness gate and the prompt and solo timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of idling plus a 10 ms sleep. The test fails if the condition is still
		// false after about 3 s.
		FreshProcess.waitFor(done);
	}

	/** Lets the link threads answer. */
	static void settle() throws InterruptedException {
		// Ten rounds of a 10 ms sleep and an idle, about 100 ms in all, with no condition to wait
		// for. It gives a link thread time to deliver a packet or post a reply.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	View v(int id) {
		return a.findViewById(id);
	}

	void tap(int id) throws InterruptedException {
		v(id).performClick();
		settle();
	}

	String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	int image(int id) {
		// Returns the resource id the drawable was built from, so it compares to R.drawable or
		// R.anim ids. It throws a cast error if the view is not an ImageView.
		return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
	}

	boolean shown(int id) {
		return v(id).getVisibility() == View.VISIBLE;
	}

	String last() {
		List<byte[]> r = sp.received();
		// Returns "" when nothing has arrived, so a packet comparison fails cleanly instead of
		// throwing on an empty list.
		return r.isEmpty() ? "" : StandInSpeaker.hex(r.get(r.size() - 1));
	}

	void link(int button, int text) throws InterruptedException {
		tap(button);
		until(() -> text(text).equals("Connected"));
		// The extra second lets the delayed posts that follow a link run, such as the prompt
		// dialog, before the test goes on.
		later(1000);
	}

	static boolean playing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reaches the playback service through the binder recorded for BtAppService and the AIDL
		// stub, so the test sees the same player the screens drive.
		return IBtMediaPlaybackService.Stub.asInterface(StartedServices.binder(new ComponentName(app, BtAppService.class))).isPlaying();
	}

	@Test
	public void partnershipLinksWithAnimationAndSoundThenPromptsUnlessStoredAndUnlinks() throws Exception {
		open(BtOperateL2300Activity.class, "L2300");
		// The first connect is refused, so the first press shows the connecting state and then
		// falls back to Disconnected.
		sp.refuseNextConnect();
		// Clicked without settle() so that the animation, the "Connecting" text and the sound are
		// checked while the attempt is still open.
		v(R.id.l2300ImageButton_partnership).performClick();
		assertEquals(R.anim.bomb, image(R.id.l2300ImageButton_partnership));
		assertEquals("Connecting", text(R.id.TextView_l2300_partnership));
		assertTrue(BtCommenClass.mp.isPlaying());
		until(() -> text(R.id.TextView_l2300_partnership).equals("Disconnected"));
		later(1000);
		link(R.id.l2300ImageButton_partnership, R.id.TextView_l2300_partnership);
		assertEquals(R.drawable.bomb_connect, image(R.id.l2300ImageButton_partnership));
		assertEquals(R.drawable.product_lightspeaker_pairing_connected, image(R.id.ImageView_product_lightspeaker));
		// The prompt appears after the first successful link. The positive answer is the one the
		// final relink relies on to show no further dialog.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tap(R.id.l2300ImageButton_partnership);
		until(() -> !sp.isLinked() && text(R.id.TextView_l2300_partnership).equals("Disconnected"));
		assertEquals(R.drawable.bomb, image(R.id.l2300ImageButton_partnership));
		assertEquals(R.drawable.product_lightspeaker_pairing_disconnect, image(R.id.ImageView_product_lightspeaker));
		later(1000);
		// The dialog count is taken before the second link. An equal count afterwards shows the
		// screen did not prompt again.
		int dialogs = ShadowDialog.getShownDialogs().size();
		link(R.id.l2300ImageButton_partnership, R.id.TextView_l2300_partnership);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withoutLinkLightAndSpeakerToast() throws Exception {
		open(BtOperateL2500Activity.class, "L2500");
		tap(R.id.ImageButton_operate_l2500_light);
		assertEquals("蓝牙没有连接上", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tap(R.id.ImageButton_operate_l2500_speaker);
		assertEquals("蓝牙没有连接上", ShadowToast.getTextOfLatestToast());
		assertTrue(sp.received().isEmpty());
	}

	@Test
	public void speakerPowerShowsTabsAndVolumeSteps() throws Exception {
		open(BtOperateL2300Activity.class, "L2300");
		link(R.id.l2300ImageButton_partnership, R.id.TextView_l2300_partnership);
		// The source tabs stay hidden until the speaker is switched on.
		assertFalse(shown(android.R.id.tabhost));
		tap(R.id.ImageButton_operate_l2300_speaker);
		assertTrue(sp.power);
		assertEquals(R.drawable.standby_on, image(R.id.ImageButton_operate_l2300_speaker));
		assertTrue(shown(android.R.id.tabhost));
		tap(R.id.l2300ImageButton_plus);
		assertEquals(11, sp.volume);
		tap(R.id.l2300ImageButton_minus);
		assertEquals("01 04 01 FF", last());
		assertEquals(10, sp.volume);
		tap(R.id.ImageButton_operate_l2300_speaker);
		assertFalse(sp.power);
		assertEquals(R.drawable.standby_off, image(R.id.ImageButton_operate_l2300_speaker));
		assertFalse(shown(android.R.id.tabhost));
	}

	@Test
	public void lightOnThenBrightnessByDraggingWithLabelAndGate() throws Exception {
		open(BtOperateL2600Activity.class, "L2600");
		link(R.id.ImageButtonPartnership, R.id.TextViewPartnership);
		tap(R.id.ImgBtnOperateLight);
		assertTrue(sp.light);
		assertEquals(R.drawable.light_on, image(R.id.ImgBtnOperateLight));
		assertTrue(shown(R.id.VerticalSeeker));
		// Drags the seeker to 7, then to 3 at once. The second drag falls inside the 500 ms gate.
		ScreenCommands.drag((ProgressBar) v(R.id.VerticalSeeker), 7);
		ScreenCommands.drag((ProgressBar) v(R.id.VerticalSeeker), 3);// inside the 500 ms gate: not sent
		// The label reads progress times ten: 7 becomes "70%". It still shows 70% because the
		// gated drag to 3 changed nothing the screen keeps.
		assertEquals("70%", text(R.id.TextView_light_intensity));
		settle();
		assertEquals(7, sp.lightGrade);
		assertEquals(1, sp.received().stream().filter(p -> p[1] == 0x02).count());
		assertEquals(7, ((ProgressBar) v(R.id.VerticalSeeker)).getProgress());
		// The brightness label hides on its own 2 s later.
		later(2000);
		assertFalse(shown(R.id.TextView_light_intensity));
		tap(R.id.ImgBtnOperateLight);
		assertFalse(sp.light);
		assertFalse(shown(R.id.VerticalSeeker));
	}

	@Test
	public void sourcesShowTheirImagesTextsAndTransportsAndPauseTheMusic() throws Exception {
		open(BtOperateL2500Activity.class, "L2500");
		link(R.id.l2500ImageButton_partnership, R.id.TextView_l2500_partnership);
		tap(R.id.ImageButton_operate_l2500_speaker);
		tap(R.id.l2500ImageButton_Bluetooth);
		assertTrue(sp.a2dp);
		// Music is started here so the test can watch the switch to the iPad/iPhone source pause
		// it.
		BtAppUtils.playMusic();
		tap(R.id.l2500ImageButton_ipad_iphone);
		assertEquals(0x02, sp.source);
		assertFalse(playing());
		assertEquals(R.drawable.iphone_touch, image(R.id.l2500ImageButton_ipad_iphone));
		assertEquals(R.drawable.bluetooth, image(R.id.l2500ImageButton_Bluetooth));
		assertTrue(shown(R.id.l2500ImageButton_ipadiphone_start));
		assertFalse(shown(R.id.playerLayout));
		// The first tap on start only swaps the image to source_play. The second tap sends the
		// packet and shows source_pause.
		tap(R.id.l2500ImageButton_ipadiphone_start);
		assertEquals(R.drawable.source_play, image(R.id.l2500ImageButton_ipadiphone_start));
		tap(R.id.l2500ImageButton_ipadiphone_start);
		assertEquals("01 08 02 02 01", last());
		assertEquals(R.drawable.source_pause, image(R.id.l2500ImageButton_ipadiphone_start));
		tap(R.id.l2500ImageButton_ipadiphone_forward);
		assertEquals("01 08 02 02 03", last());
		tap(R.id.l2500ImageButton_ipadiphone_back);
		assertEquals("01 08 02 02 02", last());
		// FM swaps the transport set: the iPad/iPhone start button hides and the FM one shows.
		tap(R.id.l2500ImageButton_fm);
		assertEquals("FM", text(R.id.TextView_L2500_speaker_source_display));
		assertFalse(shown(R.id.l2500ImageButton_ipadiphone_start));
		assertTrue(shown(R.id.l2500ImageButton_fm_start));
		tap(R.id.l2500ImageButton_usb);
		assertEquals(R.drawable.usb_touch, image(R.id.l2500ImageButton_usb));
		assertEquals(R.drawable.fm, image(R.id.l2500ImageButton_fm));
		tap(R.id.l2500ImageButton_aux_in_3_5mm);
		assertEquals(0x03, sp.source);
		assertEquals(R.drawable.aux_in_1_touch, image(R.id.l2500ImageButton_aux_in_3_5mm));
		assertEquals("AUX 3.5mm", text(R.id.TextView_L2500_speaker_source_display));
	}

	@Test
	public void anotherSpeakerHoldingA2dpKeepsTheMusicOnASourceChange() throws Exception {
		open(BtOperateL2300Activity.class, "L2300", "L2300");
		StandInSpeaker other = StandInSpeaker.at(A2);
		// A1 is linked and given the Bluetooth source, so A1 holds A2DP.
		link(R.id.l2300ImageButton_partnership, R.id.TextView_l2300_partnership);
		tap(R.id.ImageButton_operate_l2300_speaker);
		tap(R.id.l2300ImageButton_Bluetooth);
		// A leftward fling starts the next listed speaker's screen. The test builds that screen
		// from the started intent, because Robolectric does not launch it.
		ScreenCommands.fling(a, -1, 100);
		a = Robolectric.buildActivity(BtOperateL2300Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		sp = other;
		link(R.id.l2300ImageButton_partnership, R.id.TextView_l2300_partnership);
		tap(R.id.ImageButton_operate_l2300_speaker);
		BtAppUtils.playMusic();
		// A2 switches to USB while A2DP belongs to A1, so the music keeps playing.
		tap(R.id.l2300ImageButton_usb);
		assertEquals(0x08, other.source);
		assertTrue(playing());
	}

	@Test
	public void bluetoothSourceShowsThePlayBarThatDrivesTheMusicAndAFailedLinkOffersSettings() throws Exception {
		open(BtOperateL2300Activity.class, "L2300");
		link(R.id.l2300ImageButton_partnership, R.id.TextView_l2300_partnership);
		tap(R.id.ImageButton_operate_l2300_speaker);
		// AUX is chosen first so that the Bluetooth tap is a real change of source.
		tap(R.id.l2300ImageButton_aux_in_3_5mm);
		tap(R.id.l2300ImageButton_Bluetooth);
		assertEquals("0F 01 00", last());
		assertTrue(shown(R.id.playerLayout));
		assertEquals(R.drawable.bluetooth_touch, image(R.id.l2300ImageButton_Bluetooth));
		assertEquals(R.drawable.aux_in_35, image(R.id.l2300ImageButton_aux_in_3_5mm));
		assertEquals("Bluetooth", text(R.id.TextView_L2300_speaker_source_display));
		tap(R.id.b_play_btn);
		assertTrue(playing());
		// The song text is captured before next, so the two-track list shows a different title
		// afterwards.
		String track = text(R.id.b_song_info_tv);
		tap(R.id.b_next_btn);
		assertNotEquals(track, text(R.id.b_song_info_tv));
		tap(R.id.b_play_btn);
		assertFalse(playing());
		tap(R.id.l2300ImageButton_usb);
		// USB is chosen first, then A2DP is made to fail. The Bluetooth tap ends in a dialog whose
		// positive button opens the system Bluetooth settings.
		sp.failA2dp(true);
		tap(R.id.l2300ImageButton_Bluetooth);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * The moon button links, switches on, connects A2DP, and the music plays 4 s after A2DP; pressed again with all in
	 * place, the music plays 3 s later. The screen never holds the main thread: the clock moves only as the test waits.
	 */
	void moon(int solo) throws Exception {
		tap(solo);
		// The moon animation runs while the sequence works.
		assertEquals(R.anim.moon, image(solo));
		until(() -> sp.isLinked());
		// Moves the clock past the timed steps that follow the link.
		later(3100);
		long t = SystemClock.uptimeMillis();
		// until() only idles and sleeps in real time. An unchanged uptime across it shows that
		// switching on and connecting A2DP ran on link threads without needing the clock.
		until(() -> sp.a2dp && !BtCommenClass.soloStartFlag);
		assertEquals(t, SystemClock.uptimeMillis());
		assertTrue(sp.power && sp.light);
		assertEquals(R.drawable.moon, image(solo));
		assertTrue(shown(R.id.playerLayout));
		assertFalse(playing());
		// The music starts only when the clock has moved 4 s past A2DP.
		later(4000);
		assertTrue(playing());
		// The music is paused, so the second press must restart it.
		tap(R.id.b_play_btn);
		t = SystemClock.uptimeMillis();
		// Pressed with link, power, light and A2DP already in place, the button only sets the solo
		// flag and returns without moving the clock. The music follows 3 s later.
		tap(solo);
		assertEquals(t, SystemClock.uptimeMillis());
		assertTrue(BtCommenClass.soloStartFlag);
		assertFalse(playing());
		later(3000);
		assertFalse(BtCommenClass.soloStartFlag);
		assertTrue(playing());
	}

	@Test
	public void moonButtonLinksSwitchesOnConnectsA2dpThenPlays() throws Exception {
		open(BtOperateL2600Activity.class, "L2600");
		// Each model's screen gives its moon button a different id, so the shared routine takes it
		// as a parameter.
		moon(R.id.ImageViewSolo);
	}

	@Test
	public void l2300MoonButton() throws Exception {
		open(BtOperateL2300Activity.class, "L2300");
		moon(R.id.ImageButton_l2300solo);
	}

	@Test
	public void l2500MoonButton() throws Exception {
		open(BtOperateL2500Activity.class, "L2500");
		moon(R.id.ImageButton_l2500solo);
	}

	@Test
	public void aScreenOpenedForAnAddressNotListedIgnoresShakes() throws Exception {
		for (Class<? extends Activity> c : List.of(BtOperateL2300Activity.class, BtOperateL2600Activity.class, BtOperateL2500Activity.class,
				BtOperateI2910Activity.class, BtOperateBt3511Activity.class, BtOperateBt3512Activity.class)) {
			// Each of the six screens is built for A1, but no speaker was found, so A1 is not in
			// the service's list. Two shakes 200 ms apart must not start solo.
			a = Robolectric.buildActivity(c, new Intent(app, c).putExtra("devAddr", A1)).setup().get();
			ScreenCommands.shake(a);
			later(200);
			ScreenCommands.shake(a);
			idle();
			assertFalse(BtCommenClass.soloStartFlag);
		}
	}

	@Test
	public void twoShakesWithinASecondStartSoloAndItStopsAfter12s() throws Exception {
		open(BtOperateL2500Activity.class, "L2500");
		link(R.id.l2500ImageButton_partnership, R.id.TextView_l2500_partnership);
		// A2DP is made to fail before the shakes. The run is then checked to end by the 12 s
		// limit.
		sp.failA2dp(true);
		ScreenCommands.shake(a);
		// Shakes 1200 ms apart are too far apart to count as a pair.
		later(1200);
		ScreenCommands.shake(a);
		assertFalse(BtCommenClass.soloStartFlag);
		later(500);
		// This shake comes 500 ms after the previous one, within a second, so this pair starts
		// solo.
		ScreenCommands.shake(a);
		settle();
		assertTrue(BtCommenClass.soloStartFlag);
		assertEquals(R.anim.moon, image(R.id.ImageButton_l2500solo));
		until(() -> sp.power && sp.light && last().equals("0F 01 00"));
		assertTrue(BtCommenClass.soloStartFlag);
		// Twelve seconds on, the flag is cleared and the moon image returns.
		later(12000);
		assertFalse(BtCommenClass.soloStartFlag);
		assertEquals(R.drawable.moon, image(R.id.ImageButton_l2500solo));
	}

	@Test
	public void renameDialogShowsTheNameAndStoresTheNewOne() throws Exception {
		open(BtOperateL2300Activity.class, "L2300");
		// showDialog() blocks in a nested Looper.loop(), which Robolectric cannot leave: show() and a quiet handler.
		BtRenameDialog d = new BtRenameDialog(a, R.style.BtRenameDialog, A1);
		android.os.Handler quietHandler = new android.os.Handler();
		ReflectionHelpers.setField(d, "mHandler", quietHandler);
		d.show();
		((EditText) d.findViewById(R.id.EditText_Rename)).setText("Kitchen");
		// Back closes the dialog with a nonzero result and stores no name.
		d.onBackPressed();
		assertTrue(quietHandler.hasMessages(0));// the message that ends showDialog's loop
		assertNotEquals(0, d.getDialogResult());
		assertNull(app.getSharedPreferences("rename", 0).getString(A1, null));

		d = new BtRenameDialog(a, R.style.BtRenameDialog, A1);
		ReflectionHelpers.setField(d, "mHandler", new android.os.Handler());
		d.show();
		EditText e = d.findViewById(R.id.EditText_Rename);
		// With nothing stored, the dialog shows the model name of the listed speaker.
		assertEquals("L2300", e.getText().toString());
		e.setText("Garden");
		// The right button saves the text under the address in the "rename" preferences and closes
		// the dialog. A rebuilt screen then shows the stored name.
		d.findViewById(R.id.ImageButton_Right).performClick();
		assertFalse(d.isShowing());
		assertEquals("Garden", app.getSharedPreferences("rename", 0).getString(A1, null));
		a = Robolectric.buildActivity(BtOperateL2300Activity.class, a.getIntent()).setup().get();
		assertEquals("Garden", text(R.id.TextView_l2300_name));
	}

	@Test
	public void flingOpensNeighboursBackOpensSearchAndBluetoothOffAsks() throws Exception {
		// List order is A1 L2500, A2 L2600, A3 L2300. From index 0, one fling direction gives
		// index 1 (L2600), and the other wraps to index 2 (L2300).
		open(BtOperateL2500Activity.class, "L2500", "L2600", "L2300");
		ScreenCommands.fling(a, -1, 100);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BtOperateL2600Activity.class.getName(), next.getComponent().getClassName());
		assertEquals(A2, next.getStringExtra("devAddr"));
		// Rebuilt from the first intent, so each fling starts again from A1.
		a = Robolectric.buildActivity(BtOperateL2500Activity.class, a.getIntent()).setup().get();
		ScreenCommands.fling(a, 1, 100);
		assertEquals(BtOperateL2300Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a = Robolectric.buildActivity(BtOperateL2500Activity.class, a.getIntent()).setup().get();
		// Back starts the search screen with the current address and finishes this screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(BtSearchBluDevActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(A1, back.getStringExtra("devAddr"));
		assertTrue(a.isFinishing());
		// With Bluetooth off, a newly built screen asks at once. Its negative button starts the
		// request to enable Bluetooth.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		a = Robolectric.buildActivity(BtOperateL2500Activity.class, a.getIntent()).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的蓝牙被关闭，退出程序或打开电源??", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void l2600TransportsAreCrossedAndUnlinkResetsUsb() throws Exception {
		open(BtOperateL2600Activity.class, "L2600");
		link(R.id.ImageButtonPartnership, R.id.TextViewPartnership);
		tap(R.id.ImgBtnOperateSpeaker);
		tap(R.id.ImgBtnUsb);
		assertEquals(R.drawable.source_next, image(R.id.music_back));
		tap(R.id.music_back);
		assertEquals("01 08 02 08 03", last());
		tap(R.id.music_forward);
		assertEquals("01 08 02 08 02", last());
		// Unlinking turns the USB button back to its plain image.
		tap(R.id.ImageButtonPartnership);
		until(() -> text(R.id.TextViewPartnership).equals("Disconnected"));
		assertEquals(R.drawable.usb, image(R.id.ImgBtnUsb));
	}
}
