package com.garlelio.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for an RFCOMM socket to a StandInSpeaker (a Robolectric shadow of BluetoothSocket):
 * connect() reaches the speaker, which accepts or refuses; close() from either side ends the
 * app's blocking read, as a real socket does. Sockets not made for a speaker keep Robolectric's
 * behaviour. Use with ShadowSpeakerDevice.
 */
@Implements(BluetoothSocket.class)
public class ShadowSpeakerSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket realSocket;
	StandInSpeaker speaker;
	private volatile Thread reader;
	private volatile boolean closed;

	@Implementation
	protected void connect() throws IOException {
		if (speaker == null) {
			super.connect();
			return;
		}
		reader = Thread.currentThread();
		if (!speaker.answerConnect()) {
			super.close();
			throw new IOException("speaker " + speaker.address + " refused the connection");
		}
		super.connect();
		speaker.accept(realSocket, getOutputStreamSink(), getInputStreamFeeder(), getInputStream());
	}

	@Implementation
	protected void close() throws IOException {
		closed = true;
		super.close();
		if (speaker != null) {
			Thread r = reader;
			if (r != null)
				r.interrupt();
			speaker.hangUp(realSocket);
			StandInSpeaker.wake();
		}
	}

	/** The app's reader thread has ended, or, while the socket is open, waits with nothing left to read. */
	boolean settled() {
		Thread r = reader;
		return r != null && (!r.isAlive() || (!closed && StandInSpeaker.waiting(r) && StandInSpeaker.available(getInputStream()) == 0));
	}
}
