/*
 * Holds one course comment and passes it between Android components as a Parcelable. writeToParcel
 * and createFromParcel move the seven fields in the same order. The date travels as epoch
 * milliseconds, with -1 standing for no date. mCourseId and mUserId are set and parcelled but have
 * no getters.
 */
package com.syrarel.leiapp.courseparse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A user's comment on a course, as read back by CommentLoader.
 */
public class Comment implements Parcelable {
	private String mId;
	private String mCourseId;
	private String mUserId;
	private String mUserName;
	private String mContent;
	private Date mDate;
	private int mReplyCount;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public void setCourseId(String courseId) {
		this.mCourseId = courseId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

	public void setReplyCount(int replyCount) {
		this.mReplyCount = replyCount;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getContent() {
		return mContent;
	}

	public Date getDate() {
		return mDate;
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mId);
		out.writeString(mCourseId);
		out.writeString(mUserId);
		out.writeString(mUserName);
		out.writeString(mContent);
		// writeLong cannot carry null, so a missing date is sent as -1.
		out.writeLong(mDate == null ? -1 : mDate.getTime());
		out.writeInt(mReplyCount);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			Comment c = new Comment();
			// Reads must mirror writeToParcel exactly: five strings, then the date long, then the
			// reply count.
			c.mId = in.readString();
			c.mCourseId = in.readString();
			c.mUserId = in.readString();
			c.mUserName = in.readString();
			c.mContent = in.readString();
			long date = in.readLong();
			// Any negative value reads back as null, so a null date written as -1 returns as null.
			c.mDate = date < 0 ? null : new Date(date);
			c.mReplyCount = in.readInt();
			return c;
		}

		// Used by the Parcel machinery to build typed arrays of this class.
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
