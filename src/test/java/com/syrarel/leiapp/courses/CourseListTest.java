/*
 * Drives the main screen against a local backend, logged in as student1, and checks the course
 * list in four scenarios: row states, tabs and pull-to-refresh; a package download whose parsed
 * course is compared with the package's own XML files; the expiry gate on downloading and opening;
 * and adding a course with an activation card. Each test gets a fresh server, login and
 * MainActivity from start, and stop logs out and stops that server. The managers behind
 * ManagerFactory are shared across tests, so start also clears packages left by earlier tests. The
 * helpers find a row by its title among the list's child views, so every lookup needs that row
 * laid out on screen.
 */
package com.syrarel.leiapp.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import backend.BackendServer;
import backend.ServerState;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.WebViewMobileActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.courseparse.Course;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The main screen's course list, a package download from its row, and the expiry gate (student1: 101 bought, 102 not, 103 expired). */
@RunWith(RobolectricTestRunner.class)
public class CourseListTest {
	/**
	 * The titles are the only handle the helpers have on a row, and the first test asserts the
	 * list shows them in this order.
	 */
	private static final String BOUGHT = "Everyday English", NOT_BOUGHT = "English at Work", EXPIRED = "English for Travel";
	/**
	 * The package's source files, parsed directly by xml() to build the titles and counts that the
	 * app's parsed course must match.
	 */
	private static final File PACKAGE = new File("stubs/backend/data/courses/english1");

	/**
	 * Set anew by start for each test and used by every test and helper.
	 */
	private BackendServer server;
	private MainActivity main;
	private CoursesListView list;

	@Before
	public void start() {
		// the device: shared storage mounted, with room for packages
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the app's package folder on shared storage 100000 blocks in total, free and
		// available, so a download is not refused for lack of space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", 100000, 100000, 100000);
		server = TestApp.startServer();
		// The returned intent carries the login into MainActivity when it is built below.
		Intent intent = TestApp.login(server, "student1", "pass1");
		// the app's data outlives a test (its managers keep the first test's context): remove packages downloaded before
		for (StoreCourse c : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
			// Status 3 is what a finished download reaches (asserted after a download below), so
			// only downloaded packages are cleared and a lower status, such as the expired
			// course's 1, is left as it is.
			if (c.getStatus() >= 3) {
				ManagerFactory.managerFactory().courseManager().clearStoreCourse(c);
			}
		}
		// setup() takes the activity through create, start and resume, so its views exist when the
		// list is looked up.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		list = (CoursesListView) main.findViewById(R.id.courses_listview);
		// The rows arrive after the list is fetched from the server, so every test starts only
		// once all three seeded courses are shown.
		TestApp.waitFor("the course list", () -> titles().size() == 3, 5000);
	}

