// Stand-in for the SwipeMenuListView library: a ListView whose rows each get a menu from the
// SwipeMenuCreator, hidden right of the row; a horizontal swipe slides the row left to reveal it
// (it snaps open past half the menu's width), and a click on a menu button calls the
// OnMenuItemClickListener with the adapter position, the menu and the button's index, then closes
// the menu unless the listener returns true.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener listener;
	private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private float downX, downY;
	private int startOffset;
	private boolean swiping;
	private Row touched, open;

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touched = v instanceof Row ? (Row) v : null;
			if (open != null && open != touched) {
				open.setOffset(0);
				open = null;
			}
			startOffset = touched == null ? 0 : touched.offset;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			touched.setOffset(Math.max(0, Math.min(touched.menuView.getMeasuredWidth(), startOffset - (int) (ev.getX() - downX))));
			return true;
		}
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && swiping) {
			swiping = false;
			boolean reveal = touched.offset * 2 > touched.menuView.getMeasuredWidth();
			// In this stub the row jumps straight to fully open or closed, unlike the library,
			// which animates the slide with a scroller.
			touched.setOffset(reveal ? touched.menuView.getMeasuredWidth() : 0);
			open = reveal ? touched : null;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX, dy = ev.getY() - downY;
		if (!swiping && touched != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
			swiping = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel); // the list neither scrolls nor clicks for this gesture
			cancel.recycle();
		}
		return swiping;
	}

	/** A row: the adapter's view, with the menu laid out right of it, both shifted left by offset. */
	private class Row extends ViewGroup {
		final View content;
		final LinearLayout menuView;
		int position, offset;

		Row(View content, final SwipeMenu menu) {
			super(SwipeMenuListView.this.getContext());
			this.content = content;
			menuView = new LinearLayout(getContext());
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				ImageView button = new ImageView(getContext());
				button.setBackground(item.background);
				button.setScaleType(ImageView.ScaleType.CENTER);
				if (item.icon != 0)
					button.setImageResource(item.icon);
				final int index = i;
				button.setOnClickListener(v -> {
					if (listener == null || !listener.onMenuItemClick(position, menu, index)) {
						setOffset(0);
						if (open == this)
							open = null;
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			addView(content);
			addView(menuView);
		}

		void setOffset(int offset) {
			this.offset = offset;
			place();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChild(content, widthMeasureSpec, heightMeasureSpec);
			int height = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			place();
		}

		private void place() {
			int w = getWidth(), h = getHeight();
			content.layout(-offset, 0, w - offset, h);
			menuView.layout(w - offset, 0, w - offset + menuView.getMeasuredWidth(), h);
		}
	}

	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content, SwipeMenuListView.this);
			if (row == null || row.content != content) {
				// In this stub the new menu gets no view type before the creator fills it, unlike
				// the library, which sets the row's item view type on each new menu so a creator
				// can build a different menu per type.
				SwipeMenu menu = new SwipeMenu();
				if (creator != null)
					creator.create(menu);
				row = new Row(content, menu);
			}
			if (open == row)
				open = null;
			row.position = position;
			row.offset = 0;
			return row;
		}

		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		public int getCount() {
			return adapter.getCount();
		}

		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
