/*
 * Section item for a role-play. It holds a video string and a cover string, separate lists of
 * speaker names and speaker images, and a list of LessonLEIRolePlayDialog entries. Two integers,
 * speaker and selection, hold changeable state alongside this content, and each list setter stores
 * the caller's reference as given.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonLEIRolePlayItem extends LessonSectionItem {
	private String mVideo;
	private String mCover;
	/**
	 * Nothing here requires mSpeakerNames and mSpeakerImages to have equal lengths or to line up
	 * by index.
	 */
	private ArrayList<String> mSpeakerNames;
	private ArrayList<String> mSpeakerImages;
	private ArrayList<LessonLEIRolePlayDialog> mSpeakerDialogs;
	/**
	 * Starts at -1, so an unset speaker differs from speaker 0. mSelection has no such default and
	 * starts at 0.
	 */
	private int mSpeaker = -1;
	private int mSelection;
	public LessonLEIRolePlayItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY);
	}
	public String getVideo() {
		return mVideo;
	}
	public void setVideo(String mVideo) {
		this.mVideo = mVideo;
	}
	public String getCover() {
		return mCover;
	}
	public void setCover(String mCover) {
		this.mCover = mCover;
	}
	public ArrayList<String> getSpeakerNames() {
		return mSpeakerNames;
	}
	public void setSpeakerNames(ArrayList<String> mSpeakerNames) {
		this.mSpeakerNames = mSpeakerNames;
	}
	public ArrayList<String> getSpeakerImages() {
		return mSpeakerImages;
	}
	public void setSpeakerImages(ArrayList<String> mSpeakerImages) {
		this.mSpeakerImages = mSpeakerImages;
	}
	public ArrayList<LessonLEIRolePlayDialog> getSpeakerDialogs() {
		return mSpeakerDialogs;
	}
	public void setSpeakerDialogs(ArrayList<LessonLEIRolePlayDialog> mSpeakerDialogs) {
		this.mSpeakerDialogs = mSpeakerDialogs;
	}
	public void setSpeaker(int speaker){
		mSpeaker = speaker;
	}
	public int getSpeaker() {
		return mSpeaker;
	}
	public int getSelection() {
		return mSelection;
	}
	public void setSelection(int mSelection) {
		this.mSelection = mSelection;
	}
	
}
