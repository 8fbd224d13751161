/*
 * Stores one text string as a lesson section item whose type code is fixed to the remember-text
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonRememberTextItem extends LessonSectionItem {

	private String mText;
	public LessonRememberTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT);
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}
}
