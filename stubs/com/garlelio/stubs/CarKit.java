package com.garlelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an SPP peer, a car kit: it connects to the phone's listening RFCOMM server socket,
 * sends AT command lines and reads the answers. Its link thread writes what it sends and drains what
 * the phone writes; when the link thread ends, the phone's read fails as on a lost link. The link
 * thread ends too when the phone closes its socket.
 */
public class CarKit {
	public static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Stand-in for the phone's Bluetooth stack on the server side: records the server socket that
	 * listenUsingRfcommWithServiceRecord returns; when Bluetooth goes off it closes that socket and
	 * the links of the car kits connected (src/test/resources/robolectric.properties names it).
	 */
	@Implements(BluetoothAdapter.class)
	public static class ServerSockets extends ShadowBluetoothAdapter {
		public static volatile BluetoothServerSocket last;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
				throws java.io.IOException {
			last = super.listenUsingRfcommWithServiceRecord(name, uuid);
			return last;
		}

		/** Discovery finds the stand-in speakers within reach (StandInSpeaker). */
		@Implementation
		@Override
		protected boolean startDiscovery() {
			boolean r = super.startDiscovery();
			StandInSpeaker.discoveryStarted();
			return r;
		}

		@Override
		public void setState(int state) {
			super.setState(state);
			if (state == BluetoothAdapter.STATE_ON)
				return;
			try {
				if (last != null)
					last.close();
			} catch (java.io.IOException e) {
				// already closed
			}
			last = null;
			for (CarKit kit : new ArrayList<CarKit>(LIVE))
				kit.drop();
		}
	}

	static final List<CarKit> LIVE = new ArrayList<CarKit>();
	final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
	final StringBuffer incoming = new StringBuffer();
	BluetoothSocket socket;
	Thread link;

	public boolean isConnected() {
		return link != null && link.isAlive();
	}

	/** Connects to the server socket the phone listens on last. */
	public void connect() throws Exception {
		if (isConnected())
			throw new IllegalStateException("already connected");
		if (ServerSockets.last == null)
			throw new IllegalStateException("no SPP server is listening");
		socket = shadowOf(ServerSockets.last).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		final OutputStream out = shadowOf(socket).getInputStreamFeeder();
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		link = new Thread("car kit") {
			@Override
			public void run() {
				try {
					while (!isInterrupted() && socket.isConnected()) {
						byte[] data = outgoing.poll(5, TimeUnit.MILLISECONDS);
						if (data != null) {
							out.write(data);
							out.flush(); // wakes the phone's read
						}
						while (in.available() > 0)
							incoming.append((char) in.read());
					}
				} catch (Exception e) {
					// the link is down
				}
			}
		};
		// waits for the phone's accept and the message it posts on it
		for (int i = 0; i < 400 && !socket.isConnected(); i++)
			Thread.sleep(5);
		link.start();
		LIVE.add(this);
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one command line (CR added) and returns the answer lines up to OK, ERROR or the "> " prompt. */
	public List<String> command(String line) throws Exception {
		return send(line + "\r");
	}

	/** Sends text as it is and returns the answer lines up to OK, ERROR or the "> " prompt. */
	public List<String> send(String text) throws Exception {
		write(text);
		for (int i = 0; i < 1000 && !answered(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return take(0);
	}

	/** Sends text as it is, without waiting. */
	public void write(String text) throws Exception {
		outgoing.add(text.getBytes("UTF-8"));
	}

	boolean answered() {
		String s = incoming.toString();
		return s.endsWith("\r\nOK\r\n") || s.endsWith("\r\nERROR\r\n") || s.endsWith("\r\n> ");
	}

	/** Idles the phone for ms, then returns (and forgets) the lines that have come. */
	public List<String> take(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		String s;
		synchronized (incoming) {
			s = incoming.toString();
			incoming.setLength(0);
		}
		List<String> lines = new ArrayList<String>();
		for (String line : s.split("\r\n"))
			if (line.length() > 0)
				lines.add(line);
		return lines;
	}

	/**
	 * Drops the link. The phone's read then fails as its pipe finds the writer gone; waking the
	 * reader makes that happen at once instead of after its one-second waits.
	 */
	public void drop() {
		LIVE.remove(this);
		if (link == null)
			return;
		link.interrupt();
		try {
			link.join();
			InputStream phoneIn = socket.getInputStream();
			for (int i = 0; i < 10; i++) {
				synchronized (phoneIn) {
					phoneIn.notifyAll();
				}
				Thread.sleep(5);
			}
		} catch (Exception e) {
			// the link is down
		}
		link = null;
	}
}
