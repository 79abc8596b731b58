/*
 * Runs MidwareService the way the app reaches it. setUp registers SmsStore as the sms provider,
 * sends the Bluetooth-on broadcast so MidwareStateReceiver starts the service, and connects a
 * CarKit; each test then speaks AT commands through the peer. Messages are inserted with sms(),
 * and listings are checked against the PDUs built by hand in the constants below.
 */
package com.garlelio.midware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.garlelio.stubs.CarKit;
import com.garlelio.stubs.SmsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.GregorianCalendar;

/** MidwareService as MidwareStateReceiver starts it when Bluetooth turns on, with a car kit connected. */
@RunWith(RobolectricTestRunner.class)
public class MidwareServiceTest {
	// PDUs worked out by hand. Inbox: SMS-DELIVER (24), sender, PID 00, DCS 08 (UCS2), time stamp as
	// swapped semi-octets and zone 00, length, text. Sent and drafts: SMS-SUBMIT (11, reference 00),
	// recipient, 00, 08, relative validity A7, length, text.
	// "+8613912345678": 13 digits, international (91), last digit padded with F; 2024-03-15 14:05:09
	// gives 42 30 51 41 50 90; "Hi 你好" in UCS2 is 10 octets.
	static final String A = "00240D91683119325476F8000842305141509000" + "0A0048006900204F60597D";
	// "10086": 5 digits, unknown type (81); 2024-12-31 23:59:58; "OK".
	static final String B_HEAD = "002405810180F60008422113329585" + "00";
	/**
	 * B_HEAD is everything before the user-data length, so aBodyOver140OctetsIsListedInParts can
	 * reuse it with other lengths.
	 */
	static final String B = B_HEAD + "04004F004B";
	// sent to "1234" (even digits), "Yo"
	static final String C = "00110004812143" + "0008A7" + "040059006F";
	// draft to "+123": 3 digits, international
	static final String D = "001100039121F3" + "0008A7" + "020064";

	Application app;
	CarKit peer = new CarKit();

