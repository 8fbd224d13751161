/*
 * Adapter with no data of its own: each call reads the mCourses and mStudyRecordMap fields of its
 * list view, so it shows whatever notifyChanged loaded last. A recycled row is rebound with the
 * course at the position and its study record, found by the course id as an integer.
 */
package com.syrarel.leiapp.courses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CoursesListViewAdapter extends BaseAdapter {

	private CoursesListView mCoursesListView;
	private Context mContext;

	public CoursesListViewAdapter(CoursesListView coursesListView) {
		mCoursesListView = coursesListView;
		mContext = mCoursesListView.mContext;

	}

	@Override
	public boolean isEnabled(int position) {
		if (mCoursesListView.mCourses != null && position <= mCoursesListView.mCourses.size()) {
			return super.isEnabled(position);
		}
		return false;
	}

	@Override
	public int getCount() {
		// A null course list counts as empty.
		return mCoursesListView.mCourses == null ? 0 : mCoursesListView.mCourses.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, not the course.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CoursesListItemView courseItemView;
		if (mCoursesListView.mCourses != null && position <= mCoursesListView.mCourses.size()) {
			// A recycled row is reused only if it is a course row; setStoreCourse then resets its
			// state.
			if (convertView != null && convertView instanceof CoursesListItemView) {
				courseItemView = (CoursesListItemView) convertView;
			} else {
				courseItemView = new CoursesListItemView(mContext);
			}
			if (mCoursesListView.mCourses.size() >= position + 1) {
				courseItemView.setStoreCourse(mCoursesListView.mCourses.get(position), position);

				// The id string is trimmed and parsed to an int key, so " 42 " gives 42. A
				// non-numeric id throws NumberFormatException.
				int courseID = Integer.valueOf(mCoursesListView.mCourses.get(position).getId().trim());
				if (mCoursesListView.mStudyRecordMap != null && mCoursesListView.mStudyRecordMap.containsKey(courseID)) {
					courseItemView.setLearnProgress(mCoursesListView.mStudyRecordMap.get(courseID));
				} else {
					// Passing null clears any progress left on a recycled row.
					courseItemView.setLearnProgress(null);
				}
			}

			return courseItemView;
		}

		return convertView;

	}
}
