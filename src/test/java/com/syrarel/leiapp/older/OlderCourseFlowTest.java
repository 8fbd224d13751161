/*
 * Walks the older course screens for the downloaded course at LearnBase's coursePosition. The
 * store detail's learn button starts the learn menu, whose rows open the objective, the lessons
 * and the test, and whose tabs show bookmarks and notes. Every started activity is rebuilt by the
 * test from the intent TestApp.nextStarted returns. The static menu helper and the two empty
 * shadow classes are shared with CoursePptTest. One test clears ManagerFactory's static fields by
 * reflection to act out a restart, and another clears MyStoreCourseDetailActivity's static
 * isLearned flag.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseDetailActivity;
import com.syrarel.leiapp.activity.CourseDirectoryActivity;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.CourseLearnMenuActivity;
import com.syrarel.leiapp.activity.CourseLearnObjectiveActivity;
import com.syrarel.leiapp.activity.CourseLearnTestActivity;
import com.syrarel.leiapp.activity.CourseLearnTestAnswerActivity;
import com.syrarel.leiapp.activity.CourseLearnTestResultActivity;
import com.syrarel.leiapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.leiapp.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.learn.LearnBase;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** The older course flow (nothing opens it): the downloaded course's detail screen opens its learn menu and its pages. */
@Config(shadows = { OlderCourseFlowTest.RealTabHost.class, OlderCourseFlowTest.RealTabSpec.class })
public class OlderCourseFlowTest extends LearnBase {
	/** Robolectric's own TabHost shadows keep the tab indicators away; these let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty like RealTabHost, so TabSpec calls reach the framework code and the tab indicators are
	// kept.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Shorthand for the static helper, using the position LearnBase provides.
	private CourseLearnMenuActivity menu() {
		return menu(coursePosition);
	}

	// Builds the store-course detail screen for one course, passing the position in the extra the
	// course screens read.
	private static MyStoreCourseDetailActivity detail(int coursePosition) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyStoreCourseDetailActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition);
		return Robolectric.buildActivity(MyStoreCourseDetailActivity.class, intent).setup().get();
	}

	/** The downloaded course's detail screen: its learn button opens the learn menu. */
	static CourseLearnMenuActivity menu(int coursePosition) {
		MyStoreCourseDetailActivity detail = detail(coursePosition);
		detail.findViewById(R.id.course_download_button).performClick();
		// Waits up to 2 s for the menu's intent and builds the menu from it with a full lifecycle
		// setup.
		return Robolectric.buildActivity(CourseLearnMenuActivity.class, TestApp.nextStarted(CourseLearnMenuActivity.class, 2000)).setup().get();
	}

	@Test
	public void theMenuOpensTheObjectiveAndALessonAndReopensTheLastLessonLearned() {
		CourseLearnMenuActivity menu = menu();
		ListView sections = (ListView) menu.findViewById(R.id.course_sections_listview);
		// row 0: the objective page, with the course's objective
		sections.performItemClick(sections.getChildAt(0), 0, 0);
		// Row 0 starts the objective page, built here from its recorded intent.
		CourseLearnObjectiveActivity objective = Robolectric.buildActivity(CourseLearnObjectiveActivity.class,
				TestApp.nextStarted(CourseLearnObjectiveActivity.class, 2000)).setup().get();
		String expected = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition).getCourse().getObjective();
		// The objective is split on "•" and only the first part shows as the title; for "A•B" the
		// title reads "A".
		assertEquals(expected.split("•")[0], ((TextView) objective.findViewById(R.id.course_learn_objective_title_textview)).getText().toString());

