package com.syrarel.leiapp.courseparse;

import java.util.ArrayList;

/**
 * One question of the course test (test.xml), holding its option item.
 */
public class TestSection {
	private int mIndex;
	private String mTitle;
	private ArrayList<TestSectionItem> mItems;

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public ArrayList<TestSectionItem> getItems() {
		return mItems;
	}

	public void setItems(ArrayList<TestSectionItem> items) {
		this.mItems = items;
	}
}
