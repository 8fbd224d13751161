/*
 * Serializable in-memory model of one course's progress, notes and bookmarks. Lessons are keyed by
 * integer ID in a map that getLessons creates on demand, so callers can add to it directly. Notes
 * and bookmarks sit in string-keyed maps that are created only on the first put; until then their
 * getters return null, the size methods return 0 and lookups return null.
 */
package com.syrarel.leiapp.record.model;

import com.syrarel.leiapp.courseparse.StoreCourseBookmark;
import com.syrarel.leiapp.courseparse.StoreCourseNote;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 课程学习进度/笔记
 * 
 */
public class Course implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Format of three integers separated by semicolons, e.g. 1, 2 and 3 format to 1;2;3.
	 */
	public static final String NOTE_BOOKMARK_FOTMART = "%d;%d;%d";
	private int courseID;// 课程Id
	private HashMap<String, StoreCourseNote> notes;
	private HashMap<String, StoreCourseBookmark> marks;
	private HashMap<Integer, Lesson> lessons;

	public int getCourseID() {
		return courseID;
	}

	public void setCourseID(int courseID) {
		this.courseID = courseID;
	}

	/**
	 * Returns the live map and never null, so changes to it change the course.
	 */
	public HashMap<Integer, Lesson> getLessons() {
		if (lessons == null) {
			lessons = new HashMap<Integer, Lesson>();
		}
		return lessons;
	}

	public void setLessons(HashMap<Integer, Lesson> lessons) {
		this.lessons = lessons;
	}

	public void putNote(String str, StoreCourseNote note) {
		if (notes == null) {
			notes = new HashMap<String, StoreCourseNote>();
		}
		notes.put(str, note);
	}

	public HashMap<String, StoreCourseNote> getNotes() {
		return notes;
	}

	public int noteSize() {
		return notes == null ? 0 : notes.size();
	}

	/**
	 * Returns null both for a missing key and when no note has been put yet.
	 */
	public StoreCourseNote getNote(String str) {
		if (notes != null && notes.containsKey(str)) {
			return notes.get(str);
		}
		return null;
	}

	public void removeNote(String str) {
		if (notes != null && notes.containsKey(str)) {
			notes.remove(str);
		}
	}

	public void putMark(String key, StoreCourseBookmark value) {
		if (marks == null) {
			marks = new HashMap<String, StoreCourseBookmark>();
		}
		marks.put(key, value);
	}

	public HashMap<String, StoreCourseBookmark> getBookMarks() {
		return marks;
	}

	public int bookMarkSize() {
		return marks == null ? 0 : marks.size();
	}

	public StoreCourseBookmark getMark(String key) {
		if (marks != null && marks.containsKey(key)) {
			return marks.get(key);
		}
		return null;
	}

	public void removeMark(String key) {
		if (marks != null && marks.containsKey(key)) {
			marks.remove(key);
		}
	}

}
