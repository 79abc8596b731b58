/*
 * Binds an activity's play-bar views to an IBtMediaPlaybackService and keeps the track name and
 * the play icon current. registeControler must come first: it stores the service, looks up the
 * views by id, sets the button listeners and starts a refresh that re-posts itself every 500 ms on
 * the main looper. unRegisteControler ends that loop and drops the service, after which clicks
 * leave the player alone. Remote errors are swallowed, and the next refresh shows whatever state
 * it reads.
 */
package com.garlelio.music;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The play bar (layout player_bar) that the device screens show while A2DP is up.
 */
public class PlayerControler {
	private static final long REFRESH_INTERVAL = 500;

	private IBtMediaPlaybackService mService = null;
	private ImageButton mPlayBtn;
	private TextView mSongInfo;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mRefresh = new Runnable() {
		public void run() {
			// The refresh re-posts itself only while a service is set, so nulling the service in
			// unRegisteControler also ends a run that is already under way.
			if (mService != null) {
				refreshNow();
				queueNextRefresh(REFRESH_INTERVAL);
			}
		}
	};

	public void registeControler(Activity activity, IBtMediaPlaybackService service) {
		mService = service;
		mPlayBtn = (ImageButton) activity.findViewById(R.id.b_play_btn);
		mSongInfo = (TextView) activity.findViewById(R.id.b_song_info_tv);
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPlay())
					doPause();
				else
					doPlay();
			}
		});
		activity.findViewById(R.id.b_pre_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mService != null)
						mService.prev();
				} catch (RemoteException e) {
				}
				refreshNow();
			}
		});
		activity.findViewById(R.id.b_next_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mService != null)
						mService.next();
				} catch (RemoteException e) {
				}
				refreshNow();
			}
		});
		queueNextRefresh(0);
	}

	public void unRegisteControler() {
		mHandler.removeCallbacks(mRefresh);
		mService = null;
	}

	public void doPlay() {
		try {
			if (mService != null)
				mService.play();
		} catch (RemoteException e) {
		}
		refreshNow();
	}

	public void doPause() {
		try {
			if (mService != null)
				mService.pause();
		} catch (RemoteException e) {
		}
		refreshNow();
	}

	public boolean isPlay() {
		try {
			return mService != null && mService.isPlaying();
		} catch (RemoteException e) {
			return false;
		}
	}

	public void queueNextRefresh(long delay) {
		// Removing first keeps at most one refresh pending, so repeated calls re-time the loop
		// instead of starting a second one.
		mHandler.removeCallbacks(mRefresh);
		mHandler.postDelayed(mRefresh, delay);
	}

	private void refreshNow() {
		if (mService == null || mPlayBtn == null)
			return;
		try {
			String name = mService.getTrackName();
			mSongInfo.setText(name == null ? "" : name);
		} catch (RemoteException e) {
		}
		mPlayBtn.setImageResource(isPlay() ? R.drawable.play_btn_img1 : R.drawable.play_btn_img);
	}
}
