/*
 * Shows up to three adapter item views on a circle (left, bottom centre, right) and turns them as
 * a wheel, enlarging each item's productImg child the lower it sits. Taps on a side item,
 * horizontal drags and flings start the turns. A Handler runs the animation one frame per message,
 * and each frame moves the views along arcs by fixed angle steps. The slot holders view1, view2
 * and view3, the angles angleA, angleB and angleC, moveCount and the lock flags are shared by
 * every move routine. A completed turn rotates the slot references, rebinds the click roles and
 * may broadcast an intent. setAdapter or setSelection must run before touches, and final positions
 * depend on the size known at the first layout.
 */
package com.garlelio.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.garlelio.music.R;

/**
 * Touches reach onTouch through the listener the view sets on itself; the GestureDetector turns
 * them into ScrollListener callbacks, and ACTION_UP snaps a partial drag into place.
 */
public class BtWheelGallery extends AbsoluteLayout implements
		View.OnTouchListener {

	final private String TAG = "WheelGallery";

	/**
	 * Supplies the item views by position; its count sets adaCount, which decides whether one, two
	 * or three slots are filled.
	 */
	private BtSearchBluDevActivity.ListAdapter adapter;

	/**
	 * centerY is the y of the circle's centre, read from the layout attributes; centerX is set to
	 * half the width in adjustView.
	 */
	private int centerY = 5,centerX;
	private int y;

	// 各项属性值
	private int DEFAULTPADDING = 100;
	/**
	 * Base size of each item's productImg child; the image grows by half its y, so the bottom slot
	 * shows the largest image.
	 */
	private int imgWidth = 80 , imgHeight=80;

	// 画布大小
	private int width, height, radius;

	// 记录当前图片和当前定位坐标点
	private int viewCount = 0, adaCount = 0;

	// 三个View
	private BtInfoView view1, view2, view3, viewTemp;
	
	/**
	 * With two items, view1_lock true means the left slot holds no item; layoutPending stays true
	 * until the first layout with a nonzero size.
	 */
	private boolean view1_lock = true, layoutPending = true;
	// view1 在初始化加载时,用于一些初始设置

	//------------------------Touch-Event---------------------
	private GestureDetector gestureDetector;
	// 以手指为准
	private ScrollListener scrollListener = new ScrollListener();
	/**
	 * Per-frame angle steps in radians: views on the lower arcs move a quarter turn (about 1.57)
	 * in about 40 frames at 0.04, while the view crossing the top covers a half turn in the same
	 * frames at 0.08.
	 */
	final private float smallStep = 0.04f,largeStep = 0.08f;
	//------------------------Move-Event--------------------------
	final private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message runs one frame; click, fling and snap-back routines re-post their own
			// message until done, while drag frames run once per scroll event.
			switch (msg.what) {
			case OCLMOVE:
				circleOCLMoveView();
				break;
			case OCRMOVE:
				circleOCRMoveView();
				break;
			case TOUCHLMOVE:
				
				circleTLMoveView();
				break;
			case TOUCHRMOVE:
				circleTRMoveView();
				break;
			case TOUCHUPMOVE1:
				touchUP1_1();
				break;
			case TOUCHUPMOVE1_:
				touchUP1_2();
				break;
			case TOUCHUPMOVE3_1:
				touchUP3_1();
				break;
			case TOUCHUPMOVE3_2:
				touchUP3_2();
				break;
			}
		}
	};
	/**
	 * OC codes are tap or fling turns, TOUCH L and R codes are drag frames, and TOUCHUP codes are
	 * snap-back frames after the finger lifts.
	 */
	final static private int OCLMOVE = 1, OCRMOVE = 2, TOUCHLMOVE = 3,
			TOUCHRMOVE = 4, TOUCHUPMOVE1 = 5, TOUCHUPMOVE1_ = 6, TOUCHUPMOVE3_1 = 7,
			TOUCHUPMOVE3_2 = 8;
	
	//-----------------------OnClickEvent-----------------------
	private OnClickListener leftClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Bound to the right-hand slot, so a tap there turns the wheel left and brings that
			// item to the centre.
			circleOCLMoveView();
		}
	};
	private OnClickListener rightClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Bound to the left-hand slot; the right turn brings that item to the centre.
			circleOCRMoveView();
			
		}
	};
	/**
	 * Caller's listener for the centre item; it is rebound to whichever holder becomes view2 after
	 * each turn.
	 */
	private OnClickListener selectedClickListener;

	/**
	 * Rounded pi; the other limits are literals close to the matching fractions of it.
	 */
	final private float pi = 3.14f;
	final private float halfPi = pi / 2;
	final private float quarterPi = pi / 4, threeQuarterPi = 2.356f,
			thirdPi = 1.047f, twoThirdsPi = 2.094f;
	/**
	 * Signed count of frames since rest: it rises on left turns, falls on right turns and reaches
	 * 20 or -20 when the outer view passes the top, which triggers the item swap in moveViewAC and
	 * moveViewCA.
	 */
	private int moveCount = 0;
	private float angleC = 0;// 控制角
	private float angleB = halfPi;
	/**
	 * angleC, angleB and angleA start at 0, pi/2 and pi, the right, bottom and left rest points;
	 * angleB decides when a turn is done, above pi going left or below 0 going right.
	 */
	private float angleA = pi;

	// remaining extra rotations after a fling; reset when the user scrolls
	private int onClick=0;

	/**
	 * eventLock false makes onScroll ignore drags while an animation runs; upLocke false makes
	 * ACTION_UP skip snapping while a tap or fling turn runs.
	 */
	private boolean eventLock = true,upLocke=true;
	/**
	 * flingLock false blocks a new fling until the current fling's last turn ends.
	 */
	private boolean flingLock = true;
	// set false while an animation is running

	public BtWheelGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Receives every event from onTouch and calls back into ScrollListener.
		gestureDetector = new GestureDetector(scrollListener);
		view1 = new BtInfoView();
		view2 = new BtInfoView();
		view3 = new BtInfoView();
		// The attributes are dimensions, so getDimension returns pixels; the defaults match the
		// field initialisers.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BtWheelGallery);
		centerY = (int) a.getDimension(R.styleable.BtWheelGallery_centerY, 5);
		DEFAULTPADDING = (int) a.getDimension(R.styleable.BtWheelGallery_DEFAULTPADDING, 100);
		imgWidth = (int) a.getDimension(R.styleable.BtWheelGallery_imgWidth, 80);
		imgHeight = (int) a
				.getDimension(R.styleable.BtWheelGallery_imgHeight, 80);
		// A TypedArray must be recycled once read and not used afterwards.
		a.recycle();
		this.setOnTouchListener(this);
	}
	/**
	 * Size of the measured item view, updated in adjustView only when that view has a nonzero
	 * width; the swap code uses viewWidth / 2 to centre a new view before it moves.
	 */
	private int viewWidth, viewHeight;


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Before a real size exists the radius would come out negative, so placement waits.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		// layoutPending makes this placement run only once, at the first layout with a nonzero size.
		if (!layoutPending)
			return;
		width = getWidth();
		height = getHeight();
		layoutPending = false;
		Log.d(TAG, "width:" + width + "   height:" + height + "   viewWidth:" +
                viewWidth);
		// Repeats the placement from setAdapter now that the width is known.
		adjustView(adaCount);
	}

	/**
	 * Folds the centre item's stored position into 0..adaCount-1: a stored -1 with 5 items gives
	 * -1 % 5 = -1, then 4.
	 */
	public int getCurrentPossion() {
		if (viewCount == 1)
			return 0;
		else {
			int p = view2.getDataPosition() % adaCount;
			if (p < 0)
				p+= adaCount;
			return p;
		}

	}

	/**
	 * Rebuilds the wheel with item s in the centre after bringing s into range: with 5 items, 7
	 * becomes 2 and -2 becomes 3, and left is the item before it, so s of 0 gives left 4.
	 */
	public void setSelection(int s) {
		if (s > adaCount)
			s = s % adaCount;
		else if (s < 0)
			s = s % adaCount + adaCount;
		int left = s - 1;
		if (left < 0)
			left = left % adaCount + adaCount;
		Log.d("@@@"," s : "+s);
		// Children are dropped and angles reset first, so any half-finished drag is discarded.
		removeAllViews();
		setMoveViewToInit();
		View view;
		switch (adaCount) {
		case 0:
			break;
		case 1:
			viewCount = 1;
			view = adapter.getView(s-1, null, BtWheelGallery.this);
			view1.setViewAndPositions(view, s);
			addView(view);
			adjustView(adaCount);
			break;
		case 2:
			viewCount = 2;
			// With two items and s equal to 1 the items go to the left and centre slots and
			// adjustView(1) lays out view1 and view2; otherwise they go to the centre and right
			// slots.
			if (s == 1) {
				view = adapter.getView(left, null,
						BtWheelGallery.this);
				view1.setViewAndPositions(view, left);
				addView(view);

				view = adapter.getView(s , null,
						BtWheelGallery.this);
				view2.setViewAndPositions(view, s);
				addView(view);
				view1_lock = false;
				adjustView(1);
				break;
			}
			view1_lock = true;

			view = adapter.getView(s, null, BtWheelGallery.this);
			view2.setViewAndPositions(view, s);
			addView(view);
			view = adapter.getView(s + 1, null, BtWheelGallery.this);
			view3.setViewAndPositions(view, s + 1);
			addView(view);
			adjustView(adaCount);

			break;

		default:
			viewCount = 3;
			View view1 = adapter.getView(left, null, BtWheelGallery.this);
			this.view1.setViewAndPositions(view1, s - 1);
			addView(view1);

			view1 = adapter.getView(s, null, BtWheelGallery.this);
			view2.setViewAndPositions(view1, s );
			addView(view1);

			view1 = adapter.getView(s + 1, null, BtWheelGallery.this);
			view3.setViewAndPositions(view1, s + 1);
			addView(view1);

			adjustView(adaCount);
		}

	}

	/**
	 * Reads the count, resets the angles, builds the slot views and places them; placement is
	 * repeated in onLayout once the width is known.
	 */
	public void setAdapter(BtSearchBluDevActivity.ListAdapter adapter) {
		this.adapter = adapter;
		adaCount = adapter.getCount();
		Log.d(TAG, " adapter size :" + adaCount);
		setMoveViewToInit();
		initView();
		adjustView(adaCount);
		Log.d(TAG," view1.getView():"+(view1.getView()==null));

	}

	/**
	 * Stores the listener for future turns and binds it now to the centre holder, which is view1
	 * when only one item exists.
	 */
	public void setSelectedItemOnClickListener(OnClickListener l) {
		selectedClickListener = l;
		switch (viewCount) {
		case 1:
			view1.setOnClickListener(l);
			break;
		default:
			view2.setOnClickListener(l);
			break;
		}
	}

	/**
	 * Fills the slots from rest: with three or more items view1, view2 and view3 get the last
	 * item, item 0 and item 1 (for 5 items: 4, 0, 1); with two, only view2 and view3 are filled
	 * and view1_lock marks the left slot empty.
	 */
	public void initView() {
		removeAllViewsInLayout();
		if (adapter == null) {
			Log.d("@@@", "Not bind adapter...");
		} else {
			View view;
			switch (adaCount) {
			case 0:
				break;
			case 1:
				viewCount = 1;
				view = adapter.getView(0, null, BtWheelGallery.this);
				view1.setViewAndPositions(view, 0);
				addView(view);
				break;
			case 2:
				viewCount = 2;
				view = adapter.getView(0, null, BtWheelGallery.this);
				view2.setViewAndPositions(view, 0);
				addView(view);

				view = adapter.getView(1, null, BtWheelGallery.this);
				view3.setViewAndPositions(view, 1);
				addView(view);
				view1_lock = true;

				break;

			default:
				viewCount = 3;
				view = adapter.getView(adaCount - 1, null,
						BtWheelGallery.this);
				view1.setViewAndPositions(view, adaCount - 1);
				addView(view);

				view = adapter.getView(0, null, BtWheelGallery.this);
				view2.setViewAndPositions(view, 0);
				addView(view);

				view = adapter.getView(1, null, BtWheelGallery.this);
				view3.setViewAndPositions(view, 1);
				addView(view);
			}
		}

	}

	/**
	 * Computes the circle from the current width and puts each filled slot at its rest point with
	 * its click role; type 1 measures view1 instead of view3 and, with two items, lays out the
	 * left and centre pair.
	 */
	private void adjustView(int type) {

		View view;
		if (type != 1) {
			view = view3.getView();
			Log.d(TAG,"  在view3初始化中 看view1是不是null"+(view1.getView()==null));
		} else
			view = view1.getView();
		if (view == null)
			return;
		// Keeps the last known size when the view has not been laid out yet.
		if (view.getWidth() != 0) {
			viewWidth = view.getWidth();
			viewHeight = view.getHeight();
		}
		Log.d(TAG, "viewWidth:" + viewWidth + "      viewHeight:" + viewHeight);
		// Example: width 720, imgWidth 80 and DEFAULTPADDING 100 give (720 - 80 - 200) / 2 - 30 =
		// 190, so with centerX 360 the side items sit at x 170 and 550 and the centre item 190 px
		// lower.
		radius = (width - imgWidth - DEFAULTPADDING * 2) / 2 - 30;
		centerX = width / 2;
		view1.setXY(centerX - radius, centerY);
		view2.setXY(centerX, centerY + radius);
		view3.setXY(centerX + radius, centerY);
		Log.d(TAG, "centerX:(" + centerX + ") ,r (" + radius +
				"),width & height (" + width + "," + height + ")");
		Log.d(TAG, "view1:(" + view1.getX() + " , " + view1.getY() + ")");
		Log.d(TAG, "view2:(" + view2.getX() + " , " + view2.getY() + ")");
		Log.d(TAG, "view3:(" + view3.getX() + " , " + view3.getY() + ")");
		switch (viewCount) {
		case 1:
			view = view1.getView();
			View v = view.findViewById(R.id.productImg);
            // The left edge is x minus half the enlarged image width so the centre item is centred
            // on centerX; side items use half the base imgWidth instead.
            view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, view2.getX() - getImgWidth(
                    view2.getY()) / 2, view2.getY()));
            v.setLayoutParams(new LinearLayout.LayoutParams(
            		getImgWidth(view2.getY()), getImgHeight(view2.getY())));
			view.setOnClickListener(selectedClickListener);
			break;
		case 2:
			if (type == 1) {
				// view2 is ready,so view1 and view 2 need move.
				Log.d(TAG, "  我没有进了else   ");
				view = view1.getView();
				view.setOnClickListener(rightClickListener);

				view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, view1.getX() -
                        imgWidth / 2, view1.getY()));
			    v = view.findViewById(R.id.productImg);
                v.setLayoutParams(new LinearLayout.LayoutParams(
						getImgWidth(view1.getY()), getImgHeight(view1.getY())));

				view = view2.getView();
				v = view.findViewById(R.id.productImg);
                view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, view2.getX() -
                        getImgWidth(view2.getY()) / 2, view2.getY()));
                view.setOnClickListener(selectedClickListener);
                v.setLayoutParams(new LinearLayout.LayoutParams(
						getImgWidth(view2.getY()), getImgHeight(view2.getY())));
			} else {
				// The left slot is emptied when view1_lock marks it unused; the move helpers skip
				// a null view.
				if (view1_lock)
					view1.setView(null);
				Log.d(TAG, "  我进了else   ");
				Log.d(TAG, "centerX:(" + centerX + ") ,r (" + radius +
						"),width & height (" + width + "," + height + ")");
				view = view2.getView();
				v = view.findViewById(R.id.productImg);
                view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, view2.getX() -
                        getImgWidth(view2.getY()) / 2, view2.getY()));
                view.setOnClickListener(selectedClickListener);
                v.setLayoutParams(new LinearLayout.LayoutParams(
						getImgWidth(view2.getY()), getImgHeight(view2.getY())));


				view = view3.getView();
				view.setOnClickListener(leftClickListener);
				view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, view3.getX() -
                        imgWidth / 2, view3.getY()));
                v = view.findViewById(R.id.productImg);
                v.setLayoutParams(new LinearLayout.LayoutParams(
						getImgWidth(view3.getY()), getImgHeight(view3.getY())));
			}
			break;
		case 3:
			view = view1.getView();
			view.setOnClickListener(rightClickListener);
			view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, view1.getX() -
                    imgWidth / 2, view1.getY()));

			v = view.findViewById(R.id.productImg);
            v.setLayoutParams(new LinearLayout.LayoutParams(
					getImgWidth(view1.getY()), getImgHeight(view1.getY())));

			view = view2.getView();
			view.setOnClickListener(selectedClickListener);
			view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, view2.getX() -
                    getImgWidth(view2.getY()) / 2, view2.getY()));
            v = view.findViewById(R.id.productImg);
            v.setLayoutParams(new LinearLayout.LayoutParams(
					getImgWidth(view2.getY()), getImgHeight(view2.getY())));

			view = view3.getView();
			view.setOnClickListener(leftClickListener);
			view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, view3.getX() -
                    imgWidth / 2, view3.getY()));

            v = view.findViewById(R.id.productImg);
            // The right item's image is sized from view1's y, which was set to centerY above just
            // like view3's.
            v.setLayoutParams(
					new LinearLayout.LayoutParams(
							getImgWidth(view1.getY()),
							getImgHeight(view1.getY())));
			break;
		}

	}

	/**
	 * Centres the view horizontally on the circle point for angle using its last laid-out width,
	 * with its top edge on the point; the image size is left as it is, which suits the view
	 * crossing the top.
	 */
	private void moveView(View view, float angle) {
		// view:View LocationAngle:float (Angle)
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, getXByAngle(angle)
						- view.getWidth() / 2, getYByAngle(angle)));
	}

	private void moveViewAC(View view, float angle) {
		if (view == null) {
			return;
		}
		// moveCount is 20 when A is about pi + 20 * 0.08 = 4.74, the top of the circle. Here the
		// view is swapped for the item after view3's, which view1 holds and which becomes view3
		// after the slots rotate. This is checked before moveCount++, so it fires on the 21st
		// frame. A right drag turned back at -20 gives view3 back the item after view2's and its
		// click.
		if ((moveCount == 20 || moveCount == -20 && view == view3.getView()) && viewCount > 2) {
			// Example with 5 items turning left: view3 holds item 1, so p is 2; item 4 wraps to (4
			// + 1) % 5 = 0.
			int p = (moveCount > 0 ? view3 : view2).getDataPosition();
			p = (p + 1) % adaCount;
			View v = view.findViewById(R.id.productImg);
			// The old image size is copied to the new view so the swap causes no jump in size
			// mid-flight.
			int w = v.getWidth(), h = v.getHeight();
			removeView(view);
			view = adapter.getView(p, null, BtWheelGallery.this);
			v = view.findViewById(R.id.productImg);
			v.setLayoutParams(new LinearLayout.LayoutParams(w, h));

			view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, view1.getX() -
                    viewWidth / 2, view1.getY()));
			(moveCount > 0 ? view1 : view3).setViewAndPositions(view, p);
			if (moveCount < 0)
				view.setOnClickListener(leftClickListener);
			addView(view);
		}
		moveView(view, angle);
	}

	private void moveViewBA(View view, float angle) {
		if (view == null) {
			return;
		}
		moveViewWithImgAdjust(view, angle);
	}

	private void moveViewCB(View view, float angle) {
		if (view == null) {
			return;
		}
		moveViewWithImgAdjust(view, angle);
	}

	private void moveViewAB(View view, float angle) {
		if (view == null) {
			return;
		}
		moveViewWithImgAdjust(view, angle);
	}

	private void moveViewBC(View view, float angle) {
		if (view == null) {
			return;
		}
		moveViewWithImgAdjust(view, angle);
	}

	private void moveViewCA(View view, float angle) {
		if (view == null) {
			return;
		}
		// This mirrors moveViewAC for a right turn. At moveCount -20 the view is replaced by the
		// item before view1's, and that item ends up in view1 after the slots rotate. A position
		// of -1 wraps to adaCount - 2 here, so the result stays non-negative only when adaCount is
		// at least 2. A left drag turned back at 20 gives view1 back the item before view2's and
		// its click.
		if ((moveCount == -20 || moveCount == 20 && view == view1.getView()) && viewCount > 2) {
			int p = (moveCount < 0 ? view1 : view2).getDataPosition();
			p = p - 1;
			// Example with 5 items turning right: view1 holds item 0, so p is -1 and wraps to 4.
			if (p < 0)
				p = p + adaCount;
			View v = view.findViewById(R.id.productImg);
			int w = v.getWidth(), h = v.getHeight();
			removeView(view);
			view = adapter.getView(p, null, BtWheelGallery.this);
			v = view.findViewById(R.id.productImg);
			v.setLayoutParams(new LinearLayout.LayoutParams(w, h));

			view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, view1.getX() -
                    viewWidth / 2, view1.getY()));
			(moveCount < 0 ? view3 : view1).setViewAndPositions(view, p);
			if (moveCount > 0)
				view.setOnClickListener(rightClickListener);
			addView(view);
		}
		moveView(view, angle);

	}

	/**
	 * At imgWidth 80 and y 195 the width is 80 + 97 = 177; at y 5 it is 82. Subtracting y % 2
	 * drops the odd pixel before halving.
	 */
	private int getImgWidth(int y) {
		return imgWidth
				+ (y - (y % 2)) / 2;
	}

	private int getImgHeight(int y) {
		return imgHeight
				+ (y - (y % 2)) / 2;
	}

	/**
	 * Used for views on the lower arcs: it moves the view and resizes its image for the new y, so
	 * items shrink as they leave the bottom and grow as they reach it.
	 */
	private void moveViewWithImgAdjust(View view, float angle) {
		if (view == null)
			return;
		y = getYByAngle(angle);
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, getXByAngle(angle) - view.getWidth()
						/ 2, y));
		View v = view.findViewById(R.id.productImg);
		v.setLayoutParams(new LinearLayout.LayoutParams(getImgWidth(y),
				getImgHeight(y)));
	}

	/**
	 * Angle 0 is the right point and pi the left; with getYByAngle, pi/2 is the bottom and 3pi/2
	 * or -pi/2 the top.
	 */
	private int getXByAngle(float angle) {
		return centerX + (int) (Math.cos(angle) * radius);
	}

	// Y坐标有上到下为正向.
	private int getYByAngle(float angle) {
		return centerY + (int) (Math.sin(angle) * radius);
	}

	/**
	 * One frame of a left turn started by a tap on the right item, a fling or a snap after a drag;
	 * it re-posts itself every 5 ms until angleB passes pi, about 40 frames, as view1 crosses the
	 * top to the right, view2 goes left and view3 comes to the centre.
	 */
	private void circleOCLMoveView() {
		eventLock = false;upLocke=false;
		// With no items nothing moves; with one item the call returns without animating.
		switch (adaCount) {
		case 0:
			eventLock = true;
			return;
		case 1:
			eventLock = true;
			break;
		default:

			moveViewAC(view1.getView(), angleA);
			moveViewBA(view2.getView(), angleB);
			moveViewCB(view3.getView(), angleC);

			moveCount++;
			angleA += largeStep;
			angleB += smallStep;
			angleC += smallStep;
			// Turn complete: angles and counter go back to rest and the slot references rotate, so
			// view2 again names the centre item.
			if (angleB > pi) {
				angleC = 0;
				angleB = halfPi;
				angleA = pi;
				moveCount = 0;

				switch (viewCount) {
				// With two items the right slot becomes an empty holder, since no third item comes
				// round.
				case 2:
					view1 = view2;
					view2 = view3;
					view3 = new BtInfoView();
					view1.setOnClickListener(rightClickListener);
					view2.setOnClickListener(selectedClickListener);
					break;
				default:
					viewTemp = view1;
					view1 = view2;
					view2 = view3;
					view3 = viewTemp;
					view1.setOnClickListener(rightClickListener);
					view2.setOnClickListener(selectedClickListener);
					view3.setOnClickListener(leftClickListener);
				}

				// onClick counts extra turns left from a fling; when none remain, the locks are
				// released and an intent with action "gallery position change" is broadcast.
				if(onClick == 0){
					flingLock = true;
					eventLock = true;
					upLocke = true;
					Intent intent = new Intent("gallery position change");
					new ContextWrapper(getContext()).sendBroadcast(intent);
					return;
				}else 
					onClick--;
			}

			Message msg = mHandler.obtainMessage(OCLMOVE);
			// Removing pending messages first keeps at most one frame of this kind queued.
			mHandler.removeMessages(OCLMOVE);
			mHandler.sendMessageDelayed(msg, 5);
			break;
		}

	}

	/**
	 * Right-turn counterpart of circleOCLMoveView: view3 crosses the top to the left and view1
	 * comes to the centre; the turn ends when angleB drops below 0.
	 */
	private void circleOCRMoveView() {
		eventLock = false;upLocke=false;
		moveViewAB(view1.getView(), angleA);
		moveViewBC(view2.getView(), angleB);
		moveViewCA(view3.getView(), angleC);

		moveCount--;
		angleA -= smallStep;
		angleB -= smallStep;
		angleC -= largeStep;
		if (angleB < 0) {
			angleC = 0;
			angleB = halfPi;
			angleA = pi;
			moveCount = 0;

			switch (viewCount) {
			// With two items the left slot becomes an empty holder.
			case 2:
				Log.d(TAG,"view2 and view3 has already changed! ");
				view3 = view2;
				view2 = view1;
				view1 = new BtInfoView();
				view3.setOnClickListener(leftClickListener);
				view2.setOnClickListener(selectedClickListener);
				break;
			default:
				viewTemp = view3;
				view3 = view2;
				view2 = view1;
				view1 = viewTemp;
				view1.setOnClickListener(rightClickListener);
				view2.setOnClickListener(selectedClickListener);
				view3.setOnClickListener(leftClickListener);
			}

			if(onClick == 0){
				flingLock = true;
				eventLock = true;
				upLocke = true;
				Intent intent = new Intent("gallery position change");
				new ContextWrapper(getContext()).sendBroadcast(intent);
				return;
			}else 
				onClick--;
		}
		Message msg = mHandler.obtainMessage(OCRMOVE);
		mHandler.removeMessages(OCRMOVE);
		mHandler.sendMessageDelayed(msg, 5);
	}

	/**
	 * Runs one left drag frame per scroll event, chosen by how many slots are filled.
	 */
	private void circleTLMoveView() {
		// only three cases
		switch (viewCount) {
		case 1:
			circleTLMoveView1();
			break;
		case 2:
			circleTLMoveView2();
			break;
		default:
			circleTLMoveView3();
			break;
		}
	}

	/**
	 * Single item: it follows angleB to the left and stops past pi; touchUP1 brings it back.
	 */
	private void circleTLMoveView1() {
		if (angleB > pi)
			return;
		else {
			Log.d(TAG,"右滑后左滑，弥补动画…………" + angleB);
			// Below pi/2 the item is returning from a right drag, so it moves on the right arc;
			// otherwise on the left arc.
			if (angleB < halfPi) {
				moveViewCB(view1.getView(), angleB);
				angleB += smallStep;
			} else {
				moveViewBA(view1.getView(), angleB);
				angleB += smallStep;
			}
		}
	}

	/**
	 * Two items: the drag stops at 2pi/3 when a left item exists and at 3pi/4 otherwise, so
	 * dragging alone never completes a turn.
	 */
	private void circleTLMoveView2() {
		if (view1.getView() != null) {
			Log.d(TAG,"  额，我又进view1了，不好意思……  " + view1.getView().toString());
			if (angleB > twoThirdsPi)
				return;
			if (angleB < halfPi) {

				moveViewBA(view1.getView(), angleA);
				moveViewCB(view2.getView(), angleB);
				angleB += smallStep;
				angleA += smallStep;
			} else {
				moveViewBA(view2.getView(), angleB);
				moveViewAC(view1.getView(), angleA);
				angleB += smallStep;
				angleA += largeStep;
			}
		} else {
			if (angleB > threeQuarterPi)
				return;
			if (angleB < halfPi) {
				moveViewAC(view3.getView(), angleC);
				moveViewCB(view2.getView(), angleB);
				angleB += smallStep;
				angleC += largeStep;
			} else {
				moveViewBA(view2.getView(), angleB);
				moveViewCB(view3.getView(), angleC);
				angleB += smallStep;
				angleC += smallStep;
			}
		}

	}

	/**
	 * Three or more items: below pi/2 the wheel is undoing a right drag, so each angle drives the
	 * same view as in the lower branch of circleTRMoveView3; from pi/2 on it is a plain left turn.
	 * Past pi the slots rotate as in a tapped turn, without a broadcast.
	 */
	private void circleTLMoveView3() {
		if (angleB < halfPi) {

			moveViewAC(view3.getView(), angleC);
			moveViewBA(view1.getView(), angleA);
			moveViewCB(view2.getView(), angleB);

			moveCount++;
			angleA += smallStep;
			angleB += smallStep;
			angleC += largeStep;

		} else {

			moveViewAC(view1.getView(), angleA);
			moveViewBA(view2.getView(), angleB);
			moveViewCB(view3.getView(), angleC);

			moveCount++;
			angleA += largeStep;
			angleB += smallStep;
			angleC += smallStep;

		}
		if (angleB > pi) {
			angleC = 0;
			angleB = halfPi;
			angleA = pi;
			moveCount = 0;

			viewTemp = view1;
			view1 = view2;
			view2 = view3;
			view3 = viewTemp;
			view1.setOnClickListener(rightClickListener);
			view2.setOnClickListener(selectedClickListener);
			view3.setOnClickListener(leftClickListener);

		}
	}

	/**
	 * Right drag counterpart of circleTLMoveView.
	 */
	private void circleTRMoveView() {
		switch (viewCount) {
		case 1:
			circleTRMoveView1();
			break;
		case 2:
			circleTRMoveView2();
			break;
		default:
			circleTRMoveView3();
			break;
		}
	}

	/**
	 * Single item moving right, stopping below 0.
	 */
	private void circleTRMoveView1() {
		if (angleB < 0)
			return;
		if (angleB > halfPi) {
			moveViewAB(view1.getView(), angleB);
			angleB -= smallStep;
		}

		else {
			moveViewBC(view1.getView(), angleB);
			angleB -= smallStep;
		}
	}

	/**
	 * Two items: a right drag stops below pi/4 when a left item exists and below pi/3 otherwise.
	 */
	private void circleTRMoveView2() {
		if (view1.getView() != null) {
			Log.d(TAG,"I'm working with View1!!!!!");
			if (angleB < quarterPi)
				return;
			if (angleB > halfPi) {
				moveViewCA(view1.getView(), angleA);
				moveViewAB(view2.getView(), angleB);
				angleB -= smallStep;
				angleA -= largeStep;
			} else {
				moveViewBC(view2.getView(), angleB);
				moveViewAB(view1.getView(), angleA);
				angleB -= smallStep;
				angleA -= smallStep;
			}
		} else {
			Log.d(TAG,"I'm working with View3!!!!!  angleB:" + angleB);
			if (angleB < thirdPi)
				return;
			if (angleB > halfPi) {
				moveViewBC(view3.getView(), angleC);
				moveViewAB(view2.getView(), angleB);
				angleB -= smallStep;
				angleC -= smallStep;
			} else {
				moveViewBC(view2.getView(), angleB);
				moveViewCA(view3.getView(), angleC);
				angleB -= smallStep;
				angleC -= largeStep;
			}
		}

	}

	/**
	 * Above pi/2 the wheel is undoing a left drag; otherwise it is a plain right turn. Below 0 the
	 * slots rotate without a broadcast.
	 */
	private void circleTRMoveView3() {
		if (angleB > halfPi) {
			moveViewAB(view2.getView(), angleB);
			moveViewBC(view3.getView(), angleC);
			moveViewCA(view1.getView(), angleA);

			moveCount--;
			angleA -= largeStep;
			angleB -= smallStep;
			angleC -= smallStep;

		} else {
			moveViewAB(view1.getView(), angleA);
			moveViewBC(view2.getView(), angleB);
			moveViewCA(view3.getView(), angleC);

			moveCount--;
			angleA -= smallStep;
			angleB -= smallStep;
			angleC -= largeStep;
		}
		if (angleB < 0) {
			angleC = 0;
			angleB = halfPi;
			angleA = pi;
			moveCount = 0;

			viewTemp = view3;
			view3 = view2;
			view2 = view1;
			view1 = viewTemp;
			view1.setOnClickListener(rightClickListener);
			view2.setOnClickListener(selectedClickListener);
			view3.setOnClickListener(leftClickListener);

		}
	}

	/**
	 * Every event goes to the gesture detector first; ACTION_UP then snaps the wheel unless a tap
	 * or fling turn is running, and returning true keeps the event stream coming.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With an empty adapter the children are removed and the event is not consumed.
		if (adaCount == 0) {
			Log.d(TAG, "adaCount == 0");
			removeAllViews();
			return false;
		}

		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if(!upLocke)
				return true;
			switch (viewCount) {
			case 1:
				touchUP1();
				break;
			case 2:
			// Two items use the same snapping as three.
			case 3:
				touchUP3();
				break;
			default:
				break;
			}
			break;
		}

		return true;
	}

	/**
	 * Single item: slides back to pi/2 from whichever side it was dragged to.
	 */
	private void touchUP1() {
		if (angleB < halfPi) {
			touchUP1_1();
		} else {
			touchUP1_2();
		}
	}

	/**
	 * Re-posts itself every 1 ms, 0.04 rad a frame, until angleB reaches pi/2, then sets it
	 * exactly.
	 */
	private void touchUP1_1() {
		if (angleB < halfPi) {
			angleB += smallStep;
			moveViewCB(view1.getView(), angleB);
			Message msg = mHandler.obtainMessage(TOUCHUPMOVE1);
			mHandler.removeMessages(TOUCHUPMOVE1);
			mHandler.sendMessageDelayed(msg, 1);
		} else
			angleB = halfPi;
	}

	private void touchUP1_2() {
		if (angleB > halfPi) {
			angleB -= smallStep;
			moveViewAB(view1.getView(), angleB);
			Message msg = mHandler.obtainMessage(TOUCHUPMOVE1_);
			mHandler.removeMessages(TOUCHUPMOVE1_);
			mHandler.sendMessageDelayed(msg, 1);
		} else
			angleB = halfPi;
	}

	/**
	 * Between pi/4 and pi/2 (a right drag under halfway) the wheel rolls back left; between pi/2
	 * and 3pi/4 (a left drag under halfway) it rolls back right; further out the turn is
	 * completed.
	 */
	private void touchUP3() {
		// 在中点限以上时 用这个函数自动对准
		if (angleB < halfPi && angleB > quarterPi) {
			touchUP3_1();
		} else if (angleB > halfPi && angleB < threeQuarterPi) {
			touchUP3_2();
		} else {
			touchUP3_3();
		}
	}

	/**
	 * Rolls forward with the view and angle pairs of the lower branch of circleTLMoveView3, every
	 * 5 ms; at pi/2 it resets to rest, places the views exactly and frees drags.
	 */
	private void touchUP3_1() {
		if (angleB < halfPi) {
			eventLock = false; // 让上一次停止后没完成autoMove的circle完成
			moveViewAC(view3.getView(), angleC);
			moveViewBA(view1.getView(), angleA);
			moveViewCB(view2.getView(), angleB);

			moveCount++;
			angleA += smallStep;
			angleB += smallStep;
			angleC += largeStep;

			Message msg = mHandler.obtainMessage(TOUCHUPMOVE3_1);
			mHandler.removeMessages(TOUCHUPMOVE3_1);
			mHandler.sendMessageDelayed(msg, 5);
		} else {
			angleC = 0;
			angleB = halfPi;
			angleA = pi;
			moveCount = 0;

			moveViewAC(view3.getView(), angleC);
			moveViewBA(view1.getView(), angleA);
			moveViewCB(view2.getView(), angleB);

			eventLock = true;
		}
	}

	/**
	 * Rolls back with the pairs of the upper branch of circleTRMoveView3; at pi/2 it resets the
	 * angles and frees drags.
	 */
	private void touchUP3_2() {
		if(angleB > halfPi){
			eventLock = false; // 让上一次停止后没完成autoMove的circle完成
	
			moveViewAB(view2.getView(), angleB);
			moveViewBC(view3.getView(), angleC);
			moveViewCA(view1.getView(), angleA);
	
			moveCount--;
			angleA -= largeStep;
			angleB -= smallStep;
			angleC -= smallStep;
	
			Message msg = mHandler.obtainMessage(TOUCHUPMOVE3_2);
			mHandler.removeMessages(TOUCHUPMOVE3_2);
			mHandler.sendMessageDelayed(msg, 5);
		}else{
			angleC = 0;
			angleB = halfPi;
			angleA = pi;
			moveCount = 0;
	
			eventLock = true;
		}
	}

	/**
	 * Completes a drag past the three-quarter marks with a full animated turn, which also
	 * broadcasts the change; angleB at exactly pi/2 or at either mark moves nothing.
	 */
	private void touchUP3_3() {
		if (angleB < quarterPi) {
			circleOCRMoveView();
		} else {
			// 默认在头尾，因为一些限制的原因只能执行一个……
			if (angleB > threeQuarterPi)
				circleOCLMoveView();
		}
	}

	/**
	 * Puts the angles and frame counter at rest and re-enables drags; no view is moved.
	 */
	private void setMoveViewToInit() {
		angleC = 0;
		angleB = halfPi;
		angleA = pi;
		moveCount = 0;

		eventLock = true;
	}

	class ScrollListener extends GestureDetector.SimpleOnGestureListener {
		// 记录滑动的X,Y距离值;距离值:就是手机移动的距离在X轴Y轴上的投影长度值

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
			// do nothing if the movement event has not finished.
			onClick = 0;
			// Drags are ignored while eventLock is false.
			if (!eventLock)
				return true;
			// distanceX is the previous x minus the current x, so a positive value means the
			// finger moved left; each scroll event posts one frame with no delay.
			if (distanceX > 0) {
				// 向左滑动
				Message msg = mHandler.obtainMessage(TOUCHLMOVE);
				mHandler.removeMessages(TOUCHLMOVE);
				mHandler.sendMessageDelayed(msg, 0);
				return true;
			}
			if (distanceX < 0) {
				// 向右滑动
				Message msg = mHandler.obtainMessage(TOUCHRMOVE);
				mHandler.removeMessages(TOUCHRMOVE);
				mHandler.sendMessageDelayed(msg, 0);
				return true;
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

			Log.d(TAG, "Fling is work……");
			Log.d(TAG, "X轴的运动速度： " + velocityX);
			// Flings need at least three items and no fling already running.
			if (adaCount < 3) 
				return false;
			if (!flingLock) 
				return false;
			// 根据velocity.getX()的正负值判定向左向右.
			if (e2.getX() < e1.getX()) { // 向左
				if (velocityX < -2000) {
					flingLock = false;
					// Only flings faster than 2000 px/s get here, so onClick is at least 2: for
					// example -5400 px/s gives 5 extra turns, six in all.
					onClick = (int)velocityX / -1000;
					circleOCLMoveView();
				}
			} else {
				if (velocityX > 2000) {
					flingLock = false;
					onClick = (int)velocityX / 1000;
					circleOCRMoveView();

				}
			}
			return true;
		}

	}

}
