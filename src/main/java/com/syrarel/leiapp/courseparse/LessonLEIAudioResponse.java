/*
 * Holds the strings of one response entry plus an integer type. It does not extend
 * LessonSectionItem; LessonLEIAudioResponseItem keeps these entries in a list. Every accessor only
 * reads or writes its field.
 */
package com.syrarel.leiapp.courseparse;

public class LessonLEIAudioResponse {
	private String mAudio;
	private String mPlayback;
	private String mModel;
	private String mText;
	private String mRecord;
	private String mPrototype;
	/**
	 * Defaults to -1 rather than 0, so a response whose type was never set can be told apart from
	 * one set to type 0.
	 */
	private int mType = -1;
	public String getAudio() {
		return mAudio;
	}
	public void setAudio(String mAudio) {
		this.mAudio = mAudio;
	}
	public String getPlayback() {
		return mPlayback;
	}
	public void setPlayback(String playback) {
		this.mPlayback = playback;
	}
	public String getModel() {
		return mModel;
	}
	public void setModel(String mModel) {
		this.mModel = mModel;
	}
	public String getText() {
		return mText;
	}
	public void setText(String mText) {
		this.mText = mText;
	}
	public String getRecord() {
		return mRecord;
	}
	public void setRecord(String mRecord) {
		this.mRecord = mRecord;
	}
	public String getPrototype() {
		return mPrototype;
	}
	public void setPrototype(String mPrototype) {
		this.mPrototype = mPrototype;
	}
	public int getType() {
		return mType;
	}
	public void setType(int mType) {
		this.mType = mType;
	}
}
