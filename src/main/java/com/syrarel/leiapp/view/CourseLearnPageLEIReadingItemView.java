/*
 * Shows a reading passage as a single highlightable text block on a pale yellow background, using
 * the page's shared margins, spacing, text color and size from StyleUtil. Glossary terms
 * highlighted in the text are forwarded to the base item callback as onClickGlossary.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syrarel.leiapp.courseparse.LessonLEIReadingItem;
import com.syrarel.leiapp.util.StyleUtil;
import com.umeng.analytics.MobclickAgent;

public class CourseLearnPageLEIReadingItemView extends CourseLearnPageItemView {

	public CourseLearnPageLEIReadingItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIReadingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {

		// Vertical orientation stacks the passage; this item adds only the one child.
		setOrientation(LinearLayout.VERTICAL);

		LessonLEIReadingItem lessonLEIReadingItem = (LessonLEIReadingItem) getLessonSectionItem();

		HightlightTextView titleTextView = new HightlightTextView(mContext);
		// The text view reports which glossary term was highlighted. This view only relays it, and
		// only when a base callback is set.
		titleTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {

			@Override
			public void onGlossaryHighlighted(HightlightTextView view, String glossary) {
				if (mCourseLearnPageItemViewCallback != null) {
					mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPageLEIReadingItemView.this, glossary);
				}
			}
		});
		titleTextView.setUnderlineColor(Color.rgb(243, 223, 153));
		titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.f);
		
		// A failure to render the passage is reported through MobclickAgent, together with the
		// class name, the raw text and the exception message. The view is still styled and added
		// afterwards, so the page keeps its layout without the text.
		try{
			titleTextView.setText(lessonLEIReadingItem.getText());
		}catch(Exception e){
			String msg = String.format("class=%s\ntext=%s\n%s", getClass().getSimpleName(), lessonLEIReadingItem.getText(), e.getMessage());
			MobclickAgent.reportError(this.getContext(), msg);
		}

		titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Side margins match the page margin. The bottom margin gives the spacing to the next
		// item, and there is no top margin.
		titleTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(),
				StyleUtil.getLearnPageSpacing());
		titleTextView.setLayoutParams(titleTextViewlayoutParam);
		titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		titleTextView.setBackgroundColor(0xfffffddc);
		titleTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),
				StyleUtil.getLearnPageSpacing());
		addView(titleTextView);
	}
}
