package com.syrarel.leiapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.syrarel.leiapp.R;

/**
 * A wheel picker: the gallery with a band (wheel_val) drawn over the selected item in the middle.
 */
public class WheelView extends TosGallery {

	private Drawable mSelectorDrawable;

	public WheelView(Context context) {
		super(context);
		mSelectorDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSelectorDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		mSelectorDrawable.setBounds(0, (getHeight() - mItemHeight) / 2, getWidth(), (getHeight() + mItemHeight) / 2);
		mSelectorDrawable.draw(canvas);
	}
}
