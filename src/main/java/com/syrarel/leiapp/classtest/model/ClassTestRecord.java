package com.syrarel.leiapp.classtest.model;

/**
 * A locally kept answer to one sub-question of a test (detailID is the test id), stored by
 * ClassTestDao until the test is submitted.
 */
public class ClassTestRecord {
	private int id;
	private int detailID;
	private int userID;
	private int classID;
	private int questionID;
	private int subQuestionID;
	private int type;
	private String answer;

	public void setDetailID(int detailID) {
		this.detailID = detailID;
	}

	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}

	public void setSubQuestionID(int subQuestionID) {
		this.subQuestionID = subQuestionID;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getDetailID() {
		return detailID;
	}

	public int getUserID() {
		return userID;
	}

	public int getClassID() {
		return classID;
	}

	public int getQuestionID() {
		return questionID;
	}

	public int getSubQuestionID() {
		return subQuestionID;
	}

	public String getAnswer() {
		return answer;
	}
}
