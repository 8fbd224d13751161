/*
 * Serializable holder for one answered question: its ID, the score given and the answer text, set
 * through the constructor or the setters.
 */
package com.syrarel.leiapp.record.model;

import java.io.Serializable;

public class Question implements Serializable {

	private static final long serialVersionUID = 1L;
	private int questionID; //问题ID
	/**
	 * Java serialization stores fields by name, so renaming a field makes previously serialized
	 * objects load it as 0 or null.
	 */
	private int questioniScore; //得分
	private String answer;  //答案

	public Question() {
	}

	public Question(int questionID, int questioniScore, String answer) {
		this.questionID = questionID;
		this.questioniScore = questioniScore;
		this.answer = answer;
	}

	public int getQuestionID() {
		return questionID;
	}

	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}

	public int getQuestioniScore() {
		return questioniScore;
	}

	public void setQuestioniScore(int questioniScore) {
		this.questioniScore = questioniScore;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
