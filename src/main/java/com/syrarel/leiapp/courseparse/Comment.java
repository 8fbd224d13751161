package com.syrarel.leiapp.courseparse;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's comment on a course, as read back by CommentLoader.
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;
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
}
