/*
 * A note with a lesson, page, start and length, text, section and date. It is Serializable and
 * mapped to a database table through the xUtils @Table annotation. It is not Parcelable.
 */
package com.syrarel.leiapp.courseparse;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "c_note_tab")
public class StoreCourseNote implements Serializable {
	/**
	 * 笔记 需要序列化到数据库
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * mLesson, mSection and mDate start null, while page, start and length start at 0.
	 * Auto-unboxing a null getter result into an int throws NullPointerException.
	 */
	private Integer mLesson;
	private Integer mPage = 0;
	private Integer mStart = 0;
	private Integer mLength = 0;
	private String mText = "";

	private Integer mSection;

	private Date mDate;

	public Integer getLesson() {
		return mLesson;
	}

	public void setLesson(Integer lesson) {
		this.mLesson = lesson;
	}

	public Integer getPage() {
		return mPage;
	}

	public void setPage(Integer page) {
		this.mPage = page;
	}

	public Integer getStart() {
		return mStart;
	}

	public void setStart(Integer start) {
		this.mStart = start;
	}

	public Integer getLength() {
		return mLength;
	}

	public void setLength(Integer length) {
		this.mLength = length;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public Integer getSection() {
		return mSection;
	}

	public void setSection(Integer section) {
		this.mSection = section;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

}
