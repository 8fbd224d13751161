/*
 * Carries one course's parsed content and its per-user learning progress as plain properties, with
 * no logic of its own. Each setter stores the reference it receives, and each getter returns that
 * same reference. The lists from getLessons, getGlossaries and getTestSections are therefore the
 * live lists held here, and changing them changes the course.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;
import java.util.Date;

/**
 * A course as parsed from its package by CourseParser (menu.xml, glossary.xml, test.xml and each
 * lesson's content.xml), plus the learning state CourseManager keeps for it. The lists stay null
 * until the parser sets them.
 */
public class Course {
	private String mId;
	/**
	 * Position of the course; it is an int, so it reads 0 until setIndex is called.
	 */
	private int mIndex;
	private String mTitle;
	private String mType;
	private String mCover;
	private String mIntroduction;
	private String mObjective;
	/**
	 * These four settings are boxed Integers, so a value the package lacks can stay null; unboxing
	 * a null from getMinratio or getPassmark into an int throws NullPointerException.
	 */
	private Integer mValidity;
	private Integer mMintime;
	private Integer mMinratio;
	private Integer mPassmark;
	private ArrayList<Lesson> mLessons;
	private ArrayList<Glossary> mGlossaries;
	private ArrayList<TestSection> mTestSections;
	/**
	 * Progress and score are primitive ints, so they start at 0 for a course that has never been
	 * set.
	 */
	private int mPercentage;
	private int mScore;
	/**
	 * The three dates stay null until their setters run.
	 */
	private Date mCreateDate;
	private Date mExpireDate;
	private Date mCompleteDate;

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

	public void setType(String type) {
		this.mType = type;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		this.mCover = cover;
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

	public void setValidity(Integer validity) {
		this.mValidity = validity;
	}

	public void setMintime(Integer mintime) {
		this.mMintime = mintime;
	}

	public Integer getMinratio() {
		return mMinratio;
	}

	public void setMinratio(Integer minratio) {
		this.mMinratio = minratio;
	}

	public Integer getPassmark() {
		return mPassmark;
	}

	public void setPassmark(Integer passmark) {
		this.mPassmark = passmark;
	}

	public ArrayList<Lesson> getLessons() {
		return mLessons;
	}

	/**
	 * Stores the list itself, not a copy, so later edits by the caller show through getLessons.
	 */
	public void setLessons(ArrayList<Lesson> lessons) {
		this.mLessons = lessons;
	}

	public ArrayList<Glossary> getGlossaries() {
		return mGlossaries;
	}

	public void setGlossaries(ArrayList<Glossary> glossaries) {
		this.mGlossaries = glossaries;
	}

	public ArrayList<TestSection> getTestSections() {
		return mTestSections;
	}

	public void setTestSections(ArrayList<TestSection> testSections) {
		this.mTestSections = testSections;
	}

	public int getPercentage() {
		return mPercentage;
	}

	public void setPercentage(int percentage) {
		this.mPercentage = percentage;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		this.mScore = score;
	}

	public Date getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(Date createDate) {
		this.mCreateDate = createDate;
	}

	public Date getExpireDate() {
		return mExpireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.mExpireDate = expireDate;
	}

	public Date getCompleteDate() {
		return mCompleteDate;
	}

	public void setCompleteDate(Date completeDate) {
		this.mCompleteDate = completeDate;
	}
}
