/*
 * Stores one text string as a lesson section item whose type code is fixed to the plain-text
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonLEIPlainTextItem extends LessonSectionItem{

	private String mText;
	public LessonLEIPlainTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT);
	}
	public String getText() {
		return mText;
	}
	public void setText(String mText) {
		this.mText = mText;
	}
}
