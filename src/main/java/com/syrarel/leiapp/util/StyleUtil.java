/*
 * Holds the sizes and colors for the course learning page in static fields. initialize converts
 * the dip margin and spacing to pixels once a Context is available, and checkSettingUpdate
 * reapplies the saved font choice. Until initialize runs, the margin, spacing and text size all
 * read as 0.
 */
package com.syrarel.leiapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class  StyleUtil {
	
	private static final int COURSE_LEARN_PAGE_MARGIN_DIP = 10;
	private static final int COURSE_LEARN_PAGE_SPACING_DIP = 5;
	private static final int COURSE_LEARN_PAGE_TEXT_SIZE_DIP = 17;
	private static final int COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP = 20;
	
	private static int mCourseLearnPageMargin = 0;
	private static int mCourseLearnPageSpacing = 0;
	private static float mCourseLearnPageTextSize = 0;
	
	public static void initialize(Context context) {
		mCourseLearnPageMargin = MetrisUtil.dip2Pixel(context, COURSE_LEARN_PAGE_MARGIN_DIP);
		mCourseLearnPageSpacing = MetrisUtil.dip2Pixel(context, COURSE_LEARN_PAGE_SPACING_DIP);
		// The text size is kept as the raw number 17 and is not converted to pixels like the
		// margin and spacing.
		mCourseLearnPageTextSize = COURSE_LEARN_PAGE_TEXT_SIZE_DIP;
	}
	
	public static int getLearnPageMargin() {
		return mCourseLearnPageMargin;
	}
	
	public static int getLearnPageSpacing() {
		return mCourseLearnPageSpacing;
	}
	
	public static float getLearnPageLineSpacing() {
		return 4;
	}
	
	public static int getLearnPageTextColor() {
		return 0xFF555555;
	}
	
	public static int getLearnPageLinkTextColor() {
		return 0xFF2E9D5A;
	}
	
	public static int getLearnPageCorrectTextColor() {
		return 0xFF2E9D5A;
	}
	
	public static int getLearnPageWrongTextColor() {
		return 0xFFB33A3E;
	}
	
	public static int getLearnPageSelectedTextColor() {
		return 0xFF2771B3;
	}
	
	public static float getLearnPageTextSize() {
		return mCourseLearnPageTextSize;
	}
	
	public static float getLearnPageButtonTextSize() {
		return COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP;
	}

	public static void checkSettingUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);
		// A missing preference defaults to 1, which maps to 17. A stored 0 gives 16 and 2 gives
		// 18, and any other value leaves the current size unchanged.
		int fontsize = sp.getInt("BankAppSharedPreferenceKeySettingFont", 1);
		
		if (fontsize == 0) {
			mCourseLearnPageTextSize = 16;
		} else if (fontsize == 1) {
			mCourseLearnPageTextSize = 17;
		} else if (fontsize == 2) {
			mCourseLearnPageTextSize = 18;
		}
	}
}
