/*
 * Turns a vertical drag on a swipe-menu list into a pull-to-refresh header. init measures the
 * header and hides it behind a negative top padding. onTouchEvent moves the state between DONE,
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH as the finger travels, and to REFRESHING on release.
 * changeHeader redraws the arrow, spinner, tip text and padding for whichever state is current.
 * Once REFRESHING, pulls change nothing until the caller invokes onRefreshComplete, which stamps
 * the update time.
 */
package com.syrarel.leiapp.message.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.syrarel.leiapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The swipe-menu twin of pulllistview.RTPullListView: a header row (position 0) that follows a
 * pull-down from the top of the list; released past its height it shows "refreshing" and calls
 * the OnRefreshListener until onRefreshComplete.
 */
public class RTPullListViewMsglist extends SwipeMenuListView {
	/**
	 * changeHeader renders each of these header states; state always holds one of them.
	 */
	private static final int DONE = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;
	/** The header moves a third of the finger's way. */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView, lastUpdatedTextView;
	private int headHeight;
	private int state = DONE;
	/**
	 * Stays -1 while no drag that reached the top of the list is being tracked.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RTPullListViewMsglist(Context context) {
		super(context);
		init(context);
	}

	public RTPullListViewMsglist(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.pulllist_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measuring with UNSPECIFIED specs gives the header its natural height before layout. That
		// height is both the pull distance that arms a refresh and the negative padding that hides
		// the header.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// The header is not selectable and sits at list position 0, ahead of the adapter's rows.
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that begins with the first row visible starts tracking.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower in the list starts tracking once scrolling brings row 0 into
			// view, measured from that point.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// Example with a 120 px header: a 300 px drag gives pulled 100, which is
				// PULL_TO_REFRESH. A drag of 360 px or more gives at least 120, which is
				// RELEASE_TO_REFRESH.
				int pulled = (int) (ev.getY() - startY) / RATIO;
				if (pulled > 0) {
					int newState = pulled >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (newState != state) {
						state = newState;
						changeHeader();
					}
					// The top padding slides the header with the finger: -headHeight hides it, 0
					// shows it fully.
					headView.setPadding(0, pulled - headHeight, 0, 0);
					setSelection(0);
					// Consuming the move keeps the list itself from scrolling while the header is
					// pulled.
					return true;
				} else if (state != DONE) {
					state = DONE;
					changeHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up and cancel are treated alike: past the header height a refresh starts, a shorter
			// pull snaps back, and a refresh already running is left alone.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeader();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeader();
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void changeHeader() {
		// The arrow and spinner swap while refreshing, and the arrow turns 180 degrees once a
		// release would refresh.
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			tipsTextView.setText(R.string.refreshing);
			headView.setPadding(0, 0, 0, 0);
			break;
		default:
			tipsTextView.setText(R.string.pull_to_refresh);
			// PULL_TO_REFRESH keeps the padding set by onTouchEvent; only DONE hides the header.
			if (state == DONE) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
			break;
		}
	}
}
