/*
 * Stores one text string as a lesson section item whose type code is fixed to the did-you-know
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonDidYouKnowTextItem extends LessonSectionItem{

	private String mText;
	public LessonDidYouKnowTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT);
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}
}
