/*
 * Holds where a note sits (course, lesson, section, page), its text, date and upload flag, with
 * accessors for the DbUtils mapping. The id column is marked by @Id and has no accessors.
 */
package com.syrarel.leiapp.course.note.model;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * A note on one page of a course (DbUtils table, read and written by NoteDao). sync is 0 until
 * the note has been uploaded, then 1.
 */
@Table(name = "c_note_tab")
public class NoteModel {
	@Id(column = "id")
	private int id;
	/**
	 * Integer, so it can hold null, unlike the other position fields, which are int.
	 */
	private Integer courseId;
	private int lessonId;
	private int sectionId;
	private int pageId;
	private String note;
	private Date date;
	private int sync;

	public Integer getCourseId() {
		return courseId;
	}

	public void setCourseId(Integer courseId) {
		this.courseId = courseId;
	}

	public int getLessonId() {
		return lessonId;
	}

	/**
	 * The Integer argument is unboxed into an int, so passing null throws NullPointerException;
	 * the same holds for setSectionId and setPageId.
	 */
	public void setLessonId(Integer lessonId) {
		this.lessonId = lessonId;
	}

	public int getSectionId() {
		return sectionId;
	}

	public void setSectionId(Integer sectionId) {
		this.sectionId = sectionId;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}
}
