/*
 * Turns vertical drags into a selected index plus a pixel offset, and rebuilds the visible rows
 * from the adapter on each layout. onTouchEvent adds finger movement to mOffset, steps
 * mSelectedPosition by one whenever the offset passes half an item height, and requests a layout.
 * onLayout then pools the old children, places the selected view in the middle, and fills the rows
 * above and below it. mItemHeight, measured in onLayout, is the step size that onTouchEvent uses.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical gallery of adapter items with the selected one in the middle. Dragging moves the
 * items; the item nearest the middle becomes the selected one, and on release it settles there.
 * With scroll cycle on, the first item follows the last one and the list turns round.
 */
public class TosGallery extends ViewGroup {

	private BaseAdapter mAdapter;

	/**
	 * Adapter index shown in the middle; the observer and the modulo steps in onTouchEvent keep it
	 * within 0..count-1.
	 */
	private int mSelectedPosition;

	/**
	 * How far the items are dragged up from where the selected one sits in the middle, in pixels.
	 */
	private float mOffset;

	/**
	 * Finger y of the previous event, so each move adds only the distance covered since then.
	 */
	private float mLastY;

	private boolean mScrollCycle;

	/**
	 * Height of one item, taken from the selected item at the last layout.
	 */
	protected int mItemHeight;

	/**
	 * Pool of views detached at the start of a layout and offered to the adapter as convertView;
	 * it is emptied at the end of that layout.
	 */
	private List<View> mRecycledViews = new ArrayList<View>();

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Shrunk data can leave the selection past the end; it is clamped to the last item, or
			// to 0 when the adapter is empty.
			if (mSelectedPosition >= mAdapter.getCount()) {
				mSelectedPosition = Math.max(0, mAdapter.getCount() - 1);
			}
			requestLayout();
		}
	};

	public TosGallery(Context context) {
		super(context);
	}

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		mSelectedPosition = 0;
		mOffset = 0;
		// The old adapter's views are removed here rather than pooled, so they are never handed to
		// the new adapter as convertView.
		removeAllViews();
		requestLayout();
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children do not affect the size: an exact spec is taken as given, otherwise the
		// suggested minimum is used, capped by any AT_MOST limit.
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			mRecycledViews.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			return;
		}
		int width = r - l;
		View selected = obtainView(mSelectedPosition, width);
		// The floor of 1 keeps the divisions below from dividing by zero when the item measures 0
		// high.
		mItemHeight = Math.max(1, selected.getMeasuredHeight());
		// Example: height 300, item 60, offset 20 gives selectedTop = 240/2 - 20 = 100.
		int selectedTop = (b - t - mItemHeight) / 2 - Math.round(mOffset);
		// With selectedTop 100, item 60 and height 300, i runs from -2 to 3, and the rows start at
		// -20, 40, 100, 160, 220 and 280, covering the view.
		for (int i = -(selectedTop / mItemHeight + 1); i <= (b - t - selectedTop) / mItemHeight; i++) {
			int position = mSelectedPosition + i;
			if (mScrollCycle) {
				// The double modulo also maps negative positions: with count 5, position -1
				// becomes 4.
				position = (position % count + count) % count;
			} else if (position < 0 || position >= count) {
				continue;
			}
			// Row 0 reuses the view already obtained for the selection instead of asking the
			// adapter again.
			View child = i == 0 ? selected : obtainView(position, width);
			int top = selectedTop + i * mItemHeight;
			child.layout(0, top, width, top + mItemHeight);
		}
		mRecycledViews.clear();
	}

	private View obtainView(int position, int width) {
		// Takes whichever pooled view came last, whatever position it showed, so the adapter must
		// rebind it.
		View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		addViewInLayout(child, -1, params, true);
		// Width always fills the gallery; a fixed positive height is used exactly, while
		// MATCH_PARENT and WRAP_CONTENT both let the child choose its own height.
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), params.height > 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return child;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up makes this positive, which moves the items up.
			mOffset += mLastY - event.getY();
			mLastY = event.getY();
			// Example: item 60, offset 70 selects the next item and leaves offset 10, so the
			// offset stays within half an item of zero.
			while (count > 0 && mOffset > mItemHeight / 2f) {
				if (!mScrollCycle && mSelectedPosition == count - 1) {
					// Without cycling, the last item can be dragged at most half an item past the
					// middle.
					mOffset = mItemHeight / 2f;
					break;
				}
				mSelectedPosition = (mSelectedPosition + 1) % count;
				mOffset -= mItemHeight;
			}
			while (count > 0 && mOffset < -mItemHeight / 2f) {
				if (!mScrollCycle && mSelectedPosition == 0) {
					mOffset = -mItemHeight / 2f;
					break;
				}
				// Adding count keeps the value non-negative when stepping back from 0.
				mSelectedPosition = (mSelectedPosition + count - 1) % count;
				mOffset += mItemHeight;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The next layout puts the selected item straight back in the middle, with no
			// animation.
			mOffset = 0;
			break;
		}
		// Every event, including the down event, triggers a full layout.
		requestLayout();
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
