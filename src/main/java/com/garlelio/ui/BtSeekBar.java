/*
 * A SeekBar laid out and drawn on its side, with its own listener and its own touch handling. The
 * measure and size callbacks swap width and height, so the base class works as if the bar were
 * horizontal, and onDraw turns that drawing upright. onTouchEvent bypasses the base touch code and
 * turns the touch's y into a level. Only touches notify the listener, never setProgress.
 */
package com.garlelio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The vertical light-level bar: level 0 at the bottom, 10 at the top. Dragging it sets the level
 * and tells the listener.
 */
public class BtSeekBar extends SeekBar {
	public static final int MAX_GRADE = 10;

	public interface OnSeekBarChangeListener {
		void onProgressChanged(BtSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(BtSeekBar seekBar);

		void onStopTrackingTouch(BtSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public BtSeekBar(Context context) {
		this(context, null);
	}

	public BtSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMax(MAX_GRADE);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// Together with the rotation, this puts the base bar's x = 0 at the bottom edge and x =
		// height at the top, so progress 0 sits at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackTouch(event);
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		int h = getHeight();
		if (h <= 0) {
			return;
		}
		// With height 200 and a touch at y = 50, round(10 * 50 / 200) = 3, giving level 7. Touches
		// above or below the bar are clamped to 10 or 0.
		int level = getMax() - Math.round(getMax() * event.getY() / h);
		level = Math.max(0, Math.min(getMax(), level));
		if (level != getProgress()) {
			setProgress(level);
			if (mListener != null)
				mListener.onProgressChanged(this, level, true);
		}
	}
}
