package com.garlelio.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for one of the Bluetooth speakers the app drives (BT3511, BT3512, L2300, L2600, L2500,
 * I2910): a device, not rebuilt. It has an address and a 16-character name ending in its model
 * code, is found by discovery, can be paired, accepts the app's SPP link (MidwareSPPClient) on a
 * socket of its own (ShadowSpeakerDevice, ShadowSpeakerSocket) and keeps the link alive with a
 * peer thread that reads the app's packets and answers them from the speaker's own state:
 * a command {0x01, function, length, payload...} comes back with 0x00 first (volume, treble and
 * bass are not reported); A2DP {0x0F,0x01,0x00} answers {0x0F,0x01,0x01,r} (r 0x00 connected,
 * 0x01 already connected, 0x02 failed) and {0x0F,0x02,0x00} answers {0x0F,0x02,0x01,0x00}.
 * It can refuse a connect and drop the link. Every packet it got is kept in a log.
 */
public class StandInSpeaker {
	/** Model codes (the last two characters of the name) and the models they stand for. */
	public static final String[][] MODELS = { { "S1", "BT3511" }, { "S2", "BT3512" },
			{ "L1", "L2300" }, { "L2", "L2600" }, { "L3", "L2500" }, { "I1", "I2910" } };

	// 可被发现的音箱 (within reach), by address
	private static final Map<String, StandInSpeaker> reach = new LinkedHashMap<String, StandInSpeaker>();
	private static volatile Object idleWatch;

	public final String address;
	public final String name;

	// 音箱自身状态
	public volatile boolean light = false;
	public volatile int lightGrade = 5;
	public volatile boolean power = false;
	public volatile int volume = 10, treble = 5, bass = 5;
	public volatile boolean vb = false, vs = false;
	public volatile int eq = 0x07;
	public volatile int source = 0x01;
	public volatile int sourceAction = 0x01;
	public volatile boolean a2dp = false;

	private volatile boolean refuseNext = false;
	private volatile boolean a2dpFail = false;
	private final List<byte[]> log = new ArrayList<byte[]>();
	private volatile BluetoothSocket socket;
	private volatile Thread peer;
	private volatile InputStream fromApp;
	private volatile boolean busy;// a packet read, its answer not yet written
	/** The socket the app made last for this speaker (ShadowSpeakerDevice). */
	volatile ShadowSpeakerSocket lastSocket;

	/** A speaker of a model ("BT3511" or its code "S1"), named model + spaces + code. */
	public StandInSpeaker(String address, String model) {
		this(address, model, null);
	}

	/** A speaker with any Bluetooth name, as the name rules need; model is then ignored. */
	public StandInSpeaker(String address, String model, String name) {
		this.address = address;
		if (name == null) {
			String[] m = model(model);
			name = String.format("%-14s%s", m[1], m[0]);
		}
		this.name = name;
	}

	/** { code, model } for a code or a model name, or null. */
	public static String[] model(String codeOrModel) {
		for (String[] m : MODELS) {
			if (m[0].equalsIgnoreCase(codeOrModel) || m[1].equalsIgnoreCase(codeOrModel))
				return m;
		}
		return null;
	}

	/** Puts the speaker within the phone's reach: named, found by the next discovery. */
	public StandInSpeaker comeIntoReach() {
		synchronized (reach) {
			reach.put(address, this);
		}
		((ShadowBluetoothDevice) Shadow.extract(device())).setName(name);
		return this;
	}

	/** The speaker within reach at this address, or null. */
	public static StandInSpeaker at(String address) {
		synchronized (reach) {
			return reach.get(address);
		}
	}

	/** The speaker within reach with this address or model (code or model name), or null. */
	public static StandInSpeaker find(String addrOrModel) {
		for (StandInSpeaker s : inReach()) {
			String[] m = model(addrOrModel);
			if (s.address.equalsIgnoreCase(addrOrModel) || (m != null && s.name.endsWith(m[0])))
				return s;
		}
		return null;
	}

	public static Collection<StandInSpeaker> inReach() {
		synchronized (reach) {
			return new ArrayList<StandInSpeaker>(reach.values());
		}
	}

	/** Drops every link and leaves no speaker within reach (tests call it before each test). */
	public static void clearAll() {
		for (StandInSpeaker s : inReach())
			s.drop();
		synchronized (reach) {
			reach.clear();
		}
		idleWatch = null;
	}

