/*
 * Mutable bean for one question plus the user's answer state. A question can nest other Question
 * objects through childQuestions and hold its choices through items. Every field starts at its
 * Java default: null, 0 or false.
 */
package com.syrarel.leiapp.model;

import java.util.Date;
import java.util.List;

/**
 * A practice question from the question bank (loader/QuestionLoader). Questions of some types hold
 * child questions; choice questions hold their items. The answer fields are filled while practising
 * (PracticePageView); scope and tagType are the scope and category it was fetched for; store marks a
 * question the user saved (QuestionManager keeps it locally).
 */
public class Question {

	private int questionID;
	private String title;
	private int type;
	private String content;
	private String rightAnswer;
	private String answerJiex;
	/**
	 * Each child is itself a Question, so the nesting can go any depth. The list is null until
	 * set.
	 */
	private List<Question> childQuestions;
	/**
	 * The getter returns the stored list itself, not a copy, so a caller's changes to it show up
	 * in this question.
	 */
	private List<QuestionItem> items;
	/**
	 * Null until an answer is recorded.
	 */
	private String myAnswer;
	/**
	 * Starts false, so the result reads false until setAnswerResult(true) is called.
	 */
	private boolean answerResult;
	/**
	 * Null until a submit time is set.
	 */
	private Date submitDate;
	private int totalTime;
	/**
	 * Both scope and tagType read 0 until set.
	 */
	private int scope;
	private int tagType;
	/**
	 * Starts false until setStore is called.
	 */
	private boolean store;

	public int getQuestionID() {
		return questionID;
	}

	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRightAnswer() {
		return rightAnswer;
	}

	public void setRightAnswer(String rightAnswer) {
		this.rightAnswer = rightAnswer;
	}

	public String getAnswerJiex() {
		return answerJiex;
	}

	public void setAnswerJiex(String answerJiex) {
		this.answerJiex = answerJiex;
	}

	public List<Question> getChildQuestions() {
		return childQuestions;
	}

	public void setChildQuestions(List<Question> childQuestions) {
		this.childQuestions = childQuestions;
	}

	public List<QuestionItem> getItems() {
		return items;
	}

	public void setItems(List<QuestionItem> items) {
		this.items = items;
	}

	public String getMyAnswer() {
		return myAnswer;
	}

	public void setMyAnswer(String myAnswer) {
		this.myAnswer = myAnswer;
	}

	public boolean isAnswerResult() {
		return answerResult;
	}

	public void setAnswerResult(boolean answerResult) {
		this.answerResult = answerResult;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getTagType() {
		return tagType;
	}

	public void setTagType(int tagType) {
		this.tagType = tagType;
	}

	public boolean isStore() {
		return store;
	}

	public void setStore(boolean store) {
		this.store = store;
	}
}
