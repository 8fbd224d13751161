package com.syrarel.leiapp.model;

/**
 * A question-bank tag: a scope, a category or a question type (id and title from the server).
 */
public class QuestionTag {

	private int id;
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
