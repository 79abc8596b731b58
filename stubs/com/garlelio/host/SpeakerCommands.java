package com.garlelio.host;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.garlelio.midware.MidwareDataCenter;
import com.garlelio.midware.MidwareInterface;
import com.garlelio.midware.MidwareProfileName;
import com.garlelio.midware.MidwareProfileUUID;
import com.garlelio.music.R;
import com.garlelio.ui.BtAppUtils;
import com.garlelio.stubs.StandInSpeaker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in host commands for the speakers around the phone (StandInSpeaker) and for the user's
 * finger on the search screen's wheel (BtWheelGallery). The start puts one speaker of each of the
 * six models within reach, at fixed addresses.
 */
public class SpeakerCommands implements HostCommands {
	public static final String[] START = { "00:11:22:33:44:01", "BT3511", "00:11:22:33:44:02", "BT3512",
			"00:11:22:33:44:03", "L2300", "00:11:22:33:44:04", "L2600", "00:11:22:33:44:05", "L2500",
			"00:11:22:33:44:06", "I2910" };

	/** The start puts the six speakers within reach (AndroidHost's class is also loaded outside Robolectric). */
	public SpeakerCommands() {
		if (RuntimeEnvironment.getApplication() != null)
			start();
	}

	/** Puts the six start speakers within reach. */
	public static void start() {
		StandInSpeaker.clearAll();
		for (int i = 0; i < START.length; i += 2)
			new StandInSpeaker(START[i], START[i + 1]).comeIntoReach();
	}

	public String help() {
		return "speakers | speaker add <addr> <model|name, _ for a space> | speaker refuse|drop|log|auto <addr|model>"
				+ " | speaker a2dp-fail <addr|model> [off] | bond <addr|model>"
				+ " | call-app pair|unpair <addr|model> | call-app bonded|bt-on|bt-off|init|server | call-app send <word>"
				+ " | wheel | wheel drag <dx> | wheel fling <vx> | wheel tap <left|right|centre>";
	}

	private MidwareDataCenter center;

	public boolean run(final AndroidHost host, String[] w) throws Exception {
		if (w[0].equals("speakers")) {
			for (StandInSpeaker s : StandInSpeaker.inReach())
				host.out(s.toString());
			return true;
		}
		if (w[0].equals("call-app") && w.length > 1) {// a caller of BtAppUtils and MidwareDataCenter
			String a = w.length > 2 && !w[1].equals("send") ? speaker(host, w[2]).address : null;
			if (w[1].matches("pair|bonded|bt-off") && ReflectionHelpers.getStaticField(BtAppUtils.class, "sService") == null) {
				host.out("call-app: BtAppService is not bound yet (launch the app first)");
				return true;
			}
			if (w[1].equals("pair") && a != null) {
				int r = BtAppUtils.isPairToDevice(a);
				host.out("isPairToDevice: " + (r == MidwareDataCenter.PAIR_OK ? "PAIR_OK"
						: r == MidwareDataCenter.PAIR_ALREADY ? "PAIR_ALREADY" : "PAIR_ERROR"));
			} else if (w[1].equals("unpair") && a != null) {
				BtAppUtils.isUnpairDevice(a);
			} else if (w[1].equals("bonded")) {
				for (BluetoothDevice d : BtAppUtils.getBondedDevices())
					host.out("bonded: " + d.getAddress() + " " + d.getName());
			} else if (w[1].equals("bt-on")) {
				host.out("isBtOn: " + BtAppUtils.isBtOn());
			} else if (w[1].equals("bt-off")) {
				host.out("turnBtOff: " + BtAppUtils.turnBtOff());
			} else if (w[1].equals("server")) {// the data center's server role; `peer connect` reaches it
				center = new MidwareDataCenter();
				center.setInterfaceHandle(new MidwareInterface() {
					public void receiveData(Message m) {
						host.out("caller got: what " + m.what + ", arg1 " + m.arg1 + (m.what == MidwareDataCenter.MSG_SERVER_DATA
								? ", \"" + new String((byte[]) m.obj, 0, m.arg1).trim() + "\"" : ""));
					}
				});
				center.startSppServer(MidwareProfileName.SPP_SERVER, MidwareProfileUUID.SPP_UUID);
			} else if (w[1].equals("send") && center != null && a == null && w.length > 2) {
				center.setOutputData(null, (w[2] + "\r\n").getBytes());
			} else if (w[1].equals("init")) {
				host.out("MidwareDataCenter.init: " + MidwareDataCenter.init());
			} else {
				return false;
			}
			host.idle();
			return true;
		}
		if (w[0].equals("bond") && w.length > 1) {
			speaker(host, w[1]).bond();
			host.idle();
			host.out(w[1] + " bonded");
			return true;
		}
		if (w[0].equals("speaker") && w.length > 2) {
			if (w[1].equals("add")) {
				String n = w.length > 3 ? w[3] : "BT3511";
				StandInSpeaker s = StandInSpeaker.model(n) != null ? new StandInSpeaker(w[2], n)
						: new StandInSpeaker(w[2], null, n.replace('_', ' '));
				s.comeIntoReach();
				host.out(s.toString());
				return true;
			}
			StandInSpeaker s = speaker(host, w[2]);
			if (w[1].equals("refuse")) {
				s.refuseNextConnect();
				host.out(s.address + " refuses the next connect");
			} else if (w[1].equals("drop")) {
				s.drop();
				host.idle();
			} else if (w[1].equals("a2dp-fail")) {
				boolean on = !(w.length > 3 && w[3].equals("off"));
				s.failA2dp(on);
				host.out(s.address + " A2DP connect " + (on ? "fails" : "works"));
			} else if (w[1].equals("auto")) {
				// what an earlier run of the app left on the phone: the prompt answered yes for it
				host.app().getSharedPreferences("itcast", android.content.Context.MODE_PRIVATE).edit()
						.putBoolean(s.address, true).commit();
				host.out(s.address + " stored as automatic");
			} else if (w[1].equals("log")) {
				for (byte[] p : s.received())
					host.out(StandInSpeaker.hex(p));
			} else {
				return false;
			}
			return true;
		}
		if (w[0].equals("wheel")) {
			View g = host.current() == null ? null : host.current().findViewById(R.id.gallery);
			if (g == null) {
				host.out("no wheel on screen");
				return true;
			}
			if (w.length > 2) {
				if (w[1].equals("drag"))
					drag(g, Integer.parseInt(w[2]), new Runnable() {
						public void run() {
							host.idle();
						}
					});
				else if (w[1].equals("fling"))
					fling(g, Integer.parseInt(w[2]));
				else if (w[1].equals("tap") && item(g, w[2]) == null) {
					host.out("nothing in the wheel's " + w[2] + " slot");
					return true;
				} else if (w[1].equals("tap"))
					item(g, w[2]).performClick();
				else
					return false;
				// a turn takes 40 frames, a fling up to five turns
				host.idleFor(w[2].startsWith("c") ? 0 : w[1].equals("fling") ? 6000 : 1500);
			}
			if (host.current() != null && host.current().findViewById(R.id.gallery) == g)
				host.out("wheel: left " + slot(g, "left") + " | centre " + slot(g, "centre") + " | right " + slot(g, "right"));
			return true;
		}
		return false;
	}

