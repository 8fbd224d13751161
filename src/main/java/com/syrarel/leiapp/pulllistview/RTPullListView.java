/*
 * Touch events drive a four-state machine (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING),
 * and changeHeaderView draws the current state into the arrow, spinner, tip text and the header's
 * top padding. The header is hidden by a negative top padding equal to its measured height and
 * revealed by raising that padding as the finger moves. Nothing reacts to touches until
 * setonRefreshListener is called. Once refreshing starts, touches no longer change the state, so
 * the owner must call onRefreshComplete to hide the header again.
 */
package com.syrarel.leiapp.pulllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrarel.leiapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-to-refresh header (pulllist_head), added as the first header view, so
 * adapter rows start at list position 1. Pulling the list down past the header's height and
 * releasing calls OnRefreshListener.onRefresh; the header stays until onRefreshComplete.
 */
public class RTPullListView extends ListView {
	private final static int DONE = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int RELEASE_TO_REFRESH = 2;
	private final static int REFRESHING = 3;
	/**
	 * The header follows the finger at a third of its distance.
	 */
	private final static int RATIO = 3;

	private LinearLayout mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private int mHeadHeight;

	private int mState = DONE;
	private boolean mRecorded;
	private int mStartY;
	private OnRefreshListener mRefreshListener;

	public RTPullListView(Context context) {
		super(context);
		init(context);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeadView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pulllist_head, this, false);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured unconstrained before any layout so that mHeadHeight is known at
		// once; it is both the pull threshold and the padding that hides the header.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// Passing false keeps the header row from being selectable or clickable.
		addHeaderView(mHeadView, null, false);
		// The state is still DONE here, so this hides the header with padding -mHeadHeight.
		changeHeaderView();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.mRefreshListener = refreshListener;
	}

	/**
	 * Hides the header again and stamps the time of this refresh.
	 */
	public void onRefreshComplete() {
		mState = DONE;
		mLastUpdatedTextView.setText("最近更新: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener the view behaves as a plain ListView.
		if (mRefreshListener != null) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					mRecorded = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that starts lower down and scrolls up to the top starts its pull from the
				// point where the top was reached.
				if (!mRecorded && getFirstVisiblePosition() == 0) {
					mRecorded = true;
					mStartY = y;
				}
				if (mState != REFRESHING && mRecorded) {
					// With a 60 px header, a 240 px drag gives distance 80, which is at least 60,
					// so the state becomes RELEASE_TO_REFRESH with padding 20. A 90 px drag gives
					// 30, so PULL_TO_REFRESH with padding -30.
					int distance = (y - mStartY) / RATIO;
					int state;
					if (distance <= 0) {
						state = DONE;
					} else if (distance >= mHeadHeight) {
						state = RELEASE_TO_REFRESH;
					} else {
						state = PULL_TO_REFRESH;
					}
					if (state != mState) {
						mState = state;
						changeHeaderView();
					}
					if (mState != DONE) {
						// This keeps the list pinned at its top so the growing header stays in
						// view.
						setSelection(0);
						mHeadView.setPadding(0, distance - mHeadHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a real lift of the finger starts a refresh; a cancelled gesture just
				// resets.
				if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					mState = REFRESHING;
					changeHeaderView();
					mRefreshListener.onRefresh();
				} else if (mState != REFRESHING && mState != DONE) {
					mState = DONE;
					changeHeaderView();
				}
				// Clearing this makes the next gesture record its own start point.
				mRecorded = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		mArrowImageView.setVisibility(mState == REFRESHING ? View.GONE : View.VISIBLE);
		mProgressBar.setVisibility(mState == REFRESHING ? View.VISIBLE : View.GONE);
		mArrowImageView.setRotation(mState == RELEASE_TO_REFRESH ? 180 : 0);
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mTipsTextView.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			mTipsTextView.setText(R.string.refreshing);
			mHeadView.setPadding(0, 0, 0, 0);
			break;
		case DONE:
			// This falls through so that DONE also shows the pull-to-refresh text.
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			// falls through
		default:
			mTipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
