/*
 * Robolectric tests that drive the I2910, BT3511 and BT3512 control screens against a
 * StandInSpeaker and check both the screen's drawables and texts and the speaker's recorded state.
 * setUp gives every MediaPlayer a 1000 ms duration, puts an empty WAV in the Music folder and
 * binds the app service. open() has the speaker found through an ACTION_FOUND broadcast, builds
 * the screen for its address, then links and powers it by taps. Each tap waits first for its
 * expected result and then for the screen's flowCtrl field to become true, so the next tap is not
 * sent while the screen still holds input back.
 */
package com.garlelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelio.music.R;
import com.garlelio.stubs.StandInSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the I2910, BT3511 and BT3512 screens do that the lamp screens do not. */
@RunWith(RobolectricTestRunner.class)
public class SoundbarScreensTest {
	/**
	 * Every test uses this one address, and open() waits for exactly one listed item, which dev()
	 * then reads at index 0.
	 */
	static final String ADDR = "00:11:22:33:44:07";
	/**
	 * Set by open(); tap, image, text and shown all look views up in it, so none of them may run
	 * before open().
	 */
	Activity a;
	/**
	 * Set by open(); tests read its eq, vb, vs, treble, bass, source and sourceAction fields to
	 * see what the screen actually sent.
	 */
	StandInSpeaker sp;

	@Before
	public void setUp() throws Exception {
		FreshProcess.reset();
		// Every data source reports a 1000 ms duration so prepared players get media info;
		// soloWaitsOnItsOwn raises this to 60000 ms for its own run.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		new FileOutputStream(new File(dir, "01.wav")).close();// a track for the play bar
		FreshProcess.bindAppService();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		FreshProcess.waitFor(done);
	}

