/*
 * Shows the first few adapter items as stacked cards and turns drags on the top card into
 * translation, tilt and a fling-or-return decision. Data changes only set mDataChanged, and the
 * next onLayout rebuilds the children from the adapter while mInLayout holds back layout requests.
 * onInterceptTouchEvent records the down point and claims the gesture once it passes the touch
 * slop. onTouchEvent then moves the top card, and on release it flings the card, springs it back
 * or reports a tap. While a fling is animating, mExiting blocks touches and layout until the
 * animation's end callback has the listener drop the item and requests a rebuild.
 */
package com.syrarel.leiapp.widget.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * A stack of cards from an adapter: position 0 is the top card, up to MAX_VISIBLE cards lie under
 * it. The top card follows the finger; let go further than a quarter of the width it flies out to
 * that side and the fling listener is told (removeFirstObjectInAdapter, then onLeftCardExit or
 * onRightCardExit), otherwise it springs back. A tap on it calls OnItemClickListener with
 * position 0. Children are laid out as in a FrameLayout (margins and gravity of
 * FrameLayout.LayoutParams).
 */
public class SwipeFlingAdapterView extends AdapterView<BaseAdapter> {
	/**
	 * Only adapter positions 0 to 3 become cards; further items are not inflated until earlier
	 * ones are removed.
	 */
	private static final int MAX_VISIBLE = 4;
	/**
	 * After each fling, onAdapterAboutToEmpty fires while fewer than this many items remain, for
	 * example with 5 left.
	 */
	private static final int MIN_ADAPTER_STACK = 6;
	/**
	 * The tilt reached at one full view width of horizontal drag; it scales linearly with dx.
	 */
	private static final float ROTATION_DEGREES = 15f;

