/*
 * Section item holding a list of LessonLEIAudioText entries. The setter stores the list reference
 * as given, the list is null until set, and the type code is fixed at construction.
 */
package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

public class LessonLEIAudioTextItem extends LessonSectionItem {

	private ArrayList<LessonLEIAudioText> mAudioTexts;

	public LessonLEIAudioTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT);
	}

	public ArrayList<LessonLEIAudioText> getAudioTexts() {
		return mAudioTexts;
	}

	public void setAudioTexts(ArrayList<LessonLEIAudioText> mAudioTexts) {
		this.mAudioTexts = mAudioTexts;
	}
	
}
