/*
 * Shared static state and helpers for the speaker screens: fixed command frames, A2DP link
 * switching, a saved yes/no answer per device, a screen height estimate and a one-at-a-time sound
 * player. Each command method builds a byte array and passes it to BtAppUtils.writeDataToRemoteDev
 * for the given address, which sends nothing while no service is bound. The A2DP helpers look
 * devices up in BtAppService.items through findIdByBDAdress and read their a2dpConn flag. Their
 * effect therefore depends on that list being current.
 */
package com.garlelio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

import com.garlelio.music.R;

public class BtCommenClass {

	/**
	 * Set true by exchangeA2dpConn just before it tells a different device to drop its A2DP link.
	 */
	public static boolean exA2DPConnFlag = false;
	public static boolean soloStartFlag = false;
	public static boolean sensorFlag = false;
	/**
	 * The single player owned by PlayMusic; each call stops and releases the previous one before
	 * replacing it.
	 */
	public static MediaPlayer mp = null;
	
	/**
	 * Set true by BtAppUtils.startConnectSocketClt each time a socket connection is requested
	 * while the service is bound.
	 */
	public static boolean connLDPflag = false;

	public static void Log(Context context, String s) {
	}

	/**
	 * Subtracts the intrinsic height of the system phone-call status icon from the default display
	 * height. For example, an 800 px display and a 38 px icon give 762.
	 */
	public static int getScreenHeight(Activity activity) {
		Drawable phoneCallIcon = activity.getResources().getDrawable(
				android.R.drawable.stat_sys_phone_call);
		int notificationBarHeight = phoneCallIcon.getIntrinsicHeight();
		int fullScreenHeight = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		return (fullScreenHeight - notificationBarHeight);
	}
	
