package com.syrarel.leiapp.courseparse;

/**
 * One glossary entry of a course (glossary.xml): the word and its explanation.
 */
public class Glossary {
	private String mName;
	private String mContent;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}
}
