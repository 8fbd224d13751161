package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

/**
 * Paragraph text item (para_text), optionally with a bullet list (para_li).
 */
public class LessonPlainTextItem extends LessonSectionItem {
	private String mText;
	private ArrayList<String> mList;

	public LessonPlainTextItem() {
		super(LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT);
	}

	public void setText(String text) {
		this.mText = text;
	}

	public void setList(ArrayList<String> list) {
		this.mList = list;
	}
}
