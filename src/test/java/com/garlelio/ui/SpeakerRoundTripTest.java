/*
 * Round-trip tests of the BtCommenClass commands against StandInSpeaker instances linked over SPP,
 * checking the speaker's recorded state and the app's BtDeviceData together. setUp binds the app
 * service into BtAppUtils.sService and registers one receiver for the light, speaker and A2DP
 * state broadcasts, which records each report in got. link() makes a speaker reachable, searches
 * until it is listed, then connects. send() clears got, calls one command with the speaker's
 * address and waits until the speaker has received something new and enough reports have arrived,
 * returning them joined by commas.
 */
package com.garlelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garlelio.music.R;
import com.garlelio.stubs.StandInSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Each command family from BtCommenClass, as the screens call it, to a linked stand-in speaker
 * and back through MidwareSPPClient, MidwareDataCenter and BtAppService.receiveData.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerRoundTripTest {
	/**
	 * Reports name a speaker by substring(15) of its address, so these give "01" and "02".
	 */
	static final String A = "00:11:22:33:44:01";
	static final String B = "00:11:22:33:44:02";

	/** Each broadcast since the last command, as "last byte of the address, state". */
	final List<String> got = new ArrayList<String>();

	@Before
	public void setUp() {
		FreshProcess.reset();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The bound service is cast and stored for the BtAppUtils calls that link and connect
		// make.
		BtAppUtils.sService = (IBtAppService) FreshProcess.bindAppService();
		IntentFilter f = new IntentFilter(BtAppService.LIGHT_STATE_CHANGE);
		f.addAction(BtAppService.SPEAKER_STATE_CHANGE);
		f.addAction(BtAppService.A2DP_STATE_CHANGE);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// The extra present chooses the format: LightGrade gives "grade 7", while
				// Light-on-off, SpeakerOn and AUDIO_STATE_CHANGE give their string as sent, e.g.
				// "on" or "A2DP_CONN_SUCC".
				String st = i.hasExtra("LightGrade") ? "grade " + i.getByteExtra("LightGrade", (byte) 0)
						: i.hasExtra("Light-on-off") ? i.getStringExtra("Light-on-off")
								: i.hasExtra("SpeakerOn") ? i.getStringExtra("SpeakerOn")
										: i.getStringExtra("AUDIO_STATE_CHANGE");
				// Characters 15 and 16 of the address are its last byte, so 00:11:22:33:44:01 with
				// state on yields "01 on".
				got.add(i.getStringExtra("devAddr").substring(15) + " " + st);
			}
		}, f);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		FreshProcess.waitFor(done);
	}

	static BtDeviceData dev(String addr) {
		// findIdByBDAdress gives -1 for an unlisted address, so get(-1) throws unless link has
		// listed it.
		return BtAppService.items.get(BtAppService.findIdByBDAdress(addr));
	}

	/** A speaker comes within reach; the app's search lists it and the app links to it over SPP. */
	static StandInSpeaker link(String addr, String model) throws Exception {
		StandInSpeaker s = new StandInSpeaker(addr, model).comeIntoReach();
		BtAppUtils.startSearch();
		// The device must be listed before connecting, since connect and dev look it up by
		// address.
		waitFor(() -> BtAppService.findIdByBDAdress(addr) != -1);
		connect(s);
		return s;
	}

	static void connect(StandInSpeaker s) throws Exception {
		BtAppUtils.startConnectSocketClt(s.address);
		// Both sides must agree: the app's item shows CONNECT and the speaker reports the link.
		waitFor(() -> dev(s.address).connStatus == BtDeviceData.CONNECT && s.isLinked());
	}

	String send(StandInSpeaker s, Consumer<String> cmd) throws Exception {
		return send(s, cmd, 1);
	}

	/** Calls a command with the speaker's address, waits for it to arrive and for the broadcasts back. */
	String send(StandInSpeaker s, Consumer<String> cmd, int reports) throws Exception {
		// Cleared first so reports left from earlier commands are not counted.
		got.clear();
		// Taken before the call, so the wait sees this command arrive rather than an earlier one.
		int n = s.received().size();
		cmd.accept(s.address);
		waitFor(() -> s.received().size() > n && got.size() >= reports);
		// With reports 0 the wait ends on arrival alone, so ten rounds of 10 ms sleep and idle
		// give any stray broadcast time to land before the empty join is asserted.
		for (int i = 0; reports == 0 && i < 10; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return String.join(", ", got);
	}

	@Test
	public void lightOnOffAndGrade() throws Exception {
		StandInSpeaker s = link(A, "L2300");
		BtDeviceData d = dev(A);
		assertEquals("01 on", send(s, BtCommenClass::lightOpen));
		assertTrue(s.light && d.light);
		assertEquals("01 off", send(s, BtCommenClass::lightClose));
		assertFalse(s.light || d.light);
		assertEquals("01 grade 7", send(s, a -> BtCommenClass.lightGrade(a, 7)));
		assertEquals(7, s.lightGrade);
		assertEquals(7, d.lightGrade);
	}

	@Test
	public void speakerOnOffAndVolumeTrebleBassNotReported() throws Exception {
		StandInSpeaker s = link(A, "BT3511");
		BtDeviceData d = dev(A);
		assertEquals("01 on", send(s, BtCommenClass::speakerOpen));
		assertTrue(s.power && d.speaker);
		// These send no broadcast, hence reports 0. Net steps give volume 10 + 1 - 2 = 9, treble 5
		// - 1 = 4 and bass 5 + 1 = 6, from starting values of 10, 5 and 5.
		assertEquals("", send(s, BtCommenClass::volUp, 0));
		assertEquals("", send(s, BtCommenClass::highVolDown, 0));
		assertEquals("", send(s, BtCommenClass::lowVolUp, 0));
		assertEquals("", send(s, BtCommenClass::volDown, 0));
		assertEquals("", send(s, BtCommenClass::volDown, 0));
		assertEquals(9, s.volume);
		assertEquals(4, s.treble);
		assertEquals(6, s.bass);
		assertEquals("01 off", send(s, BtCommenClass::speakerClose));
		assertFalse(s.power || d.speaker);
	}

	@Test
	public void vbVsAndEq() throws Exception {
		StandInSpeaker s = link(A, "BT3512");
		BtDeviceData d = dev(A);
		assertEquals("01 VB-ON", send(s, BtCommenClass::vbOpen));
		assertEquals("01 VS-ON", send(s, BtCommenClass::vsOpen));
		assertTrue(s.vb && s.vs && d.masterVb && d.masterVs);
		assertEquals("01 VB-OFF", send(s, BtCommenClass::vbClose));
		assertEquals("01 VS-OFF", send(s, BtCommenClass::vsClose));
		assertFalse(s.vb || s.vs || d.masterVb || d.masterVs);

		// music..rock set the master EQ; cla, jaz, nor, roc the speaker's own EQ, not in byte order.
		List<Consumer<String>> cmds = List.of(BtCommenClass::music, BtCommenClass::news, BtCommenClass::movie,
				BtCommenClass::rock, BtCommenClass::cla, BtCommenClass::jaz, BtCommenClass::nor, BtCommenClass::roc);
		// Parallel to cmds; the speaker records i + 1 for the i-th command, so music is 1 and roc
		// is 8.
		String[] states = { "MUSIC", "NEWS", "MOVIE", "ROCK", "CLA", "JAZ", "NOR", "ROC" };
		// Each pair is the expected masterEq and audioEq: music to rock set masterEq 1 to 4 with
		// audioEq 127, and cla, jaz, nor, roc keep masterEq 4 and set audioEq to 2, 1, 0, 3.
		int[][] eqs = { { 1, 127 }, { 2, 127 }, { 3, 127 }, { 4, 127 }, { 4, 2 }, { 4, 1 }, { 4, 0 }, { 4, 3 } };
		for (int i = 0; i < cmds.size(); i++) {
			assertEquals("01 EQ-" + states[i], send(s, cmds.get(i)));
			assertEquals(i + 1, s.eq);
			assertEquals(eqs[i][0], d.masterEq);
			assertEquals(eqs[i][1], d.audioEq);
		}
	}

	@Test
	public void sourcesAndIpadFmUsbTransport() throws Exception {
		StandInSpeaker s = link(A, "L2500");
		BtDeviceData d = dev(A);
		List<Consumer<String>> cmds = List.of(BtCommenClass::ipad, BtCommenClass::aux1, BtCommenClass::rca,
				BtCommenClass::coaxial, BtCommenClass::aux2, BtCommenClass::fm, BtCommenClass::usb,
				BtCommenClass::usb_audio, BtCommenClass::optical, BtCommenClass::hdmi, BtCommenClass::sdcard,
				BtCommenClass::network);
		String[] states = { "IPAD", "AUX1", "RCA", "COAXIAL", "AUX2", "FM", "USB", "USBAUDIO", "OPTICAL", "HDMI",
				"SDCARD", "NETWORK" };
		for (int i = 0; i < cmds.size(); i++) {
			assertEquals("01 " + states[i], send(s, cmds.get(i)));
			// The two sides number sources one apart: the speaker records i + 2 and the app's
			// audioSource i + 1, e.g. ipad gives 2 and 1, network 13 and 12.
			assertEquals(i + 2, s.source);
			assertEquals(i + 1, d.audioSource);
		}

		// Play sets the playing state, previous and next leave it, pause clears it; the source stays.
		List<List<Consumer<String>>> transport = List.of(
				List.of(BtCommenClass::ipadPlay, BtCommenClass::ipadPre, BtCommenClass::ipadNext, BtCommenClass::ipadPause),
				List.of(BtCommenClass::fmPlay, BtCommenClass::fmPre, BtCommenClass::fmNext, BtCommenClass::fmPause),
				List.of(BtCommenClass::usbPlay, BtCommenClass::usbPre, BtCommenClass::usbNext, BtCommenClass::usbPause));
		String[] acts = { "PLAY", "PREVIOUS", "NEXT", "PAUSE" };
		// action[a] is the speaker's sourceAction for acts[a]: play 0, previous 2, next 3, pause
		// 1.
		int[] action = { 0, 2, 3, 1 };
		for (int src = 0; src < 3; src++) {
			for (int a = 0; a < 4; a++) {
				// src indexes ipad, fm and usb; states 0, 5 and 6 name them, and the speaker's
				// source is 2, 7 and 8, following the i + 2 rule above.
				assertEquals("01 " + states[new int[] { 0, 5, 6 }[src]] + "-" + acts[a],
						send(s, transport.get(src).get(a)));
				assertEquals(new int[] { 2, 7, 8 }[src], s.source);
				assertEquals(action[a], s.sourceAction);
				// Only the chosen source's flag is true, and only for play, previous and next (a <
				// 3); after pause all three are false.
				boolean[] playing = { d.ipad_state, d.fm_state, d.usb_state };
				for (int p = 0; p < 3; p++)
					assertEquals(p == src && a < 3, playing[p]);
				// Still SOURCE_NETWORK, the last source chosen in the loop above.
				assertEquals(BtDeviceData.SOURCE_NETWORK, d.audioSource);
			}
		}
	}

	@Test
	public void a2dpConnectAlreadyConnectedFailAndDisconnect() throws Exception {
		StandInSpeaker s = link(A, "I2910");
		BtDeviceData d = dev(A);
		// A successful A2DP connect also makes Bluetooth the app's audio source.
		assertEquals("01 A2DP_CONN_SUCC", send(s, BtCommenClass::connA2dp));
		assertTrue(s.a2dp && d.a2dpConn);
		assertEquals(BtDeviceData.SOURCE_BT, d.audioSource);
		// Bluetooth was the source: disconnecting clears it.
		assertEquals("01 A2DP_DISC_SUCC", send(s, BtCommenClass::diconnA2dp));
		assertFalse(s.a2dp || d.a2dpConn);
		assertEquals(BtDeviceData.SOURCE_UNKNOWN, d.audioSource);

		// The speaker now refuses A2DP; exA2DPConnFlag is set first so the check below shows a
		// failed connect clears it.
		s.failA2dp(true);
		BtCommenClass.exA2DPConnFlag = true;
		assertEquals("01 A2DP_CONN_FAIL", send(s, BtCommenClass::connA2dp));
		assertFalse(s.a2dp || d.a2dpConn || BtCommenClass.exA2DPConnFlag);
		s.failA2dp(false);
		// Reconnected with refusal off, so the speaker holds A2DP again when the link drops.
		send(s, BtCommenClass::connA2dp);

		// The link drops and comes back: the speaker still holds A2DP, the app has forgotten it.
		s.drop();
		// The app marks the item CONNECT_NOT when the SPP link is lost.
		waitFor(() -> d.connStatus == BtDeviceData.CONNECT_NOT);
		connect(s);
		// RCA is chosen first so the checks below can see A2DP leave a wired source in place.
		assertEquals("01 RCA", send(s, BtCommenClass::rca));
		// The speaker answers CONN_EXIST, and the app sets a2dpConn from it without changing the
		// RCA source.
		assertEquals("01 A2DP_CONN_EXIST", send(s, BtCommenClass::connA2dp));
		assertTrue(d.a2dpConn);
		assertEquals(BtDeviceData.SOURCE_AUXRCA, d.audioSource);
		// A wired source stays when A2DP is disconnected.
		assertEquals("01 A2DP_DISC_SUCC", send(s, BtCommenClass::diconnA2dp));
		assertFalse(s.a2dp || d.a2dpConn);
		assertEquals(BtDeviceData.SOURCE_AUXRCA, d.audioSource);
	}

	@Test
	public void bluetoothOnOneSpeakerMovesA2dpFromTheOther() throws Exception {
		StandInSpeaker a = link(A, "BT3512");
		StandInSpeaker b = link(B, "BT3511");
		// Nobody holds A2DP: selecting Bluetooth connects it.
		assertEquals("02 BT, 02 A2DP_CONN_SUCC", send(b, BtCommenClass::bluetooth, 2));
		assertTrue(b.a2dp && dev(B).a2dpConn);

		// On A's screen: the service disconnects B's A2DP, then the screen's receiver connects A's.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BtOperateBt3512Activity.class);
		// setup() brings A's BT3512 screen to resumed, so its receiver is registered before the
		// click.
		BtOperateBt3512Activity screen = Robolectric.buildActivity(BtOperateBt3512Activity.class,
				i.putExtra("devAddr", A)).setup().get();
		// Three reports in this order: A's Bluetooth source, B's A2DP disconnect, A's A2DP
		// connect. The lambda ignores the address and clicks the screen's Bluetooth button.
		assertEquals("01 BT, 02 A2DP_DISC_SUCC, 01 A2DP_CONN_SUCC",
				send(a, x -> screen.findViewById(R.id.BT3512BtnBT).performClick(), 3));
		assertFalse(b.a2dp || dev(B).a2dpConn);
		assertTrue(a.a2dp && dev(A).a2dpConn);
		assertEquals(BtDeviceData.SOURCE_BT, dev(A).audioSource);
		// The flag is clear again once the hand-over from B to A has finished.
		assertFalse(BtCommenClass.exA2DPConnFlag);
	}
}
