package com.syrarel.leiapp.classtest.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syrarel.leiapp.classtest.video.DensityUtils;

/**
 * A handle between a question's text and its sub-question pager. Dragging it up or down moves
 * the border: the text area takes the new height and the pager the rest, keeping at least 48 dp.
 */
public class DragScaleView extends View {

	private RelativeLayout mContent;
	private View mPager;
	private int mMinPager;
	private float mDownY;
	private int mDownHeight;
	private int mTotal;

	public DragScaleView(Context context) {
		super(context);
	}

	public DragScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(RelativeLayout content, ClassTestSecondViewPager pager, Context context) {
		mContent = content;
		mPager = pager;
		mMinPager = DensityUtils.dip2px(context, 48);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mContent == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getRawY();
			mDownHeight = mContent.getHeight();
			mTotal = mDownHeight + mPager.getHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			int height = mDownHeight + (int) (event.getRawY() - mDownY);
			ViewGroup.LayoutParams params = mContent.getLayoutParams();
			params.height = Math.max(0, Math.min(height, mTotal - mMinPager));
			mContent.setLayoutParams(params);
			break;
		}
		return true;
	}
}
