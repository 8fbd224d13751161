package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.CourseLearnMenuActivity;
import com.syrarel.leiapp.activity.CourseLearnObjectiveActivity;
import com.syrarel.leiapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.leiapp.learn.LearnBase;
import com.syrarel.leiapp.manager.ManagerFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The older course flow (nothing opens it): the downloaded course's detail screen, its learn menu, a page from the menu. */
@Config(shadows = OlderCourseFlowTest.RealTabHost.class)
public class OlderCourseFlowTest extends LearnBase {
	/** Robolectric's own TabHost shadow keeps the tabs to itself (no indicator in the TabWidget): the menu needs the real one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Test
	public void detailOpensTheMenuWhichOpensTheObjectiveAndResumesTheLastLesson() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyStoreCourseDetailActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition);
		MyStoreCourseDetailActivity detail = Robolectric.buildActivity(MyStoreCourseDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.course_download_button).performClick();
		Intent menuIntent = TestApp.nextStarted(CourseLearnMenuActivity.class, 2000);
		CourseLearnMenuActivity menu = Robolectric.buildActivity(CourseLearnMenuActivity.class, menuIntent).setup().get();

		ListView sections = (ListView) menu.findViewById(R.id.course_sections_listview);
		idle();
		sections.performItemClick(sections.getChildAt(0), 0, 0);
		CourseLearnObjectiveActivity objective = Robolectric.buildActivity(CourseLearnObjectiveActivity.class,
				TestApp.nextStarted(CourseLearnObjectiveActivity.class, 2000)).setup().get();
		String expected = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition).getCourse().getObjective();
		assertEquals(expected.split("•")[0], ((TextView) objective.findViewById(R.id.course_learn_objective_title_textview)).getText().toString());

		sections.performItemClick(sections.getChildAt(2), 2, 2);
		TestApp.nextStarted(CourseLearnActivity.class, 2000);
		// the lesson last opened is reopened straight away the next time the menu opens
		Robolectric.buildActivity(CourseLearnMenuActivity.class, menuIntent).setup();
		assertEquals(0, TestApp.nextStarted(CourseLearnActivity.class, 5000).getIntExtra("GenericActivityCourseLessonPositionInt", -1));
	}
}
