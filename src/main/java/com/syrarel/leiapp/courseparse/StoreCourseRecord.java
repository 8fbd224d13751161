/*
 * Learning progress for one record: the last page, total time, score, last time, a list of pages
 * and a learned flag. It can be sent as a Parcel, with writeToParcel and CREATOR using the same
 * field order.
 */
package com.syrarel.leiapp.courseparse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class StoreCourseRecord implements Parcelable {
	/**
	 * Starts at -1 rather than 0. Other fields take Java defaults: score and time are 0, learned
	 * is false, and mLastTime and mPages are null.
	 */
	private int mLastPage = -1;
	private long mTotalTime = 0;
	private int mScore = 0;
	private Date mLastTime;
	private ArrayList<Integer> mPages;
	private boolean learned;

	public boolean isLearned() {
		return learned;
	}

	public void setLearned(boolean learned) {
		this.learned = learned;
	}

	public int getLastPage() {
		return mLastPage;
	}

	public void setLastPage(int lastPage) {
		this.mLastPage = lastPage;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long totalTime) {
		this.mTotalTime = totalTime;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		this.mScore = score;
	}

	public Date getLastTime() {
		return mLastTime;
	}

	public void setLastTime(Date lastTime) {
		this.mLastTime = lastTime;
	}

	public ArrayList<Integer> getPages() {
		return mPages;
	}

	public void setPages(ArrayList<Integer> pages) {
		this.mPages = pages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLastPage);
		dest.writeLong(mTotalTime);
		dest.writeInt(mScore);
		// mLastTime must be set before parceling, because getTime is called on it.
		dest.writeLong(mLastTime.getTime());
		// A null mPages comes back as an
		// empty list, because readList adds nothing for the null marker.
		dest.writeList(mPages);
		// Parcel has no boolean method used here, so learned is written as 1 or 0 and read back as
		// true for any nonzero value.
		dest.writeInt(learned ? 1 : 0);
	}

	public static final Parcelable.Creator<StoreCourseRecord> CREATOR = new Parcelable.Creator<StoreCourseRecord>() {
		@Override
		public StoreCourseRecord createFromParcel(Parcel source) {
			int lastPage = source.readInt();
			long totalTime = source.readLong();
			int score = source.readInt();
			long lastTime = source.readLong();
			// A fresh list is created and filled by readList, using Integer's class loader to
			// rebuild the elements.
			ArrayList<Integer> pages = new ArrayList<Integer>();
			source.readList(pages, Integer.class.getClassLoader());
			boolean learned = source.readInt() != 0;
			StoreCourseRecord record = new StoreCourseRecord();
			record.setLastPage(lastPage);
			record.setTotalTime(totalTime);
			record.setScore(score);
			record.setLastTime(new Date(lastTime));
			record.setPages(pages);
			record.setLearned(learned);
			return record;
		}

		@Override
		public StoreCourseRecord[] newArray(int size) {
			return new StoreCourseRecord[size];
		}
	};

}
