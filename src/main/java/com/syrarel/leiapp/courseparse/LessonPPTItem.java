/*
 * Section item holding a video string, an image string and a boolean next flag under the PPT type
 * code. The flag starts false, and the strings start null.
 */
package com.syrarel.leiapp.courseparse;

public class LessonPPTItem extends LessonSectionItem {
	private String mVideo;
	private String mImage;
	private boolean mNext;

	public LessonPPTItem() {
		super(LESSON_SECTION_ITEM_TYPE_PPT);
	}
	public String getVideo() {
		return mVideo;
	}
	public void setVideo(String video) {
		this.mVideo = video;
	}
	public String getImage() {
		return mImage;
	}
	public void setImage(String image) {
		this.mImage = image;
	}
	public boolean isNext() {
		return mNext;
	}
	public void setNext(boolean next) {
		this.mNext = next;
	}
}