		// row 3: the second lesson opens, and is remembered as the last one learned
		sections.performItemClick(sections.getChildAt(3), 3, 3);
		// Only recorded, not built: row 3 is lesson position 1, since rows 0 and 1 are the
		// objective and the header and the lessons start at row 2.
		Intent lesson = shadowOf(menu).getNextStartedActivity();
		assertEquals(1, lesson.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
		assertEquals(coursePosition, lesson.getIntExtra("GenericActivityCoursePositionInt", -1));

		// the menu opened again goes straight on to that lesson
		CourseLearnMenuActivity again = menu();
		// 600 ms lets the new menu's delayed jump to the remembered lesson run before its started
		// intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent reopened = shadowOf(again).getNextStartedActivity();
		// Same activity and lesson 1, so the lesson clicked last is the one resumed.
		assertEquals(lesson.getComponent(), reopened.getComponent());
		assertEquals(1, reopened.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
	}

	private static void swipeLeft(View view) {
		// The events share one down time and each is 20 ms later. x goes 400, 300, 200 with y
		// fixed at 300, a 200 px drag to the left that turns the page.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 400 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_UP, 200 } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], e[1], 300, 0));
		}
	}

	@Test
	public void theCourseDetailOpensTheCourseTestWhichIsGradedAndShowsItsAnswers() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition);
		CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
		// CourseDetailActivity's button also starts the learn menu, with the same course position.
		detail.findViewById(R.id.course_download_button).performClick();
		intent = TestApp.nextStarted(CourseLearnMenuActivity.class, 2000);
		assertEquals(coursePosition, intent.getIntExtra("GenericActivityCoursePositionInt", -1));
		// the menu's last row, after the objective, the header and the lessons, starts the course's test
		CourseLearnMenuActivity menu = Robolectric.buildActivity(CourseLearnMenuActivity.class, intent).setup().get();
		ListView sections = (ListView) menu.findViewById(R.id.course_sections_listview);
		int last = sections.getCount() - 1;
		// Looks up the test label in the last row's view, so the click below is known to hit the
		// test entry.
		text(sections.getAdapter().getView(last, null, sections), menu.getString(R.string.course_menu_sections_test));
		sections.performItemClick(null, last, last);
		intent = TestApp.nextStarted(CourseLearnTestActivity.class, 2000);
		CourseLearnTestActivity test = Robolectric.buildActivity(CourseLearnTestActivity.class, intent).setup().get();
		View page = test.findViewById(R.id.course_learn_test_page_view);
		// Answers the course's only question with option B.
		text(page, "B. Hello").performClick();
		// a swipe past the last question asks to hand the test in
		swipeLeft(page);
		// Two seconds lets the page change after the swipe and the hand-in prompt appear.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CourseLearnTestResultActivity result = Robolectric.buildActivity(CourseLearnTestResultActivity.class,
				TestApp.nextStarted(CourseLearnTestResultActivity.class, 2000)).setup().get();
		// One correct answer out of one gives 100, which fills the score string's %d.
		assertEquals(result.getString(R.string.course_learn_test_result_score).replace("%d", "100"),
				((TextView) result.findViewById(R.id.course_learn_test_score_textview)).getText().toString());
		result.findViewById(R.id.course_learn_test_answer_button).performClick();
		CourseLearnTestAnswerActivity answers = Robolectric.buildActivity(CourseLearnTestAnswerActivity.class,
				TestApp.nextStarted(CourseLearnTestAnswerActivity.class, 2000)).setup().get();
		View list = answers.findViewById(R.id.course_learn_test_answer_scrollview);
		// The answer screen keeps the chosen option selected and shows its explanation text.
		assertEquals(true, text(list, "B. Hello").isSelected());
		text(list, "\"Hello\" is a greeting.");
		// a retest clears the answers: handed in unanswered, the question counts as wrong
		result.findViewById(R.id.course_learn_test_retest_button).performClick();
		TestApp.nextStarted(CourseLearnTestActivity.class, 2000);
		result = Robolectric.buildActivity(CourseLearnTestResultActivity.class, intent).setup().get();
		// With the answers cleared and nothing chosen, the wrong count is 1, filled into the
		// wrong-count string's %d.
		assertEquals(result.getString(R.string.course_learn_test_result_wrong).replace("%d", "1"),
				((TextView) result.findViewById(R.id.course_learn_test_wrong_textview)).getText().toString());
	}

	@Test
	public void afterARestartTheMenuShowsTheBookmarksAndNotesOfTheCourseDownloadedBefore() throws Exception {
		// a new process: the package and the course's record stay on disk, the managers (and what they held) are gone
		for (String name : new String[] { "mContext", "mManagerFactory" }) {
			// Nulling both static fields makes checkManagerFactory build new managers, which then
			// reload state from disk as a new process would.
			Field f = ManagerFactory.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
		// the main screen reads the course list back; the course is opened a moment later
		StoreCourse course = ManagerFactory.managerFactory().courseManager().getStoreCourses(0).get(coursePosition);
		// Polls every 10 ms for up to 30 s, idling the main looper each time, until the course's
		// bookmarks have been read back from disk.
		for (long end = System.currentTimeMillis() + 30000; course.getBookmarks() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
		}
		CourseLearnMenuActivity menu = menu();
		TabHost tabs = (TabHost) menu.findViewById(R.id.main_layout);
		// Tab 2 holds the bookmarks and tab 3 the notes; idling after each switch lets that tab's
		// list fill.
		tabs.setCurrentTab(2);
		idle();
		// The one bookmark saved before the restart is still there.
		assertEquals(1, ((ListView) menu.findViewById(R.id.course_bookmarks_listview)).getCount());
		tabs.setCurrentTab(3);
		idle();
		// A note row shows its text followed by the page-number label, here for page 1.
		text(menu.findViewById(R.id.course_notes_listview), "Say hello first. " + menu.getString(R.string.course_menu_notes_page_number, 1));
	}

	@Test
	public void aDownloadFromTheDetailScreenShowsTheMenuButtonWhichOpensTheMenu() throws Exception {
		// the other tests leave the learn button's static flag set, as no process outlives them here
		Field learned = MyStoreCourseDetailActivity.class.getDeclaredField("isLearned");
		learned.setAccessible(true);
		learned.set(null, false);
		List<StoreCourse> courses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
		int travel = -1;
		// Finds English for Travel among the user's courses by title; travel stays -1 if no title
		// matches.
		for (int i = 0; i < courses.size(); i++) if (courses.get(i).getTitle().equals("English for Travel")) travel = i;
		MyStoreCourseDetailActivity detail = detail(travel);
		ImageButton menuButton = (ImageButton) detail.findViewById(R.id.header_right_button);
		detail.findViewById(R.id.course_download_button).performClick();
		// The download runs for real against the backend, so up to 20 s are allowed for the
		// header's menu button to appear.
		TestApp.waitFor("the download", () -> menuButton.getVisibility() == View.VISIBLE, 20000);
		// A positive intrinsic width shows that the button was given an icon and not just made
		// visible.
		assertTrue(menuButton.getDrawable().getIntrinsicWidth() > 0);
		menuButton.performClick();
		// The menu item screen gets the same course position that the detail screen was opened
		// with.
		assertEquals(travel, TestApp.nextStarted(MyStoreCourseMenuItemActivity.class, 2000).getIntExtra("GenericActivityCoursePositionInt", -1));
	}

	@Test
	public void aLessonOfTheDetailScreenOpensItsDirectoryAndThePageChosen() {
		MyStoreCourseDetailActivity detail = detail(coursePosition);
		// The second lesson_title_layout in the view tree is the header of lesson 1, which the
		// checks below compare against.
		views(detail.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.lesson_title_layout).get(1).performClick();
		CourseDirectoryActivity directory = Robolectric.buildActivity(CourseDirectoryActivity.class,
				TestApp.nextStarted(CourseDirectoryActivity.class, 2000)).setup().get();
		ListView pages = (ListView) directory.findViewById(R.id.course_directory_listview);
		com.syrarel.leiapp.courseparse.Lesson lesson = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition).getCourse().getLessons().get(1);
		// The directory lists one row for each section of lesson 1, with the lesson's title as the
		// header.
		assertEquals(lesson.getSections().size(), pages.getCount());
		text(pages.getChildAt(0), lesson.getSections().get(0).getTitle());
		assertEquals(lesson.getTitle(), ((TextView) directory.findViewById(R.id.course_title_textview)).getText().toString());
		// Clicking page row 1 starts CourseLearnActivity at lesson 1, section 1, which the
		// recorded intent shows.
		pages.performItemClick(pages.getChildAt(1), 1, 1);
		Intent page = shadowOf(directory).getNextStartedActivity();
		assertEquals(CourseLearnActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(1, page.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
		assertEquals(1, page.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
	}
}
