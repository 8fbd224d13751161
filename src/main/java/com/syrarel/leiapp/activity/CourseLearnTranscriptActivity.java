/*
 * Shows a lesson's listening transcript, with a glossary panel that slides up when a highlighted
 * word is reported. The transcript text arrives as an intent extra and is styled with the
 * learn-page size and colour from StyleUtil. The HightlightTextView callback passes in a word. The
 * course's glossary is searched for that name, and the matching content is shown in the panel.
 * Touching the panel starts a slide-down animation, and the panel is set to GONE only when that
 * animation ends.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Glossary;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.HightlightTextView;

import java.util.ArrayList;

public class CourseLearnTranscriptActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	
	private HightlightTextView mTranscriptDetailTextView;
	
	private RelativeLayout mGlossaryViewLayout;
	private TextView mGlossaryTextView;
	
	private StoreCourse mStoreCourse;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.courselearntranscriptactivity);

		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		// The header keeps its back button behaviour, but the icon is swapped for the close
		// selector.
		mHeaderView.showBackButton();
		mHeaderView.leftButton().setImageResource(R.drawable.nav_close_selector);
		
		
		Intent intent = getIntent();
		// All three positions default to -1. ArrayList.get(-1) throws IndexOutOfBoundsException,
		// so the lesson and section extras must be present and in range even though the text comes
		// from a separate extra.
		int storeCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		int lessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		int lessonSectionIndex = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
		
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(storeCoursePosition);
		Lesson lesson = mStoreCourse.getCourse().getLessons().get(lessonPosition);
		ArrayList<LessonSection> lessonSections = lesson.getSections();
		LessonSection section = lessonSections.get(lessonSectionIndex); 
		
		String transcript = intent.getStringExtra("CourseLearnTranscriptActivityContentString");
		
		mHeaderView.setTitle("听力原文");
		
		mTranscriptDetailTextView = (HightlightTextView) findViewById(R.id.course_learn_transcript_detail_textview);
		
		mTranscriptDetailTextView.setUnderlineColor(Color.rgb(0xf3, 0xdf, 0x99));
		// With a multiplier of 0, line height comes entirely from the added amount: twice the
		// pixel value of the learn-page text size. For a dip2Pixel result of 24, each line is 48
		// pixels tall.
		mTranscriptDetailTextView.setLineSpacing(MetrisUtil.dip2Pixel(this, StyleUtil.getLearnPageTextSize()) * 2, 0);
		mTranscriptDetailTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		// SP units make the transcript follow the user's font scale setting.
		mTranscriptDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mTranscriptDetailTextView.setText(transcript);		
		
		mTranscriptDetailTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			@Override
			public void onGlossaryHighlighted(HightlightTextView tv, String word) {
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
				// The comparison is exact and case-sensitive, and entries with a null name are
				// skipped. Only the first match is shown, so a duplicate name never reaches the
				// panel. If no entry matches, the panel stays as it was.
				for(Glossary glossary : glossaries) {
					if(glossary.getName() != null && glossary.getName().equals(word)) {
						showGlossaryView(true, glossary.getContent());
						break;
					}
				}
			}
		});
		
		mGlossaryViewLayout = (RelativeLayout) findViewById(R.id.course_learn_glossary_view_layout);
		mGlossaryTextView = (TextView) findViewById(R.id.course_learn_glossary_title_textview);
		// Returning true consumes every touch, so nothing under the panel receives it. Only
		// ACTION_DOWN starts the hide.
		mGlossaryViewLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					hideGlossaryView(true);
				}
				return true;
			}
		});
		
	}
	
	private void showGlossaryView(boolean animated, String glossary) {
		// The text is replaced even when the panel is already visible, so a second highlighted
		// word swaps the content without replaying the slide-up.
		mGlossaryTextView.setText(glossary);
				
		if(mGlossaryViewLayout.getVisibility() != View.VISIBLE) {
			if(animated) {
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mGlossaryViewLayout.startAnimation(fadeInAnimation);
			} else {
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideGlossaryView(boolean animated) {
		// The panel stays VISIBLE during the slide-down and becomes GONE in onAnimationEnd, so the
		// content stays drawn while it moves out.
		if(mGlossaryViewLayout.getVisibility() == View.VISIBLE) {
			if(animated) {
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(CourseLearnTranscriptActivity.this, R.anim.slide_down_out);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						mGlossaryViewLayout.setVisibility(View.GONE);
					}
				});
				mGlossaryViewLayout.startAnimation(fadeOutAnimation);
			} else {
				mGlossaryViewLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isGlossaryViewShown() {
		// Counts the panel as shown while it is VISIBLE or while any animation is still attached
		// to it.
		return mGlossaryViewLayout.getVisibility() == View.VISIBLE || mGlossaryViewLayout.getAnimation() != null;
	}
	
}
