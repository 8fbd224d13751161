/*
 * A bookmark at a page, lesson and section, with a date and text. It is both Parcelable, for
 * Android passing, and Serializable, and the xUtils @Table annotation names its database table.
 * writeToParcel and CREATOR must read and write the fields in the same order.
 */
package com.syrarel.leiapp.courseparse;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "c_bookmark_tab")
public class StoreCourseBookmark implements Parcelable, Serializable {
	/**
	 * 书签
	 */
	private static final long serialVersionUID = 1L;
	private int mPage = 0;
	private int mLesson = 0;
	private Date mDate = null;
	private String mText = "";

	/**
	 * Has no initializer, so it is 0 until setSection is called.
	 */
	private int mSection;

	public int getPage() {
		return mPage;
	}

	public void setPage(int page) {
		this.mPage = page;
	}

	public int getLesson() {
		return mLesson;
	}

	public void setLesson(int lesson) {
		this.mLesson = lesson;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public int getSection() {
		return mSection;
	}

	public void setSection(int section) {
		this.mSection = section;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parceled fields hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Page, lesson, date, text and section are parceled.
		dest.writeInt(mPage);
		dest.writeInt(mLesson);
		// mDate must be set before parceling, because getTime is called on it. The date travels as
		// epoch milliseconds and comes back as new Date(millis).
		dest.writeLong(mDate.getTime());
		dest.writeString(mText);
		dest.writeInt(mSection);
	}

	public static final Parcelable.Creator<StoreCourseBookmark> CREATOR = new Parcelable.Creator<StoreCourseBookmark>() {
		@Override
		public StoreCourseBookmark createFromParcel(Parcel source) {
			// Reads follow the write order exactly: int, int, long, string, int. Reordering either
			// side would shift every later field.
			int page = source.readInt();
			int lesson = source.readInt();
			long millis = source.readLong();
			String text = source.readString();
			int section = source.readInt();
			StoreCourseBookmark record = new StoreCourseBookmark();
			record.setPage(page);
			record.setLesson(lesson);
			record.setDate(new Date(millis));
			record.setText(text);
			record.setSection(section);
			return record;
		}

		@Override
		public StoreCourseBookmark[] newArray(int size) {
			return new StoreCourseBookmark[size];
		}
	};

}
