package com.garlelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.garlelio.midware.MidwareService;
import com.garlelio.stubs.CarKit;
import com.garlelio.stubs.SmsStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in host commands for SMS over Bluetooth: the phone's SMS store and the network
 * that brings new messages (sms ...), and a car kit on the phone's SPP server (peer ..., at ...).
 * MidwareService itself runs as MidwareStateReceiver starts and stops it on "bt on" and "bt off".
 */
public class SmsCommands implements HostCommands {
	final CarKit peer = new CarKit();
	boolean storeUp;

	@Override
	public String help() {
		return "sms add <inbox|sent|draft> <read 0|1> <address> <text...> | sms receive <address> <text...>\n"
				+ "peer connect | peer drop | at <command> | at-send <address> <text...>";
	}

	@Override
	public boolean run(AndroidHost host, String[] w) throws Exception {
		String cmd = w[0] + (w.length > 1 ? " " + w[1] : "");
		if (!Arrays.asList("sms add", "sms receive", "peer connect", "peer drop").contains(cmd)
				&& !w[0].equals("at") && !w[0].equals("at-send"))
			return false;
		installStore();
		if (cmd.equals("sms add") && w.length > 5) {
			Uri uri = store(host, w[2], Integer.parseInt(w[3]), w[4], text(w, 5),
					System.currentTimeMillis());
			host.out("sms: stored " + uri);
		} else if (cmd.equals("sms receive") && w.length > 3) {
			String text = text(w, 3);
			Uri uri = store(host, "inbox", 0, w[2], text, System.currentTimeMillis());
			host.out("sms: received from " + w[2] + ", stored " + uri);
			Intent sms = new Intent(MidwareService.SMS_RECEIVED_ACTION);
			sms.putExtra("pdus", new Object[] { bytes(deliverPdu(w[2], text)) });
			sms.putExtra("format", "3gpp");
			host.app().sendBroadcast(sms);
			host.idle();
			if (peer.isConnected())
				print(host, peer.take(300));
		} else if (cmd.equals("peer connect")) {
			try {
				peer.connect();
				host.out("peer: car kit " + CarKit.ADDRESS + " connected");
			} catch (IllegalStateException e) {
				host.out("peer: " + e.getMessage());
			}
		} else if (cmd.equals("peer drop")) {
			peer.drop();
			host.out("peer: link dropped");
			host.idle();
		} else if (!peer.isConnected() && w[0].startsWith("at")) {
			host.out("peer: not connected");
		} else if (w[0].equals("at") && w.length > 1) {
			host.out("peer > " + text(w, 1));
			print(host, peer.command(text(w, 1)));
		} else if (w[0].equals("at-send") && w.length > 2) {
			String pdu = submitPdu(w[1], text(w, 2));
			String cmgs = "AT+CMGS=" + (pdu.length() / 2 - 1);
			host.out("peer > " + cmgs);
			print(host, peer.command(cmgs));
			host.out("peer > " + pdu + "^Z");
			shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
			print(host, peer.send(pdu + "\u001A"));
			ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
					.getLastSentTextMessageParams();
			host.out(sent == null ? "SmsManager: nothing sent" : "SmsManager: sent to "
					+ sent.getDestinationAddress() + ": " + sent.getText());
		} else {
			host.out(help());
		}
		return true;
	}

	/** The phone's SMS store, installed at the family's first command. */
	void installStore() {
		if (!storeUp)
			Robolectric.setupContentProvider(SmsStore.class, "sms");
		storeUp = true;
	}

	static Uri store(AndroidHost host, String folder, int read, String address, String body,
			long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("read", read);
		v.put("date", date);
		return host.app().getContentResolver().insert(Uri.parse("content://sms/" + folder), v);
	}

	void print(AndroidHost host, List<String> lines) {
		for (String line : lines)
			host.out("peer < " + line);
	}

	static String text(String[] w, int from) {
		return String.join(" ", Arrays.copyOfRange(w, from, w.length));
	}

	/** SMS-DELIVER as the network hands it over: no service centre, 04, sender, 00, UCS2, time stamp. */
	static String deliverPdu(String from, String text) {
		return "0004" + address(from) + "0008" + time(System.currentTimeMillis()) + ucs2(text);
	}

	/** SMS-SUBMIT as a car kit sends it: 19 (absolute validity), reference 00, valid for a day. */
	static String submitPdu(String to, String text) {
		return "001900" + address(to) + "0008" + time(System.currentTimeMillis() + 86400000L)
				+ ucs2(text);
	}

	/** Digit count, type (91 international with "+", else 81), digits as swapped semi-octets. */
	static String address(String a) {
		String digits = a.replace("+", "");
		String s = String.format("%02X", digits.length()) + (a.startsWith("+") ? "91" : "81");
		return s + swapped(digits.length() % 2 == 1 ? digits + "F" : digits);
	}

	static String time(long ms) {
		// The seventh octet of an SMS time stamp holds the time-zone offset, and here it is always
		// 00. The six date and time octets, however, come from the JVM's default time zone. A real
		// network writes that zone's offset into the seventh octet, so this stamp reads as local
		// time with an offset of zero.
		return swapped(new SimpleDateFormat("yyMMddHHmmss").format(new Date(ms)) + "00");
	}

	static String swapped(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i += 2)
			b.append(s.charAt(i + 1)).append(s.charAt(i));
		return b.toString();
	}

	static String ucs2(String text) {
		byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		StringBuilder s = new StringBuilder(String.format("%02X", b.length));
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
