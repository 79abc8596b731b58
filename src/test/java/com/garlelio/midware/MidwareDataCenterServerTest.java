/*
 * Starts the SPP server, lets a CarKit connect, sends bytes out with setOutputData and has the
 * peer write back, then compares the handler's record of that exchange.
 */
package com.garlelio.midware;

import static org.junit.Assert.assertEquals;

import com.garlelio.stubs.CarKit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MidwareDataCenter's server role as a caller uses it, with a car kit as the connecting peer. */
@RunWith(RobolectricTestRunner.class)
public class MidwareDataCenterServerTest {
	CarKit peer = new CarKit();

	@After
	public void dropCarKit() throws Exception {
		peer.drop();
		peer.take(0);
	}

	@Test
	public void aConnectedPeerAndTheCallerExchangeData() throws Exception {
		final List<String> got = new ArrayList<String>();
		MidwareDataCenter center = new MidwareDataCenter();
		// Each Message is flattened to what/arg1, plus the first arg1 bytes of obj as text for
		// server data, so the whole sequence compares as one list.
		center.setInterfaceHandle(msg -> got.add(msg.what + "/" + msg.arg1 + (msg.what
				== MidwareDataCenter.MSG_SERVER_DATA ? "/" + new String((byte[]) msg.obj, 0, msg.arg1) : "")));
		center.startSppServer(MidwareProfileName.SPP_SERVER, MidwareProfileUUID.SPP_UUID);
		peer.connect();
		center.setOutputData(null, "hello\r\n".getBytes());
		assertEquals(Arrays.asList("hello"), peer.take(500));
		peer.write("ping");
		peer.take(500);
		// Outgoing data adds no entry, and the incoming four bytes arrive with what 1.
		assertEquals(Arrays.asList("0/" + MidwareDataCenter.SPP_SERVER_START_SUCCESS,
				"0/" + MidwareDataCenter.SPP_SERVER_CONNECT, "1/4/ping"), got);
	}
}
