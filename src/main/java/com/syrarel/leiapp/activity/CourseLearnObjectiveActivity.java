/*
 * Shows the current course's objective in two text views that use the shared learn-page style. The
 * course is found from the position extra, and the objective text is split at its first bullet
 * into a title and a bulleted list of details.
 */
package com.syrarel.leiapp.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

/**
 * 课程目标展示页面
 */
public class CourseLearnObjectiveActivity extends BaseActivity
{
	// 进入该activity时传递过来的标示当前课程的position
	private int mStoreCoursePosition;
	// 当前课程的课程数据
	private StoreCourse mStoreCourse;
	// 标题栏
	private GenericHeaderView mGenericHeaderView;
	// 课程目标标题文本
	private TextView mObjectiveTitleTextView;
	// 课程目标描述文本
	private TextView mObjectiveDetailTextView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnobjectiveactivity);
		// Gets -1 when the extra is missing.
		mStoreCoursePosition = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(R.string.course_learn_objective_activity_title));

		mObjectiveTitleTextView = (TextView) findViewById(R.id.course_learn_objective_title_textview);
		mObjectiveDetailTextView = (TextView) findViewById(R.id.course_learn_objective_detail_textview);
		// Both views take their line spacing, colour and sp text size from StyleUtil.
		mObjectiveTitleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		mObjectiveTitleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mObjectiveTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mObjectiveDetailTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		mObjectiveDetailTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mObjectiveDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		String objectiveTitleString = mStoreCourse.getCourse().getObjective();
		// A missing objective is treated as empty, which leaves both views blank.
		objectiveTitleString = objectiveTitleString != null ? objectiveTitleString : "";
		String objectiveDetailString = "";
		// 第一个项目符号之前为标题，之后为详细条目
		int objectiveDetailPos = objectiveTitleString.indexOf("•");
		// Without a bullet, the whole text becomes the title and the detail stays empty.
		if(objectiveDetailPos >= 0)
		{
			objectiveDetailString = objectiveTitleString.substring(objectiveDetailPos);
			objectiveTitleString = objectiveTitleString.substring(0, objectiveDetailPos);
		}
		// Example: "Goals•Read•Write" gives the title "Goals" and the detail "•Read•Write". The
		// detail becomes "• Read\n• Write" once each bullet starts a new line and the leading
		// newline is trimmed.
		objectiveDetailString = objectiveDetailString.replace("•", "\n• ").trim();
		mObjectiveTitleTextView.setText(objectiveTitleString);
		mObjectiveDetailTextView.setText(objectiveDetailString);
	}
}
