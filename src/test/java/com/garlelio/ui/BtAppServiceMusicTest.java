/*
 * Each test starts with the start screen set up and bound to BtAppService, one 60-second track in
 * the Music directory, and playback already started through BtAppUtils. It then checks what pause
 * and play, the end of a track, call states and an outgoing call do to playback.
 */
package com.garlelio.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Music and calls, through BtAppService as the start screen binds it. */
@RunWith(RobolectricTestRunner.class)
public class BtAppServiceMusicTest {
	private ActivityController<BtStartingUpActivity> controller;
	private Context app;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		File track = new File(dir, "song.wav");
		new FileOutputStream(track).close();
		// The empty file gets a 60000 ms duration and no preparation delay in ShadowMediaPlayer,
		// so prepare succeeds and the track ends after 60 s of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// playState is static, so it is reset before every test.
		BtAppService.playState = false;
		controller = Robolectric.buildActivity(BtStartingUpActivity.class).setup();
		// Idling lets the service binding finish before playMusic is called.
		idle();
		BtAppUtils.playMusic();
		assertTrue(BtAppUtils.musicIsPlay());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		System.clearProperty("robolectric.bindRealServices");
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void callState(int state) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, "10086");
		idle();
	}

	@Test
	public void playAndPauseDriveTheBoundPlayer() {
		BtAppUtils.pauseMusic();
		assertFalse(BtAppUtils.musicIsPlay());
		BtAppUtils.playMusic();
		assertTrue(BtAppUtils.musicIsPlay());
	}

	@Test
	public void playsOnWhenATrackEnds() {
		// 61 s passes the end of the track. With one track, next wraps back to it and play starts
		// it again, so music is still playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(BtAppUtils.musicIsPlay());
	}

	@Test
	public void ringingPausesAndIdleResumesAfterOneSecond() {
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(BtAppUtils.musicIsPlay());
		callState(TelephonyManager.CALL_STATE_IDLE);
		// The resume falls between 900 and 1000 ms after idle: nothing has happened at 900 ms, and
		// music plays after 100 ms more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(BtAppUtils.musicIsPlay());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(BtAppUtils.musicIsPlay());
	}

	@Test
	public void outgoingCallPauses() {
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"), null);
		idle();
		assertFalse(BtAppUtils.musicIsPlay());
		// playState stays true while the call has playback paused.
		assertTrue(BtAppService.playState);
	}
}
