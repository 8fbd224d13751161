/*
 * A multiple-option test question with its question text, option strings, image and audio lists,
 * answer and selection indices as Integer lists, and feedback text. The base class receives
 * TEST_SECTION_ITEM_TYPE_OPTION, but getType is overridden to return mType instead.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class TestSectionOptionItem extends TestSectionItem {
	private String mQuestion;
	private ArrayList<String> mOptions;
	private ArrayList<String> mImages;
	private ArrayList<String> mAudios;
	private ArrayList<Integer> mAnswers;
	private ArrayList<Integer> mSelections;
	private String mFeedback;

	/**
	 * Separate from the base class's type field. Only setType changes it, and it starts at 0.
	 */
	private int mType;

	public TestSectionOptionItem() {
		super(TestSectionItem.TEST_SECTION_ITEM_TYPE_OPTION);
	}

	public String getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String question) {
		this.mQuestion = question;
	}

	public ArrayList<String> getOptions() {
		return mOptions;
	}

	public void setOptions(ArrayList<String> options) {
		this.mOptions = options;
	}

	public ArrayList<String> getImages() {
		return mImages;
	}

	public void setImages(ArrayList<String> images) {
		this.mImages = images;
	}

	public ArrayList<String> getAudios() {
		return mAudios;
	}

	public void setAudios(ArrayList<String> audios) {
		this.mAudios = audios;
	}

	public ArrayList<Integer> getAnswers() {
		return mAnswers;
	}

	public void setAnswers(ArrayList<Integer> answers) {
		this.mAnswers = answers;
	}

	public ArrayList<Integer> getSelections() {
		return mSelections;
	}

	public void setSelections(ArrayList<Integer> selections) {
		this.mSelections = selections;
	}

	public String getFeedback() {
		return mFeedback;
	}

	public void setFeedback(String feedback) {
		this.mFeedback = feedback;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public int getType() {
		return mType;
	}

}
