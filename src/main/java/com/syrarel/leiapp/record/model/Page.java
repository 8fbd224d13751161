/*
 * Serializable progress of one page: its study time, score, completion value, remark and answer
 * record, set and read through accessors. pageID can only be set.
 */
package com.syrarel.leiapp.record.model;

import java.io.Serializable;

/**
 * 页进度
 */
public class Page implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized pages readable across builds for as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int pageID;
	/**
	 * A long count of seconds.
	 */
	private long pageStudyTime; // second
	private int score;
	private int complete;
	private String remark;
	private String answerRecord;

	public void setPageID(int pageID) {
		this.pageID = pageID;
	}

	public long getPageStudyTime() {
		return pageStudyTime;
	}

	public void setPageStudyTime(long pageStudyTime) {
		this.pageStudyTime = pageStudyTime;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getAnswerRecord() {
		return answerRecord;
	}

	public void setAnswerRecord(String answerRecord) {
		this.answerRecord = answerRecord;
	}
}
