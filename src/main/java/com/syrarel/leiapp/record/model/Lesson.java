/*
 * Serializable progress node for one lesson, holding its sections keyed by section ID.
 */
package com.syrarel.leiapp.record.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 小结进度
 * 
 */
public class Lesson implements Serializable {

	private static final long serialVersionUID = 1L;
	private int lessonID;// 小结Id
	private HashMap<Integer, Section> sections;// 节

	public int getLessonID() {
		return lessonID;
	}

	public void setLessonID(int lessonID) {
		this.lessonID = lessonID;
	}

	public HashMap<Integer, Section> getSections() {
		// The map is created on first use, so the result is never null and edits made to it are
		// kept.
		if (sections == null) {
			sections = new HashMap<Integer, Section>();
		}
		return sections;
	}

	public void setSections(HashMap<Integer, Section> sections) {
		this.sections = sections;
	}

}
