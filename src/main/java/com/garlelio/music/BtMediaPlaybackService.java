/*
 * Plays the regular files found directly in the public Music directory, in sorted order, with one
 * MediaPlayer at a time, and serves binder clients through ServiceStub. play loads and prepares
 * the track at mPos only when no player exists, so after pause it resumes. skip releases the
 * player and moves mPos with wrap-around. The player-control methods are synchronized on the
 * service, because binder calls and completion callbacks can overlap.
 */
package com.garlelio.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's music player: plays the audio files of the shared Music folder in name order.
 */
public class BtMediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener {
	private final List<File> mTracks = new ArrayList<File>();
	private int mPos = 0;
	private MediaPlayer mPlayer = null;
	private final IBinder mBinder = new ServiceStub(this);

	@Override
	public void onCreate() {
		super.onCreate();
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile())
					mTracks.add(f);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	// 一首播完, 接着播下一首
	public synchronized void onCompletion(MediaPlayer mp) {
		// After a track ends the player no longer reports playing, so skip releases it without
		// restarting, and this play then loads the next track. A single track wraps to itself.
		next();
		play();
	}

	synchronized void play() {
		if (mTracks.isEmpty())
			return;
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(this);
				mPlayer.setDataSource(mTracks.get(mPos).getAbsolutePath());
				mPlayer.prepare();
			}
			mPlayer.start();
		} catch (Exception e) {
			// A file that cannot be set or prepared leaves mPlayer null and mPos unchanged, so the
			// next play retries the same track.
			release();
		}
	}

	synchronized void pause() {
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.pause();
	}

	synchronized boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	synchronized void next() {
		skip(1);
	}

	synchronized void prev() {
		skip(-1);
	}

	private void skip(int step) {
		if (mTracks.isEmpty())
			return;
		boolean wasPlaying = isPlaying();
		release();
		// Adding the size keeps the operand non-negative for Java's %, which keeps the dividend's
		// sign: with 3 tracks, going back one from 0 gives (0 - 1 + 3) % 3 = 2.
		mPos = (mPos + step + mTracks.size()) % mTracks.size();
		if (wasPlaying)
			play();
	}

	synchronized String getTrackName() {
		return mTracks.isEmpty() ? null : mTracks.get(mPos).getName();
	}

	public static class ServiceStub extends IBtMediaPlaybackService.Stub {
		private final BtMediaPlaybackService mService;

		public ServiceStub(BtMediaPlaybackService service) {
			mService = service;
		}

		public void play() {
			mService.play();
		}

		public void pause() {
			mService.pause();
		}

		public boolean isPlaying() {
			return mService.isPlaying();
		}

		public void next() {
			mService.next();
		}

		public void prev() {
			mService.prev();
		}

		public String getTrackName() {
			return mService.getTrackName();
		}
	}
}