	/**
	 * Shows a yes/no prompt and stores the answer in the private "itcast" preferences, keyed by
	 * the device address. If bd is not in BtAppService.items when a button is clicked, nothing is
	 * written and the listener does not dismiss.
	 */
	public static void dialog(final Context context, final String bd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.prompt);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (BtAppService.findIdByBDAdress(bd) != -1) {
							SharedPreferences sharedPreferences = context
									.getSharedPreferences("itcast",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							editor.putBoolean(BtAppService.items
									.get(BtAppService.findIdByBDAdress(bd)).devAddress,
									true);
							editor.commit();
							dialog.dismiss();
						}
					}
				});

		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (BtAppService.findIdByBDAdress(bd) != -1) {
							SharedPreferences sharedPreferences = context
									.getSharedPreferences("itcast",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							// Answering no records false for the address and also asks for the
							// key's removal in the same edit.
							editor.putBoolean(BtAppService.items
									.get(BtAppService.findIdByBDAdress(bd)).devAddress,
									false);
							editor.remove(BtAppService.items
									.get(BtAppService.findIdByBDAdress(bd)).devAddress);
							editor.commit();
							dialog.dismiss();
						}
					}
				});
		builder.create().show();
	}
	
	/**
	 * Sends only when the address is listed and its a2dpConn is true, so calls for an unlinked or
	 * unknown device send nothing.
	 */
	public static void diconnA2dp(String bt) {
		int i = BtAppService.findIdByBDAdress(bt);
		if (-1 != i && BtAppService.items.get(i).a2dpConn) {
			byte[] discA2DPData = new byte[] { 0x0f, 0x02, 0x00 };
			BtAppUtils.writeDataToRemoteDev(bt, discA2DPData);
		}
	}

	/**
	 * Mirror of diconnA2dp: sends only for a listed device whose a2dpConn is still false.
	 */
	public static void connA2dp(String bt) {
		int i = BtAppService.findIdByBDAdress(bt);
		if (-1 != i && !BtAppService.items.get(i).a2dpConn) {
			byte[] sendData = new byte[] { 0x0f, 0x01, 0x00 };
			BtAppUtils.writeDataToRemoteDev(bt, sendData);
		}
	}

	/**
	 * Keeps at most one A2DP link, and the loop stops at the first linked device. If that device
	 * is another one, it is told to disconnect and bd is not connected on this call. If it is bd,
	 * nothing is sent. Only when no item is linked is bd asked to connect; for example, items [A
	 * linked, B] with bd = B disconnects A and returns.
	 */
	public static void exchangeA2dpConn(String bd) {
		for (int i = 0; i < BtAppService.items.size(); i++) {
			if (!BtAppService.items.get(i).a2dpConn) {
				continue;
			}else{
				if(!BtAppService.items.get(i).devAddress.equals(bd)){					
					exA2DPConnFlag = true;
					diconnA2dp(BtAppService.items.get(i).devAddress);					
				}
				return;
			}			
		}	
		connA2dp(bd);
	}
	
	 /**
	  * Each command method from here on writes one fixed frame to bd and changes no BtDeviceData
	  * fields.
	  */
	 public static void lightOpen(String bd){
	 byte[] sendData = new byte[]{0x01,0x01,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void lightClose(String bd){
	 byte[] sendData = new byte[]{0x01,0x01,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void  lightGrade(String bd,int lightGrade){
	 // Grade n from 1 to 10 sends a frame whose last byte is n; for example, 3 sends
	 // {0x01,0x02,0x01,0x03}. Any other value sends nothing.
	 switch (lightGrade) {
	 case 1:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x01});
		 break;
	 case 2:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x02});
		 break;
	 case 3:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x03});
		 break;
	 case 4:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x04});
		 break;
	 case 5:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x05});
		 break;
	 case 6:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x06});
		 break;
	 case 7:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x07});
		 break;
	 case 8:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x08});
		 break;
	 case 9:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x09});
		 break;
	 case 10:
		 BtAppUtils.writeDataToRemoteDev(bd, new byte[]{0x01,0x02,0x01,0x0A});
		 break;
	
	 default:
		 break;
	 }
	 }
	
	 public static void speakerOpen(String bd){
	 byte[] sendData = new byte[]{0x01,0x03,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	
	 }
	 public static void speakerClose(String bd){
	 byte[] sendData = new byte[]{0x01,0x03,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
                 // Also drops the A2DP link, which diconnA2dp does only when the device is listed
                 // and currently linked.
                 diconnA2dp(bd);
	 }
	 public static void volUp(String bd){
	 byte[] sendData = new byte[]{0x01,0x04,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void volDown(String bd){
	 byte[] sendData = new byte[]{0x01,0x04,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void highVolUp(String bd){
	 byte[] sendData = new byte[]{0x01,0x09,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void highVolDown(String bd){
	 byte[] sendData = new byte[]{0x01,0x09,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void lowVolUp(String bd){
	 byte[] sendData = new byte[]{0x01,0x0A,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void lowVolDown(String bd){
	 byte[] sendData = new byte[]{0x01,0x0A,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	
	 }
	 public static void vbOpen(String bd){
	 byte[] sendData = new byte[]{0x01,0x05,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void vbClose(String bd){
	 byte[] sendData = new byte[]{0x01,0x05,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void vsOpen(String bd){
	 byte[] sendData = new byte[]{0x01,0x06,0x01,0x00};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void vsClose(String bd){
	 byte[] sendData = new byte[]{0x01,0x06,0x01,(byte)0xFF};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	
	 public static void music(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x01};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void news(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x02};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void movie(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x03};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void rock(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x04};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void cla(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x05};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void jaz(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x06};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void nor(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x07};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void roc(String bd){
	 byte[] sendData = new byte[]{0x01,0x07,0x01,0x08};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	
	 public static void bluetooth(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x01};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void ipad(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x02};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void aux1(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x03};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 /**
	  * Last-byte values do not follow method order here: aux2 sends 0x06, while rca and coaxial
	  * send 0x04 and 0x05.
	  */
	 public static void aux2(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x06};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void rca(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x04};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	
	 public static void coaxial(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x05};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void fm(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x07};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void usb(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x08};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void usb_audio(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x09};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void optical(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x0A};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	
	 public static void hdmi(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x0B};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void sdcard(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x0C};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void network(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x01,0x0D};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	
	 /**
	  * In these five-byte frames the fourth byte equals the last byte of the matching source frame
	  * (ipad 0x02, fm 0x07, usb 0x08). The final byte runs play 0x00, pause 0x01, pre 0x02, next
	  * 0x03, so next and pre are declared out of byte order.
	  */
	 public static void ipadPlay(String bd){
	 byte[] sendData = new byte[] { 0x01, 0x08, 0x02, 0x02, 0x00 };
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void ipadPause(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x02,0x01};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void ipadNext(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x02,0x03};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void ipadPre(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x02,0x02};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void fmPlay(String bd){
	 byte[] sendData = new byte[] { 0x01, 0x08, 0x02, 0x07, 0x00 };
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void fmPause(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x07,0x01};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void fmNext(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x07,0x03};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void fmPre(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x07,0x02};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void usbPlay(String bd){
	 byte[] sendData = new byte[] { 0x01, 0x08, 0x02, 0x08, 0x00 };
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void usbPause(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x08,0x01};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void usbNext(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x08,0x03};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	 public static void usbPre(String bd){
	 byte[] sendData = new byte[]{0x01,0x08,0x02,0x08,0x02};
	 BtAppUtils.writeDataToRemoteDev(bd, sendData);
	 }
	
	 /**
	  * Plays the raw resource resid through the shared static player, replacing any sound already
	  * playing. With isLoop set it repeats until a later call replaces it.
	  */
	 public static void PlayMusic(Context context, int resid, final boolean isLoop){
	 try{
	 if(mp != null){
	 mp.stop();
	 mp.setLooping(false);
	 mp.release();
	 mp = null;
	 }
	 }catch(Exception ex){
	 ex.printStackTrace();
	 }
	 // MediaPlayer.create returns null when the resource cannot be prepared. The start call below
	 // then throws, and the catch leaves mp null.
	 mp = MediaPlayer.create(context, resid);
	 try{
	 mp.start();
	 if(isLoop){
	 mp.setLooping(true);}
	 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
	 // The parameter shadows the static field, so this releases the player that finished. A
	 // looping player never reaches here.
	 public void onCompletion(MediaPlayer mp) {
	 if (mp != null) {
	 mp.stop();
	 mp.release();
	 }
	 }
	 });
	 }catch(Exception ex){
	 ex.printStackTrace();
	 }
	 }

}
