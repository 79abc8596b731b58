/*
 * Each NFC call of MidwareDataCenter answers with one Message to the handler passed to nfcInit. So
 * each test makes a call and then takes the next answer with answer(), which pumps the main looper
 * for up to 5 seconds. The tests pin down three rules. Auth needs a successful init. A block can
 * be read or written only once its sector is authenticated. A call made while another is still
 * running gets no answer at all.
 */
package com.garlelio.midware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garlelio.stubs.MifareCard;
import com.garlelio.stubs.ShadowTagTechnology;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The four MIFARE Classic calls of MidwareDataCenter against a stand-in 1K card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagTechnology.class)
public class MidwareNfcTest {
	/**
	 * In these tests this key is accepted for sectors 0, 1 and 2 with either key type, while a
	 * different key fails auth.
	 */
	static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };
	final List<Message> got = new ArrayList<Message>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies the message, because the looper recycles the original once
			// handleMessage returns.
			got.add(Message.obtain(msg));
		}
	};
	MifareCard card;

	@Before
	public void setUp() {
		card = new MifareCard();
	}

	static Intent tap(Tag tag) {
		Intent i = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		if (tag != null)
			i.putExtra(NfcAdapter.EXTRA_TAG, tag);
		return i;
	}

	/** Idles the main looper until the worker thread's answer arrives. */
	Message answer() {
		long end = System.currentTimeMillis() + 5000;
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (got.isEmpty())
				((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
		}
		assertTrue("no answer", !got.isEmpty());
		return got.remove(0);
	}

	void init() {
		MidwareDataCenter.nfcInit(tap(card.tag()), handler);
		assertEquals(MidwareDataCenter.NFC_MSG_INIT_OK, answer().what);
	}

	void auth(int sector, byte[] key, boolean keyA, int expected) {
		MidwareDataCenter.nfcAuthSector(sector, key, keyA);
		assertEquals(expected, answer().what);
	}

	@Test
	public void initAcceptsOnlyIntentWithMifareClassicTag() {
		init();
		MidwareDataCenter.nfcInit(tap(null), handler);
		assertEquals(MidwareDataCenter.NFC_MSG_INIT_FAIL, answer().what);
		MidwareDataCenter.nfcInit(tap(MifareCard.otherTag()), handler);
		assertEquals(MidwareDataCenter.NFC_MSG_INIT_FAIL, answer().what);
	}

	@Test
	public void authSucceedsOnlyWithRightKeyAfterInit() {
		// Failing init first means the auth below runs after a failed init, whatever an earlier
		// test left in MidwareDataCenter's static state.
		MidwareDataCenter.nfcInit(tap(MifareCard.otherTag()), handler);
		assertEquals(MidwareDataCenter.NFC_MSG_INIT_FAIL, answer().what);
		auth(1, KEY, true, MidwareDataCenter.NFC_MSG_AUTH_FAIL);
		init();
		auth(1, KEY, true, MidwareDataCenter.NFC_MSG_AUTH_OK);
		auth(1, KEY, false, MidwareDataCenter.NFC_MSG_AUTH_OK);
		auth(1, new byte[] { 1, 2, 3, 4, 5, 6 }, true, MidwareDataCenter.NFC_MSG_AUTH_FAIL);
	}

	@Test
	public void readGivesBlockOfAuthenticatedSectorOnly() {
		init();
		auth(0, KEY, true, MidwareDataCenter.NFC_MSG_AUTH_OK);
		MidwareDataCenter.nfcReadBlock(0);
		Message m = answer();
		assertEquals(MidwareDataCenter.NFC_MSG_READ_OK, m.what);
		assertEquals(16, ((byte[]) m.obj).length);
		assertArrayEquals(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D }, Arrays.copyOf((byte[]) m.obj, 4));
		// A 1K card has four blocks per sector, so block 4 is the first block of sector 1, which
		// was not authenticated.
		MidwareDataCenter.nfcReadBlock(4);
		assertEquals(MidwareDataCenter.NFC_MSG_READ_FAIL, answer().what);
	}

	@Test
	public void writtenBlockReadsBackAndUnauthenticatedWriteFails() {
		byte[] data = new byte[16];
		for (int i = 0; i < 16; i++)
			data[i] = (byte) (0x30 + i);
		init();
		auth(2, KEY, false, MidwareDataCenter.NFC_MSG_AUTH_OK);
		// Block 9 is in sector 2 (9 / 4 = 2), which is authenticated; block 12 is in sector 3, so
		// the later write to it fails.
		MidwareDataCenter.nfcWriteBlock(9, data);
		assertEquals(MidwareDataCenter.NFC_MSG_WRITE_OK, answer().what);
		MidwareDataCenter.nfcReadBlock(9);
		Message m = answer();
		assertEquals(MidwareDataCenter.NFC_MSG_READ_OK, m.what);
		assertArrayEquals(data, (byte[]) m.obj);
		MidwareDataCenter.nfcWriteBlock(12, data);
		assertEquals(MidwareDataCenter.NFC_MSG_WRITE_FAIL, answer().what);
	}

	@Test
	public void callWhileBusySendsNothing() {
		init();
		auth(0, KEY, true, MidwareDataCenter.NFC_MSG_AUTH_OK);
		card.hold(true);
		MidwareDataCenter.nfcReadBlock(0);
		MidwareDataCenter.nfcWriteBlock(1, new byte[16]);
		MidwareDataCenter.nfcAuthSector(0, KEY, true);
		// With the card held, the read stays in progress, so this write, auth and init are all
		// made while it is busy. The idle shows that none of them is answered.
		MidwareDataCenter.nfcInit(tap(null), handler);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
		card.hold(false);
		assertEquals(MidwareDataCenter.NFC_MSG_READ_OK, answer().what);
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the card yields only the read's answer. The three dropped calls are not
		// queued, or a second answer would appear here.
		assertTrue(got.isEmpty());
	}
}
