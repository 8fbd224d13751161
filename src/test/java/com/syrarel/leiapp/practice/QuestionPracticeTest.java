/*
 * Walks question practice from end to end. Each test logs a student in against a backend started
 * before it, and reaches the question bank through the main drawer and the apps hub. It then picks
 * a category, sets types, count or levels in dialogs, answers pages and checks the report screens.
 * The static helpers chain in that order: openQuestionBank, select, startAnswering, then choose,
 * views and submitAndSwipe on each page. Each helper builds the next activity from the intent
 * recorded by the previous click. The login session and user 1's local question database outlive a
 * test, so both are cleared after each one, before the server stops.
 */
package com.syrarel.leiapp.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.HeaderMenuActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.PracticeActivity;
import com.syrarel.leiapp.activity.QuestionAnswerReportActivity;
import com.syrarel.leiapp.activity.QuestionStoreActivity;
import com.syrarel.leiapp.activity.QuestionPracticeActivity;
import com.syrarel.leiapp.activity.QuestionPracticeReportActivity;
import com.syrarel.leiapp.activity.QuestionPracticeSelectActivity;
import com.syrarel.leiapp.application.AppsActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.TestTextView;
import com.syrarel.leiapp.widget.MyDialog;
import com.syrarel.leiapp.widget.WheelView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Question practice: from the apps hub through picking and answering a set to its report. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPracticeTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		// the app keeps each user's questions and answers; the next test starts without them
		ManagerFactory.managerFactory().performLogout();
		// The file name carries user id 1, the id that the ranking query below uses for student1.
		ManagerFactory.managerFactory().getContext().deleteDatabase("question_1.sqlite");
		server.stop();
	}

	/** Logs in and opens the question bank: the drawer's row, then the apps hub's entry. */
	static PracticeActivity openQuestionBank(BackendServer server, String user, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, user, password)).setup().get();
		SessionTest.click(main, main.getString(R.string.main_menu_question));
		AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, TestApp.nextStarted(AppsActivity.class, 1000)).setup().get();
		GridView grid = apps.findViewById(R.id.gridView);
		// Position 1 of the hub's grid is the entry that starts PracticeActivity.
		grid.performItemClick(null, 1, 1);
		PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class,
				TestApp.nextStarted(PracticeActivity.class, 1000)).setup().get();
		// The list has no id of its own and is reached as the layout's first child. Waiting for 3
		// rows lets callers click rows 0 to 2: row 0 is the scope row, and rows 1 and 2 are
		// categories.
		ListView rows = (ListView) ((ViewGroup) practice.findViewById(R.id.question_practice_layout)).getChildAt(0);
		TestApp.waitFor("scopes and categories", () -> rows.getAdapter().getCount() == 3, 5000);
		return practice;
	}

	/** From the practice list: the category row, then the select screen with its first-start hint closed (shown once). */
	static QuestionPracticeSelectActivity select(PracticeActivity practice, int row) {
		ListView rows = (ListView) ((ViewGroup) practice.findViewById(R.id.question_practice_layout)).getChildAt(0);
		rows.performItemClick(null, row, row);
		QuestionPracticeSelectActivity select = Robolectric.buildActivity(QuestionPracticeSelectActivity.class,
				TestApp.nextStarted(QuestionPracticeSelectActivity.class, 1000)).setup().get();
		// The hint is shown only on first start, so the latest alert dialog may be an older one
		// that is already closed. isShowing decides whether it still needs its positive button.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		if (hint.isShowing()) {
			hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last MyDialog shown is taken as the loading dialog, and get() throws if none was
		// shown. Its closing marks the arrival of the question types.
		Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MyDialog).reduce((a, b) -> b).get();
		TestApp.waitFor("question types", () -> !loading.isShowing(), 5000);
		return select;
	}

	/** Presses start and opens the practice screen with the questions fetched. */
	static QuestionPracticeActivity startAnswering(QuestionPracticeSelectActivity select) {
		((ViewGroup) select.findViewById(R.id.question_intelligence_layout)).getChildAt(0).performClick();
		// The start button was reached as the first child of question_intelligence_layout. The
		// wait is 5000 ms because the questions are fetched before the practice screen starts.
		return Robolectric.buildActivity(QuestionPracticeActivity.class,
				TestApp.nextStarted(QuestionPracticeActivity.class, 5000)).setup().get();
	}

	/** The views of a type on the page shown, in order. */
	static <T extends View> List<T> views(QuestionPracticeActivity a, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(currentPage(a), type, found);
		return found;
	}

	static View currentPage(QuestionPracticeActivity a) {
		// Each question page is a child of the flipper. Only the page showing is searched, so
		// options from other pages are not mixed in.
		android.widget.ViewFlipper flipper = a.findViewById(R.id.viewFlipper1);
		return flipper.getCurrentView();
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		// The search is depth-first, with the parent before its children, so the list follows
		// layout order. That is why get(0) on TextViews yields the question text ahead of its
		// options.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** Submits the page and swipes to the next one (on the last page: to the report). */
	static void submitAndSwipe(QuestionPracticeActivity a) {
		// Submit comes first. Then a right-to-left drag of 500 px at y 400 (x 600, then 350, then
		// 100, over 40 ms) flips to the next page.
		a.findViewById(R.id.submit_button).performClick();
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void choose(QuestionPracticeActivity a, String... letters) {
		for (String letter : letters) {
			// Options are TestTextViews labelled with their letter. The first match on the shown
			// page is clicked, and get() throws if the letter is absent. Several letters are
			// clicked in turn for a multiple choice.
			views(a, TestTextView.class).stream().filter(v -> v.getText().toString().equals(letter)).findFirst().get().performClick();
		}
	}

	/**
	 * Picks all types but the judge questions and a count of 4 (all levels), then answers the set: single choice
	 * right, multiple choice wrong, fill-in right, and a composite question of a single choice (right), a judge
	 * (wrong) and a fill-in (right). Returns the practice screen, which is at the report.
	 */
	static QuestionPracticeActivity answerSet(PracticeActivity practice) {
		// Row 1 of the practice list is the category answered here.
		QuestionPracticeSelectActivity select = select(practice, 1);
		select.findViewById(R.id.question_type_linearlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, types.getListView().getCount());
		// Every type starts selected, and clicking toggles one. Row 3, the judge questions, is
		// dropped, which leaves the four types in the text asserted below.
		types.getListView().performItemClick(null, 3, 3);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("单选题 多选题 填空题 综合题 ", ((TextView) select.findViewById(R.id.question_type_textview)).getText().toString());

		select.findViewById(R.id.question_count_linearlayout).performClick();
		Dialog countDialog = ShadowDialog.getLatestDialog();
		// The wheel has no children until it is laid out. The height h of one child is the step of
		// one item.
		TestApp.waitFor("the wheel laid out", () -> ((ViewGroup) countDialog.findViewById(R.id.wheelView1)).getChildCount() > 0, 2000);
		WheelView wheel = countDialog.findViewById(R.id.wheelView1);
		int h = wheel.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		// Dragging up from 4h to h moves the wheel by three items. The button then takes count 4,
		// as asserted.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 4 * h, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, h, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, h, 0));
		countDialog.findViewById(R.id.select_number_button).performClick();
		assertEquals("4道", ((TextView) select.findViewById(R.id.question_count_textview)).getText().toString());

		QuestionPracticeActivity a = startAnswering(select);
		assertEquals("英语基础练习", ((TextView) a.findViewById(R.id.header_title_textview)).getText().toString());
		// There are 4 pages but 6 questions, because the composite page carries three parts.
		assertEquals("1/4", ((TextView) a.findViewById(R.id.textView5)).getText().toString());
		choose(a, "B");
		submitAndSwipe(a);
		assertEquals("2/4", ((TextView) a.findViewById(R.id.textView5)).getText().toString());
		// A and B is wrong: the right answer, as the later test notes, is A and C.
		choose(a, "A", "B");
		submitAndSwipe(a);
		// the fill-in left empty is refused and stays open
		a.findViewById(R.id.submit_button).performClick();
		// The label is still 提交, so the empty fill-in was not accepted and the page did not move
		// on.
		assertEquals("提交", text(a, R.id.submit_button));
		views(a, EditText.class).get(0).setText("went");
		submitAndSwipe(a);
		assertEquals("4/4", ((TextView) a.findViewById(R.id.textView5)).getText().toString());
		// On the composite page, A answers the single choice and park the fill-in. The judge part
		// is left unanswered, so it counts as wrong.
		choose(a, "A");
		views(a, EditText.class).get(0).setText("park");
		submitAndSwipe(a);
		return a;
	}

	@Test
	public void pickAndAnswerASet() {
		PracticeActivity practice = openQuestionBank(server, "student1", "pass1");
		QuestionPracticeActivity a = answerSet(practice);

		Intent reportIntent = TestApp.nextStarted(QuestionPracticeReportActivity.class, 1000);
		Activity report = Robolectric.buildActivity(QuestionPracticeReportActivity.class, reportIntent).setup().get();
		// The composite's parts count separately, so 6 questions were answered. 4 right out of 6
		// shows as 67 (66.7 rounded up), with 2 wrong.
		assertEquals("6", ((TextView) report.findViewById(R.id.question_practice_count)).getText().toString());
		assertTrue(((TextView) report.findViewById(R.id.TextView01)).getText().toString().contains("4"));
		assertTrue(((TextView) report.findViewById(R.id.textView4)).getText().toString().contains("2"));
		assertTrue(((TextView) report.findViewById(R.id.TextView02)).getText().toString().contains("67"));
		report.findViewById(R.id.back_button).performClick();
		// Robolectric does not deliver results by itself. The report's result code is handed to
		// the practice screen, which then finishes.
		shadowOf(a).receiveResult(reportIntent, shadowOf(report).getResultCode(), null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void multipleChoiceWithARightOptionLeftOutIsWrong() {
		QuestionPracticeSelectActivity select = select(openQuestionBank(server, "student1", "pass1"), 1);
		select.findViewById(R.id.question_type_linearlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Rows 0, 2, 3 and 4 are toggled off, which leaves only row 1, the multiple choice, and a
		// set of one.
		for (int row : new int[] {0, 2, 3, 4}) {
			types.getListView().performItemClick(null, row, row);
		}
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		QuestionPracticeActivity a = startAnswering(select);
		assertEquals("1/1", text(a, R.id.textView5));
		choose(a, "A"); // the right answer is A;C
		submitAndSwipe(a);
		// The report intent's answerRight counts the right answers: 0 here.
		assertEquals(0, TestApp.nextStarted(QuestionPracticeReportActivity.class, 1000).getIntExtra("answerRight", -1));
	}

	/** From the practice list's header menu: the entry with this text. */
	static void openMenu(PracticeActivity practice, String entry) {
		practice.findViewById(R.id.header_right_button).performClick();
		SessionTest.click(Robolectric.buildActivity(HeaderMenuActivity.class, TestApp.nextStarted(HeaderMenuActivity.class, 1000)).setup().get(), entry);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void saveAQuestionAndFindItInTheStore() {
		PracticeActivity practice = openQuestionBank(server, "student1", "pass1");
		QuestionPracticeActivity a = startAnswering(select(practice, 1));
		assertEquals("1/5", text(a, R.id.textView5));
		// store_imageview saves the shown question. Back asks for confirmation, and its positive
		// button leaves the screen.
		a.findViewById(R.id.store_imageview).performClick();
		a.findViewById(R.id.header_left_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		openMenu(practice, "收藏的题");
		ActivityController<QuestionStoreActivity> store = Robolectric.buildActivity(QuestionStoreActivity.class,
				TestApp.nextStarted(QuestionStoreActivity.class, 1000)).setup();
		ListView list = store.get().findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("英语基础", ((TextView) row.findViewById(R.id.question_tag_textview)).getText().toString());
		assertEquals("1道", ((TextView) row.findViewById(R.id.question_count_textview)).getText().toString());

		list.performItemClick(row, 0, 0);
		QuestionPracticeActivity saved = Robolectric.buildActivity(QuestionPracticeActivity.class,
				TestApp.nextStarted(QuestionPracticeActivity.class, 1000)).setup().get();
		assertEquals("英语基础练习", text(saved, R.id.header_title_textview));
		assertEquals("1/1", text(saved, R.id.textView5));
		assertEquals("She ___ to school every day.", views(saved, TextView.class).get(0).getText().toString());

		// tapped again it is no longer saved, and the store is empty when shown again
		saved.findViewById(R.id.store_imageview).performClick();
		// Pausing and resuming makes the store reload. The same ListView then holds no rows, and
		// the empty-state layout shows.
		store.pause().resume();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, store.get().findViewById(R.id.no_store_question_layout).getVisibility());
	}

	@Test
	public void answerReportWithRankingThenTheWrongOnes() {
		// student2 practised before: three answers, all right
		String url = WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=";
		// student2's answers are posted straight to the backend before student1 logs in, so the
		// ranking has a second user to compare with.
		URLConnectionUtil.doPost(url + "saveAnswer", "record={\"userID\":2,\"answerQuestions\":[{\"myAnswer\":\"B\",\"questionID\":1001},"
				+ "{\"myAnswer\":\"went\",\"questionID\":1003},{\"myAnswer\":\"true\",\"questionID\":1004}]}");

		PracticeActivity practice = openQuestionBank(server, "student1", "pass1");
		QuestionPracticeActivity a = answerSet(practice);
		Intent reportIntent = TestApp.nextStarted(QuestionPracticeReportActivity.class, 1000);
		Activity report = Robolectric.buildActivity(QuestionPracticeReportActivity.class, reportIntent).setup().get();
		report.findViewById(R.id.back_button).performClick();
		shadowOf(a).receiveResult(reportIntent, shadowOf(report).getResultCode(), null);
		// A countRanking of 1 in student1's ranking shows that the new answers reached the server.
		// Only then is the answer report opened.
		TestApp.waitFor("the answers sent", () -> URLConnectionUtil.doGet(url + "getRanking&orgID=1&userID=1").contains("\"countRanking\":1,"), 5000);

		openMenu(practice, "答题报告");
		QuestionAnswerReportActivity answers = Robolectric.buildActivity(QuestionAnswerReportActivity.class,
				TestApp.nextStarted(QuestionAnswerReportActivity.class, 1000)).setup().get();
		TestApp.waitFor("the report", () -> answers.findViewById(R.id.loading_progress_bar_layout).getVisibility() == View.GONE, 5000);
		assertEquals(View.VISIBLE, answers.findViewById(R.id.report_layout).getVisibility());
		// This report shows 4 right out of 6 as 66%, where the practice report above showed 67.
		assertEquals("6", text(answers, R.id.textView2));
		assertEquals("66%", text(answers, R.id.textView8));
		assertEquals("1", text(answers, R.id.textView11));
		// more answers than student2, a lower share of right ones
		assertEquals("1", text(answers, R.id.textView4));
		// Read with textView4, this is place 1 out of 2 users.
		assertEquals("/2", text(answers, R.id.textView41));
		assertEquals("2/2", text(answers, R.id.textView14));
		ListView perCategory = answers.findViewById(R.id.listView1);
		View row = perCategory.getAdapter().getView(0, null, perCategory);
		assertEquals("英语基础", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals("6", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

		// the scope of the questions answered wrongly: the multiple choice and the composite question
		ListView rows = (ListView) ((ViewGroup) practice.findViewById(R.id.question_practice_layout)).getChildAt(0);
		// Row 0 of the practice list is the scope. Item 2 of its dialog switches to the questions
		// answered wrongly.
		rows.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		TextView scope = rows.getAdapter().getView(0, null, rows).findViewById(R.id.textView1);
		assertEquals("题目范围: 做错过的题", scope.getText().toString());
		QuestionPracticeActivity wrong = startAnswering(select(practice, 1));
		// Two questions are in that scope, and the multiple choice comes first.
		assertEquals("1/2", text(wrong, R.id.textView5));
		assertEquals("Which words are verbs?", views(wrong, TextView.class).get(0).getText().toString());
	}

	/** The server gone when the set is asked for: the failure is told and the loading dialog closes. */
	@Test
	public void questionsThatCannotBeFetched() {
		QuestionPracticeSelectActivity select = select(openQuestionBank(server, "student1", "pass1"), 1);
		// The server stops after select has already loaded the types, so only the request for the
		// set fails.
		server.stop();
		((ViewGroup) select.findViewById(R.id.question_intelligence_layout)).getChildAt(0).performClick();
		TestApp.waitFor("the toast", () -> "取题失败，请重试！".equals(ShadowToast.getTextOfLatestToast()), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		// The failure must also close every loading MyDialog.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MyDialog && d.isShowing()));
	}

	@Test
	public void pickWithoutQuestionsThenOffline() {
		PracticeActivity practice = openQuestionBank(server, "student1", "pass1");
		QuestionPracticeSelectActivity select = select(practice, 2);
		select.findViewById(R.id.question_level_linearlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
		// Toggling rows 0 and 1 off leaves only 较难 for row 2's category. That selection yields no
		// questions, so the start brings the failure toast and starts nothing.
		levels.getListView().performItemClick(null, 0, 0);
		levels.getListView().performItemClick(null, 1, 1);
		levels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("较难 ", text(select, R.id.question_level_textview));
		View start = ((ViewGroup) select.findViewById(R.id.question_intelligence_layout)).getChildAt(0);
		start.performClick();
		TestApp.waitFor("the toast", () -> "取题失败，请重试！".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// all levels: the reading questions, kept for practice without a connection
		select.findViewById(R.id.question_level_linearlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		levels = ShadowAlertDialog.getLatestAlertDialog();
		// Toggling rows 0 and 1 again brings back all levels.
		levels.getListView().performItemClick(null, 0, 0);
		levels.getListView().performItemClick(null, 1, 1);
		levels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", text(startAnswering(select), R.id.textView5));
		server.stop();
		ConnectivityManager cm = (ConnectivityManager) ManagerFactory.managerFactory().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app sees no connection, yet the start still opens the same
		// two questions. The network info is put back right away for the teardown and later tests.
		shadowOf(cm).setActiveNetworkInfo(null);
		QuestionPracticeActivity offline = startAnswering(select);
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals("1/2", text(offline, R.id.textView5));
		assertEquals("阅读练习", text(offline, R.id.header_title_textview));
	}
}
