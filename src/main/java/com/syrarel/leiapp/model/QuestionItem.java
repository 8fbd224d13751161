package com.syrarel.leiapp.model;

/**
 * One choice of a question (index = its position, from 0), or in the answer report one category
 * (itemText = its title, index = the number of questions answered in it).
 */
public class QuestionItem {

	private int index;
	private String itemText;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}
}
