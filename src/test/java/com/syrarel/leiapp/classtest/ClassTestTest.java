/*
 * Tests a class's quiz screens, reached from the class hub. start opens the list for class 1 and
 * waits for its three entries. Every screen a test builds goes through build, so stop can destroy
 * them newest first before logging out. Question pages are reached through RecordHelper's shared
 * list of inner pagers, one per question, and page and options find a sub-question's view among a
 * pager's children by its n/total label. titles and state read rows straight from the adapter, and
 * header views are counted in whenever a row index becomes a list position.
 */
package com.syrarel.leiapp.classtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.QuizVoteState;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.classtest.activity.ClassTestActivity;
import com.syrarel.leiapp.classtest.activity.ClassTestListActivity;
import com.syrarel.leiapp.classtest.activity.TestCardActivity;
import com.syrarel.leiapp.classtest.activity.TestReportActivity;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.view.ClassTestFirstViewPager;
import com.syrarel.leiapp.classtest.view.ClassTestOptionsList;
import com.syrarel.leiapp.classtest.view.ClassTestSecondViewPager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.ClassDetailsActivity;
import com.syrarel.leiapp.message.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** A class's tests (class 1: "Greetings check" running, "Numbers quiz" ended, one not started): take one and read the report. */
@RunWith(RobolectricTestRunner.class)
public class ClassTestTest {
	private BackendServer server;
	private ActivityController<ClassTestListActivity> listScreenController;
	private ClassTestListActivity listScreen;
	private ListView list;
	/**
	 * Every controller built for the test, in build order; stop walks it backwards.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void start() {
		// External storage is reported mounted, and 100000 blocks in all, free and available, are
		// registered for the .lei folder. A StatFs query on that path therefore has figures to
		// read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", 100000, 100000, 100000);
		server = TestApp.startServer();
		// from the class hub
		ClassDetailsActivity hub = ClassesTest.openHub(ClassesTest.openClasses(server, "student1", "pass1"), "English Class A");
		hub.findViewById(R.id.test).performClick();
		// The list screen also goes through build, so stop tears it down too.
		listScreenController = build(ClassTestListActivity.class, TestApp.nextStarted(ClassTestListActivity.class, 2000));
		listScreen = listScreenController.get();
		list = (ListView) listScreen.findViewById(R.id.classtest_list);
		// Three titles means the fetched entries are in; header views carry no title and are not
		// counted.
		TestApp.waitFor("the test list", () -> titles().size() == 3, 5000);
	}

	@After
	public void stop() {
		// the screens go as the app leaves them (the test screens share the app's RecordHelper)
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).pause().stop().destroy();
			}
		}
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	@Test
	public void takeTestAndSubmitGradesTheAnswers() {
		// Ordered not started, running and ended; their states read "未开始" (not started), "未提交"
		// (not submitted) and "已过期" (expired).
		assertEquals(List.of("Next week's quiz", "Greetings check", "Numbers quiz"), titles());
		assertEquals("未开始", state(0));
		assertEquals("未提交", state(1));
		assertEquals("已过期", state(2));
		ActivityController<ClassTestActivity> testController = open(1);
		ClassTestActivity test = testController.get();
		ClassTestFirstViewPager pager = (ClassTestFirstViewPager) test.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// The test screen fills RecordHelper with one inner pager per question: 2 questions here,
		// the first with 3 sub-questions.
		ClassTestSecondViewPager first = (ClassTestSecondViewPager) RecordHelper.getInstance().getSecondViewPager().get(0);
		assertEquals(3, first.getAdapter().getCount());

		// a single choice moves on by itself; the multiple choice waits for a swipe; the true/false is left out
		options(first, 0).performItemClick(null, 1, 0);
		TestApp.waitFor("the next question", () -> first.getCurrentItem() == 1, 3000);
		options(first, 1).performItemClick(null, 0, 0);
		options(first, 1).performItemClick(null, 2, 0);
		// Setting the outer pager by hand stands in for the swipe that the multiple choice needs.
		pager.setCurrentItem(1);
		// the last question's answer opens the answer card: 3 of 4 answered
		ClassTestSecondViewPager second = (ClassTestSecondViewPager) RecordHelper.getInstance().getSecondViewPager().get(1);
		options(second, 0).performItemClick(null, 1, 0);
		// Answering the last question starts the answer card. Only 3 of the 4 sub-questions are
		// answered, so OK asks whether to hand in with questions unfinished.
		TestCardActivity card = build(TestCardActivity.class, TestApp.nextStarted(TestCardActivity.class, 3000)).get();
		card.findViewById(R.id.ok).performClick();
		// CommonUtils keeps the open dialog in a static field, which is how its message and
		// confirm button are reached.
		assertEquals("还有未完成的题目，确定提交吗？", ((TextView) CommonUtils.dialog.findViewById(R.id.titleMessage)).getText().toString());
		CommonUtils.dialog.findViewById(R.id.confirm).performClick();

		TestReportActivity report = build(TestReportActivity.class, TestApp.nextStarted(TestReportActivity.class, 5000)).get();
		// the test screen is closed (the app destroys it)
		assertTrue(test.isFinishing());
		// The app has only finished the screen; the controller runs the rest of its lifecycle, so
		// stop skips it later.
		testController.pause().stop().destroy();
		TextView score = (TextView) report.findViewById(R.id.scoreCircle);
		// 50% is 2 right out of 4. A;C is right and the blank true/false is not, as the analysis
		// shows; the 25% in the time-up test shows that B alone is also right.
		TestApp.waitFor("the score", () -> "50%".equals(score.getText().toString()), 5000);

		// the analysis shows each answer against the right one
		report.findViewById(R.id.test_analysis).performClick();
		// The analysis reuses ClassTestActivity and refills RecordHelper, so index 0 is the first
		// question's pager again.
		ClassTestActivity analysis = build(ClassTestActivity.class, TestApp.nextStarted(ClassTestActivity.class, 2000)).get();
		ClassTestSecondViewPager q1 = (ClassTestSecondViewPager) RecordHelper.getInstance().getSecondViewPager().get(0);
		assertEquals("你的选择:A;C", text(page(q1, 1), R.id.test_submit_answer));
		assertEquals("正确答案:A;C", text(page(q1, 1), R.id.test_correct_answer));
		// The skipped true/false shows an empty choice against the right answer true.
		assertEquals("你的选择:", text(page(q1, 2), R.id.test_submit_answer));
		assertEquals("正确答案:true", text(page(q1, 2), R.id.test_correct_answer));
		analysis.finish();

		// back on the list: the test shows its score and opens the report
		listScreenController.pause().resume();
		// Pausing and resuming the list reloads it, after which the handed-in test shows 50% where
		// "未提交" stood.
		TestApp.waitFor("the score in the list", () -> titles().size() == 3 && "50%".equals(state(1)), 5000);
	}

	@Test
	public void timeUpSubmitsTheAnswersGiven() {
		QuizVoteState.endQuizIn(server, 1, 6000);
		ClassTestActivity test = open(1).get();
		ClassTestSecondViewPager first = (ClassTestSecondViewPager) RecordHelper.getInstance().getSecondViewPager().get(0);
		options(first, 0).performItemClick(null, 1, 0);
		// nothing more is answered: when the time is up the app hands in what it has
		TestReportActivity report = build(TestReportActivity.class, TestApp.nextStarted(TestReportActivity.class, 10000)).get();
		assertTrue(test.isFinishing());
		// Several dialogs may have been shown, so all of them are scanned for the showing one with
		// the time-up message, "测验时间已到，系统已为你提交了答案".
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.submit_titleMessage) != null
				&& "测验时间已到，系统已为你提交了答案".equals(text(d.getWindow().getDecorView(), R.id.submit_titleMessage))));
		TextView score = (TextView) report.findViewById(R.id.scoreCircle);
		// Only B on the first sub-question is handed in, and it is right: 1 of 4 gives 25%.
		TestApp.waitFor("the score " + score.getText(), () -> "25%".equals(score.getText().toString()), 5000);
	}

	@Test
	public void endedTestOpensItsReportAndOneNotStartedStaysShut() {
		// Row 0 is the test that has not started, and clicking it starts nothing.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Row 2 is the ended Numbers quiz, which opens straight into its report, here at 0%.
		list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
		TestReportActivity report = build(TestReportActivity.class, TestApp.nextStarted(TestReportActivity.class, 2000)).get();
		TextView score = (TextView) report.findViewById(R.id.scoreCircle);
		TestApp.waitFor("the score", () -> "0%".equals(score.getText().toString()), 5000);
		// its analysis shows the right answers; nothing can be chosen
		report.findViewById(R.id.test_analysis).performClick();
		build(ClassTestActivity.class, TestApp.nextStarted(ClassTestActivity.class, 2000));
		ClassTestSecondViewPager q = (ClassTestSecondViewPager) RecordHelper.getInstance().getSecondViewPager().get(0);
		View page = page(q, 0);
		assertEquals("正确答案:B", text(page, R.id.test_correct_answer));
		// In the analysis the page shows options_every_analysis alongside the right answer B.
		assertEquals(View.VISIBLE, page.findViewById(R.id.options_every_analysis).getVisibility());
	}

	@Test
	public void endedTestOpenedFromItsNoticeHandsNothingIn() {
		// as the test notice opens it (no report extra): the ended "Numbers quiz" only shows its answers
		build(ClassTestActivity.class, new Intent(RuntimeEnvironment.getApplication(), ClassTestActivity.class)
				.putExtra("classId", 1).putExtra("detailId", 2));
		// The pages must be present and the dialog in CommonUtils closed, so the checks below run
		// only once the screen has settled.
		TestApp.waitFor("the answers", () -> !RecordHelper.getInstance().getSecondViewPager().isEmpty() && !CommonUtils.dialog.isShowing(), 5000);
		// No toast and no report started: opened this way, the ended test hands nothing in.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
		// setup takes the screen through to resumed and visible, so its loading starts as soon as
		// it is built.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		screens.add(c);
		return c;
	}

	/** The page of a question's sub-question (its number reads "n/total"). */
	private View page(ClassTestSecondViewPager pager, int index) {
		// There is no smooth scroll, so the pager settles on the idle. It holds only pages near
		// the current one as children, in no fixed order, hence the search by label; for example,
		// index 1 of 3 must read "2/3".
		pager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (text(v, R.id.viewpager_pageNum).equals((index + 1) + "/" + pager.getAdapter().getCount())) {
				return v;
			}
		}
		// Fails the test when no child carries the expected label, instead of returning null.
		throw new AssertionError("no page " + index);
	}

	private ClassTestOptionsList options(ClassTestSecondViewPager pager, int index) {
		return (ClassTestOptionsList) page(pager, index).findViewById(R.id.options_list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private ActivityController<ClassTestActivity> open(int row) {
		// List item positions count the header views, so the row index is shifted by them.
		list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
		Intent intent = TestApp.nextStarted(ClassTestActivity.class, 2000);
		ActivityController<ClassTestActivity> test = build(ClassTestActivity.class, intent);
		// The questions load after the screen opens, and the outer pager has no adapter until they
		// arrive.
		TestApp.waitFor("the test", () -> ((ClassTestFirstViewPager) test.get().findViewById(R.id.viewPager)).getAdapter() != null, 5000);
		return test;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view inflates each entry afresh, so every entry is read
			// whether or not it is on screen.
			View v = list.getAdapter().getView(i, null, list);
			if (v.findViewById(R.id.title) != null) {
				titles.add(((TextView) v.findViewById(R.id.title)).getText().toString());
			}
		}
		return titles;
	}

	private String state(int row) {
		// The row index is shifted by the header count so that state(0) reads the first test
		// entry.
		View v = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
		return ((TextView) v.findViewById(R.id.class_test_item_state)).getText().toString();
	}
}
