package com.garlelio.host;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garlelio.midware.MidwareDataCenter;
import com.garlelio.stubs.MifareCard;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;

/**
 * Stand-in for the user and the phone's NFC stack: "nfc ..." commands tap a card on the phone (an NFC
 * intent carrying the tag of the stand-in MIFARE Classic card, of a tag that is not MIFARE Classic, or
 * of none) and make the MIFARE calls of MidwareDataCenter, printing the NFC_MSG_* answer that the
 * caller's handler gets (and a read block's bytes). "nfc hold" makes the card slow until "nfc release".
 */
public class NfcCommands implements HostCommands {
	final MifareCard card = new MifareCard();
	Handler handler;
	AndroidHost host;
	boolean answered;

	public String help() {
		return "nfc tap | tap-other | tap-none | auth <sector> <A|B> <key hex> | read <block> | write <block> <32 hex> | hold | release";
	}

	public boolean run(AndroidHost host, String[] w) throws Exception {
		if (!w[0].equals("nfc"))
			return false;
		this.host = host;
		if (handler == null)
			handler = new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					answered = true;
					show(msg);
				}
			};
		String c = w.length > 1 ? w[1] : "";
		answered = false;
		if (c.startsWith("tap")) {
			Intent i = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
			if (c.equals("tap"))
				i.putExtra(NfcAdapter.EXTRA_TAG, card.tag());
			else if (c.equals("tap-other"))
				i.putExtra(NfcAdapter.EXTRA_TAG, MifareCard.otherTag());
			MidwareDataCenter.nfcInit(i, handler);
		} else if (c.equals("auth") && w.length == 5)
			MidwareDataCenter.nfcAuthSector(Integer.parseInt(w[2]), hex(w[4]), w[3].equalsIgnoreCase("A"));
		else if (c.equals("read") && w.length == 3)
			MidwareDataCenter.nfcReadBlock(Integer.parseInt(w[2]));
		else if (c.equals("write") && w.length == 4)
			MidwareDataCenter.nfcWriteBlock(Integer.parseInt(w[2]), hex(w[3]));
		else if (c.equals("hold") || c.equals("release")) {
			card.hold(c.equals("hold"));
			host.out(c.equals("hold") ? "card held: it answers nothing until 'nfc release'" : "card released");
		} else {
			host.out(help());
			return true;
		}
		// 等待工作线程把结果交给Handler
		long end = System.currentTimeMillis() + 1000;
		while (!answered && System.currentTimeMillis() < end) {
			host.idle();
			if (!answered)
				((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
		}
		if (!answered && !c.equals("hold"))
			host.out("(no answer)");
		return true;
	}

	void show(Message msg) {
		String s = "NFC message " + msg.what;
		for (Field f : MidwareDataCenter.class.getFields())
			try {
				if (f.getName().startsWith("NFC_MSG_") && f.getInt(null) == msg.what)
					s = f.getName();
			} catch (IllegalAccessException e) {
			}
		if (msg.obj instanceof byte[])
			for (byte b : (byte[]) msg.obj)
				s += String.format(" %02X", b);
		host.out(s);
	}

	static byte[] hex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
