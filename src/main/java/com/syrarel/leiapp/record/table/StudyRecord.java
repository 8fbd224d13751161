package com.syrarel.leiapp.record.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One study record of a page (DbUtils table). The same table holds the local records
 * (StudyRecordDao) and, in another database, the records waiting for upload (SyncRecordDao). The
 * column names are the field names; raw SQL in StudyRecordDao uses them.
 */
@Table(name = "s_studyrecord_tab")
public class StudyRecord {
	@Id(column = "id")
	private int id;
	private int courseID;
	private int lessonID;
	private int sectionID;
	private int pageID;
	/**
	 * Seconds spent on the page.
	 */
	private int studyTime;
	private int score;
	/**
	 * 1 when the page is complete, else 0.
	 */
	private int complete;
	private String record;
	private String answerRecord;

	public int getId() {
		return id;
	}

	public int getCourseID() {
		return courseID;
	}

	public void setCourseID(int courseID) {
		this.courseID = courseID;
	}

	public int getLessonID() {
		return lessonID;
	}

	public void setLessonID(int lessonID) {
		this.lessonID = lessonID;
	}

	public int getSectionID() {
		return sectionID;
	}

	public void setSectionID(int sectionID) {
		this.sectionID = sectionID;
	}

	public int getPageID() {
		return pageID;
	}

	public void setPageID(int pageID) {
		this.pageID = pageID;
	}

	public int getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(int studyTime) {
		this.studyTime = studyTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getAnswerRecord() {
		return answerRecord;
	}

	public void setAnswerRecord(String answerRecord) {
		this.answerRecord = answerRecord;
	}
}
