/*
 * Pauses local playback when a call starts ringing and resumes it one second after the line goes
 * idle. BtAppService.playState is the flag shared between the two states.
 */
package com.garlelio.ui;

import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class BtPhoneListener extends PhoneStateListener {

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			// playState is set true in the ringing branch below and cleared here, so a repeated
			// idle event does not resume twice.
			if (BtAppService.playState == true && BtAppUtils.musicIsPlay() == false) {
				BtAppService.playState = false;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					public void run() {
						BtAppUtils.playMusic();
					}
				}, 1000);
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			if (BtAppUtils.musicIsPlay()) {
				BtAppUtils.pauseMusic();
				BtAppService.playState = true;
			}
			break;
		}
	}
}
