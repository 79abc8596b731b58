/*
 * Static facade that binds activities to BtAppService and forwards Bluetooth, pairing, socket and
 * playback calls to it. bindToService starts and binds the service, records the connection in
 * sConnectionMap under a fresh ContextWrapper, and returns a token that carries that wrapper.
 * BtServiceBinder fills the shared sService and mService fields when the connection arrives. Until
 * then, each Bluetooth method returns a fixed fallback or does nothing. unbindFromService clears
 * sService once the last recorded connection is removed.
 */
package com.garlelio.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.garlelio.midware.MidwareDataCenter;
import com.garlelio.music.IBtMediaPlaybackService;

import java.util.HashMap;
import java.util.Set;

public class BtAppUtils {
	/**
	 * Keyed by the ContextWrapper created in each bindToService call, so two binds from the same
	 * activity get separate entries. The returned token is the only handle back to an entry.
	 */
	private static HashMap<Context, BtServiceBinder> sConnectionMap = new HashMap<Context, BtServiceBinder>();
	/**
	 * Set in onServiceConnected and read by every forwarding method. It is nulled only when
	 * unbinding leaves the map empty.
	 */
	static IBtAppService sService;
	/**
	 * Playback interface over the same binder. It is cleared only in onServiceDisconnected, not by
	 * unbindFromService.
	 */
	private static IBtMediaPlaybackService mService = null;

	public static boolean isBtOn() {
		if (sService == null)
			return false;
		return sService.isBtAdapterOn();
	}

	public static boolean startSearch() {
		if (sService == null)
			return false;
		return sService.startSearch();
	}

	public static boolean isCancelSearch() {
		if (sService == null)
			return false;
		return sService.isCancelSearch();
	}

	/**
	 * Without a service this returns the PAIR_OK code itself, and the next two methods likewise
	 * return their own codes. isPairToDevice instead falls back to PAIR_ERROR.
	 */
	public static int isPairOk() {
		if (sService == null)
			return MidwareDataCenter.PAIR_OK;
		return sService.isPairOk();
	}

	public static int isPairError() {
		if (sService == null)
			return MidwareDataCenter.PAIR_ERROR;
		return sService.isPairError();
	}

	public static int isPair_Already() {
		if (sService == null)
			return MidwareDataCenter.PAIR_ALREADY;
		return sService.isPair_Already();
	}

	public static int isPairToDevice(String address) {
		if (sService == null)
			return MidwareDataCenter.PAIR_ERROR;
		return sService.isPairToDevice(address);
	}

	public static void isUnpairDevice(String address) {
		if (sService != null) {
			sService.isUnpairDevice(address);
		}
	}

	public static boolean turnBtOff() {
		if (sService == null)
			return false;
		return sService.turnBtOff();
	}

	public static void writeDataToRemoteDev(String address, byte[] msg) {
		if (sService != null) {
			sService.writeDataToRemoteDev(address, msg);
		}
	}

	public static void startConnectSocketClt(String address) {
		if (sService != null) {
			BtCommenClass.connLDPflag = true;
			sService.startConnectSocketClt(address);
		}
	}

	public static boolean disconnectFromServer(String address) {
		if (sService == null)
			return false;
		return sService.disconnectFromServer(address);
	}

	/**
	 * Returns null rather than an empty set while unbound, so callers must check.
	 */
	public static Set<BluetoothDevice> getBondedDevices() {
		if (sService == null)
			return null;
		return sService.getBondedDevices();

	}

	public static BtAppUtils.BtServiceToken bindToService(Activity context) {
		return bindToService(context, null);
	}

	public static BtAppUtils.BtServiceToken bindToService(Activity context,
			ServiceConnection callback) {
		// An activity hosted inside a parent activity binds through the parent, so the binding
		// follows the outer activity's lifecycle.
		Activity realActivity = context.getParent();
		if (realActivity == null) {
			realActivity = context;
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		// Binding below uses flags 0, which does not create the service. This explicit start is
		// what creates it and keeps it running after every binding is gone.
		cw.startService(new Intent(cw, BtAppService.class));
		BtServiceBinder sb = new BtServiceBinder(callback);
		if (cw.bindService((new Intent()).setClass(cw, BtAppService.class), sb,
				0)) {
			sConnectionMap.put(cw, sb);
			return new BtServiceToken(cw);
		}
		Log.e("BtAppUtils", "Failed to bind to service");
		return null;
	}

	public static void unbindFromService(BtAppUtils.BtServiceToken token) {
		if (token == null) {
			Log.e("BtAppUtils", "Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		BtServiceBinder sb = sConnectionMap.remove(cw);
		if (sb == null) {
			Log.e("BtAppUtils", "Trying to unbind for unknown Context");
			return;
		}
		cw.unbindService(sb);
		if (sConnectionMap.isEmpty()) {
			sService = null;
		}
	}

	public static void pauseMusic() {
		try {
			if (mService != null)
				mService.pause();
		} catch (Exception ex) {
		}
	}

	public static void playMusic() {
		try {
			if (mService != null)
				mService.play();
		} catch (Exception ex) {
		}
	}

	/**
	 * A RemoteException from the binder is swallowed and reported as not playing.
	 */
	public static boolean musicIsPlay() {
		boolean res = false;
		try {
			if (mService != null)
				res = mService.isPlaying();
		} catch (RemoteException e) {
		}
		return res;
	}

	/**
	 * Pauses local playback only when no device other than curBD still has an A2DP link. For
	 * example, with items A (linked) and B (not linked), a call with B returns early, while a call
	 * with A pauses.
	 */
	public static void LDPDiscMusicPause(String curBD){
		for (int i = 0; i < BtAppService.items.size(); i++) {		
			if (BtAppService.items.get(i).a2dpConn && !BtAppService.items.get(i).devAddress.equals(curBD)) {				
				return;
			} 
		}
		pauseMusic(); 
	}
	
	private static class BtServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		BtServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			// This is a direct cast, so the binder must itself implement IBtAppService. The
			// caller's callback runs after sService is set but before mService is.
			sService = ((IBtAppService) service);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
			mService = IBtMediaPlaybackService.Stub.asInterface(service);

		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			mService = null;
		}
	}

	public static class BtServiceToken {
		ContextWrapper mWrappedContext;

		BtServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}
}
