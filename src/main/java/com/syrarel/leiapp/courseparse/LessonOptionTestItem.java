/*
 * Section item for a multiple-choice test: question text, option strings, Integer answer and
 * selection lists, feedback text, and submitted and passed flags. It only stores state; nothing
 * here compares selections with answers or sets the flags.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonOptionTestItem extends LessonSectionItem {

	private String mQuestion;
	private ArrayList<String> mOptions;
	private ArrayList<Integer> mAnswers;
	private ArrayList<Integer> mSelections;

	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean mSubmited;
	private boolean mPassed;
	/**
	 * Package-private rather than private, so other classes in this package can read or write it
	 * directly as well as through getFeedback and setFeedback.
	 */
	String mFeedback;

	public LessonOptionTestItem() {
		super(LESSON_SECTION_ITEM_TYPE_TEST_OPTION);
	}
	public String getQuestion() {
		return mQuestion;
	}
	
	public void setQuestion(String mQuestion) {
		this.mQuestion = mQuestion;
	}
	
	public ArrayList<String> getOptions() {
		return mOptions;
	}
	
	public void setOptions(ArrayList<String> mOptions) {
		this.mOptions = mOptions;
	}
	
	public ArrayList<Integer> getAnswers() {
		return mAnswers;
	}
	
	public void setAnswers(ArrayList<Integer> mAnswers) {
		this.mAnswers = mAnswers;
	}
	
	public String getFeedback() {
		return mFeedback;
	}
	
	public void setFeedback(String mFeedback) {
		this.mFeedback = mFeedback;
	}

	public ArrayList<Integer> getSelections() {
		return mSelections;
	}

	public void setSelections(ArrayList<Integer> mSelections) {
		this.mSelections = mSelections;
	}

	public boolean isSubmited() {
		return mSubmited;
	}

	public void setSubmited(boolean mSubmited) {
		this.mSubmited = mSubmited;
	}

	public boolean isPassed() {
		return mPassed;
	}

	public void setPassed(boolean mPassed) {
		this.mPassed = mPassed;
	}

}
