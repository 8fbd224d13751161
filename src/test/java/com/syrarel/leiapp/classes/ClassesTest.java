/*
 * Covers the class list and the class hub against the seeded server. Each test logs in as student1
 * through openClasses, which opens the list from the main screen's drawer and refreshes it with a
 * simulated pull. rows lays the list out at a fixed size and keeps only class rows; names, openHub
 * and the tests all read the screen through it. end, openClasses, rows and openHub are public so
 * other test classes reach class screens the same way, and quit drives the hub's confirm dialog.
 */
package com.syrarel.leiapp.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.WebViewMobileActivity;
import com.syrarel.leiapp.message.activity.ClassDetailsActivity;
import com.syrarel.leiapp.model.Account;

import java.util.ArrayList;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My classes (tabs, pull to refresh), the class hub, quitting a class and joining one through the web page. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		end(server);
	}

	/** Logs out as the app does (the account stays in the app's singletons), so later tests start logged out. */
	public static void end(BackendServer server) {
		// Logs out while the server is still up, and only then stops the server.
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	/** Logs in, opens the class list from the main screen's drawer and pulls it to refresh. */
	public static ClassesActivity openClasses(BackendServer server, String user, String password) {
		// TestApp.login returns the main screen's intent, so the screen is built with the same
		// extras the app passed it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, user, password)).setup().get();
		// Picks the drawer entry by its string resource, so the label always matches the app's own
		// text.
		SessionTest.click(main, main.getString(R.string.main_menu_class));
		ClassesActivity classes = Robolectric.buildActivity(ClassesActivity.class,
				TestApp.nextStarted(ClassesActivity.class, 5000)).setup().get();
		ListView list = (ListView) classes.findViewById(R.id.classes_listview);
		// The pull starts the refresh that loads the classes. The wait below idles the main looper
		// until at least one class row is on screen.
		pull(list);
		TestApp.waitFor("the class list", () -> rows(classes).size() > 0, 10000);
		return classes;
	}

	/** Pulls the list down past its header and lets go, as a finger does. */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// One gesture: a press at y 10, moves to y 300 and then y 900, and a release at 900, each
		// 50 ms apart. That is an 890-pixel drag, which takes the pull-to-refresh header past the
		// point where letting go refreshes.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	/** The class rows on screen. */
	public static List<View> rows(ClassesActivity classes) {
		// Idling first lets any posted adapter update land before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) classes.findViewById(R.id.classes_listview);
		// Nothing else lays out views in this test, and a ListView creates its child views only
		// during layout. The list is therefore measured and laid out at 480 by 800 here, and only
		// rows that fit that height are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without class_name_textview, such as the refresh header, are skipped.
			if (list.getChildAt(i).findViewById(R.id.class_name_textview) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static List<String> names(ClassesActivity classes) {
		List<String> names = new ArrayList<>();
		for (View row : rows(classes)) {
			names.add(text(row, R.id.class_name_textview));
		}
		return names;
	}

	/** Taps the class's row and opens the class hub it starts. */
	public static ClassDetailsActivity openHub(ClassesActivity classes, String name) {
		for (View row : rows(classes)) {
			if (text(row, R.id.class_name_textview).equals(name)) {
				row.performClick();
				Intent hub = TestApp.nextStarted(ClassDetailsActivity.class, 5000);
				return Robolectric.buildActivity(ClassDetailsActivity.class, hub).setup().get();
			}
		}
		// Fails the test when no visible row carries the name, instead of returning null.
		throw new AssertionError("no row " + name);
	}

	@Test
	public void classListTabsAndHub() {
		ClassesActivity classes = openClasses(server, "student1", "pass1");
		// Both seeded classes are listed, A before 2023, and the empty-list reminder stays hidden.
		assertEquals(List.of("English Class A", "English Class 2023"), names(classes));
		assertEquals(View.GONE, classes.findViewById(R.id.remind_no_courseactive_layout).getVisibility());
		View rowA = rows(classes).get(0);
		assertEquals("Teacher Wang", text(rowA, R.id.class_teacher_name));
		assertEquals(View.GONE, rowA.findViewById(R.id.class_status_textview).getVisibility());
		// The mark for class A's open roll call can arrive after the rows, so the test waits for
		// it. The 2023 class has no mark.
		TestApp.waitFor("the open roll call's mark", () -> rows(classes).get(0).findViewById(R.id.attendance_unreadcount)
				.getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.GONE, rows(classes).get(1).findViewById(R.id.attendance_unreadcount).getVisibility());

		// tab2 keeps only class A and tab3 only the 2023 class. tab1 brings back both, and
		// selecting a tab deselects the others.
		classes.findViewById(R.id.tab2).performClick();
		assertEquals(List.of("English Class A"), names(classes));
		classes.findViewById(R.id.tab3).performClick();
		assertEquals(List.of("English Class 2023"), names(classes));
		assertTrue(classes.findViewById(R.id.tab3).isSelected() && !classes.findViewById(R.id.tab2).isSelected());
		classes.findViewById(R.id.tab1).performClick();
		assertEquals(2, rows(classes).size());

		ClassDetailsActivity hub = openHub(classes, "English Class A");
		assertEquals("English Class A", text(hub.getWindow().getDecorView(), R.id.class_name_textview));
		assertEquals("C2024A", text(hub.getWindow().getDecorView(), R.id.class_code_textview));
		// Members arrive after the hub opens. The grid holds the two students, which matches the
		// "学生（2）" header count.
		TestApp.waitFor("the members", () -> ((GridView) hub.findViewById(R.id.stu_gridview)).getAdapter().getCount() == 2, 10000);
		assertEquals("教师（1）", text(hub.getWindow().getDecorView(), R.id.tea_textview));
		assertEquals("学生（2）", text(hub.getWindow().getDecorView(), R.id.stu_textview));
		assertEquals("Teacher Wang", text(hub.getWindow().getDecorView(), R.id.class_teaname_textview));
		assertEquals("退出班级", ((Button) hub.findViewById(R.id.exit_button)).getText().toString());
	}

	/** Confirms the hub's quit dialog. */
	static void quit(ClassDetailsActivity hub) {
		hub.findViewById(R.id.exit_button).performClick();
		// The dialog is read straight after the click, so the exit button must show it
		// synchronously.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.forward_confirm).performClick();
	}

	@Test
	public void quitRunningClassWaitsForTeacherAndCanBeCancelled() {
		ClassesActivity classes = openClasses(server, "student1", "pass1");
		ClassDetailsActivity hub = openHub(classes, "English Class A");
		Button button = (Button) hub.findViewById(R.id.exit_button);
		quit(hub);
		// For class A, quitting is a request. Once the server answers, the button turns into
		// "撤销申请" (withdraw the request), and a toast says it awaits the teacher's approval.
		TestApp.waitFor("the request", () -> button.getText().toString().equals("撤销申请"), 10000);
		assertEquals("申请已提交，请等待老师审批", ShadowToast.getTextOfLatestToast());
		// The hub is finished and the list pulled, so the refreshed row A shows its pending-quit
		// status "退班审核中".
		hub.finish();
		pull((ListView) classes.findViewById(R.id.classes_listview));
		TestApp.waitFor("the pending mark", () -> rows(classes).get(0).findViewById(R.id.class_status_textview).getVisibility()
				== View.VISIBLE, 10000);
		assertEquals("退班审核中", text(rows(classes).get(0), R.id.class_status_textview));

		ClassDetailsActivity again = openHub(classes, "English Class A");
		Button cancel = (Button) again.findViewById(R.id.exit_button);
		// A new hub reads the pending request from the server and opens with the withdraw label.
		assertEquals("撤销申请", cancel.getText().toString());
		cancel.performClick();
		TestApp.waitFor("the cancel", () -> cancel.getText().toString().equals("退出班级"), 10000);
		assertEquals("撤销成功！", ShadowToast.getTextOfLatestToast());
		// The status text hides again without another pull, so withdrawing alone brings the list
		// up to date.
		TestApp.waitFor("the list", () -> rows(classes).get(0).findViewById(R.id.class_status_textview).getVisibility()
				== View.GONE, 10000);
	}

	@Test
	public void quitArchivedClassLeavesAtOnce() {
		ClassesActivity classes = openClasses(server, "student1", "pass1");
		ClassDetailsActivity hub = openHub(classes, "English Class 2023");
		quit(hub);
		TestApp.waitFor("the hub to close", hub::isFinishing, 10000);
		// The 2023 class is left at once: the hub finishes with result code 7, and the list drops
		// the row without a refresh.
		assertEquals(7, shadowOf(hub).getResultCode());
		TestApp.waitFor("the list", () -> names(classes).equals(List.of("English Class A")), 10000);
		// A pull afterwards fetches from the server and must still leave only class A, which shows
		// the quit reached the server.
		pull((ListView) classes.findViewById(R.id.classes_listview));
		TestApp.waitFor("the refresh", () -> names(classes).equals(List.of("English Class A")), 10000);
	}

	@Test
	public void joinClassFromWebPage() throws Exception {
		ClassesActivity classes = openClasses(server, "student1", "pass1");
		// header_right_button opens the class menu; its join entry starts the web page with the
		// session token in its query.
		classes.findViewById(R.id.header_right_button).performClick();
		Intent menuIntent = TestApp.nextStarted(ClassMenuActivity.class, 5000);
		ClassMenuActivity menu = Robolectric.buildActivity(ClassMenuActivity.class, menuIntent).setup().get();
		menu.findViewById(R.id.menu_joinclass).performClick();
		Intent page = TestApp.nextStarted(WebViewMobileActivity.class, 5000);
		assertTrue(page.getStringExtra("url").startsWith(server.url() + "/static/view/pagestu/joinclass.html?isMobile=true&token="));
		WebViewMobileActivity web = Robolectric.buildActivity(WebViewMobileActivity.class, page).setup().get();
		// what the page's script does with the code typed in: posts it with the page's token and hands the answer to the app
		String answer = TestApp.postAsPage(page.getStringExtra("url"), "/class/joinClass", "{\"code\":\"C2024B\"}");

		// The page calls window.leiapp.joinClass, which the WebView runs on its JavaBridge thread.
		HandlerThread bridge = new HandlerThread("JavaBridge");
		// A real looper thread, so joinClass runs off the main thread as it does under a WebView.
		// Anything it posts to the main looper runs during the waitFor below.
		bridge.start();
		// A throw on the bridge thread would not fail the test by itself, so it is kept here and
		// asserted null once the page has closed.
		Throwable[] failed = new Throwable[1];
		new android.os.Handler(bridge.getLooper()).post(() -> {
			try {
				web.joinClass(answer);
			} catch (Throwable t) {
				failed[0] = t;
			}
		});
		TestApp.waitFor("the page to close", web::isFinishing, 5000);
		// quitSafely lets work already queued finish before the thread's looper ends.
		bridge.quitSafely();
		assertEquals(null, failed[0]);
		assertEquals("加班成功", ShadowToast.getTextOfLatestToast());
		// After joinClass, the app has broadcast class_changed_action, and the cached "user"
		// Account carries the school Demo School. The class list then picks up English Class B
		// without a pull.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "class_changed_action".equals(i.getAction())));
		Account cached = (Account) ACache.get(RuntimeEnvironment.getApplication()).getAsObject("user");
		assertEquals("Demo School", cached.getOrg().getName());
		TestApp.waitFor("the new class in the list", () -> names(classes).contains("English Class B"), 10000);
	}
}
