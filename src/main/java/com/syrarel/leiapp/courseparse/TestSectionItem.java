/*
 * Base test item whose type code is set only by the constructor.
 */
package com.syrarel.leiapp.courseparse;

public class TestSectionItem {

	public static final int TEST_SECTION_ITEM_TYPE_OPTION = 0;
	private int type = TEST_SECTION_ITEM_TYPE_OPTION;

	public TestSectionItem(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
