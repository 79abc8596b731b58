package com.garlelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Stand-in host commands for the user's hand on any screen: the finger dragging a bar to a level,
 * flinging the screen left or right, and the phone shaken (its accelerometer).
 */
public class ScreenCommands implements HostCommands {
	// 手机甩向的两个姿态: 每个读数与上一个 (或初始的 0) 之差都超过 24 m/s², 每次都算一次摇动
	private static final float[][] POSES = { { 13f, 13f, 9.8f }, { -13f, -13f, 9.8f } };
	private static int pose = 1;

	public String help() {
		return "drag <idName> <level> (a bar to a level) | fling left|right [y] (the screen) | shake [n] [gap ms]";
	}

	public boolean run(AndroidHost host, String[] w) throws Exception {
		Activity a = host.current();
		if (!w[0].equals("drag") && !w[0].equals("fling") && !w[0].equals("shake"))
			return false;
		if (a == null) {
			host.out("no screen");
			return true;
		}
		if (w[0].equals("drag") && w.length > 2) {
			int id = a.getResources().getIdentifier(w[1], "id", a.getPackageName());
			View v = id == 0 ? null : a.findViewById(id);
			if (!(v instanceof ProgressBar) || v.getVisibility() != View.VISIBLE)
				host.out("no bar " + w[1] + " on screen");
			else
				drag((ProgressBar) v, Integer.parseInt(w[2]));
		} else if (w[0].equals("fling")) {
			View root = a.getWindow().getDecorView();
			int y = w.length > 2 ? Integer.parseInt(w[2]) : root.getHeight() / 2;
			fling(a, w.length > 1 && w[1].equals("right") ? 1 : -1, y);
		} else if (w[0].equals("shake")) {
			int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
			long gap = w.length > 2 ? Long.parseLong(w[2]) : 200;
			for (int i = 0; i < n; i++) {
				if (i > 0)
					host.idleFor(gap);
				shake(a);
				host.idle();
			}
		} else {
			return false;
		}
		host.idle();
		return true;
	}

	/** A finger put on the bar, moved to the level (the top is the highest on a bar taller than wide), lifted. */
	public static void drag(ProgressBar bar, int level) {
		int w = bar.getWidth(), h = bar.getHeight(), max = bar.getMax();
		boolean vertical = h > w;
		float x = vertical ? w / 2f : (float) w * level / max, y = vertical ? (float) h * (max - level) / max : h / 2f;
		long t = SystemClock.uptimeMillis();
		touch(bar, t, t, MotionEvent.ACTION_DOWN, vertical ? x : w / 2f, vertical ? h / 2f : y);
		touch(bar, t, t + 100, MotionEvent.ACTION_MOVE, x, y);
		touch(bar, t, t + 200, MotionEvent.ACTION_UP, x, y);
	}

	/** A quick swipe of 200 px across the screen at height y, to the left (dir -1) or to the right (1). */
	public static void fling(Activity a, int dir, int y) {
		int x = a.getWindow().getDecorView().getWidth() / 2 - dir * 100;
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		a.dispatchTouchEvent(e);
		for (int i = 1; i <= 5; i++) {
			e = MotionEvent.obtain(t, t + i * 10, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dir * 40 * i, y, 0);
			a.dispatchTouchEvent(e);
		}
	}

	/** One shake: the accelerometer reports the other pose to whoever listens. */
	public static void shake(Context c) {
		pose = 1 - pose;
		SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(POSES[pose].clone())
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	private static void touch(View v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
