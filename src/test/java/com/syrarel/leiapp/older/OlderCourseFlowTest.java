package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnMenuActivity;
import com.syrarel.leiapp.activity.CourseLearnObjectiveActivity;
import com.syrarel.leiapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.leiapp.learn.LearnBase;
import com.syrarel.leiapp.manager.ManagerFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The older course flow (nothing opens it): the downloaded course's detail screen opens its learn menu; a page of the menu. */
public class OlderCourseFlowTest extends LearnBase {
	@Test
	public void detailOpensTheLearnMenuAndTheObjectivePageShowsTheCourseObjective() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyStoreCourseDetailActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition);
		MyStoreCourseDetailActivity detail = Robolectric.buildActivity(MyStoreCourseDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.course_download_button).performClick();
		Intent menu = TestApp.nextStarted(CourseLearnMenuActivity.class, 2000);
		assertEquals(coursePosition, menu.getIntExtra("GenericActivityCoursePositionInt", -1));

		// the objective row of the menu opens the page with the course's position
		Intent page = new Intent(RuntimeEnvironment.getApplication(), CourseLearnObjectiveActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition);
		CourseLearnObjectiveActivity objective = Robolectric.buildActivity(CourseLearnObjectiveActivity.class, page).setup().get();
		String expected = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition).getCourse().getObjective();
		assertEquals(expected.split("•")[0], ((TextView) objective.findViewById(R.id.course_learn_objective_title_textview)).getText().toString());
	}
}
