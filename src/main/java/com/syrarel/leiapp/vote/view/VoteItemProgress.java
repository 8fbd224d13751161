/*
 * Draws a horizontal bar filled to a percentage of the layout's width, in one of two colours and
 * with rounded corners. setProgress stores the values and invalidates, and onDraw rebuilds the
 * paint and rectangle from them on each pass.
 */
package com.syrarel.leiapp.vote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VoteItemProgress extends RelativeLayout {


	private Paint paint;
	private boolean flag;
	private float round;
	private float percent;
	
	/**
	 * process is a percentage. Casting to float before dividing keeps the fraction, so 35 becomes
	 * 0.35 rather than the 0 that integer division would give. round is the corner radius in
	 * pixels, and no range check is made.
	 */
	public void setProgress(int process, boolean flag, float round) {
		this.flag = flag;
		this.percent = (float) process/100; 
		this.round = round;
		invalidate();
	}

	public VoteItemProgress(Context context) {
		this(context, null);
	}

	public VoteItemProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoteItemProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A layout skips onDraw unless told otherwise, and the bar has no background to make it draw.
		setWillNotDraw(false);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint = new Paint();
		if (flag) {
			paint.setColor(Color.parseColor("#ffbd5b"));
		} else {
			paint.setColor(Color.parseColor("#a7e8ff"));
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// With percent 0.35 on a 200 px wide view, the filled rect runs from x 0 to 70.
		RectF rect = new RectF(0, 0, getWidth() * percent, getHeight());
		canvas.drawRoundRect(rect, round, round, paint);

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