	@Before
	public void bluetoothOnAndCarKitConnects() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		// Bluetooth has to be on before peer.connect, because the service that answers the car kit
		// is started by this broadcast.
		bluetooth(BluetoothAdapter.STATE_ON);
		peer.connect();
	}

	@After
	public void dropCarKit() throws Exception {
		peer.drop();
		peer.take(0);
		System.clearProperty("robolectric.bindRealServices");
	}

	void bluetooth(int state) {
		// The adapter's state is set to match the broadcast before sending it, so code that asks
		// the adapter agrees with the extra.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
				BluetoothAdapter.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	long sms(String folder, int read, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("read", read);
		v.put("date", date);
		// The folder in the URI picks inbox, sent or draft, and the row id taken from the returned
		// URI is the index that +CMTI later reports.
		Uri uri = app.getContentResolver().insert(Uri.parse("content://sms/" + folder), v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	static long time(int y, int mo, int d, int h, int mi, int s) {
		// GregorianCalendar counts months from 0, hence mo - 1, and it works in the default time
		// zone.
		return new GregorianCalendar(y, mo - 1, d, h, mi, s).getTimeInMillis();
	}

	@Test
	public void bluetoothOnServesTheCarKitAndOffStopsTheService() throws Exception {
		assertEquals(Arrays.asList("OK"), peer.command("AT"));
		bluetooth(BluetoothAdapter.STATE_OFF);
		assertEquals(MidwareService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void destroyingTheServiceEndsTheLinkAndTheSmsAnnouncements() throws Exception {
		// The first connection is dropped so the peer reconnects to this second service.
		// Destroying that service must then leave AT unanswered and its SMS receiver unregistered.
		peer.drop();
		ServiceController<MidwareService> service = Robolectric.buildService(MidwareService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		peer.connect();
		service.destroy();
		peer.write("AT\r");
		assertEquals(Arrays.asList(), peer.take(300));
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(MidwareService.SMS_RECEIVED_ACTION))
				.contains(service.get().receiver));
	}

	@Test
	public void settingsAndQueriesAnswer() throws Exception {
		for (String ok : new String[] { "AT", "ATE0", "AT+CNMI=2,1,0,0,0", "AT+CMGF=0",
				"AT+CSCS=\"UCS2\"", "AT+CPMS=\"ME\"" })
			assertEquals(ok, Arrays.asList("OK"), peer.command(ok));
		assertEquals(Arrays.asList("LANWIS", "OK"), peer.command("AT+CGMI"));
		assertEquals(Arrays.asList("+CSCS: (\"UCS2\")", "OK"), peer.command("AT+CSCS=?"));
		assertEquals(Arrays.asList("+CMGF: (0)", "OK"), peer.command("AT+CMGF=?"));
		assertEquals(Arrays.asList("ERROR"), peer.command("AT+CPMS=\"SM\""));
		assertEquals(Arrays.asList("ERROR"), peer.command("AT+CBC"));
		// Listing accepts only a numeric state, and reading accepts only a numeric index.
		assertEquals(Arrays.asList("ERROR"), peer.command("AT+CMGL=\"ALL\""));
		assertEquals(Arrays.asList("ERROR"), peer.command("AT+CMGR=one"));
	}

	@Test
	public void listsMessagesByStateWithTheirPdus() throws Exception {
		sms("inbox", 0, "+8613912345678", "Hi 你好", time(2024, 3, 15, 14, 5, 9));
		sms("inbox", 1, "10086", "OK", time(2024, 12, 31, 23, 59, 58));
		sms("sent", 1, "1234", "Yo", time(2024, 1, 1, 8, 0, 0));
		sms("draft", 1, "+123", "d", time(2024, 1, 1, 9, 0, 0));
		// Each header gives the index, the state, an empty alpha field and the length in octets,
		// not counting the leading 00 service-centre octet. For example, A is 62 hex digits, or 31
		// octets, so its length is 30. States are the standard +CMGL codes: 0 unread inbox, 1 read
		// inbox, 2 unsent draft, 3 sent and 4 all, which lists from the highest index down.
		assertEquals(Arrays.asList("+CMGL: 1,0,,30", A, "OK"), peer.command("AT+CMGL=0"));
		assertEquals(Arrays.asList("+CMGL: 2,1,,20", B, "OK"), peer.command("AT+CMGL=1"));
		assertEquals(Arrays.asList("+CMGL: 4,2,,12", D, "OK"), peer.command("AT+CMGL=2"));
		assertEquals(Arrays.asList("+CMGL: 3,3,,14", C, "OK"), peer.command("AT+CMGL=3"));
		assertEquals(Arrays.asList("+CMGL: 4,3,,12", D, "+CMGL: 3,3,,14", C, "+CMGL: 2,1,,20", B,
				"+CMGL: 1,0,,30", A, "OK"), peer.command("AT+CMGL=4"));
	}

	@Test
	public void aBodyOver140OctetsIsListedInParts() throws Exception {
		String body = new String(new char[71]).replace('\0', 'a');
		sms("inbox", 0, "10086", body, time(2024, 12, 31, 23, 59, 58));
		// 71 UCS2 characters make 142 octets, which is over 140, so the listing splits the body.
		// The first part carries 70 characters (0x8C = 140 octets, and 15 + 1 + 140 = 156 in its
		// header). The second carries the one character left (15 + 1 + 2 = 18). Both parts are
		// under index 1.
		String part1 = B_HEAD + "8C" + new String(new char[70]).replace("\0", "0061");
		assertEquals(Arrays.asList("+CMGL: 1,0,,156", part1, "+CMGL: 1,0,,18", B_HEAD + "020061",
				"OK"), peer.command("AT+CMGL=0"));
	}

	@Test
	public void readsAMessageByIndex() throws Exception {
		sms("inbox", 0, "+8613912345678", "Hi 你好", time(2024, 3, 15, 14, 5, 9));
		sms("inbox", 1, "10086", "OK", time(2024, 12, 31, 23, 59, 58));
		peer.command("AT+CMGL=1");
		// +CMGR gives the state, an empty alpha field and the length. Index 7 has no message, so
		// it gets ERROR.
		assertEquals(Arrays.asList("+CMGR: 1,,20", B, "OK"), peer.command("AT+CMGR=2"));
		assertEquals(Arrays.asList("ERROR"), peer.command("AT+CMGR=7"));
	}

	@Test
	public void sendsTheSubmittedPduAsAnSms() throws Exception {
		// SMS-SUBMIT with absolute validity (19), reference 00, the recipient of A, 00, 08, the
		// 7-octet validity time, then A's text: 31 octets after the empty service centre.
		String submit = "001900" + "0D91683119325476F8" + "0008" + "42305141509000"
				+ "0A0048006900204F60597D";
		// The service prompts for the PDU, and Ctrl-Z (0x1A) after it ends the input.
		assertEquals(Arrays.asList("> "), peer.command("AT+CMGS=31"));
		assertEquals(Arrays.asList("+CMGS: 2", "OK"), peer.send(submit + "\u001A"));
		// The service sends the decoded recipient and the UCS2 text through the text-message API.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals("+8613912345678", sent.getDestinationAddress());
		assertEquals("Hi 你好", sent.getText());
	}

	@Test
	public void aNewSmsIsAnnouncedWithTheNewestIndex() throws Exception {
		long now = System.currentTimeMillis();
		sms("inbox", 1, "10086", "old", now - 60000);
		long id = sms("inbox", 0, "+8613912345678", "new", now);
		sms("sent", 1, "1234", "later", now + 60000);
		app.sendBroadcast(new Intent(MidwareService.SMS_RECEIVED_ACTION));
		// The announced index is the newest inbox row. Neither the older read message nor the
		// later sent one is chosen.
		assertEquals(Arrays.asList("+CMTI: \"ME\"," + id), peer.take(500));
	}
}
