/*
 * Section item holding a video string and a cover string under the basic video type code, which is
 * separate from the LEI video code used by LessonLEIVideoItem.
 */
package com.syrarel.leiapp.courseparse;

public class LessonVideoItem extends LessonSectionItem {
	private String mVideo;
	private String mCover;

	public LessonVideoItem() {
		super(LESSON_SECTION_ITEM_TYPE_VIDEO);
	}

	public String getVideo() {
		return mVideo;
	}

	public void setVideo(String video) {
		this.mVideo = video;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		this.mCover = cover;
	}
}
