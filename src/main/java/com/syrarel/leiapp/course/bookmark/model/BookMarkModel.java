package com.syrarel.leiapp.course.bookmark.model;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * A bookmark on one page of a course (DbUtils table, read and written by BookmarkDao). sync is 0
 * until the bookmark has been uploaded, then 1.
 */
@Table(name = "c_bookmark_tab")
public class BookMarkModel {
	@Id(column = "id")
	private int id;
	private Integer courseId;
	private int lessonId;
	private int sectionId;
	private int pageId;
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
