package com.syrarel.leiapp.courseparse;

/**
 * "Think about it" item: a question and its answer.
 */
public class LessonThinkTextItem extends LessonSectionItem {
	private String mText;
	private String mAnswer;

	public LessonThinkTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_THINK_TEXT);
	}

	public void setText(String text) {
		this.mText = text;
	}

	public void setAnswer(String answer) {
		this.mAnswer = answer;
	}
}
