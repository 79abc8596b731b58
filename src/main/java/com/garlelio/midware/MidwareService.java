/*
 * Turns the app into an AT-command modem over the serial link served by MidwareSPPServer. Server
 * messages reach atHandler. Data messages are cut to their length and dispatched by handleAtCmd,
 * which answers through outHandler, the handler delivered with the connect message. SMS list and
 * read commands query the SMS content provider and encode each row as a hex PDU in buildPdu.
 * AT+CMGS sets the static sending flag, so the next non-AT line is parsed by handlePdu and sent
 * with SmsManager. While a client is connected, the receiver reports each new inbox message as a
 * +CMTI line.
 */
package com.garlelio.midware;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MidwareService extends Service {
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	public static final String SMS_URI_ALL = "content://sms/";
	public static final String SMS_URI_INBOX = "content://sms/inbox";
	public static final String SMS_URI_SEND = "content://sms/sent";
	public static final String SMS_URI_DRAFT = "content://sms/draft";
	public static final String SMS_URI_OUTBOX = "content://sms/outbox";
	public static final String SMS_URI_FAILED = "content://sms/failed";
	public static final String SMS_URI_QUEUED = "content://sms/queued";
	private static final String SERVICE_NAME = "Garlelio AT Service";
	
	/**
	 * Registered only between connect and disconnect or destroy; smsReceiverOn records this so
	 * unregisterReceiver, which throws for a receiver not registered, runs once.
	 */
	BroadcastReceiver receiver;
	MidwareSPPServer server;
	Handler outHandler;
	boolean smsReceiverOn = false;
	
	/**
	 * Static, so the pending-send state of AT+CMGS outlives a single instance; cleared after the
	 * PDU line is handled.
	 */
	static boolean sending = false;
	/**
	 * Status code from the last valid AT+CMGL, read later by handleReadSms and by buildPdu,
	 * including when buildPdu is reached from AT+CMGR.
	 */
	static int stat = 0;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		server = new MidwareSPPServer(atHandler, SERVICE_NAME,
				MidwareProfileUUID.SPP_UUID);
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// With the inbox sorted by date descending, the first row is the newest message;
				// its _id is the index that AT+CMGR later expects.
				if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
					ContentResolver cr = getContentResolver();
					Cursor c = cr.query(Uri.parse(SMS_URI_INBOX),
							new String[] { "_id" }, null, null, "date desc");
					if (c != null) {
						if (c.moveToFirst()) {
							Log.i("midware", "sms received"
									+ c.getLong(c.getColumnIndex("_id")));
							responseAtCmd("+CMTI: \"ME\","
									+ c.getLong(c.getColumnIndex("_id")));
						}
						c.close();
					}
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		// Ends the server thread and the client's link; the SMS receiver goes now, before the
		// link's disconnect message arrives.
		server.free();
		if (smsReceiverOn) {
			unregisterReceiver(receiver);
			smsReceiverOn = false;
		}
		super.onDestroy();
	}

	Handler atHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == MidwareDataCenter.MSG_SERVER_INFO) {
				if (message.arg1 == MidwareDataCenter.SPP_SERVER_START_SUCCESS) {
					server.start();
				} else if (message.arg1 == MidwareDataCenter.SPP_SERVER_CONNECT) {
					// Every reply from responseAt goes to this handler, so no reply can be sent
					// before a client connects.
					outHandler = (Handler) message.obj;
					registerReceiver(receiver, new IntentFilter(
							SMS_RECEIVED_ACTION));
					smsReceiverOn = true;
				} else if (message.arg1 == MidwareDataCenter.SPP_SERVER_DISCONNECT && smsReceiverOn) {
					unregisterReceiver(receiver);
					smsReceiverOn = false;
				}
			} else if (message.what == MidwareDataCenter.MSG_SERVER_DATA) {
				if (message.arg1 > 0) {
					String atCmd = new String((byte[]) message.obj);
					// The whole buffer is decoded and then cut to arg1 characters, which equals
					// the byte count only for single-byte input such as ASCII commands.
					atCmd = atCmd.substring(0, message.arg1);
					Log.i("midware", "data " + atCmd);
					handleAtCmd(atCmd);
				}
			}
		}
	};

	void handleAtCmd(String atCmd)
	{
		// After the "> " prompt, the next line not starting with AT is taken as the PDU to send;
		// the reply always carries reference 2.
		if (sending && !atCmd.startsWith("AT"))
		{
			Log.i("midware", atCmd);
			handlePdu(atCmd);
			responseAtCmd("+CMGS: 2");
			responseOK();
			sending = false;
		}
		else if (atCmd.equalsIgnoreCase("AT\r"))
		{
			Log.i("midware", "ATrecv");
			responseOK();
		}
		else if (atCmd.equalsIgnoreCase("ATE0\r"))
			responseOK();
		else if (atCmd.equalsIgnoreCase("AT+CGMI\r"))
		{
			responseAtCmd("LANWIS");
			responseOK();
		}
		else if (atCmd.equalsIgnoreCase("AT+CSCS=?\r"))
		{
			responseAtCmd("+CSCS: (\"UCS2\")");
			responseOK();
		}
		else if (atCmd.equalsIgnoreCase("AT+CSCS=\"UCS2\"\r"))
		{
			responseOK();
		}
		else if (atCmd.equalsIgnoreCase("AT+CPMS=\"ME\"\r"))
		{
			responseOK();
		}
		else if (atCmd.equalsIgnoreCase("AT+CPMS=\"SM\"\r"))
		{
			responseError();
		}
		else if (atCmd.equalsIgnoreCase("AT+CNMI=2,1,0,0,0\r"))
			responseOK();
		else if (atCmd.equalsIgnoreCase("AT+CMGF=?\r"))
		{
			responseAtCmd("+CMGF: (0)");
			responseOK();
		}
		else if (atCmd.equalsIgnoreCase("AT+CMGF=0\r")) 
		{
			responseOK();
		}
		else if (atCmd.contains("AT+CMGL=")) {
			try {
				// Takes the text between '=' and the final carriage return, e.g. "AT+CMGL=4\r"
				// gives 4; on a non-number stat keeps its old value and only ERROR is sent.
				stat = Integer.parseInt(atCmd.substring(atCmd.indexOf("=") + 1,
						atCmd.length() - 1));
			} catch (NumberFormatException e) {
				responseError();
				return;
			}
			handleReadSms();
			responseOK();
		} else if (atCmd.contains("AT+CMGR=")) {
			int index;
			try {
				// The index is the SMS _id; readSmsWithIndex sends OK or ERROR itself, so no reply
				// follows here.
				index = Integer.parseInt(atCmd.substring(atCmd.indexOf("=") + 1,
						atCmd.length() - 1));
			} catch (NumberFormatException e) {
				responseError();
				return;
			}
			readSmsWithIndex(index);
		} else if (atCmd.contains("AT+CMGS=")) {
			// The prompt has no trailing line break, unlike every other reply.
			responseAt("\r\n> ");
			sending = true;
		}
		else {
			responseError();
		}
	}
	
	void responseOK() {
		responseAtCmd("OK");
	}
	
	void responseError() {
		responseAtCmd("ERROR");
	}
	
	void responseAtCmd(String atCmd) {
		responseAt("\r\n" + atCmd + "\r\n");
	}

	void responseAt(String atString) {
		byte[] at = null;
		try {
			// Replies go out as UTF-8 bytes in the obj of a message whose what stays 0.
			at = atString.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.obj = at;
		outHandler.sendMessage(msg);
	}
	
	void handleReadSms() {
		String where = null;
		String[] whereArgs = null;
		Uri uri;
		
		// Status 0 selects unread inbox rows, 1 read inbox rows, 2 drafts, 3 sent, and 4 or any
		// other value all messages.
		switch (stat)
		{
		case 0:
			where = "read=?";
			whereArgs = new String[] {"0"};
			uri = Uri.parse(SMS_URI_INBOX);
			break;
		case 1:
			where = "read=?";
			whereArgs = new String[] {"1"};
			uri = Uri.parse(SMS_URI_INBOX);
			break;
		case 2:
			uri = Uri.parse(SMS_URI_DRAFT);
			break;
		case 3:
			uri = Uri.parse(SMS_URI_SEND);
			break;
		case 4:
			uri = Uri.parse(SMS_URI_ALL);
			break;
		default:
			uri = Uri.parse(SMS_URI_ALL);
			break;
		}
		
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(uri, new String[] { "_id", "address", "body",
				"read", "type", "date" }, where, whereArgs, "_id desc");
		// Rows come newest _id first and each is written through buildPdu as +CMGL lines; the
		// caller sends the final OK even when nothing matched.
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Log.i("midware",
							new StringBuilder()
									.append(c.getColumnIndex("address"))
									.append(" ")
									.append(c.getColumnIndex("body"))
									.toString());
					String address = c.getString(c.getColumnIndex("address"));
					String contact = c.getString(c.getColumnIndex("body"));
					long index = c.getLong(c.getColumnIndex("_id"));
					Log.i("midware", address + contact);
					int type = c.getInt(c.getColumnIndex("type"));
					int read = c.getInt(c.getColumnIndex("read"));
					String date = c.getString(c.getColumnIndex("date"));
					buildPdu(address, contact, index, type, read, date, true);
				} while (c.moveToNext());
				
			}
		}
		if (c != null)
			c.close();
	}
	
	void readSmsWithIndex(int k) {
		String where = "_id=?";
		String[] whereArgs = new String[]{String.valueOf(k)};
		// Only inbox rows are found; a match sends the PDU then OK, no match sends ERROR, and a
		// null cursor sends no reply.
		Uri uri = Uri.parse(SMS_URI_INBOX);
		
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(uri, new String[] { "_id", "address", "body",
				"read", "type", "date" }, where, whereArgs, "_id desc");
		if (c != null) {
			if (c.moveToFirst()) {
				String address = c.getString(c.getColumnIndex("address"));
				String contact = c.getString(c.getColumnIndex("body"));
				Log.i("midware", address + contact);
				int type = c.getInt(c.getColumnIndex("type"));
				int read = c.getInt(c.getColumnIndex("read"));
				String date = c.getString(c.getColumnIndex("date"));
				buildPdu(address, contact, k, type, read, date, false);
				responseOK();
			}
			else
			{
				responseError();
			}
		}
		if (c != null)
			c.close();
	}
	
	void buildPdu(String address, String contact, long index,
			int type, int read, String date, boolean list) 
	{
		String tmp = "00";
		// Inbox rows (type 1) get one header and timestamp form; every other type gets the other
		// header and the fixed "A7" field.
		if (type == 1)
			tmp += "24";
		else
			tmp += "1100";
		
		String fix = "81";
		// Needs a non-empty address; the length field counts digits after spaces and a leading '+'
		// are removed, and the '+' switches the type byte to "91".
		String from = address.replace(" ", "");
		if (from.charAt(0) == '+') {
			from = from.substring(1);
			fix = "91";
		}
		tmp += String.format("%02X", from.length());
		tmp += fix;
		// address digits as swapped semi-octets, padded with F
		for (int i = 0; i < from.length(); i += 2) {
			if (i + 1 == from.length())
				tmp += 'F';
			else
				tmp += from.charAt(i + 1);
			tmp += from.charAt(i);
		}
		tmp += "00";
		tmp += "08";
		
		if (type == 1)
		{
			// The date column holds epoch milliseconds; the twelve digits are swapped in pairs
			// like the address, "12" becoming "21", and followed by a "00" zone.
			Date dt=new Date(Long.parseLong(date));
			String dateNow=new SimpleDateFormat("yyMMddHHmmss").format(dt);
			for (int i = 0; i < dateNow.length(); i+=2)
			{
				tmp += dateNow.charAt(i+1);
				tmp += dateNow.charAt(i);
			}
			tmp += "00";
		}
		else
		{
			tmp += "A7";
		}
		
		int stat_tmp = stat;
		// For status 4 each row reports its own status: unread inbox 0, read inbox 1, anything
		// else 3.
		if (stat == 4) {
			if (type == 1) {
				if (read == 0)
					stat_tmp = 0;
				else
					stat_tmp = 1;
			} else {
				stat_tmp = 3;
			}
		}
		
		byte[] buf = null;
		try {
			// UTF-16 big-endian with no byte-order mark, two bytes per character, matching the
			// "08" data coding byte.
			buf = contact.getBytes("UnicodeBigUnmarked");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// user data is sent in parts of at most 140 bytes
		int count = 0;
		int len = 140;
		while (count < buf.length)
		{
			if (count+140 <= buf.length)
				len = 140;
			else
				len = buf.length - count;
			
			String msg = "";
			for (int i = 0; i < len; ++i)
			{
				msg += String.format("%02X", buf[count+i]);
			}
			msg = String.format("%02X", len) + msg;
			Log.i("midware", msg);
			
			String at = tmp + msg;
			if (list)
				responseAtCmd(String.format("+CMGL: %d,%d,,%d", index,
					stat_tmp, (at.length() - 2) / 2));
			else
				responseAtCmd(String.format("+CMGR: %d,,%d", stat_tmp,  (at.length() - 2) / 2));
			responseAtCmd(at);
			count += len;
		}
	}
	
	private void handlePdu(String pdu) {
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
		Log.i("midware", pdu);
		// Drops the last character of the line, the terminator after the hex data.
		pdu = pdu.substring(0, pdu.length() - 1);
		int off = 2;
		if (pdu.startsWith("00") == false) {
			// A non-zero first byte gives the length of the service-centre field, e.g. "07" moves
			// off to 16 so it points at the first octet after that field.
			off += Integer.parseInt(pdu.substring(0,2), 16) * 2;
		}
		// replace the submit header and message reference so the PDU parses as a delivered message
		pdu = pdu.substring(0, off) + "04" + pdu.substring(off + 4);
		// Read this way, the destination address comes back as the originating address, which is
		// where the body is sent.
		SmsMessage msgs = SmsMessage.createFromPdu(hexStringToByteArray(pdu));
		if (msgs != null) {
			SmsManager sm = SmsManager.getDefault();
			sm.sendTextMessage(msgs.getOriginatingAddress(), null,
					msgs.getMessageBody(), pi, null);
		}
	}

	/**
	 * Needs an even-length string of hex digits; "0A1F" gives bytes 0x0A and 0x1F, an odd length
	 * fails on the last charAt and a non-hex character makes toByte throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((toByte(s.charAt(i)) << 4) + toByte(s
					.charAt(i + 1)));
		}
		return data;
	}

	private static int toByte(char c) {
		byte b;
		if (c >= '0' && c <= '9') {
			b = (byte) (c - '0');
		} else if (c >= 'A' && c <= 'F') {
			b = (byte) (c - 'A' + 10);
		} else if (c >= 'a' && c <= 'f') {
			b = (byte) (c - 'a' + 10);
		} else {
			throw new RuntimeException("Invalid hex char '" + c + "'");
		}
		return b;
	}
}
