package com.garlelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelio.music.IBtMediaPlaybackService;
import com.garlelio.stubs.StandInSpeaker;
import com.garlelio.ui.BtAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone: Android around the app (launcher, system Bluetooth prompt, activity
 * stack, Bluetooth adapter, Music folder, telephony) and its user, as a console. Started by
 * start.sh under Robolectric's JUnit runner; reads one command a line from stdin ('#' starts a
 * comment) and prints what each screen shows. Its name does not end in Test, so `mvn test` skips it.
 * The phone has the 480x800 screen that the app scales its views from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AndroidHost {
	/** Other command families; each adds itself here in one line. */
	public static final List<HostCommands> FAMILIES = new ArrayList<HostCommands>();
	static {
		FAMILIES.add(new SmsCommands());
		FAMILIES.add(new NfcCommands());
		FAMILIES.add(new ScreenCommands());
		FAMILIES.add(new SpeakerCommands());
	}

	private final PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<File> tracks = new ArrayList<File>();
	private Application app;
	private BluetoothAdapter adapter;
	private boolean btOn;
	private Intent enableRequest;// the pending ACTION_REQUEST_ENABLE, while the system asks
	private Intent settings;// the system's Bluetooth settings screen, while it is open
	private int toasts;
	private String lastScreen = "";
	private boolean over;

	public Application app() {
		return app;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public void out(String line) {
		stdout.println(line);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		System.setProperty("robolectric.bindRealServices", "true");
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		btOn = true;
		writeMusic();
		out("\nphone ready: Bluetooth on, " + tracks.size() + " tracks in Music. Type help.");
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		final Thread mainThread = Thread.currentThread();
		Thread reader = new Thread("console input") {
			public void run() {
				read(mainThread);
			}
		};
		reader.setDaemon(true);
		reader.start();
		String line;
		while (!over && (line = lines.take()) != END) {
			line(line);
			Thread.interrupted();
		}
	}

	private static final String END = new String("end of input");
	private final SynchronousQueue<String> lines = new SynchronousQueue<String>();

	/**
	 * The lines typed are read on a thread of their own and handed to the main thread when it waits
	 * for one. While the app runs a nested Looper.loop() on the main thread (BtRenameDialog.showDialog),
	 * a line is posted to that loop instead, as a phone's main thread serves its input there, at any
	 * depth: a line that opens a further nested loop lets the next line in there. A phone leaves that
	 * loop when the dialog's handler throws; Robolectric parks its main looper instead, so the host
	 * puts it back to work and the app's showDialog() returns as it does on a phone. quit, or the
	 * app's process kill, inside nested loops ends the console here.
	 */
	private void read(Thread mainThread) {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			String line = in.readLine();
			while (line != null && !over) {
				if (lines.offer(line, 20, TimeUnit.MILLISECONDS)) {
					line = in.readLine();
					continue;
				}
				if (Arrays.toString(mainThread.getStackTrace()).contains("LooperControlService.crashed")) {
					Object control = ReflectionHelpers.getField(Shadow.extract(Looper.getMainLooper()), "looperControlService");
					Class<?> state = Class.forName("org.robolectric.shadows.LooperControlService$State");
					ReflectionHelpers.setField(control, "state", state.getEnumConstants()[0]);// PAUSED
					mainThread.interrupt();
				} else if (waitsInLoop(mainThread)) {
					final String l = line;
					final CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							started.countDown();
							printIfChanged();// what the line before showed before it opened this loop
							nested++;
							try {
								line(l);
							} finally {
								nested--;
								done.countDown();
							}
						}
					});
					while (!started.await(20, TimeUnit.MILLISECONDS) && !over) {
					}
					while (!done.await(20, TimeUnit.MILLISECONDS) && !over && !waitsInLoop(mainThread)) {
					}
					line = in.readLine();
				}
			}
			while (!over && !lines.offer(END, 20, TimeUnit.MILLISECONDS) && !waitsInLoop(mainThread)) {
			}
			mainThread.join(2000);
			if (mainThread.isAlive())
				System.exit(0);// the app's nested loops are still open
		} catch (Exception e) {
			out("console input: " + e);
		}
	}

	/** The main thread waits for a message in a (nested) Looper.loop(), not inside one it runs. */
	private static boolean waitsInLoop(Thread t) {
		for (StackTraceElement e : t.getStackTrace()) {
			String c = e.getClassName();
			if (!c.startsWith("java.") && !c.startsWith("jdk."))
				return c.endsWith("MessageQueue") && (t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING);
		}
		return false;
	}

	private void line(String line) {
		int hash = line.indexOf('#');
		String[] words = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
		if (words[0].length() == 0)
			return;
		if (System.console() == null)
			out("> " + line.trim());
		try {
			if (!core(words)) {
				boolean done = false;
				for (HostCommands f : FAMILIES)
					if (!done)
						done = f.run(this, words);
				if (!done)
					out("unknown command: " + words[0] + " (type help)");
			}
		} catch (Exception e) {
			endNestedLoop(e);
			out("error: " + e);
		}
	}

	private int nested;// lines running inside the app's nested loops

	/** A message of the app's that throws inside its nested loop ends that loop, as on a phone. */
	private void endNestedLoop(Exception e) {
		if (nested > 0 && e instanceof RuntimeException && Arrays.toString(e.getStackTrace()).contains("Handler.dispatchMessage"))
			throw (RuntimeException) e;
	}

	/** A few short WAV tones in the shared Music folder; media info comes from their headers. */
	private void writeMusic() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		String[] names = { "01 Morning.wav", "02 Harbour.wav", "03 Night.wav" };
		for (int i = 0; i < names.length; i++) {
			int rate = 8000, seconds = 20 + 10 * i;
			byte[] w = new byte[44 + rate * seconds];
			String riff = "RIFF....WAVEfmt ";
			for (int k = 0; k < riff.length(); k++)
				w[k] = (byte) riff.charAt(k);
			le(w, 4, w.length - 8);
			le(w, 16, 16);
			le(w, 20, 1 | (1 << 16));// PCM, mono
			le(w, 24, rate);
			le(w, 28, rate);// bytes a second
			le(w, 32, 1 | (8 << 16));// 1 byte a frame, 8 bits
			w[36] = 'd'; w[37] = 'a'; w[38] = 't'; w[39] = 'a';
			le(w, 40, rate * seconds);
			for (int k = 44; k < w.length; k++)
				w[k] = (byte) (128 + 60 * Math.sin(k * (2 + i) * Math.PI * 220 / rate));
			File f = new File(dir, names[i]);
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(w);
			fo.close();
			tracks.add(f);
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (File f : tracks)
				if (ds.equals(DataSource.toDataSource(f.getAbsolutePath())))
					return new ShadowMediaPlayer.MediaInfo(wavMillis(f), 0);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);// the app's own short sounds (res/raw)
		});
	}

	private static void le(byte[] b, int at, int v) {
		for (int k = 0; k < 4; k++)
			b[at + k] = (byte) (v >> (8 * k));
	}

	private static int wavMillis(File f) {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[44];
			r.readFully(h);
			long byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16;
			long size = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (long) (h[43] & 0xff) << 24;
			return (int) (size * 1000 / byteRate);
		} catch (IOException e) {
			return 0;
		}
	}

	private boolean core(String[] w) throws Exception {
		String c = w[0], arg = w.length > 1 ? w[1] : "";
		String rest = w.length > 1 ? String.join(" ", Arrays.copyOfRange(w, 1, w.length)) : "";
		if (c.equals("help")) {
			out("launch | screen | tap <idName> | tap-text <text> | type <idName> <text> | back | dialog <button text|positive|negative|neutral>");
			out("wait <ms> | bt on|off | allow | deny | music | call ring <number> | call out <number> | call idle | quit");
			for (HostCommands f : FAMILIES)
				out(f.help());
		} else if (c.equals("launch") && current() != null) {
			show();// the app's task is already up: the launcher brings it to the front
		} else if (c.equals("launch")) {
			Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			i.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(i, 0).activityInfo.name));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			open(i);
			idle();
		} else if (c.equals("screen")) {
			show();
		} else if (settings != null && c.matches("tap|tap-text|type|dialog")) {
			out("the system's Bluetooth settings are open; back returns to the app");
		} else if (c.equals("tap") || c.equals("tap-text")) {
			View v = find(c.equals("tap") ? arg : null, c.equals("tap") ? null : rest);
			if (v == null)
				out("nothing to tap: " + rest);
			else {
				v.performClick();
				idle();
			}
		} else if (c.equals("type") && w.length > 2) {
			View v = find(arg, null);
			if (v instanceof TextView) {
				((TextView) v).setText(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
				idle();
			} else
				out("nothing to type in: " + arg);
		} else if (c.equals("back") && enableRequest != null) {
			answerEnable(false);// back on the system prompt cancels it
			idle();
		} else if (c.equals("back") && settings != null) {
			ActivityController<? extends Activity> requester = stack.get(stack.size() - 1);
			out("system: Bluetooth settings closed (RESULT_CANCELED)");
			shadowOf(requester.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
			settings = null;
			requester.restart().resume();
			idle();
		} else if (c.equals("back")) {
			Dialog d = dialog();
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (d != null)
					d.dispatchKeyEvent(e);
				else if (current() != null)
					current().dispatchKeyEvent(e);
			}
			idle();
		} else if (c.equals("dialog")) {
			Dialog d = dialog();
			int which = arg.equals("positive") ? DialogInterface.BUTTON_POSITIVE : arg.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
					: arg.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
			View b = d == null ? null : which != 0 ? ((android.app.AlertDialog) d).getButton(which) : find(null, rest);
			if (b == null)
				out("no such dialog button: " + rest);
			else {
				b.performClick();
				idle();
			}
		} else if (c.equals("wait")) {
			idleFor(Long.parseLong(arg));
		} else if (c.equals("bt")) {
			if (!arg.equals("on"))// the radio going off drops every RFCOMM link
				for (StandInSpeaker s : StandInSpeaker.inReach())
					s.drop();
			shadowOf(adapter).setEnabled(arg.equals("on"));
			idle();
		} else if (c.equals("allow") || c.equals("deny")) {
			if (enableRequest == null)
				out("no system prompt is showing");
			else {
				answerEnable(c.equals("allow"));
				idle();
			}
		} else if (c.equals("music")) {
			music();
		} else if (c.equals("call")) {
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			String number = w.length > 2 ? w[2] : "";
			if (arg.equals("ring")) {
				shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
			} else if (arg.equals("out")) {
				// 去电: Android first sends the ordered NEW_OUTGOING_CALL broadcast, then the line goes off hook.
				app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
						android.Manifest.permission.PROCESS_OUTGOING_CALLS);
				idle();
				shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
			} else {
				shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
			}
			out("phone: call " + arg + (number.length() > 0 ? " " + number : ""));
			idle();
		} else if (c.equals("quit")) {
			over = true;
		} else {
			return false;
		}
		return true;
	}

	/** The system's Bluetooth request: with the adapter on it answers RESULT_OK at once, else it asks the user. */
	private void answerEnable(boolean allow) {
		ActivityController<? extends Activity> requester = stack.get(stack.size() - 1);
		Intent request = enableRequest;
		enableRequest = null;
		if (allow) {
			shadowOf(adapter).setEnabled(true);
			btChange();
		}
		out("system: Bluetooth request " + (allow ? "granted (RESULT_OK)" : "refused (RESULT_CANCELED)"));
		shadowOf(requester.get()).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		if (!requester.get().isFinishing() && !ShadowProcess.wasKilled(Process.myPid()))
			requester.resume();
	}

	/** Opens an activity the app started: the one below pauses, the new one comes up, the old one stops (and goes if finished). */
	private void open(Intent intent) throws Exception {
		ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			enableRequest = intent;
			if (prev != null)
				prev.pause();
			if (adapter.isEnabled())
				answerEnable(true);
			else
				out("system: \"" + app.getApplicationInfo().loadLabel(app.getPackageManager())
						+ " wants to turn on Bluetooth.\"  [deny] [allow]");
			return;
		}
		if (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS.equals(intent.getAction())) {
			settings = intent;
			if (prev != null)
				prev.pause().stop();
			out("system: Bluetooth settings open (back returns to the app)");
			return;
		}
		android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		if (intent.getComponent() == null && ri != null && ri.activityInfo.packageName.equals(app.getPackageName()))
			intent.setClassName(app, ri.activityInfo.name);
		if (intent.getComponent() == null) {
			out("system: no activity for " + intent);
			return;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (prev != null)
			prev.pause();
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		if (prev != null) {
			prev.stop();
			if (prev.get().isFinishing()) {
				prev.destroy();
				stack.remove(prev);
			}
		}
	}

	public void idle() {
		Thread.interrupted();// left set when the main looper was put back to work (see read)
		try {
			for (int round = 0; round < 50; round++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (ShadowProcess.wasKilled(Process.myPid())) {
					printToasts();// the process is gone: no screen of it is drawn again
					if (adapter.isEnabled() != btOn)
						out("system: Bluetooth " + (adapter.isEnabled() ? "on" : "off"));
					out("system: the app's process was killed; the console ends");
					over = true;
					return;
				}
				if (btChange())
					continue;
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					open(next);
					continue;
				}
				ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				if (top != null && enableRequest == null && settings == null && top.get().isFinishing()) {
					top.pause().stop().destroy();
					stack.remove(top);
					if (!stack.isEmpty())
						stack.get(stack.size() - 1).restart().resume();
					continue;
				}
				break;
			}
		} catch (Exception e) {
			endNestedLoop(e);
			out("error: " + e);
			e.printStackTrace();
		}
		printIfChanged();
	}

	public void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle();
	}

	/** After the adapter turned on or off, Android broadcasts the states it went through. */
	private boolean btChange() {
		if (adapter.isEnabled() == btOn)
			return false;
		btOn = !btOn;
		stateChanged(btOn ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON,
				btOn ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
		stateChanged(btOn ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF,
				btOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		out("system: Bluetooth " + (btOn ? "on" : "off"));
		return true;
	}

	private void stateChanged(int from, int to) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from)
				.putExtra(BluetoothAdapter.EXTRA_STATE, to));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void printIfChanged() {
		printToasts();
		String s = screen();
		if (!s.equals(lastScreen))
			show();
	}

	private void printToasts() {
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			out("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
	}

	public void show() {
		lastScreen = screen();
		stdout.print(lastScreen);
	}

	private String screen() {
		if (settings != null)
			return "[system: Bluetooth settings]\n";
		StringBuilder sb = new StringBuilder();
		Activity a = current();
		if (a == null) {
			sb.append("[home screen: no activity of the app]\n");
		} else {
			sb.append("[" + a.getClass().getSimpleName() + "]\n");
			views(a.getWindow().getDecorView().findViewById(android.R.id.content), "  ", sb);
		}
		Dialog d = dialog();
		if (d != null) {
			sb.append("  dialog:\n");
			views(d.getWindow().getDecorView(), "    ", sb);
		}
		if (enableRequest != null)
			sb.append("  system prompt: turn on Bluetooth? [deny] [allow]\n");
		return sb.toString();
	}

	private void views(View v, String indent, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		String what = null, bg = drawableName(v.getBackground());
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			what = "\"" + ((TextView) v).getText() + "\"";
		else if (v instanceof ImageView)
			what = drawableName(((ImageView) v).getDrawable());
		if (what != null || bg != null)
			sb.append(indent + v.getClass().getSimpleName() + " " + idName(v) + (what == null ? "" : ": " + what)
					+ (bg == null ? "" : " (background " + bg + ")") + "\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), indent, sb);
	}

	private String idName(View v) {
		try {
			int p = v.getId() >>> 24;// the app's ids and android's
			return p != 0x7f && p != 0x01 ? "-" : app.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "-";
		}
	}

	private String drawableName(Drawable d) {
		int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		return (id >>> 24) == 0x7f ? app.getResources().getResourceEntryName(id) : null;
	}

	/** The newest dialog shown over the activity on top, as a phone shows it. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && c == current())
				return d;
		}
		return null;
	}

	/** A shown view by id name or by text, in the dialog first, then in the activity. */
	private View find(String idName, String text) {
		List<View> roots = new ArrayList<View>();
		if (dialog() != null)
			roots.add(dialog().getWindow().getDecorView());
		if (current() != null)
			roots.add(current().getWindow().getDecorView());
		for (View r : roots) {
			View v = find(r, idName, text);
			if (v != null)
				return v;
		}
		return null;
	}

	private View find(View v, String idName, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (idName != null ? idName.equals(idName(v))
				: v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), idName, text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** What the phone's music notification would show: BtAppService's player, while it runs. */
	private void music() throws Exception {
		IBinder b = StartedServices.binder(new ComponentName(app, BtAppService.class));
		IBtMediaPlaybackService player = IBtMediaPlaybackService.Stub.asInterface(b);
		if (player == null)
			out("music: no player (BtAppService is not running)");
		else
			out("music: " + (player.isPlaying() ? "playing " : "paused ") + player.getTrackName());
	}
}
