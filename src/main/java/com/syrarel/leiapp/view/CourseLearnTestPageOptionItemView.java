/*
 * Builds one option question as a vertical stack of rows. setTestSectionItem rebuilds every child
 * on each call and keeps answering state on the item itself. It passes the item's selections list,
 * the option number, the multiple flag and the list of option rows to
 * CourseLearnPageView.optionToggle for each tap listener. addTextView gives all rows one style.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.TestSectionItem;
import com.syrarel.leiapp.courseparse.TestSectionOptionItem;
import com.syrarel.leiapp.util.StyleUtil;

import java.util.ArrayList;

/**
 * One option question of the course test. While answering, a tap chooses an option (any number of
 * them when the question has more than one answer); selections are 1-based option numbers in
 * ascending order, as the answers are. When checking, the options are fixed and coloured: right
 * answers in the correct colour, wrong choices in the wrong colour, followed by the feedback.
 */
public class CourseLearnTestPageOptionItemView extends LinearLayout {

	/**
	 * Letters repeat past ten options: the eleventh option (index 10) gets 10 % 10 = 0, so "A"
	 * again.
	 */
	private static final String[] OPTION_LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };

	public CourseLearnTestPageOptionItemView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public CourseLearnTestPageOptionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setTestSectionItem(TestSectionItem testSectionItem, boolean checkAnswer) {
		// Without this, a second call would append a second copy of the question.
		removeAllViews();
		// The only caller shown, CourseLearnTestPageView, passes only items of the option type.
		final TestSectionOptionItem item = (TestSectionOptionItem) testSectionItem;
		// With no answers, no option is coloured correct and only one selection is allowed.
		final ArrayList<Integer> answers = item.getAnswers() != null ? item.getAnswers() : new ArrayList<Integer>();
		final boolean multiple = answers.size() > 1;

		addTextView(item.getQuestion()).setBackgroundResource(R.drawable.course_learn_question_background);

		// Created on the item, so the tap listeners and a later check-mode call share one list.
		if (item.getSelections() == null) {
			item.setSelections(new ArrayList<Integer>());
		}
		final ArrayList<TextView> optionViews = new ArrayList<TextView>();
		ArrayList<String> options = item.getOptions() != null ? item.getOptions() : new ArrayList<String>();
		for (int i = 0; i < options.size(); i++) {
			// Options are numbered from 1: index 0 is option 1.
			final Integer number = i + 1;
			// Images match options by index; if there are fewer images, the later options have
			// none.
			if (item.getImages() != null && i < item.getImages().size()) {
				ImageView imageView = new ImageView(getContext());
				imageView.setAdjustViewBounds(true);
				imageView.setImageBitmap(BitmapFactory.decodeFile(item.getImages().get(i)));
				addView(imageView);
			}
			TextView optionView = addTextView(OPTION_LETTERS[i % OPTION_LETTERS.length] + ". " + options.get(i));
			optionView.setBackgroundResource(R.drawable.course_learn_option_background);
			boolean selected = item.getSelections().contains(number);
			if (checkAnswer) {
				// Each answer is coloured correct whether chosen or not. A non-answer turns wrong
				// only if chosen. For answers [2] and selections [1], option 1 is wrong, 2 is
				// correct and 3 keeps the default colour.
				if (answers.contains(number)) {
					optionView.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
				} else if (selected) {
					optionView.setTextColor(StyleUtil.getLearnPageWrongTextColor());
				}
				optionView.setSelected(selected);
			} else {
				optionView.setSelected(selected);
				// The list of option rows is still filling here, but it is complete before any tap
				// can happen.
				optionView.setOnClickListener(CourseLearnPageView.optionToggle(item.getSelections(), number, multiple, optionViews));
			}
			optionViews.add(optionView);
		}

		if (checkAnswer && item.getFeedback() != null) {
			addTextView(item.getFeedback());
		}
	}

	/**
	 * Returns the row so the caller can set its background.
	 */
	private TextView addTextView(String text) {
		TextView textView = new TextView(getContext());
		textView.setText(text);
		textView.setTextColor(StyleUtil.getLearnPageTextColor());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		textView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing());
		textView.setLayoutParams(param);
		addView(textView);
		return textView;
	}
}
