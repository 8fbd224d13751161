/*
 * Section item for a statement test: a note, a list of statement strings, and Integer answer and
 * selection lists. Nothing here ties the answer or selection lists to the statements by length or
 * index. All the lists are null until set.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonStatementTestItem extends LessonSectionItem {
	private String mNote;
	private ArrayList<String> mStatements;
	private ArrayList<Integer> mAnswers;
	private ArrayList<Integer> mSelections;

	public LessonStatementTestItem() {
		super(LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT);
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String mNote) {
		this.mNote = mNote;
	}

	public ArrayList<String> getStatements() {
		return mStatements;
	}

	public void setStatements(ArrayList<String> mStatements) {
		this.mStatements = mStatements;
	}

	public ArrayList<Integer> getAnswers() {
		return mAnswers;
	}

	public void setAnswers(ArrayList<Integer> mAnswers) {
		this.mAnswers = mAnswers;
	}

	public ArrayList<Integer> getSelections() {
		return mSelections;
	}

	public void setSelections(ArrayList<Integer> mSelections) {
		this.mSelections = mSelections;
	}
}
