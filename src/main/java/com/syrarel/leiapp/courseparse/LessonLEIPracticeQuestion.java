/*
 * Holds one practice question: its text, option strings, answer and selection lists in both
 * Integer and String form, image and audio lists, single image and audio strings, and an integer
 * type. It is a plain holder with no checks. Each list is null until its setter runs, and each
 * setter stores the caller's list reference rather than a copy, so later changes the caller makes
 * to that list are visible here.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonLEIPracticeQuestion{

	private String mQuestion;
	private ArrayList<String> mOptions;
	/**
	 * Answers and selections exist twice, as these Integer lists and as the String lists
	 * mNewAnswers and mNewSelections; nothing in this class keeps the two forms in step.
	 */
	private ArrayList<Integer> mAnswers;
	private ArrayList<Integer> mSelections;
	private ArrayList<String> mNewAnswers;
	private ArrayList<String> mNewSelections;
	private ArrayList<String> mImages;
	private ArrayList<String> mAudios;
	/**
	 * Defaults to 0, unlike the type in LessonLEIAudioResponse, which starts at -1.
	 */
	private int mType;
	
	/**
	 * Unlike the lists, these two strings start as empty strings, so getmAudio and getmImage
	 * return null only if a caller has explicitly set null.
	 */
	private String mAudio = "";
	private String mImage = "";
	
	/**
	 * setmQuestion and setQuestion both write mQuestion, so either can be used with the same
	 * effect.
	 */
	public void setmQuestion(String question) {
		this.mQuestion = question;
	}
	
	public String getQuestion() {
		return mQuestion;
	}
	
	public void setQuestion(String mQuestion) {
		this.mQuestion = mQuestion;
	}
	public ArrayList<String> getOptions() {
		return mOptions;
	}
	public void setOptions(ArrayList<String> mOptions) {
		this.mOptions = mOptions;
	}
	public ArrayList<String> getImages() {
		return mImages;
	}
	public void setImages(ArrayList<String> mImages) {
		this.mImages = mImages;
	}
	public ArrayList<String> getAudios() {
		return mAudios;
	}
	public void setAudios(ArrayList<String> mAudios) {
		this.mAudios = mAudios;
	}
	public ArrayList<Integer> getAnswers() {
		return mAnswers;
	}
	public void setAnswers(ArrayList<Integer> mAnswers) {
		this.mAnswers = mAnswers;
	}
	public ArrayList<Integer> getSelections() {
		return mSelections;
	}
	public void setSelections(ArrayList<Integer> mSelections) {
		this.mSelections = mSelections;
	}
	public ArrayList<String> getNewAnswers() {
		return mNewAnswers;
	}
	public void setNewAnswers(ArrayList<String> mNewAnswers) {
		this.mNewAnswers = mNewAnswers;
	}
	public ArrayList<String> getNewSelections() {
		return mNewSelections;
	}
	public void setNewSelections(ArrayList<String> mNewSelections) {
		this.mNewSelections = mNewSelections;
	}
	public void setType(int mType) {
		this.mType = mType;
	}
	public int getType(){
		return mType;
	}
	
	public void setmAudio(String mAudio) {
		this.mAudio = mAudio;
	}
	
	public void setmImage(String mImage) {
		this.mImage = mImage;
	}
	
	public String getmAudio() {
		return mAudio;
	}
	
	public String getmImage() {
		return mImage;
	}
}
