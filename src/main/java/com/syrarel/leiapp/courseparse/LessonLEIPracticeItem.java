/*
 * Section item that bundles a list of LessonLEIPracticeQuestion objects with an integer named
 * minutimes, under the practice type code.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonLEIPracticeItem extends LessonSectionItem{

	private ArrayList<LessonLEIPracticeQuestion> mQuestions;
	/**
	 * Starts at 0 and changes only through setMinutimes.
	 */
	private int minutimes = 0;
	public LessonLEIPracticeItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE);
	}
	public ArrayList<LessonLEIPracticeQuestion> getQuestions() {
		return mQuestions;
	}
	public void setQuestions(ArrayList<LessonLEIPracticeQuestion> mQuestions) {
		this.mQuestions = mQuestions;
	}
	
	public void setMinutimes(int minutimes) {
		this.minutimes = minutimes;
	}
	
	public int getMinutimes() {
		return minutimes;
	}
}