	/** The speaker found, its screen opened, linked (auto-link dialog closed) and powered on. */
	void open(Class<? extends Activity> screen, String model, int partnership, int speaker) throws Exception {
		// comeIntoReach returns the speaker itself, so construction and reach are chained; the
		// broadcast below carries its device as a discovery result.
		sp = new StandInSpeaker(ADDR, model).comeIntoReach();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, sp.device()));
		// Waits until the broadcast has added the device to BtAppService.items, which dev() reads
		// at index 0.
		waitFor(() -> BtAppService.items.size() == 1);
		// The screen chooses its device by the devAddr extra; only create() runs before the main
		// looper is idled.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, new Intent().putExtra("devAddr", ADDR)).create();
		shadowOf(Looper.getMainLooper()).idle();// BtAppService connects, as the earlier screens have bound it
		// Takes the screen the rest of the way to resumed and visible so clicks on its views are
		// handled.
		a = c.start().postCreate(null).resume().visible().get();
		// The partnership tap returns once the app's item reports CONNECT and the screen's gate
		// has reopened; linking leaves the auto-link dialog open until the next line.
		tap(partnership, () -> dev().connStatus == BtDeviceData.CONNECT);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Power is confirmed on the app's side: dev().speaker turns true once the speaker's report
		// reaches the service.
		tap(speaker, () -> dev().speaker);
	}

	BtDeviceData dev() {
		return BtAppService.items.get(0);
	}

	/** Taps a view, then waits for the speaker's answer to show and the screen's gate to reopen. */
	void tap(int id, BooleanSupplier done) throws Exception {
		// performClick runs the click handler at once on the test thread; anything it posts runs
		// only as the looper is idled.
		a.findViewById(id).performClick();
		waitFor(done);
		// flowCtrl is read by reflection as a Boolean; it is awaited after done, so a tap returns
		// only after both conditions have held.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(a, "flowCtrl"));
	}

	String image(int id) {
		// Returns the resource entry name the ImageView's drawable was created from, such as
		// "bluetooth_touch"; a drawable not built from a resource id makes getResourceEntryName
		// throw.
		return a.getResources().getResourceEntryName(shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a source button and waits for it to be highlighted; the source's name shows in the label. */
	void source(int button, String touched, int label, String name) throws Exception {
		// The button's drawable must change to the given "_touch" name, e.g. usb to usb_touch; the
		// label is then checked once, without waiting.
		tap(button, () -> touched.equals(image(button)));
		assertEquals(name, text(label));
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE as an int so tests can compare it directly.
	 */
	int shown(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Solo on the powered speaker: A2DP comes up, the moon sound 1 s later, the music 4 s later; solo again with all
	 * in place: the music 3 s later. The screen never holds the main thread, so the clock moves only as the test waits.
	 */
	void soloWaitsOnItsOwn(int solo, int bt) throws Exception {
		// Tracks now report 60 s, so the music started by solo is still playing when the clock has
		// been moved on by 4 s.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Uptime is read before the click and compared after the Bluetooth highlight shows; with
		// Robolectric's paused clock, any idleFor or sleep inside the click would have changed it.
		long t = SystemClock.uptimeMillis();
		a.findViewById(solo).performClick();
		waitFor(() -> "bluetooth_touch".equals(image(bt)));
		assertEquals(t, SystemClock.uptimeMillis());
		assertTrue(BtCommenClass.soloStartFlag);
		// First run, traced: after 1000 ms the flag is clear but play still shows play_btn_img;
		// 3000 ms more, 4 s in all, switches it to play_btn_img1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(BtCommenClass.soloStartFlag);
		assertEquals("play_btn_img", image(R.id.b_play_btn));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("play_btn_img1", image(R.id.b_play_btn));
		// The play button is clicked before the second solo; right after that solo it shows
		// play_btn_img again.
		a.findViewById(R.id.b_play_btn).performClick();
		t = SystemClock.uptimeMillis();
		a.findViewById(solo).performClick();
		// Checked without any wait: the second solo returns at once with the flag set, and its
		// music comes only after the 3000 ms idle.
		assertEquals(t, SystemClock.uptimeMillis());
		assertTrue(BtCommenClass.soloStartFlag);
		assertEquals("play_btn_img", image(R.id.b_play_btn));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(BtCommenClass.soloStartFlag);
		assertEquals("play_btn_img1", image(R.id.b_play_btn));
	}

	@Test
	public void bt3511SoloWaitsOnItsOwn() throws Exception {
		// Each model passes its own partnership and speaker button ids to open(), and its solo
		// view and Bluetooth source button to the shared check.
		open(BtOperateBt3511Activity.class, "BT3511", R.id.ImageButton_bt3511partnership, R.id.ImageButton_operate_bt3511_speaker);
		soloWaitsOnItsOwn(R.id.ImageView_bt3511solo, R.id.bt3511Button_Bluetooth);
	}

	@Test
	public void bt3512SoloWaitsOnItsOwn() throws Exception {
		open(BtOperateBt3512Activity.class, "BT3512", R.id.ImgBtnBT3512Partnership, R.id.ImgBtnOperateBT3512Speaker);
		soloWaitsOnItsOwn(R.id.ImgViewBT3512Solo, R.id.BT3512BtnBT);
	}

	@Test
	public void i2910SoloWaitsOnItsOwn() throws Exception {
		open(BtOperateI2910Activity.class, "I2910", R.id.ImageButton_i2910partnership, R.id.ImageButton_operate_i2910_speaker);
		soloWaitsOnItsOwn(R.id.ImageView_i2910solo, R.id.i2910ImageButton_Bluetooth);
	}

	@Test
	public void i2910EqButtonStepsMusicNewsMovieRock() throws Exception {
		open(BtOperateI2910Activity.class, "I2910", R.id.ImageButton_i2910partnership, R.id.ImageButton_operate_i2910_speaker);
		// The label starts at MUSIC; four taps step it through NEWS, MOVIE and ROCK and back to
		// MUSIC, each step awaited through the label text.
		assertEquals("MUSIC", text(R.id.i2910TextView_music_cla_news_movie));
		for (String eq : new String[] { "NEWS", "MOVIE", "ROCK", "MUSIC" })
			tap(R.id.i2910ImageButton_eq, () -> eq.equals(text(R.id.i2910TextView_music_cla_news_movie)));
		// After the full cycle the speaker's last EQ is 1, the same value SpeakerRoundTripTest
		// records for the music command.
		assertEquals(1, sp.eq);
	}

	@Test
	public void bt3511EqHighlightsTheChosenOneAndVbVsSwitch() throws Exception {
		open(BtOperateBt3511Activity.class, "BT3511", R.id.ImageButton_bt3511partnership, R.id.ImageButton_operate_bt3511_speaker);
		// Parallel arrays: eq[k] is the button whose plain drawable is name[k] and whose
		// highlighted one is name[k] + "_touch".
		int[] eq = { R.id.Button_bt3511jaz, R.id.Button_bt3511cla, R.id.Button_bt3511roc, R.id.Button_bt3511nor };
		String[] name = { "jaz", "cla", "roc", "nor" };
		for (int k = 0; k < 4; k++) {
			int id = eq[k];
			// After each tap only the tapped button ends in _touch; e.g. for k = 1 the inner loop
			// expects jaz, cla_touch, roc, nor.
			tap(id, () -> image(id).endsWith("_touch"));
			for (int j = 0; j < 4; j++)
				assertEquals(name[j] + (j == k ? "_touch" : ""), image(eq[j]));
		}
		// VB and VS toggle: the first taps show vb_touch and vs_touch and set both speaker flags,
		// the second taps restore vb and vs and clear them.
		tap(R.id.Button_bt3511VirtualBass, () -> "vb_touch".equals(image(R.id.Button_bt3511VirtualBass)));
		tap(R.id.Button_bt3511VirtualSurround, () -> "vs_touch".equals(image(R.id.Button_bt3511VirtualSurround)));
		assertTrue(sp.vb && sp.vs);
		tap(R.id.Button_bt3511VirtualBass, () -> "vb".equals(image(R.id.Button_bt3511VirtualBass)));
		tap(R.id.Button_bt3511VirtualSurround, () -> "vs".equals(image(R.id.Button_bt3511VirtualSurround)));
		assertTrue(!sp.vb && !sp.vs);
	}

	@Test
	public void bt3512TrebleAndBassUpAndDown() throws Exception {
		open(BtOperateBt3512Activity.class, "BT3512", R.id.ImgBtnBT3512Partnership, R.id.ImgBtnOperateBT3512Speaker);
		// The awaited values imply treble and bass both start at 5: plus high gives 6, minus low
		// 4, minus high 5 and plus low 5.
		tap(R.id.BT3512BtnPlusHigh, () -> sp.treble == 6);
		tap(R.id.BT3512BtnMinusLow, () -> sp.bass == 4);
		tap(R.id.BT3512BtnMinusHigh, () -> sp.treble == 5);
		tap(R.id.BT3512BtnPlusLow, () -> sp.bass == 5);
	}

	@Test
	public void i2910SourcesWithIpadTransport() throws Exception {
		open(BtOperateI2910Activity.class, "I2910", R.id.ImageButton_i2910partnership, R.id.ImageButton_operate_i2910_speaker);
		// The docked-device transport start button stays hidden until that source is chosen.
		int start = R.id.i2910ImageButton_ipadiphone_start, msg = R.id.TextView_I2910_speaker_message;
		assertEquals(View.INVISIBLE, shown(start));
		source(R.id.i2910ImageButton_ipad_iphone, "iphone_touch", msg, "Music from the docked iPad / iPhone");
		assertEquals(View.VISIBLE, shown(start));
		// Start toggles its drawable between source_play and source_pause on each tap.
		tap(start, () -> "source_play".equals(image(start)));
		tap(start, () -> "source_pause".equals(image(start)));
		// Forward sends sourceAction 3 and back sends 2, the codes SpeakerRoundTripTest gets for
		// next and previous.
		tap(R.id.i2910ImageButton_ipadiphone_forward, () -> sp.sourceAction == 3);
		tap(R.id.i2910ImageButton_ipadiphone_back, () -> sp.sourceAction == 2);
		// The docked-device message is written to its own view; the wired sources are checked in
		// the source display label.
		int label = R.id.TextView_I2910_speaker_source_display;
		source(R.id.i2910ImageButton_auxin35mm, "aux_in_1_touch", label, "AUX 3.5mm");
		// Choosing AUX hides the transport again and puts the iPad button back to its plain
		// drawable.
		assertEquals(View.INVISIBLE, shown(start));
		assertEquals("iphone", image(R.id.i2910ImageButton_ipad_iphone));
		source(R.id.i2910ImageButton_aux_in_rca, "aux_in_rca_touch", label, "RCA");
		assertEquals("aux_in_1", image(R.id.i2910ImageButton_auxin35mm));
	}

	@Test
	public void bt3511SourcesAux1Aux2Coaxial() throws Exception {
		open(BtOperateBt3511Activity.class, "BT3511", R.id.ImageButton_bt3511partnership, R.id.ImageButton_operate_bt3511_speaker);
		int label = R.id.TextView_bt3511_speaker_source_display;
		// Each choice highlights its own button and returns the previous one to its plain
		// drawable, as the asserts after Coaxial show.
		source(R.id.bt3511Button_auxin1, "aux_in_1_touch", label, "AUX 1");
		source(R.id.bt3511Button_auxin2, "aux_in_2_touch", label, "AUX 2");
		source(R.id.bt3511Button_coaxial3, "coaxial_3_touch", label, "Coaxial");
		assertEquals("aux_in_1", image(R.id.bt3511Button_auxin1));
		assertEquals("aux_in_2", image(R.id.bt3511Button_auxin2));
		// The speaker records 5 for Coaxial, matching the coaxial entry in SpeakerRoundTripTest
		// (index 3, source index + 2).
		assertEquals(5, sp.source);
	}

	@Test
	public void bt3512SourcesWithUsbTransport() throws Exception {
		open(BtOperateBt3512Activity.class, "BT3512", R.id.ImgBtnBT3512Partnership, R.id.ImgBtnOperateBT3512Speaker);
		// USB writes its name into another TextView and sets this label GONE; the later sources
		// write into this label.
		int start = R.id.music_start, label = R.id.autoSpeakerSourceDisplay;
		source(R.id.BT3512BtnUSB, "usb_touch", R.id.TextViewBT3512SpeakerSourceDisplay, "USB");
		assertEquals(View.GONE, shown(label));
		tap(start, () -> "source_play".equals(image(start)));
		tap(start, () -> "source_pause".equals(image(start)));
		// each transport button shows what it sends
		assertEquals("source_next", image(R.id.music_back));
		tap(R.id.music_back, () -> sp.sourceAction == 3);
		assertEquals("source_pre", image(R.id.music_forward));
		tap(R.id.music_forward, () -> sp.sourceAction == 2);
		source(R.id.BT3512BtnAux_in_rca, "aux_in_rca_touch", label, "RCA");
		// Leaving USB sets the start button GONE and restores the plain usb drawable.
		assertEquals(View.GONE, shown(start));
		assertEquals("usb", image(R.id.BT3512BtnUSB));
		source(R.id.BT3512BtnCoaxial, "coaxial_touch", label, "Coaxial");
		source(R.id.BT3512BtnOptical, "optical_touch", label, "Optical");
		source(R.id.BT3512BtnAux_in_35, "aux_in_35_touch", label, "AUX 3.5mm");
		// the screen opened again shows the same source the same way
		a = Robolectric.buildActivity(BtOperateBt3512Activity.class, new Intent().putExtra("devAddr", ADDR)).setup().get();
		// The new instance shares no views with the first screen, so both the highlight and the
		// label come from the device's recorded source.
		assertEquals("aux_in_35_touch", image(R.id.BT3512BtnAux_in_35));
		assertEquals("AUX 3.5mm", text(label));
	}
}
