/*
 * Stores one text string as a lesson section item whose type code is fixed to the example-text
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonExampleTextItem extends LessonSectionItem {

	private String mText;
	public LessonExampleTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT);
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

}
