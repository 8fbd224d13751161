/*
 * Gathers one homework's metadata, its published task, every submission and the review into one
 * object that extends Detail. NewWork, ReadedWork and SubmitedWork are non-static inner classes,
 * so each is created through a WorkDetail and keeps a reference to it. NewWork uses that reference
 * to read the current work title. The submission list exists from construction and is only ever
 * emptied or filled, never replaced, whereas newWork and readedWork stay null until set.
 */
package com.syrarel.leiapp.hw.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A homework entry: the published work, the student's submissions (newest first, as callers add
 * them at index 0) and the teacher's review. The parts are inner classes, made with
 * detail.new NewWork(..), and read the entry's title.
 */
public class WorkDetail extends Detail {
	private static final long serialVersionUID = 1L;
	private int id;
	private String workTitle;
	private String workType;
	private String fileType;
	private int workStatus;
	private NewWork newWork;
	private ReadedWork readedWork;
	/**
	 * Created empty here and never reassigned, so getSubmitWorks never returns null.
	 */
	private ArrayList<SubmitedWork> submitWorks = new ArrayList<SubmitedWork>();

	public WorkDetail(int detailType) {
		super(detailType);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWorkTitle() {
		return workTitle;
	}

	public void setWorkTitle(String workTitle) {
		this.workTitle = workTitle;
	}

	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String workType) {
		this.workType = workType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(int workStatus) {
		this.workStatus = workStatus;
	}

	public NewWork getNewWork() {
		return newWork;
	}

	public void setNewWork(NewWork newWork) {
		this.newWork = newWork;
	}

	public ReadedWork getReadedWork() {
		return readedWork;
	}

	public void setReadedWork(ReadedWork readedWork) {
		this.readedWork = readedWork;
	}

	/**
	 * Returns the live list, not a copy, so whatever callers add or remove changes this entry.
	 */
	public ArrayList<SubmitedWork> getSubmitWorks() {
		return submitWorks;
	}

	/**
	 * The one submission known, when the list shows only the latest.
	 */
	public void setSubmitedWork(SubmitedWork submitedWork) {
		// Clears first so the list ends with exactly that one element; passing null leaves a
		// single null entry.
		submitWorks.clear();
		submitWorks.add(submitedWork);
	}

	public class NewWork implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date releaseDate;
		private Date startDate;
		private Date endDate;
		private String desc;
		private String spokenModel;
		private boolean autoGrade;

		/**
		 * The spoken model and auto-grade are not constructor arguments; they stay null and false
		 * until their setters run.
		 */
		public NewWork(Date releaseDate, Date startDate, Date endDate, String desc) {
			this.releaseDate = releaseDate;
			this.startDate = startDate;
			this.endDate = endDate;
			this.desc = desc;
		}

		/**
		 * Reads the outer workTitle on every call, so a later setWorkTitle on the entry changes
		 * what this returns.
		 */
		public String getTitle() {
			return workTitle;
		}

		public Date getReleaseDate() {
			return releaseDate;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public String getDesc() {
			return desc;
		}

		public String getSpokenModel() {
			return spokenModel;
		}

		public void setSpokenModel(String spokenModel) {
			this.spokenModel = spokenModel;
		}

		public boolean isAutoGrade() {
			return autoGrade;
		}

		public void setAutoGrade(boolean autoGrade) {
			this.autoGrade = autoGrade;
		}
	}

	public class ReadedWork implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date readedTime;
		/**
		 * The review score is kept as text, unlike the Float score of a submission.
		 */
		private String score;
		private String overallComment;

		/**
		 * Only the time and the score are required; the overall comment stays null until
		 * setOverallComment is called.
		 */
		public ReadedWork(Date readedTime, String score) {
			this.readedTime = readedTime;
			this.score = score;
		}

		public Date getReadedTime() {
			return readedTime;
		}

		public String getScore() {
			return score;
		}

		public String getOverallComment() {
			return overallComment;
		}

		public void setOverallComment(String overallComment) {
			this.overallComment = overallComment;
		}
	}

	/**
	 * fileUrl is the local copy's path where there is one, remoteFilePath the uploaded file's URL.
	 */
	public class SubmitedWork implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date submitDate;
		private String fileName;
		private String remoteFilePath;
		private String fileUrl;
		private String recordTime;
		private int status;
		private String desc;
		/**
		 * Boxed Float that stays null until setScore is called, so a missing score can be told
		 * apart from 0.
		 */
		private Float score;
		/**
		 * False unless setDel(true) is called.
		 */
		private boolean del;

		public SubmitedWork(Date submitDate, String fileName, String remoteFilePath, String fileUrl,
				String recordTime, int status) {
			this.submitDate = submitDate;
			this.fileName = fileName;
			this.remoteFilePath = remoteFilePath;
			this.fileUrl = fileUrl;
			this.recordTime = recordTime;
			this.status = status;
		}

		public Date getSubmitDate() {
			return submitDate;
		}

		public String getFileName() {
			return fileName;
		}

		public String getRemoteFilePath() {
			return remoteFilePath;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public String getRecordTime() {
			return recordTime;
		}

		public int getStatus() {
			return status;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public Float getScore() {
			return score;
		}

		public void setScore(Float score) {
			this.score = score;
		}

		public boolean isDel() {
			return del;
		}

		public void setDel(boolean del) {
			this.del = del;
		}
	}
}