	public BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	/**
	 * The host's part of discovery (CarKit.ServerSockets calls it when the app starts discovery):
	 * the phone reports each speaker within reach (ACTION_FOUND), then ACTION_DISCOVERY_FINISHED.
	 */
	public static void discoveryStarted() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				answerDiscovery();
			}
		});
	}

	/**
	 * A link changes (a socket made or closed): once the main looper has nothing left to do, it
	 * waits a moment for the speakers' and the app's link threads, as the radio takes its time.
	 */
	static void wake() {
		if (idleWatch == null) {
			final Object me = new Object();
			idleWatch = me;
			Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				public boolean queueIdle() {
					for (int i = 0; i < 2000 && idleWatch == me && !settled(); i++) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							break;
						}
					}
					return idleWatch == me;
				}
			});
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
			}
		});
	}

	/** No link thread has work left: each has posted what it read and waits, or has ended. */
	static boolean settled() {
		for (StandInSpeaker s : inReach()) {
			ShadowSpeakerSocket k = s.lastSocket;
			Thread p = s.peer;
			if (k != null && !k.settled())
				return false;
			if (p != null && p.isAlive() && (s.busy || !waiting(p) || available(s.fromApp) > 0))
				return false;
		}
		return true;
	}

	static boolean waiting(Thread t) {
		Thread.State st = t.getState();
		return st == Thread.State.WAITING || st == Thread.State.TIMED_WAITING;
	}

	static int available(InputStream in) {
		try {
			return in == null ? 0 : in.available();
		} catch (IOException e) {
			return 0;
		}
	}

	/** Reports the speakers within reach if the app is discovering; true if it was. */
	public static boolean answerDiscovery() {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		if (a == null || !a.isEnabled() || !a.isDiscovering())
			return false;
		a.cancelDiscovery();
		Context c = RuntimeEnvironment.getApplication();
		for (StandInSpeaker s : inReach()) {
			Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
			i.putExtra(BluetoothDevice.EXTRA_DEVICE, s.device());
			i.putExtra(BluetoothDevice.EXTRA_NAME, s.name);
			c.sendBroadcast(i);
		}
		c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}

	// ---------------- pairing ----------------

	public boolean isBonded() {
		return device().getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/** Pairs the phone with this speaker, as the phone's settings do. */
	public void bond() {
		setBond(true);
	}

	/** The phone's side of (un)pairing: bond state, the bonded set and ACTION_BOND_STATE_CHANGED. */
	void setBond(boolean bonded) {
		BluetoothDevice d = device();
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter sa = Shadow.extract(a);
		Set<BluetoothDevice> set = new HashSet<BluetoothDevice>();
		if (a.getBondedDevices() != null)
			set.addAll(a.getBondedDevices());
		int state = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
		int prev = d.getBondState();
		if (bonded)
			set.add(d);
		else
			set.remove(d);
		sa.setBondedDevices(set);
		((ShadowBluetoothDevice) Shadow.extract(d)).setBondState(state);
		Intent i = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		i.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
		i.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
		i.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, prev);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	// ---------------- the SPP link ----------------

	/** The next connect is refused (the app's connect() throws). */
	public void refuseNextConnect() {
		refuseNext = true;
	}

	/** While set, A2DP connect answers failure (0x02). */
	public void failA2dp(boolean fail) {
		a2dpFail = fail;
	}

	public boolean isLinked() {
		Thread p = peer;
		return p != null && p.isAlive();
	}

	/** The speaker ends the link (powered down, out of range). */
	public void drop() {
		BluetoothSocket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		Thread p = peer;
		if (p != null) {
			try {
				p.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Called by ShadowSpeakerSocket when either side closes the link's socket. */
	void hangUp(BluetoothSocket s) {
		Thread p = peer;
		if (s == socket && p != null)
			p.interrupt();
	}

	/** Called by ShadowSpeakerSocket when the app connects; false refuses. */
	boolean answerConnect() {
		if (refuseNext) {
			refuseNext = false;
			return false;
		}
		return !isLinked();
	}

	/** Called by ShadowSpeakerSocket once the app's socket is connected: starts the peer. */
	void accept(final BluetoothSocket s, final InputStream fromApp, final OutputStream toApp,
			final InputStream appIn) {
		socket = s;
		this.fromApp = fromApp;
		Thread t = new Thread("speaker " + address) {
			public void run() {
				DataInputStream in = new DataInputStream(fromApp);
				try {
					while (!isInterrupted() && s.isConnected()) {
						// 应用写入后不 flush, 管道要一秒后才唤醒读者: 先等数据到
						while (fromApp.available() == 0 && s.isConnected())
							Thread.sleep(2);
						byte[] head = new byte[3];
						in.readFully(head);
						busy = true;
						byte[] p = new byte[3 + (head[2] & 0xFF)];
						System.arraycopy(head, 0, p, 0, 3);
						in.readFully(p, 3, p.length - 3);
						synchronized (log) {
							log.add(p);
						}
						byte[] answer = answer(p);
						if (answer != null) {
							// 上一个回包被读走后再发, 两个回包不会粘在一起
							for (int i = 0; i < 200 && appIn.available() > 0; i++)
								Thread.sleep(5);
							toApp.write(answer);
							toApp.flush();
						}
						busy = false;
					}
				} catch (Exception e) {
					// link closed by either side
				}
			}
		};
		t.setDaemon(true);
		peer = t;
		t.start();
	}

	/** Applies one packet to the speaker's state and returns its report, or null. */
	byte[] answer(byte[] p) {
		int fn = p[1];
		if (p[0] == 0x0F) {
			if (fn == 0x01) {
				int r;
				if (a2dpFail) {
					r = 0x02;
				} else if (a2dp) {
					r = 0x01;
				} else {
					a2dp = true;
					r = 0x00;
				}
				return new byte[] { 0x0F, 0x01, 0x01, (byte) r };
			}
			if (fn == 0x02) {
				a2dp = false;
				return new byte[] { 0x0F, 0x02, 0x01, 0x00 };
			}
			return null;
		}
		if (p[0] != 0x01 || p.length < 4)
			return null;
		int v = p[3] & 0xFF;
		byte[] r = p.clone();
		r[0] = 0x00;
		switch (fn) {
		case 0x01:
			light = v == 0x00;
			r[3] = (byte) (light ? 0x00 : 0xFF);
			break;
		case 0x02:
			lightGrade = v;
			r[3] = (byte) lightGrade;
			break;
		case 0x03:
			power = v == 0x00;
			r[3] = (byte) (power ? 0x00 : 0xFF);
			break;
		case 0x04:
			volume += v == 0x00 ? 1 : -1;
			return null;
		case 0x05:
			vb = v == 0x00;
			r[3] = (byte) (vb ? 0x00 : 0xFF);
			break;
		case 0x06:
			vs = v == 0x00;
			r[3] = (byte) (vs ? 0x00 : 0xFF);
			break;
		case 0x07:
			eq = v;
			r[3] = (byte) eq;
			break;
		case 0x08:
			source = v;
			r[3] = (byte) source;
			if (p.length > 4) {
				sourceAction = p[4] & 0xFF;
				r[4] = (byte) sourceAction;
			}
			break;
		case 0x09:
			treble += v == 0x00 ? 1 : -1;
			return null;
		case 0x0A:
			bass += v == 0x00 ? 1 : -1;
			return null;
		}
		return r;
	}

	/** The packets the speaker got, oldest first. */
	public List<byte[]> received() {
		synchronized (log) {
			return new ArrayList<byte[]>(log);
		}
	}

	public static String hex(byte[] p) {
		StringBuilder b = new StringBuilder();
		for (byte x : p)
			b.append(b.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xFF));
		return b.toString();
	}

	public String toString() {
		return address + " \"" + name + "\" " + (isLinked() ? "linked" : "not linked")
				+ (isBonded() ? ", bonded" : "") + (a2dp ? ", A2DP" : "") + (a2dpFail ? ", A2DP fails" : "")
				+ ", power " + (power ? "on" : "off") + ", light " + (light ? "on" : "off") + " grade "
				+ lightGrade + ", volume " + volume + ", treble " + treble + ", bass " + bass
				+ ", source " + source + ", eq " + eq + (vb ? ", VB" : "") + (vs ? ", VS" : "")
				+ ", " + received().size() + " packets";
	}
}
