/*
 * Stores note text as a lesson section item under the note type code.
 */
package com.syrarel.leiapp.courseparse;

public class LessonNoteTextItem extends LessonSectionItem {
	private String mText;
	public LessonNoteTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_NOTE_TEXT);
	}

	public void setText(String text) {
		this.mText = text;
	}

	/**
	 * Never returns null: text that is unset, or set to null, reads as an empty string.
	 */
	public String getText() {
		return mText == null ? "" : mText;
	}
}
