package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnMenuActivity;
import com.syrarel.leiapp.activity.CourseLearnObjectiveActivity;
import com.syrarel.leiapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.leiapp.learn.LearnBase;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The older course flow (nothing opens it): the downloaded course's detail screen opens its learn menu and its pages. */
@Config(shadows = { OlderCourseFlowTest.RealTabHost.class, OlderCourseFlowTest.RealTabSpec.class })
public class OlderCourseFlowTest extends LearnBase {
	/** Robolectric's own TabHost shadows keep the tab indicators away; these let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private CourseLearnMenuActivity menu() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyStoreCourseDetailActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition);
		MyStoreCourseDetailActivity detail = Robolectric.buildActivity(MyStoreCourseDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.course_download_button).performClick();
		return Robolectric.buildActivity(CourseLearnMenuActivity.class, TestApp.nextStarted(CourseLearnMenuActivity.class, 2000)).setup().get();
	}

	@Test
	public void theMenuOpensTheObjectiveAndALessonAndReopensTheLastLessonLearned() {
		CourseLearnMenuActivity menu = menu();
		ListView sections = (ListView) menu.findViewById(R.id.course_sections_listview);
		// row 0: the objective page, with the course's objective
		sections.performItemClick(sections.getChildAt(0), 0, 0);
		CourseLearnObjectiveActivity objective = Robolectric.buildActivity(CourseLearnObjectiveActivity.class,
				TestApp.nextStarted(CourseLearnObjectiveActivity.class, 2000)).setup().get();
		String expected = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition).getCourse().getObjective();
		assertEquals(expected.split("•")[0], ((TextView) objective.findViewById(R.id.course_learn_objective_title_textview)).getText().toString());

		// row 3: the second lesson opens, and is remembered as the last one learned
		sections.performItemClick(sections.getChildAt(3), 3, 3);
		Intent lesson = shadowOf(menu).getNextStartedActivity();
		assertEquals(1, lesson.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
		assertEquals(coursePosition, lesson.getIntExtra("GenericActivityCoursePositionInt", -1));

		// the menu opened again goes straight on to that lesson
		CourseLearnMenuActivity again = menu();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent reopened = shadowOf(again).getNextStartedActivity();
		assertEquals(lesson.getComponent(), reopened.getComponent());
		assertEquals(1, reopened.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
	}
}
