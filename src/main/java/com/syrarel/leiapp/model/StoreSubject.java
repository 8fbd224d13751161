/*
 * Store category that groups a list of StoreCourse items under an id and an index, and can be
 * passed between Android components as a Parcelable. writeToParcel and CREATOR must move the
 * fields in the same order (id, category, course list, index), since a Parcel is read back by
 * position.
 */
package com.syrarel.leiapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrarel.leiapp.courseparse.StoreCourse;

import java.util.ArrayList;

public class StoreSubject implements Parcelable {

	private String mId = "";
	private String mCategory = "";
	/**
	 * Starts as an empty list; getCourses hands out this same list, so callers changing it change
	 * the subject.
	 */
	private ArrayList<StoreCourse> mCourses = new ArrayList<StoreCourse>();
	private int mIndex = 0;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public ArrayList<StoreCourse> getCourses() {
		return mCourses;
	}

	public void setCourses(ArrayList<StoreCourse> courses) {
		mCourses = courses;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public static final Parcelable.Creator<StoreSubject> CREATOR = new Parcelable.Creator<StoreSubject>() {
		public StoreSubject createFromParcel(Parcel source) {

			String id = source.readString();
			String category = source.readString();
			ArrayList<StoreCourse> courses = new ArrayList<StoreCourse>();
			// The StoreCourse class loader lets readList rebuild the course elements. If a null
			// list was written, nothing is read here and the subject comes back with an empty list
			// instead of null.
			source.readList(courses, StoreCourse.class.getClassLoader());

			int index = source.readInt();

			StoreSubject subject = new StoreSubject();
			subject.setId(id);
			subject.setCategory(category);
			subject.setCourses(courses);
			subject.setIndex(index);
			return subject;
		}

		public StoreSubject[] newArray(int size) {
			return new StoreSubject[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mCategory);
		// writeList only handles element types Parcel can write, so StoreCourse must be one of
		// them.
		dest.writeList(mCourses);
		dest.writeInt(mIndex);
	}

}
