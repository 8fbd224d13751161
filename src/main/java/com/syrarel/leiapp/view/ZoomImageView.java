/*
 * An image view that moves itself with one finger and resizes with two, changing its own layout
 * bounds directly rather than a drawing matrix. onTouchEvent sets a mode on each down and
 * pointer-down event. Move events then either reposition the view from the stored raw touch point
 * or grow or shrink it by fixed steps as the finger spacing changes.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
	private static final int STATUS_NONE = 0;
	private static final int STATUS_DRAG = 1;
	private static final int STATUS_ZOOM = 2;
	private static final int STATUS_BIGGER = 3;
	private static final int STATUS_SMALLER = 4;

	/**
	 * Only NONE, DRAG and ZOOM are stored here; BIGGER and SMALLER are passed only as flags to
	 * setScale.
	 */
	private int mStatus = STATUS_NONE;

	private int mStartX;
	private int mStartY;
	private int mStopX;
	private int mStopY;
	private float mBeforeLength;
	private float mAfterLength;
	private int mScreenW;
	private int mScreenH;
	/**
	 * Fraction of the current width and height added or removed on each zoom step.
	 */
	private float mScale = 0.04f;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSize(int w, int h) {
		mScreenW = w;
		mScreenH = h;
	}

	/**
	 * Distance in pixels between the first two pointers; it needs at least two pointers in the
	 * event.
	 */
	private float touchSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index, so a second finger going down or up matches the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mStatus = STATUS_DRAG;
			mStopX = (int) event.getRawX();
			mStopY = (int) event.getRawY();
			mStartX = (int) event.getX();
			// mStartY becomes the raw y minus the view's top, giving an offset inside the view,
			// like mStartX.
			mStartY = mStopY - getTop();
			if (event.getPointerCount() == 2)
				mBeforeLength = touchSpacing(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Fingers closer than 10 pixels do not start a zoom, and the mode stays DRAG.
			if (touchSpacing(event) > 10f) {
				mStatus = STATUS_ZOOM;
				mBeforeLength = touchSpacing(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			mStatus = STATUS_NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mStatus = STATUS_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStatus == STATUS_DRAG) {
				// Move the view by the last recorded raw touch position
				if ((Math.abs(mStopX - mStartX - getLeft()) < 88)
						&& (Math.abs(mStopY - mStartY - getTop()) < 85)) {
					// Places the view so the grab point sits under the previously recorded raw
					// position. For example, raw x 300 with grab offset 50 puts left at 250; the
					// raw position is updated only after the move.
					setPosition(mStopX - mStartX,
							mStopY - mStartY,
							mStopX + getWidth() - mStartX,
							mStopY - mStartY + getHeight());
					mStopX = (int) event.getRawX();
					mStopY = (int) event.getRawY();
				}
			}
			else if (mStatus == STATUS_ZOOM) {
				// Example: spacing going from 200 to 210 is a gap of 10, which is over 5, so the
				// view grows one step and 210 becomes the new baseline.
				if (touchSpacing(event) > 10f) {
					mAfterLength = touchSpacing(event);
					float gapLenght = mAfterLength - mBeforeLength;
					if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
						if (gapLenght > 0) {
							setScale(mScale, STATUS_BIGGER);
						} else {
							setScale(mScale, STATUS_SMALLER);
						}
						mBeforeLength = mAfterLength;
					}
				}
			}
			break;
		}
		// Returning true for every event keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * Each step grows or shrinks every side by fraction times the current size. For example, width 500
	 * at 0.04 becomes 540 when bigger and 460 when smaller.
	 */
	private void setScale(float fraction, int flag) {
		if (flag == STATUS_BIGGER) {
			setFrame(this.getLeft() - (int) (this.getWidth() * fraction), this
					.getTop()
					- (int) (this.getHeight() * fraction), this.getRight()
					+ (int) (this.getWidth() * fraction), this.getBottom()
					+ (int) (this.getHeight() * fraction));
		}
		else if (flag == STATUS_SMALLER) {
			setFrame(this.getLeft() + (int) (this.getWidth() * fraction), this
					.getTop()
					+ (int) (this.getHeight() * fraction), this.getRight()
					- (int) (this.getWidth() * fraction), this.getBottom()
					- (int) (this.getHeight() * fraction));
		}
	}

	private void setPosition(int left, int top, int right, int bottom) {
		layout(left, top, right, bottom);
	}
}
