/*
 * Lays out one test page top to bottom. setTestSection clears the page, adds the title, then adds
 * one option item view per option-type item in answering mode. Items of other types are skipped.
 * setPageHeight sets only a minimum, so longer content still grows the page.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.TestSection;
import com.syrarel.leiapp.courseparse.TestSectionItem;
import com.syrarel.leiapp.util.StyleUtil;

/**
 * One page of the course test: the course title, then the section's option
 * questions to answer.
 */
public class CourseLearnTestPageView extends LinearLayout {

	public CourseLearnTestPageView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public CourseLearnTestPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * The page is at least this high, so a short page still fills the screen.
	 */
	public void setPageHeight(int pageHeight) {
		setMinimumHeight(pageHeight);
	}

	public void setTestSection(String title, TestSection testSection) {
		// Rebuilds from scratch, so the page can be reused for another section.
		removeAllViews();

		TextView titleTextView = new TextView(getContext());
		titleTextView.setText(title);
		titleTextView.setTextAppearance(getContext(), R.style.GenericTinyDarkGrayTextView);
		titleTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		addView(titleTextView);

		// A section with no items shows only its title.
		if (testSection.getItems() == null) {
			return;
		}
		for (TestSectionItem item : testSection.getItems()) {
			if (item.getType() == TestSectionItem.TEST_SECTION_ITEM_TYPE_OPTION) {
				CourseLearnTestPageOptionItemView itemView = new CourseLearnTestPageOptionItemView(getContext());
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
				itemView.setLayoutParams(param);
				// false puts the item in answering mode, so its options take taps.
				itemView.setTestSectionItem(item, false);
				addView(itemView);
			}
		}
	}
}
