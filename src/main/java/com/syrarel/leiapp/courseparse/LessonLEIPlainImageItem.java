/*
 * Stores one image string as a lesson section item whose type code is fixed to the plain-image
 * constant.
 */
package com.syrarel.leiapp.courseparse;

public class LessonLEIPlainImageItem extends LessonSectionItem {
	private String mImage;

	public LessonLEIPlainImageItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE);
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String mImage) {
		this.mImage = mImage;
	}
}
