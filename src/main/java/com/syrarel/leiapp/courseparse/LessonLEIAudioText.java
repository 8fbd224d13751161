package com.syrarel.leiapp.courseparse;

/**
 * One audio file with its transcript inside a LessonLEIAudioTextItem.
 */
public class LessonLEIAudioText {
	private String mAudio;
	private String mText;

	public String getAudio() {
		return mAudio;
	}

	public void setAudio(String audio) {
		this.mAudio = audio;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}
}
