package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

/**
 * One lesson (unit) of a parsed course: its pages, and the state of its own package download.
 * Status values: 0 not downloaded, 1 downloaded, 2 downloading, 3 paused, 4 waiting, 5
 * extracting, 6 files missing, 7 update available.
 */
public class Lesson {
	private String mId;
	private int mIndex;
	private String mTitle;
	private ArrayList<LessonSection> mSections;
	/**
	 * Counts the pages the parser met, including pages that get no items.
	 */
	private int mPageSize;
	private int mStatus;
	private int mProgress;
	private long mLength;
	private long mCurrent;
	private boolean mChecked;
	private String mPath;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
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

	public ArrayList<LessonSection> getSections() {
		return mSections;
	}

	public void setSections(ArrayList<LessonSection> sections) {
		this.mSections = sections;
	}

	public void addPageSize() {
		mPageSize++;
	}

	public int getPageSize() {
		return mPageSize;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	/**
	 * Total size of the lesson package in bytes.
	 */
	public long getLength() {
		return mLength;
	}

	public void setLength(long length) {
		this.mLength = length;
	}

	/**
	 * Bytes downloaded so far.
	 */
	public long getCurrent() {
		return mCurrent;
	}

	public void setCurrent(long current) {
		this.mCurrent = current;
	}

	/**
	 * Downloaded size in MB, taken from the total length and the progress percentage.
	 */
	public float getSize() {
		return mLength * mProgress / 100f / 1024f / 1024f;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		this.mChecked = checked;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	/**
	 * True when the lesson's media are on the device (downloaded, or downloaded with an update
	 * waiting).
	 */
	public boolean isDownload() {
		return mStatus == 1 || mStatus == 7;
	}

	/**
	 * URL of this lesson's zip: the folder of the course package link, the course id, then
	 * "lesson-NN.zip" with the 1-based index. Link "http://h/pkg/c.zip", course "12", index 2
	 * give "http://h/pkg/12/lesson-03.zip".
	 */
	public String downloadPath(StoreCourse storeCourse) {
		String link = storeCourse.getLink();
		return String.format("%s%s/lesson-%02d.zip", link.substring(0, link.lastIndexOf("/") + 1),
				storeCourse.getId(), mIndex + 1);
	}
}