	private BaseAdapter mAdapter;
	private onFlingListener mFlingListener;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * The card for position 0, kept as the last child so it is drawn above the others; null when
	 * nothing is shown.
	 */
	private View mTopView;
	private boolean mDataChanged;
	private boolean mInLayout;
	/**
	 * True from the start of a fling animation until its end callback; touches are refused and
	 * layout is skipped in between.
	 */
	private boolean mExiting;
	/**
	 * Set once the gesture passes the touch slop; a release without it counts as a tap.
	 */
	private boolean mDragging;
	/**
	 * Down point; both the slop test and the card's translation are measured from it.
	 */
	private float mDownX;
	private float mDownY;
	private int mTouchSlop;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation is handled like a change: the children are rebuilt on the next layout.
			onChanged();
		}
	};

	public SwipeFlingAdapterView(Context context) {
		this(context, null);
	}

	public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Forces a rebuild on the next layout even if the new adapter never reports a change.
		mDataSetObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return mTopView;
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	public void setFlingListener(onFlingListener flingListener) {
		this.mFlingListener = flingListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	/**
	 * Cards rebound during layout ask for layout themselves; those requests are dropped.
	 */
	@Override
	public void requestLayout() {
		if (!mInLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Skipping layout during a fling leaves the flying card where its animation puts it until
		// the end callback asks for a rebuild.
		if (mAdapter == null || mExiting) {
			return;
		}
		mInLayout = true;
		if (mDataChanged) {
			mDataChanged = false;
			// The old card of each position is passed back as convertView. Cards are added from
			// the bottom of the stack up, so the top card is drawn last.
			int oldCount = getChildCount();
			View[] oldViews = new View[oldCount];
			for (int i = 0; i < oldCount; i++) {
				// Child 0 is the bottom card, so the order is reversed: with 4 children, child 3
				// (the top card) lands in oldViews[0].
				oldViews[oldCount - 1 - i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			// With 10 items this adds positions 3, 2, 1, 0 in that order.
			for (int position = Math.min(mAdapter.getCount(), MAX_VISIBLE) - 1; position >= 0; position--) {
				View child = mAdapter.getView(position, position < oldCount ? oldViews[position] : null, this);
				// A reused card may still carry the drag or fling transform it had before.
				child.setTranslationX(0);
				child.setTranslationY(0);
				child.setRotation(0);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					// The default fills the container, and FrameLayout params give layoutChild
					// margins and gravity to read.
					lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
			mTopView = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			layoutChild(getChildAt(i));
		}
		mInLayout = false;
	}

	private void layoutChild(View child) {
		LayoutParams lp = child.getLayoutParams();
		// Available area is the view minus padding, reduced below by the child's margins.
		Rect container = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
				- getPaddingBottom());
		// Used when the params carry no gravity; FrameLayout's -1 means unset.
		int gravity = Gravity.TOP | Gravity.START;
		if (lp instanceof MarginLayoutParams) {
			MarginLayoutParams mlp = (MarginLayoutParams) lp;
			container.left += mlp.leftMargin;
			container.top += mlp.topMargin;
			container.right -= mlp.rightMargin;
			container.bottom -= mlp.bottomMargin;
		}
		if (lp instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) lp).gravity != -1) {
			gravity = ((FrameLayout.LayoutParams) lp).gravity;
		}
		// getChildMeasureSpec gives MATCH_PARENT exactly the container size, WRAP_CONTENT at most
		// that size and a fixed size exactly; max(0, ...) stops large margins from producing a
		// negative size.
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, container.width()),
				MeasureSpec.EXACTLY), 0, lp.width), getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0,
				container.height()), MeasureSpec.EXACTLY), 0, lp.height));
		Rect out = new Rect();
		// Places the measured size inside the container by gravity, resolving START and END
		// against the layout direction.
		Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), container, out,
				getLayoutDirection());
		child.layout(out.left, out.top, out.right, out.bottom);
	}

	/**
	 * Takes over a gesture that moves further than the touch slop, so taps still reach the
	 * card's own buttons.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mTopView != null && !mExiting
				&& Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop) {
			mDragging = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTopView == null || mExiting) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		// Also recorded here because a down that no child consumes reaches this method directly.
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// This slop check covers gestures that came here without going through interception.
			if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				mTopView.setTranslationX(dx);
				mTopView.setTranslationY(dy);
				// Example: width 400 and dx 200 tilt the card 7.5 degrees.
				mTopView.setRotation(ROTATION_DEGREES * dx / getWidth());
				if (mFlingListener != null) {
					// Progress reaches ±1 at a quarter of the width, the same distance that
					// decides a fling; width 400 and dx -50 give -0.5.
					mFlingListener.onScroll(Math.max(-1f, Math.min(1f, dx * 4 / getWidth())));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClicked(0, mAdapter.getItem(0));
				}
			} else if (Math.abs(dx) > getWidth() / 4f) {
				flingOut(dx > 0);
			} else {
				mTopView.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTopView.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
			mDragging = false;
			break;
		}
		return true;
	}

	private void flingOut(final boolean right) {
		mExiting = true;
		// Captured so the end callback works on the card that was flung.
		final View view = mTopView;
		view.animate().translationX(right ? getWidth() * 1.5f : -getWidth() * 1.5f)
				.rotation(right ? ROTATION_DEGREES : -ROTATION_DEGREES).setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The animator and its listener stay with the view, so the listener is
						// cleared to keep a later spring-back on a reused card from running this
						// callback again.
						view.animate().setListener(null);
						// Cleared before the rebuild request below so that onLayout does not skip
						// it.
						mExiting = false;
						// The item is read before the listener removes it, so the exit callbacks
						// receive the card that left.
						Object dataObject = mAdapter.getItem(0);
						if (mFlingListener != null) {
							mFlingListener.removeFirstObjectInAdapter();
							if (right) {
								mFlingListener.onRightCardExit(dataObject);
							} else {
								mFlingListener.onLeftCardExit(dataObject);
							}
							if (mAdapter.getCount() < MIN_ADAPTER_STACK) {
								mFlingListener.onAdapterAboutToEmpty(mAdapter.getCount());
							}
						}
						// Rebuilds the stack from the adapter, now without the removed item,
						// whether or not the adapter sent a notification.
						mDataSetObserver.onChanged();
					}
				}).start();
	}

	public interface OnItemClickListener {
		public void onItemClicked(int itemPosition, Object dataObject);
	}

	public interface onFlingListener {
		public void removeFirstObjectInAdapter();

		public void onLeftCardExit(Object dataObject);

		public void onRightCardExit(Object dataObject);

		public void onAdapterAboutToEmpty(int itemsInAdapter);

		public void onScroll(float scrollProgressPercent);
	}
}
