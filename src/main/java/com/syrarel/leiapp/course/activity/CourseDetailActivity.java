package com.syrarel.leiapp.course.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.HtmlHelper;
import com.syrarel.leiapp.view.GenericHeaderView;

public class CourseDetailActivity extends BaseActivity{

	private GenericHeaderView mGenericHeaderView;
	
	private StoreCourse mStoreCourse;
	private ImageView mCourseCover;
	private TextView mCourseTitle;
	private TextView mAuthor;
	private TextView mCopyright;
	private TextView mIntroduction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_detail);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.showBackButton();
		mGenericHeaderView.setTitle("课程详情");
		// If the extra is missing, position -1 is passed to getMyStoreCourse.
		int storeCoursePosition = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(storeCoursePosition);
		mCourseCover = (ImageView) findViewById(R.id.course_cover_imageview);
		mCourseTitle = (TextView) findViewById(R.id.course_title_textview);
		mAuthor = (TextView) findViewById(R.id.author_textview);
		mCopyright = (TextView) findViewById(R.id.copyright_textview);
		mIntroduction = (TextView) findViewById(R.id.introduction_textview);
		LEIApplication.getBitmapUtils().display(mCourseCover, mStoreCourse.getCover());
		mCourseTitle.setText(mStoreCourse.getTitle());
		// The introduction is stored as HTML, so it is converted to styled text before display.
		mIntroduction.setText(HtmlHelper.fromHtml(mStoreCourse.getIntroduction()));
		mAuthor.setText(mStoreCourse.getAuthor());
		mCopyright.setText(mStoreCourse.getCopyright());
	}
}