	@After
	public void stop() {
		// Ends the session in the shared managers as well as stopping this test's server, so the
		// next test's login starts from a clean state.
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	@Test
	public void listShowsEachCourseStateTabsAndRefreshes() {
		assertEquals(List.of(BOUGHT, NOT_BOUGHT, EXPIRED), titles());
		// The bought course can be downloaded, and its button shows the download label. The
		// unbought course's button is disabled.
		assertTrue(button(BOUGHT).isEnabled());
		assertEquals("下载", button(BOUGHT).getText().toString());
		assertFalse(button(NOT_BOUGHT).isEnabled());
		// Only the expired row is checked for its limit layout, and its date text is replaced by
		// the expired message, while the bought row shows its end date.
		assertEquals(View.VISIBLE, row(EXPIRED).findViewById(R.id.course_limit_layout).getVisibility());
		assertEquals("课程已过期", text(row(EXPIRED), R.id.course_limit_time_textview));
		assertTrue(text(row(BOUGHT), R.id.course_limit_time_textview).contains("2099-12-31"));

		// The third tab narrows the list to the one expired course, and the first tab brings back
		// all three.
		main.findViewById(R.id.tab3).performClick();
		TestApp.waitFor("the expired tab", () -> titles().equals(List.of(EXPIRED)), 5000);
		main.findViewById(R.id.tab1).performClick();
		TestApp.waitFor("the all tab", () -> titles().size() == 3, 5000);

		// bought on the web meanwhile: pulling the list down fetches it again
		ServerState.purchase(server, 1, 102, "2099-12-31");
		// The pull makes the list fetch again, so the purchase recorded on the server for course
		// 102 shows up as an enabled button.
		pull();
		TestApp.waitFor("the refreshed list", () -> button(NOT_BOUGHT).isEnabled(), 5000);
	}

	@Test
	public void downloadUnpacksAndParsesThePackage() throws Exception {
		download(BOUGHT);
		// Position 0 is the bought course, the first in the list.
		StoreCourse course = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0);
		// Status 3 marks the package as downloaded, unpacked and parsed.
		assertEquals(3, course.getStatus());
		// A file from the first lesson exists under the extract folder, and the downloaded archive
		// no longer exists.
		assertTrue(new File(course.getExtract(), "lesson-01/image/greeting.png").isFile());
		assertFalse(new File(course.getDownload()).exists());

		Course parsed = course.getCourse();
		// The course title is the text of the first title element in menu.xml, and the lesson
		// titles are the item elements' texts in order.
		assertEquals(texts(xml("menu.xml").getElementsByTagName("title")).get(0), parsed.getTitle());
		List<String> lessons = new ArrayList<>();
		for (Lesson l : parsed.getLessons()) {
			lessons.add(l.getTitle());
		}
		assertEquals(texts(xml("menu.xml").getElementsByTagName("item")), lessons);
		for (int i = 0; i < lessons.size(); i++) {
			List<String> pages = new ArrayList<>();
			for (LessonSection s : parsed.getLessons().get(i).getSections()) {
				pages.add(s.getTitle());
			}
			// Lessons are numbered from 1 with two digits, so i = 0 reads lesson-01/content.xml.
			// Each item's title attribute is the title of one page in that lesson.
			NodeList items = xml(String.format("lesson-%02d/content.xml", i + 1)).getElementsByTagName("item");
			List<String> expected = new ArrayList<>();
			for (int k = 0; k < items.getLength(); k++) {
				expected.add(((Element) items.item(k)).getAttribute("title"));
			}
			assertEquals("pages of lesson " + (i + 1), expected, pages);
		}
		// Only the count is compared: one glossary entry per word element.
		assertEquals(texts(xml("glossary.xml").getElementsByTagName("word")).size(), parsed.getGlossaries().size());

		// the row is ready: a tap opens the course's lessons
		row(BOUGHT).performClick();
		// The ready row opens LessonActivity with the course's position, 0. The default of -1
		// would show the extra was missing.
		assertEquals(0, TestApp.nextStarted(LessonActivity.class, 2000).getIntExtra("GenericActivityCoursePositionInt", -1));
	}

