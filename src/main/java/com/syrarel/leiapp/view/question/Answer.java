/*
 * Shows a free-text answer box for one practice question and, on request, its reference answers.
 * Callers set the checked, take-again and show-answer flags first, then call
 * setLessonLEIPracticeQuestion. That call stores the question and builds the views, reading those
 * flags once. commit later collects each EditText child's text, trimmed and with runs of spaces
 * cut to one, and writes the list back to the question through setNewSelections.
 */
package com.syrarel.leiapp.view.question;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView;

import java.util.ArrayList;

public class Answer extends LinearLayout implements IAnswerView {
	private Context mContext;
	private StoreCourse mStoreCourse;
	private LessonLEIPracticeQuestion mQuestion;
	private EditText editText;
	/**
	 * These three flags are read only in createViews, so changing them afterwards does not alter
	 * views that are already built.
	 */
	private boolean mAnswerChecked;
	private boolean takeAgain;
	private boolean showAnswer;

	public Answer(Context context) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);

		LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
		setLayoutParams(listLayoutLayoutParam);
	}

	@Override
	public void commit() {
		ArrayList<String> mMyAnswers = new ArrayList<String>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof EditText) {
				EditText answerEditText = (EditText) getChildAt(i);
				String myAnswer = answerEditText.getText().toString().trim();
				// 去除myAnswer中的所有多个“空格”，将两个“空格”改为一个“空格”
				// 先去除所有两个“空格”
				while(myAnswer.contains("  ")){
					String st1 = myAnswer.substring(0, myAnswer.indexOf("  "));
		            String st2 = myAnswer.substring(myAnswer.indexOf("  ") + 1, myAnswer.length());
		            myAnswer = st1+st2;
				}
				mMyAnswers.add(myAnswer);
			}
		}
		// The list holds one entry per EditText child, in child order; each createViews call adds
		// one such child.
		mQuestion.setNewSelections(mMyAnswers);
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
		mQuestion = question;
		createViews();
	}

	@Override
	public void createViews() {
		// mQuestion must be set before this runs, and setLessonLEIPracticeQuestion assigns it just
		// before the call.
		ArrayList<String> newAnswers = mQuestion.getNewAnswers();
		ArrayList<String> newSelections = mQuestion.getNewSelections();
		editText = new EditText(mContext);
		LinearLayout.LayoutParams editTextLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextLayoutParam.gravity = Gravity.CENTER;
		editTextLayoutParam.leftMargin = MetrisUtil.dip2Pixel(mContext, 10);
		editTextLayoutParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
		editText.setLayoutParams(editTextLayoutParam);
		editText.setTextColor(getResources().getColor(R.color.color_666666));
		editText.setHint("在此输入内容（不超过500字）");
		editText.setHintTextColor(Color.rgb(188, 188, 188));
		editText.setBackgroundResource(R.drawable.selector_question_edittext_bg);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = editText.getText();
				int len = editable.length();

				// Text beyond 500 characters is cut to the first 500, and the cursor is clamped to
				// the new end. Pasting up to 520 characters with the cursor at 520 leaves 500
				// characters with the cursor at 500. The setText call fires this listener again,
				// but at length 500 the branch is skipped, so it does not loop.
				if (len > 500) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String newStr = editable.toString().substring(0, 500);
					editText.setText(newStr);
					editable = editText.getText();

					int newLen = editable.length();
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}

					Selection.setSelection(editable, selEndIndex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 只回填一个已保存的答案
		if (newSelections != null && newSelections.size() == 1) {
			editText.setText("" + newSelections.get(0));
		}
		// Once the answer is checked, the box is locked unless take-again is set and the view is
		// outside CourseLearnLEIPracticeAnswerActivity. Inside that activity it is always locked.
		if (mAnswerChecked) {
			if (!takeAgain || mContext instanceof CourseLearnLEIPracticeAnswerActivity) { // 判断是否选择再做一次
				editText.setEnabled(false);
				ViewUtil.setViewFocus(editText, false);
			}
		}
		addView(editText);

		// Each reference answer gets its own padded box with a background, holding one text line
		// that carries the caption prefix, appended below the input.
		if (showAnswer && newAnswers != null && newAnswers.size() > 0) {
			for (int i = 0; i < newAnswers.size(); i++) {
				LinearLayout resultViewLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listLayoutLayoutParam.leftMargin = MetrisUtil.dip2Pixel(
						mContext, 10);
				listLayoutLayoutParam.rightMargin = MetrisUtil.dip2Pixel(
						mContext, 10);
				listLayoutLayoutParam.topMargin = MetrisUtil.dip2Pixel(mContext,
						10);
				resultViewLayout.setLayoutParams(listLayoutLayoutParam);
				resultViewLayout.setOrientation(LinearLayout.VERTICAL);
				resultViewLayout
						.setBackgroundResource(R.drawable.course_learn_question_background);
				int padding = MetrisUtil.dip2Pixel(mContext, 5);
				resultViewLayout.setPadding(padding, padding, padding, padding);
				addView(resultViewLayout);

				TextView resultTextView = new TextView(mContext);
				// Line spacing and text size follow StyleUtil's learn-page settings, with the size
				// given in sp.
				resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
				resultTextView.setText("参考答案: " + newAnswers.get(i));
				LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				resultTextView.setLayoutParams(resultTextViewLayoutParam);
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
				resultTextView.setTextColor(getResources().getColor(
						R.color.color_666666));
				resultViewLayout.addView(resultTextView);
			}
		}
	}

	@Override
	public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback) {

	}

	@Override
	public void setCheckAnswer(boolean answerChecked) {
		mAnswerChecked = answerChecked;
	}

	@Override
	public void setQuestionIndex(int questionIndex) {

	}

	@Override
	public void setPracticeView(
			CourseLearnPageLEIPracticeItemContentView practiceView) {

	}

	@Override
	public void setStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}

	@Override
	public void setTakeAgain(boolean takeAgain) {
		this.takeAgain = takeAgain;

	}

	@Override
	public void setShowAnswer(boolean showAnswer) {
		this.showAnswer = showAnswer;
	}

}
