/*
 * Holds four strings for an audio section item: direction, audio, cover and transcript. The
 * constructor fixes the type code. Each field is null until its setter runs, and the accessors
 * only read or write the field without checks.
 */
package com.syrarel.leiapp.courseparse;

public class LessonLEIAudioItem extends LessonSectionItem {
	private String mDirection;
	private String mAudio;
	private String mCover;
	private String mTranscript;

	public LessonLEIAudioItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_AUDIO);
	}

	public String getDirection() {
		return mDirection;
	}

	public void setDirection(String direction) {
		this.mDirection = direction;
	}

	public String getAudio() {
		return mAudio;
	}

	public void setAudio(String audio) {
		this.mAudio = audio;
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

	public void setTranscript(String transcript) {
		this.mTranscript = transcript;
	}
}
