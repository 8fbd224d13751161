/*
 * Stores one text string as a lesson section item whose type code is fixed to the reading
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonLEIReadingItem extends LessonSectionItem {
	private String mText;
	public LessonLEIReadingItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_READING);
	}
	public String getText() {
		return mText;
	}
	public void setText(String mText) {
		this.mText = mText;
	}
	
	
}
