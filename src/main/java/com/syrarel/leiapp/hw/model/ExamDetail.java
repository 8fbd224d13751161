/*
 * Groups one exam's schedule, attempt rules, submission and grade in a single object that extends
 * Detail, with the detail type passed to the constructor. ExamSubmit and ExamPiyue are non-static
 * inner classes, so each instance holds a hidden reference to the ExamDetail that created it and
 * can only be made through one. Both parts stay null until setExamSubmit or setExamPiyue is
 * called, so readers must check for null before using them.
 */
package com.syrarel.leiapp.hw.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An exam entry: its settings, the student's submission and the grading, if any. The parts are
 * inner classes, made with detail.new ExamSubmit().
 */
public class ExamDetail extends Detail {
	private static final long serialVersionUID = 1L;
	private int id;
	private String examTitle;
	private Date createTime;
	private Date startTime;
	private Date endTime;
	private int examTime;
	private int lateTime;
	/**
	 * isLate and isAvailable are Strings rather than booleans, so they are tested with equals, not
	 * ==.
	 */
	private String isLate;
	private int limitTimes;
	/**
	 * Boxed, so it can be null, while limitTimes, a primitive, reads 0 when unset.
	 */
	private Integer yuci;
	private String isAvailable;
	private ExamSubmit examSubmit;
	private ExamPiyue examPiyue;

	/**
	 * Hands the detail type to Detail; no other field is set here.
	 */
	public ExamDetail(int detailType) {
		super(detailType);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getExamTitle() {
		return examTitle;
	}

	public void setExamTitle(String examTitle) {
		this.examTitle = examTitle;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/** Minutes. */
	public int getExamTime() {
		return examTime;
	}

	public void setExamTime(int examTime) {
		this.examTime = examTime;
	}

	/** Minutes a late start is allowed, when isLate is not "0". */
	public int getLateTime() {
		return lateTime;
	}

	public void setLateTime(int lateTime) {
		this.lateTime = lateTime;
	}

	public String getIsLate() {
		return isLate;
	}

	public void setIsLate(String isLate) {
		this.isLate = isLate;
	}

	/** 0 means no limit. */
	public int getLimitTimes() {
		return limitTimes;
	}

	public void setLimitTimes(int limitTimes) {
		this.limitTimes = limitTimes;
	}

	/** Tries left. */
	public Integer getYuci() {
		return yuci;
	}

	public void setYuci(Integer yuci) {
		this.yuci = yuci;
	}

	public String getIsAvailable() {
		return isAvailable;
	}

	public void setIsAvailable(String isAvailable) {
		this.isAvailable = isAvailable;
	}

	public ExamSubmit getExamSubmit() {
		return examSubmit;
	}

	public void setExamSubmit(ExamSubmit examSubmit) {
		this.examSubmit = examSubmit;
	}

	public ExamPiyue getExamPiyue() {
		return examPiyue;
	}

	public void setExamPiyue(ExamPiyue examPiyue) {
		this.examPiyue = examPiyue;
	}

	/**
	 * Serializing an ExamSubmit also writes its enclosing ExamDetail through the hidden outer
	 * reference, so that object must be serializable too.
	 */
	public class ExamSubmit implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date submitedDate;
		private int useTime;

		public Date getSubmitedDate() {
			return submitedDate;
		}

		public void setSubmitedDate(Date submitedDate) {
			this.submitedDate = submitedDate;
		}

		public int getUseTime() {
			return useTime;
		}

		public void setUseTime(int useTime) {
			this.useTime = useTime;
		}
	}

	public class ExamPiyue implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date piyueDate;
		/**
		 * The score is a float, so fractional marks such as 87.5 are kept.
		 */
		private float score;

		public Date getPiyueDate() {
			return piyueDate;
		}

		public void setPiyueDate(Date piyueDate) {
			this.piyueDate = piyueDate;
		}

		public float getScore() {
			return score;
		}

		public void setScore(float score) {
			this.score = score;
		}
	}
}
