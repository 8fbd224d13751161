/*
 * Plain data holder for a list of class tests plus a success flag, with a nested entry type for
 * each test; each field is set and read only through its own setter and getter, and no method
 * checks or converts any value.
 */
package com.syrarel.leiapp.classtest.model;

import java.util.List;

public class ClassTestList {
	private boolean success;

	/**
	 * Stays null until setList is called.
	 */
	private List<ListEntity> list;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setList(List<ListEntity> list) {
		this.list = list;
	}

	public boolean isSuccess() {
		return success;
	}

	public List<ListEntity> getList() {
		return list;
	}

	/**
	 * One test in the list: its id and title, its question, submit and correct counts, start and
	 * end dates held as long values, and started and expired flags, each returned exactly as it
	 * was set.
	 */
	public static class ListEntity {
		private int correctCount;
		private long endDate;
		private boolean expired;
		private int id;
		private int questionCount;
		private long startDate;
		private boolean started;
		private int submitCount;
		private String title;

		public void setCorrectCount(int correctCount) {
			this.correctCount = correctCount;
		}

		public void setEndDate(long endDate) {
			this.endDate = endDate;
		}

		public void setExpired(boolean expired) {
			this.expired = expired;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setQuestionCount(int questionCount) {
			this.questionCount = questionCount;
		}

		public void setStartDate(long startDate) {
			this.startDate = startDate;
		}

		public void setStarted(boolean started) {
			this.started = started;
		}

		public void setSubmitCount(int submitCount) {
			this.submitCount = submitCount;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getCorrectCount() {
			return correctCount;
		}

		public long getEndDate() {
			return endDate;
		}

		public boolean isExpired() {
			return expired;
		}

		public int getId() {
			return id;
		}

		public int getQuestionCount() {
			return questionCount;
		}

		public long getStartDate() {
			return startDate;
		}

		public boolean isStarted() {
			return started;
		}

		public int getSubmitCount() {
			return submitCount;
		}

		public String getTitle() {
			return title;
		}
	}
}
