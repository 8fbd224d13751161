/*
 * onDraw draws from mShownProgress, which only the animator moves. setProgress starts a new
 * animation from the value shown to the target, and setMax or a colour change redraws at once.
 */
package com.syrarel.leiapp.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress ring. A new progress value is reached by a short animation from the value
 * shown; the arc starts at twelve o'clock and runs clockwise.
 */
public class AnimationProgressView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	/**
	 * Grey track drawn under the progress arc.
	 */
	private int mCricleColor = Color.rgb(221, 221, 221);
	private int mCricleProgressColor = Color.rgb(255, 136, 0);
	private int mMax = 100;
	/**
	 * Float, so the arc moves smoothly between whole-number targets.
	 */
	private float mShownProgress;
	private ValueAnimator mAnimator;

	public AnimationProgressView(Context context) {
		super(context);
	}

	public AnimationProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCricleProgressColor(int color) {
		this.mCricleProgressColor = color;
		invalidate();
	}

	public void setMax(int max) {
		this.mMax = max;
		invalidate();
	}

	/**
	 * May be called from any thread (the players' timers do): the animation runs on the view's.
	 */
	public void setProgress(final int progress) {
		// Moves calls from other threads onto the view's thread by posting them.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					setProgress(progress);
				}
			});
			return;
		}
		if (mAnimator != null) {
			// mShownProgress stays where the cancelled animation stopped. For example, if 0 to 80
			// is cut off at 40, a new target of 20 animates from 40 down to 20.
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mShownProgress, progress);
		mAnimator.setDuration(300);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame stores the value and redraws.
				mShownProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring is a twelfth of the shorter side, at least 2 px. On 120×120 the ring is 10 and
		// the radius is 55, so the stroke's outer edge stays inside the view.
		float ringWidth = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
		float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2f;
		mOval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f
				+ radius);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(ringWidth);
		mPaint.setColor(mCricleColor);
		canvas.drawOval(mOval, mPaint);
		// A max of 0 would divide by zero, so only the track is drawn.
		if (mMax > 0) {
			mPaint.setColor(mCricleProgressColor);
			// The sweep is clamped at max. At 25 of 100 it is 90°, from -90° (top) clockwise to
			// three o'clock.
			canvas.drawArc(mOval, -90, 360f * Math.min(mShownProgress, mMax) / mMax, false, mPaint);
		}
	}
}
