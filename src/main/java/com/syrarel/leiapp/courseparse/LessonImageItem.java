/*
 * Stores one image string as a lesson section item tagged with the image type code at
 * construction.
 */
package com.syrarel.leiapp.courseparse;

public class LessonImageItem extends LessonSectionItem {
	private String mImage;

	public LessonImageItem() {
		super(LESSON_SECTION_ITEM_TYPE_IMAGE);
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String mImage) {
		this.mImage = mImage;
	}

}
