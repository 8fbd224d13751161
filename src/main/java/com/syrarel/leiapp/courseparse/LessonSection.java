/*
 * Holds one section of a lesson. It stores the type and page type, title, index, an audio string,
 * and an ordered list of LessonSectionItem objects. It also keeps progress values: study time,
 * activity id, score, progress, a record count, and practice and submitted flags. It is a plain
 * holder, so the item list is kept by reference as given, each numeric field starts at 0 and each
 * flag starts false.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonSection {
	private int mType;
	private int mPageType;
	private int mRecordCount;
	private String mTitle;
	private int mIndex;
	/**
	 * Null until setItems runs. Each item also carries its own index, and nothing here keeps that
	 * index in step with the item's position in this list.
	 */
	private ArrayList<LessonSectionItem> mItems;
	/**
	 * Held as a long, unlike the int counters. It is reached through getmStudyTime and
	 * setmStudyTime, just as activity id, score and progress use accessors with the m prefix.
	 */
	private long mStudyTime;
	private int mActivityID;
	private String mAudio;
	private float mScore;
	private int mProgress;
	/**
	 * Read through isIsPracticeSection; the doubled prefix comes from the field name.
	 */
	private boolean mIsPracticeSection;
	private boolean mSubmited;
	public int getType() {
		return mType;
	}
	public void setType(int type) {
		this.mType = type;
	}
	
	public int getPageType() {
		return mPageType;
	}
	public void setPageType(int mPageType) {
		this.mPageType = mPageType;
	}
	public int getRecordCount() {
		return mRecordCount;
	}
	public void setRecordCount(int mRecordCount) {
		this.mRecordCount = mRecordCount;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public int getIndex() {
		return mIndex;
	}
	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}
	public String getAudio() {
		return mAudio;
	}
	public void setAudio(String mAudio) {
		this.mAudio = mAudio;
	}
	public ArrayList<LessonSectionItem> getItems() {
		return mItems;
	}
	public void setItems(ArrayList<LessonSectionItem> mItems) {
		this.mItems = mItems;
	}
	public long getmStudyTime() {
		return mStudyTime;
	}
	public void setmStudyTime(long mStudyTime) {
		this.mStudyTime = mStudyTime;
	}
	public int getmActivityID() {
		return mActivityID;
	}
	public void setmActivityID(int mActivityID) {
		this.mActivityID = mActivityID;
	}
	public float getmScore() {
		return mScore;
	}
	public void setmScore(float mScore) {
		this.mScore = mScore;
	}
	public int getmProgress() {
		return mProgress;
	}
	public void setmProgress(int mProgress) {
		this.mProgress = mProgress;
	}
	public boolean isIsPracticeSection() {
		return mIsPracticeSection;
	}
	public void setIsPracticeSection(boolean mIsPracticeSection) {
		this.mIsPracticeSection = mIsPracticeSection;
	}
	public boolean isSubmited() {
		return mSubmited;
	}
	public void setSubmited(boolean mSubmited) {
		this.mSubmited = mSubmited;
	}
	
	
}
