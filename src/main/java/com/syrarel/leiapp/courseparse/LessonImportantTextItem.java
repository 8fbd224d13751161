/*
 * Stores one text string as a lesson section item whose type code is fixed to the important-text
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonImportantTextItem extends LessonSectionItem {
	private String mText;
	
	public LessonImportantTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT);
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}
}