	@Test
	public void expiredCourseNeitherDownloadsNorOpens() {
		button(EXPIRED).performClick();
		// Runs the work posted to the main looper, so the toast from the tap is already shown
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("该课程已过期，暂不能下载！", ShadowToast.getTextOfLatestToast());
		// No package manager was created and the expired course, at position 2, keeps status 1, so
		// the tap started no download.
		assertTrue(ManagerFactory.managerFactory().packageManagerPool().getPackageManagers().isEmpty());
		assertEquals(1, ManagerFactory.managerFactory().courseManager().getMyStoreCourse(2).getStatus());

		// a downloaded course that expires no longer opens
		download(BOUGHT);
		// Moves course 101's end date into the past, and the pull fetches the list again so the
		// row turns expired.
		ServerState.purchase(server, 1, 101, "2020-01-01");
		pull();
		TestApp.waitFor("the course expired", () -> "课程已过期".equals(text(row(BOUGHT), R.id.course_limit_time_textview)), 5000);
		// Clears the queue of started activities, so the null check below sees only what the tap
		// on the row starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		row(BOUGHT).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Opening an expired course shows the same message as downloading one.
		assertEquals("该课程已过期，暂不能下载！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activationCardAddsItsCourseOnce() throws Exception {
		// The header's right button opens the activation page in WebViewMobileActivity, with the
		// login token in its URL.
		main.findViewById(R.id.header_right_button).performClick();
		Intent intent = TestApp.nextStarted(WebViewMobileActivity.class, 1000);
		String url = intent.getStringExtra("url");
		assertTrue(url.startsWith(server.url() + "/views/jsp/activeCard.jsp?isMobile=true&token="));
		WebViewMobileActivity page = Robolectric.buildActivity(WebViewMobileActivity.class, intent).setup().get();
		// The page must see the login before the card is posted.
		assertTrue(page.checkLogin());
		// what the page's script does with the card number typed in: posts it with the page's token, then tells the app
		String card = "{\"card\":\"6601000104\"}";
		assertEquals("{\"success\":true,\"courseID\":104}", TestApp.postAsPage(url, "/card/activate", card));
		// Called directly, standing in for the page's script telling the app that activation
		// succeeded.
		page.onActivateCourseOK();
		// The list fetches again and shows course 104 as a fourth row, already bought.
		TestApp.waitFor("the new course", () -> titles().contains("Business English"), 5000);
		assertTrue(button("Business English").isEnabled());
		// the card is used
		assertEquals("{\"success\":false,\"err_msg\":\"该卡已被使用\"}", TestApp.postAsPage(url, "/card/activate", card));
	}

	/** Taps the row's download button (confirming the not-on-wifi question) and waits until the row is ready. */
	private void download(String title) {
		// The tap may or may not raise a dialog, so one is confirmed only when the latest dialog
		// is showing.
		button(title).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Lets posted progress updates run before the button text is read.
		shadowOf(Looper.getMainLooper()).idle();
		// While downloading, the button shows a whole percentage such as "0%" or "45%".
		assertTrue(button(title).getText().toString().matches("\\d+%"));
		// The download layout is hidden once the row is ready, which can take up to 10 seconds.
		TestApp.waitFor("the download of " + title,
				() -> row(title).findViewById(R.id.course_download_layout).getVisibility() == View.GONE, 10000);
	}

	/** Drags the list down past its header and lets go. */
	private void pull() {
		// All three events share one timestamp. Only their action and position matter to the
		// list's touch handling.
		long t = SystemClock.uptimeMillis();
		// Press at y 0, drag to y 600, then release at y 600. The release past the header is what
		// triggers the refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/**
	 * Only CoursesListItemView children count, so other child views of the list are skipped.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof CoursesListItemView) {
				titles.add(text(list.getChildAt(i), R.id.course_title_textview));
			}
		}
		return titles;
	}

	/**
	 * Returns the first laid-out row with this exact title.
	 */
	private View row(String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof CoursesListItemView && text(v, R.id.course_title_textview).equals(title)) {
				return v;
			}
		}
		// The message lists the titles that were on screen, so a failing test shows what the list
		// held.
		throw new AssertionError("no row " + title + " in " + titles());
	}

	private Button button(String title) {
		// The row's download button, whose enabled state and text reflect the course's state.
		return (Button) row(title).findViewById(R.id.course_download_button);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Document xml(String name) throws Exception {
		// The name is relative to the package's folder, for example "lesson-01/content.xml".
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(PACKAGE, name));
	}

	/** The trimmed text of each element (a menu item's: its title). */
	private static List<String> texts(NodeList nodes) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Trimmed because the XML text may carry surrounding whitespace from indentation.
			texts.add(nodes.item(i).getTextContent().trim());
		}
		return texts;
	}
}
