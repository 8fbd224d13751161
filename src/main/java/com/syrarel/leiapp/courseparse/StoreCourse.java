/*
 * Holds one course's catalog data (title, code, cover, price, links, size), its learner settings
 * (level, answer display, retry, score line), its download status and progress, and the learner's
 * own data: Integer-keyed records and note lists, a bookmark list and a parsed Course. Almost
 * every member is a plain getter and setter with no checks between fields. The page count is the
 * exception: it has no setter and only grows through addPageSize.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StoreCourse {
	/**
	 * Status codes for mStatus; setStatus accepts any int and does not check that it is one of
	 * these five.
	 */
	public static final int COURSE_STATUS_LOCKING = 0;
	public static final int COURSE_STATUS_READY_FOR_DOWNLOAD = 1;
	public static final int COURSE_STATUS_DOWNLOADING = 2;
	public static final int COURSE_STATUS_READY_FOR_LEARN = 3;
	public static final int COURSE_STATUS_NEED_UPDATE = 4;

	private String mId = "";
	private int mIndex = 0;
	private String mTitle = "";
	private String mCode = "";
	private String mIntroduction = "";
	private String mObjective = "";
	private String mCover = "";
	/**
	 * Starts null, so getLimit returns null until setLimit is called.
	 */
	private Date mLimit = null;
	private float mPrice = 0;
	private String mLink = "";
	private String mDownload = "";
	private String mExtract = "";
	private long mSize = 0;
	private int mProgress = 0;
	/**
	 * Has no initializer, so a new instance reports 0, COURSE_STATUS_LOCKING, until setStatus is
	 * called.
	 */
	private int mStatus;
	private String updatetime = "";
	private int mLevel = 1;
	private boolean mShowAnswer = true; // 显示答案
	private boolean mReAnswer = true;
	/**
	 * Defaults to 60; setScoreLine stores any int without a range check.
	 */
	private int mScoreLine = 60;
	private String mAuthor = "";
	private String mCopyright = "";

	/**
	 * Starts at 0 and has no setter or reset. Each addPageSize call adds one, so three calls make
	 * getPageSize return 3.
	 */
	private int mPageSize;

	/**
	 * The records, notes, bookmarks and course all start null until their setters run. The getters
	 * return the held objects themselves, so a caller that edits a returned map or list changes
	 * this course's state.
	 */
	private HashMap<Integer, StoreCourseRecord> mRecords;
	private HashMap<Integer, ArrayList<StoreCourseNote>> mNotes;
	private ArrayList<StoreCourseBookmark> mBookmarks;
	private Course mCourse;
	/**
	 * Unlike updatetime, which starts as an empty string, this field starts null, so getModifyDate
	 * returns null until it is set.
	 */
	private String modifyDate;

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getModifyDate() {
		return modifyDate;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		this.mAuthor = author;
	}

	public String getCopyright() {
		return mCopyright;
	}

	public void setCopyright(String copyright) {
		this.mCopyright = copyright;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public boolean isShowAnswer() {
		return mShowAnswer;
	}

	public void setShowAnswer(boolean showAnswer) {
		this.mShowAnswer = showAnswer;
	}

	public int getScoreLine() {
		return mScoreLine;
	}

	public void setScoreLine(int scoreLine) {
		this.mScoreLine = scoreLine;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		this.mCode = code;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		this.mIntroduction = introduction;
	}

	public String getObjective() {
		return mObjective;
	}

	public void setObjective(String objective) {
		this.mObjective = objective;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		this.mCover = cover;
	}

	public Date getLimit() {
		return mLimit;
	}

	public void setLimit(Date limit) {
		this.mLimit = limit;
	}

	public float getPrice() {
		return mPrice;
	}

	public void setPrice(float price) {
		this.mPrice = price;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	public String getDownload() {
		return mDownload;
	}

	public void setDownload(String download) {
		this.mDownload = download;
	}

	public String getExtract() {
		return mExtract;
	}

	public void setExtract(String extract) {
		this.mExtract = extract;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		this.mSize = size;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public HashMap<Integer, StoreCourseRecord> getRecords() {
		return mRecords;
	}

	public void setRecords(HashMap<Integer, StoreCourseRecord> records) {
		this.mRecords = records;
	}

	public HashMap<Integer, ArrayList<StoreCourseNote>> getNotes() {
		return mNotes;
	}

	public void setNotes(HashMap<Integer, ArrayList<StoreCourseNote>> notes) {
		this.mNotes = notes;
	}

	public ArrayList<StoreCourseBookmark> getBookmarks() {
		return mBookmarks;
	}

	public void setBookmarks(ArrayList<StoreCourseBookmark> bookmarks) {
		this.mBookmarks = bookmarks;
	}

	public void setCourse(Course course) {
		mCourse = course;
	}

	public Course getCourse() {
		return mCourse;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	/**
	 * The only way to change mPageSize, one step per call with no upper bound.
	 */
	public void addPageSize() {
		mPageSize++;
	}

	public int getPageSize() {
		return mPageSize;
	}

	public boolean isReAnswer() {
		return mReAnswer;
	}

	public void setReAnswer(boolean reAnswer) {
		this.mReAnswer = reAnswer;
	}

}
