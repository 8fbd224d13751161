/*
 * Section item that groups a list of LessonLEIAudioResponse entries. The setter stores the list
 * reference it is given, and the list is null until setResponses is called.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonLEIAudioResponseItem extends LessonSectionItem{

	private ArrayList<LessonLEIAudioResponse> mResponses;
	public LessonLEIAudioResponseItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE);
	}
	public ArrayList<LessonLEIAudioResponse> getResponses() {
		return mResponses;
	}
	public void setResponses(ArrayList<LessonLEIAudioResponse> mResponses) {
		this.mResponses = mResponses;
	}
	
}