	private static StandInSpeaker speaker(AndroidHost host, String addrOrModel) {
		StandInSpeaker s = StandInSpeaker.find(addrOrModel);
		if (s == null)
			throw new IllegalArgumentException("no speaker " + addrOrModel + " within reach");
		return s;
	}

	private static String slot(View wheel, String slot) {
		View v = item(wheel, slot);
		return v == null ? "-" : ((TextView) v.findViewById(R.id.productName)).getText().toString();
	}

	/** The wheel's item in slot centre (the lowest one), left or right of it (the outermost), or null. */
	public static View item(View wheel, String slot) {
		ViewGroup g = (ViewGroup) wheel;
		View centre = null, best = null;
		for (int i = 0; i < g.getChildCount(); i++)
			if (centre == null || at(g.getChildAt(i)).y > at(centre).y)
				centre = g.getChildAt(i);
		if (slot.startsWith("c"))
			return centre;
		for (int i = 0; i < g.getChildCount(); i++) {
			int x = at(g.getChildAt(i)).x;
			if ((slot.startsWith("l") ? x < at(centre).x : x > at(centre).x)
					&& (best == null || (slot.startsWith("l") ? x < at(best).x : x > at(best).x)))
				best = g.getChildAt(i);
		}
		return best;
	}

	private static AbsoluteLayout.LayoutParams at(View item) {
		return (AbsoluteLayout.LayoutParams) item.getLayoutParams();
	}

	/** A finger dragged dx pixels across the top of the wheel, 5 pixels a move. */
	public static void drag(View wheel, int dx, Runnable idle) {
		int x = wheel.getWidth() / 2, n = Math.abs(dx) / 5, step = dx < 0 ? -5 : 5;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, t, MotionEvent.ACTION_DOWN, x);
		for (int i = 1; i <= n; i++) {
			touch(wheel, t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * step);
			idle.run();
		}
		touch(wheel, t, t + n * 20 + 300, MotionEvent.ACTION_UP, x + n * step);
	}

	/** A quick swipe across the wheel at about vx pixels a second. */
	public static void fling(View wheel, int vx) {
		int x = wheel.getWidth() / 2, step = vx / 100;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, t, MotionEvent.ACTION_DOWN, x);
		for (int i = 1; i <= 4; i++)
			touch(wheel, t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step);
		touch(wheel, t, t + 40, MotionEvent.ACTION_UP, x + 4 * step);
	}

	private static void touch(View wheel, long down, long at, int action, int x) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, 1, 0);
		wheel.dispatchTouchEvent(e);
		e.recycle();
	}
}
