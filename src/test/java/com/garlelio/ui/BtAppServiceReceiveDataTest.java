/*
 * Feeds hand-built packets straight into BtAppService.receiveData and checks the device fields and
 * broadcasts that follow. setUp creates the service, adds two connected speakers A and B to its
 * device list, and records every light or speaker state broadcast. receive clears that record
 * before each packet, so assertions see only that packet's broadcasts. Across the tests, a packet
 * changes only the device whose address it carries.
 */
package com.garlelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;

import com.garlelio.midware.MidwareClientData;
import com.garlelio.midware.MidwareDataCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** receiveData's rules for the speaker's state packets, on a service made as the app makes it. */
@RunWith(RobolectricTestRunner.class)
public class BtAppServiceReceiveDataTest {
	static final String A = "00:11:22:33:44:01";
	static final String B = "00:11:22:33:44:02";

	BtAppService service;
	BtDeviceData devA;
	BtDeviceData devB;
	final List<Intent> got = new ArrayList<Intent>();

	@Before
	public void setUp() {
		FreshProcess.reset();
		service = Robolectric.buildService(BtAppService.class).create().get();
		devA = addDev(A);
		devB = addDev(B);
		IntentFilter f = new IntentFilter();
		f.addAction(BtAppService.LIGHT_STATE_CHANGE);
		f.addAction(BtAppService.SPEAKER_STATE_CHANGE);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, f);
	}

	static BtDeviceData addDev(String addr) {
		BtDeviceData d = new BtDeviceData();
		BtDeviceData.initBtDevData(d, addr, "speaker", BtDeviceData.DEV_BT3511);
		d.connStatus = BtDeviceData.CONNECT;
		// addItem puts the record where receiveData looks devices up by address; a device that was
		// never added is the unknown-address case.
		BtAppService.addItem(d);
		return d;
	}

	/** Hands the packet to the service as MidwareSPPClient reads it: a 512-byte buffer, count in arg1. */
	void receive(String addr, int... bytes) {
		MidwareClientData cd = new MidwareClientData();
		cd.address = addr;
		// The buffer is full size with zeros past the packet, as the reader delivers it, so the
		// service has to go by arg1 and not by the array length.
		cd.data = new byte[MidwareDataCenter.BUFFER_SIZE];
		for (int i = 0; i < bytes.length; i++) {
			cd.data[i] = (byte) bytes[i];
		}
		Message msg = new Message();
		msg.what = MidwareDataCenter.MSG_CLIENT_DATA;
		msg.arg1 = bytes.length;
		msg.obj = cd;
		got.clear();
		service.receiveData(msg);
		// Idling delivers the broadcasts receiveData sent before got is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one broadcast of the last packet: its action, its address and its state extra. */
	void assertBroadcast(String action, String key, String value) {
		assertEquals(1, got.size());
		Intent i = got.get(0);
		assertEquals(action, i.getAction());
		assertEquals(A, i.getStringExtra("devAddr"));
		assertEquals(value, i.getStringExtra(key));
	}

	@Test
	public void packetFromUnknownAddressIsDropped() {
		receive("00:11:22:33:44:99", 0x00, 0x01, 0x01, 0x00);
		assertFalse(devA.light || devB.light || devA.speaker || devB.speaker);
		assertTrue(got.isEmpty());
	}

	@Test
	public void lightGradeOutsideOneToTenIsStoredAsFive() {
		// 1..10 is stored as sent, anything else as 5; the screens get the reported byte.
		int[][] grades = { { 1, 1 }, { 10, 10 }, { 0, 5 }, { 11, 5 } };
		for (int[] g : grades) {
			// Resetting to 3 each round shows that a stored 5 was written by this packet and not
			// left over from the previous round.
			devA.lightGrade = 3;
			receive(A, 0x00, 0x02, 0x01, g[0]);
			assertEquals(g[1], devA.lightGrade);
			assertEquals(1, got.size());
			assertEquals(BtAppService.LIGHT_STATE_CHANGE, got.get(0).getAction());
			// The broadcast carries the raw byte, so for 0 and 11 the screens see a value that
			// differs from the stored 5. The default of -2 tells a missing extra apart from a real
			// value.
			assertEquals((byte) g[0], got.get(0).getByteExtra("LightGrade", (byte) -2));
		}
		// B keeps the grade it was created with.
		assertEquals(6, devB.lightGrade);
	}

	@Test
	public void speakerOffResetsSourceEqAndModes() {
		devA.speaker = true;
		devA.audioSource = BtDeviceData.SOURCE_USB;
		devA.audioEq = BtDeviceData.AUDIO_MASTER_CLA;
		devA.masterEq = BtDeviceData.eqRock;
		devA.masterVb = devA.masterVs = true;
		devA.ipad_state = devA.usb_state = devA.fm_state = true;
		devB.speaker = true;
		devB.audioSource = BtDeviceData.SOURCE_FM;
		// Only A is targeted; B is set up with its speaker on and FM as source to show that it
		// stays untouched.
		receive(A, 0x00, 0x03, 0x01, 0xFF);
		assertFalse(devA.speaker);
		assertEquals(BtDeviceData.SOURCE_UNKNOWN, devA.audioSource);
		assertEquals(BtDeviceData.DEFAULT_VALUE, devA.audioEq);
		assertEquals(BtDeviceData.eqMusic, devA.masterEq);
		assertFalse(devA.masterVb || devA.masterVs);
		assertFalse(devA.ipad_state || devA.usb_state || devA.fm_state);
		// The speaker broadcast names A and gives its state as the text off.
		assertBroadcast(BtAppService.SPEAKER_STATE_CHANGE, "SpeakerOn", "off");
		assertTrue(devB.speaker);
		assertEquals(BtDeviceData.SOURCE_FM, devB.audioSource);
	}
}
