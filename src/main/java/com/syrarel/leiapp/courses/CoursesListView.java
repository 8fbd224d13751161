/*
 * A pull-to-refresh list of courses filtered by one of three tabs, which holds the course list and
 * the study-record map that its adapter reads directly. Choosing a tab stores the tab and calls
 * notifyChanged, which cancels any touch in progress and reloads both data sets. It then posts a
 * message, and the handler refreshes the adapter and calls MainActivity.onLoaded on the looper the
 * handler was created on.
 */
package com.syrarel.leiapp.courses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.model.LearnProgress;

import java.util.ArrayList;
import java.util.HashMap;

public class CoursesListView extends RTPullListView {
	private CoursesListViewAdapter mAdapter;

	protected Context mContext;
	protected ArrayList<StoreCourse> mCourses;
	protected HashMap<Integer, LearnProgress> mStudyRecordMap;
	/**
	 * Tab index, 0 to 2, passed to getStoreCourses to choose which courses are loaded.
	 */
	protected int mCurrentTab = 0;

	public CoursesListView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public CoursesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Any exception thrown while drawing the children is caught and dropped, so it does not
		// leave this method.
		try {
			super.dispatchDraw(canvas);
		} catch (Exception e) {
		}
	}

	private void initView() {
		mAdapter = new CoursesListViewAdapter(this);
		this.setAdapter(mAdapter);
	}

	/**
	 * Any other value is ignored and leaves the current tab and data unchanged.
	 */
	public void show(int tab) {
		switch (tab) {
		case 0:
			showAll();
			break;
		case 1:
			showLearning();
			break;
		case 2:
			showLimit();
			break;
		default:
			break;
		}

	}

	public void showAll() {
		mCurrentTab = 0;
		notifyChanged();
	}

	public void showLearning() {
		mCurrentTab = 1;
		notifyChanged();
	}

	public void showLimit() {
		mCurrentTab = 2;
		notifyChanged();
	}

	@SuppressLint("Recycle")
	public void notifyChanged() {
		// A synthetic ACTION_CANCEL at 0,0 ends any touch or pull gesture in progress before the
		// data under the list is replaced. The event is never recycled, hence the lint
		// suppression.
		this.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_CANCEL, 0, 0, 0));
		mStudyRecordMap = StudyRecordDao.getInstance(mContext).getCoursesProgress();
		mCourses = ManagerFactory.managerFactory().courseManager().getStoreCourses(mCurrentTab);
		handler.sendEmptyMessage(0);

	}

	/**
	 * Created as the view is constructed, so it uses that thread's looper. Because dispatchMessage
	 * is overridden, every message triggers the refresh, and the context must be a MainActivity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				((MainActivity) mContext).onLoaded();
			}
		};
	};
}
