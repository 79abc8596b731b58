package com.garlelio.ui;

import android.view.View;

/**
 * One slot of the search screen's wheel (BtWheelGallery): the view it holds, the data position
 * that view shows, and the slot's centre.
 */
public class BtInfoView {
	private View view;
	private int dataPosition;
	private int x, y;

	public void setViewAndPositions(View view, int dataPosition) {
		this.view = view;
		this.dataPosition = dataPosition;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public int getDataPosition() {
		return dataPosition;
	}

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setOnClickListener(View.OnClickListener l) {
		if (view != null) {
			view.setOnClickListener(l);
		}
	}

	// 设备界面字体大小，按屏幕宽度选择
	public static int strFontSize(int width, int height) {
		return BtStartingUpActivity.adjustFontSize(width, height);
	}
}
