/*
 * Video counterpart of LessonLEIAudioItem: it holds direction, video, cover and transcript strings
 * under the LEI video type code. All four start null, and the accessors only read or write them,
 * with no validation.
 */
package com.syrarel.leiapp.courseparse;

public class LessonLEIVideoItem extends LessonSectionItem {
	private String mDirection;
	private String mVideo;
	private String mCover;
	private String mTranscript;
	public LessonLEIVideoItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_VIDEO);
	}
	public String getDirection() {
		return mDirection;
	}
	public void setDirection(String direction) {
		this.mDirection = direction;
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
	public String getTranscript() {
		return mTranscript;
	}
	public void setTranscript(String mTranscript) {
		this.mTranscript = mTranscript;
	}
}
