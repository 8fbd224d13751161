/*
 * Describes one line of a role-play: the speaker index, an integer duration, a video string, a
 * list of help scripts, a transcript and a record string. LessonLEIRolePlayItem keeps these
 * entries in its speaker dialogs list.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonLEIRolePlayDialog{
	
	/**
	 * Integer speaker index; nothing here checks it against the speaker name or image lists of the
	 * owning role-play item.
	 */
	private int mSpeaker;
	private int mDuration;
	private String mVideo;
	private ArrayList<String> mHelpscripts;
	private String mTranscript;
	
	/**
	 * Null until setRecord runs, and read back unchanged through getRecord.
	 */
	private String mRecord;
	
	public int getSpeaker() {
		return mSpeaker;
	}
	public void setSpeaker(int mSpeaker) {
		this.mSpeaker = mSpeaker;
	}
	public int getDuration() {
		return mDuration;
	}
	public void setDuration(int mDuration) {
		this.mDuration = mDuration;
	}
	public String getVideo() {
		return mVideo;
	}
	public void setVideo(String mVideo) {
		this.mVideo = mVideo;
	}
	public ArrayList<String> getHelpscripts() {
		return mHelpscripts;
	}
	public void setHelpscripts(ArrayList<String> mHelpscripts) {
		this.mHelpscripts = mHelpscripts;
	}
	public String getTranscript() {
		return mTranscript;
	}
	public void setTranscript(String mTranscript) {
		this.mTranscript = mTranscript;
	}
	public String getRecord() {
		return mRecord;
	}
	public void setRecord(String mRecord) {
		this.mRecord = mRecord;
	}
	

}
