/*
 * Shows every option-type test item of one course on a single scrolling answer page. The course is
 * looked up by the list position passed in the intent, and its title goes into the head text. A
 * vertical layout is placed inside the scroll view. The loop then walks each test section and each
 * item in order, adding one option item view per type 0 item. Items of any other type add nothing.
 */
package com.syrarel.leiapp.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.TestSection;
import com.syrarel.leiapp.courseparse.TestSectionItem;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.view.CourseLearnTestPageOptionItemView;

import java.util.ArrayList;

public class CourseLearnTestAnswerActivity extends BaseActivity {

	private StoreCourse mStoreCourse;
	private int mStoreCoursePosition;
	
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	
	private ScrollView mLearnTestAnswerScrollView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.courselearntestansweractivity);
		
		// Defaults to -1 when the extra is absent. The value goes straight to the course manager,
		// so the caller must pass a valid course position.
		mStoreCoursePosition = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		
		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
		
		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(R.string.course_learn_test_answer_activity_title);
		
		mLearnTestAnswerScrollView = (ScrollView) findViewById(R.id.course_learn_test_answer_scrollview);
		// A ScrollView takes one direct child, so every item view is added to this single vertical
		// layout instead of to the scroll view.
		LinearLayout answerLayout = new LinearLayout(this);
		answerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams answerLayoutLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		answerLayoutLayoutParam.setMargins(0, 0, 0, 0);
		answerLayout.setLayoutParams(answerLayoutLayoutParam);

		mLearnTestAnswerScrollView.addView(answerLayout);

		// Items keep their order: section by section, then item by item within each section.
		ArrayList<TestSection> testSections = mStoreCourse.getCourse().getTestSections();
		
		for(TestSection testSection : testSections) {
			ArrayList<TestSectionItem> testSectionItems = testSection.getItems();
			for(TestSectionItem testSectionItem : testSectionItems) {
				// Type 0 items get a view; the second argument to setTestSectionItem is true on
				// this page.
				switch (testSectionItem.getType()) {
				case 0: {
					CourseLearnTestPageOptionItemView courseLearnTestPageItemView = new CourseLearnTestPageOptionItemView(this);
					courseLearnTestPageItemView.setTestSectionItem(testSectionItem, true);
					
					LinearLayout.LayoutParams courseLearnTestPageItemViewLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The pixel value that MetrisUtil.dip2Pixel returns for 10f is used on the
					// left, top and right, and doubled for the bottom. For example, a return of 20
					// gives 20, 20, 20 and 40 pixels.
					int margin = MetrisUtil.dip2Pixel(this, 10f);
					courseLearnTestPageItemViewLayoutParam.setMargins(margin, margin, margin, margin * 2);
					courseLearnTestPageItemView.setLayoutParams(courseLearnTestPageItemViewLayoutParam);
					
					answerLayout.addView(courseLearnTestPageItemView);
					
				} break;
				// Items of other types are skipped and leave no gap in the layout.
				default: 
					
					break;
				}
			}
		}
		
	}
	
}
