/*
 * Robolectric tests of a downloaded course's lessons screen against a backend server started fresh
 * for each test. Each test reaches the screen through Lessons.open, which logs in, runs the
 * records sync, downloads the course and opens it, then works the cards, the header menu reached
 * by Lessons.pick and the list screens it starts. Background work is awaited with TestApp.waitFor
 * and a timeout, and main-looper tasks are drained with idle wherever the views must catch up
 * before they are read. The app's managers outlive a test, so teardown logs out through the shared
 * manager factory before it stops the server.
 */
package com.syrarel.leiapp.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.ServerState;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.GlosarryActivity;
import com.syrarel.leiapp.activity.MarkActivity;
import com.syrarel.leiapp.activity.NoteActivity;
import com.syrarel.leiapp.activity.ScoreActivity;
import com.syrarel.leiapp.course.activity.CourseDetailActivity;
import com.syrarel.leiapp.course.activity.LessonActivitiesActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.LessonManagerPool;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ApplicationUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lessons of a downloaded course: cards and lesson download, the teacher's plan, the course menu, notes and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {
	/**
	 * Backend for the current test, replaced in start and stopped in stop.
	 */
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		// Logging out first leaves the shared manager factory with no session for the next test,
		// whose server is a new one.
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	/**
	 * Reads the text of the TextView with this id inside a card; the cast fails if the id names
	 * another kind of view.
	 */
	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadLessonPauseAndResume() throws Exception {
		LessonActivity lessons = Lessons.open(server, "student1", "pass1", "Everyday English");
		// The course is found by the position extra the lessons screen was started with, and its
		// lesson 0 is the card on top, so status checks below read the lesson behind that card.
		StoreCourse course = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(lessons.getIntent().getIntExtra("GenericActivityCoursePositionInt", -1));
		Lesson lesson = course.getCourse().getLessons().get(0);
		View card = Lessons.topCard(lessons);
		assertEquals("1 Greetings", text(card, R.id.lesson_title_textview));
		assertEquals("还未下载本单元的音视频文件", text(card, R.id.lesson_downloading_textview));
		Button button = card.findViewById(R.id.downloadAndStart_button);
		assertEquals("下载音视频", button.getText().toString());

		// The tap raises the download dialog; confirmDownload answers it and runs main-looper
		// tasks one at a time only until the status reads 2, so the pause tap below hits a
		// download that has just begun.
		button.performClick();
		Lessons.confirmDownload(lesson);
		assertEquals("暂停", button.getText().toString());
		// While the download runs, the pool holds a lesson manager under this key; the pause must
		// remove it again.
		assertTrue(LessonManagerPool.getInstance().hasLessonManager("101-0"));
		button.performClick();
		// Drains the tasks the pause posted, so the status and label read next are the ones set
		// after pausing.
		shadowOf(Looper.getMainLooper()).idle();
		// 3 is the status this lesson must report after a pause.
		assertEquals(3, lesson.getStatus());
		assertEquals("继续下载", button.getText().toString());
		assertFalse(LessonManagerPool.getInstance().hasLessonManager("101-0"));

		// The lesson is small: what a pause halfway leaves is its first half on disk.
		TestApp.waitFor("the download to stop", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith("com.lidroid.xutils.http"))), 5000);
		// The whole package is fetched straight from the server at the lesson's download path, so
		// the partial file below is a real prefix of it.
		byte[] zip;
		try (InputStream in = new URL(lesson.downloadPath(course)).openStream()) {
			zip = in.readAllBytes();
		}
		// The resume looks for its partial file at this path under the app's space directory, next
		// to where the lesson is unpacked.
		File part = new File(ApplicationUtil.getSpaceDirectory(lessons) + "/course_extract_1_101/lesson-01/lesson.zip");
		// Integer division keeps the first half: a 1001-byte package leaves 500 bytes on disk.
		Files.write(part.toPath(), Arrays.copyOf(zip, zip.length / 2));

		// Resuming asks the same question again, so confirmDownload is needed a second time.
		button.performClick();
		Lessons.confirmDownload(lesson);
		// Up to 10 s for the download on its background thread to finish; 1 is the status the
		// lesson reaches once done.
		TestApp.waitFor("the lesson", () -> lesson.getStatus() == 1, 10000);
		// Lets the card rebind to the finished status before its label and progress are read.
		shadowOf(Looper.getMainLooper()).idle();
		// studied before (the record the sync brought down): the card shows its progress
		assertEquals("继续学习", text(Lessons.topCard(lessons), R.id.downloadAndStart_button));
		assertEquals(View.VISIBLE, Lessons.topCard(lessons).findViewById(R.id.progress_layout).getVisibility());
		// The partial file being gone and an image of the lesson on disk show the package was
		// completed and unpacked, not left as the half written above.
		assertFalse(part.exists());
		assertTrue(new File(part.getParentFile(), "image/greeting.png").isFile());

		Lessons.topCard(lessons).findViewById(R.id.downloadAndStart_button).performClick();
		// The finished card's tap must start the lesson's activity list at lesson position 0
		// within 1000 ms.
		Intent next = TestApp.nextStarted(LessonActivitiesActivity.class, 1000);
		assertEquals(0, next.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
	}

	@Test
	public void lessonsAndActivitiesHiddenByThePlan() {
		// student2's class plan hides lesson 3 and lesson 1's second activity.
		LessonActivity lessons = Lessons.open(server, "student2", "pass2", "Everyday English");
		View first = Lessons.topCard(lessons);
		assertEquals(View.GONE, first.findViewById(R.id.unit_lock_layout).getVisibility());

		// lesson 3, hidden by the class's teacher, comes on top by a swipe to the right
		Lessons.swipe(lessons, true);
		View locked = Lessons.topCard(lessons);
		assertEquals("3 Reading", text(locked, R.id.lesson_title_textview));
		assertEquals(View.VISIBLE, locked.findViewById(R.id.unit_lock_layout).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.downloadAndStart_button).getVisibility());
		Lessons.tapCard(lessons);
		// A tap on a locked card starts no screen at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// offline, the plan last fetched still holds
		ConnectivityManager network = (ConnectivityManager) lessons.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network makes the app see itself offline; the old value is kept to restore
		// it afterwards.
		shadowOf(network).setActiveNetworkInfo(null);
		// A second lessons screen from the same intent, built while offline, must still show three
		// cards with the lock only on the one titled "3 …".
		LessonActivity offline = Robolectric.buildActivity(LessonActivity.class, lessons.getIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup cards = offline.findViewById(R.id.frame);
		assertEquals(3, cards.getChildCount());
		for (int i = 0; i < cards.getChildCount(); i++) {
			assertEquals(text(cards.getChildAt(i), R.id.lesson_title_textview).startsWith("3 ") ? View.VISIBLE : View.GONE,
					cards.getChildAt(i).findViewById(R.id.unit_lock_layout).getVisibility());
		}
		// Restored before the next steps, which fetch the plan again online.
		shadowOf(network).setActiveNetworkInfo(online);

		// The left swipe brings the next card, which after the earlier right swipe is lesson 1
		// again.
		Lessons.swipe(lessons, false);
		assertEquals("1 Greetings", text(Lessons.topCard(lessons), R.id.lesson_title_textview));
		Lessons.tapCard(lessons);
		Intent intent = TestApp.nextStarted(LessonActivitiesActivity.class, 1000);

		// its second activity is hidden: the row shows the lock and a tap is refused
		LessonActivitiesActivity activities = Robolectric.buildActivity(LessonActivitiesActivity.class, intent).setup().get();
		ListView list = activities.findViewById(R.id.listview);
		// The wait ends only after the plan is applied to the list, seen as two rows with an empty
		// flag text on the second while the first shows "1".
		TestApp.waitFor("the plan", () -> list.getChildCount() == 2
				&& "".contentEquals(((TextView) list.getChildAt(1).findViewById(R.id.flag_textview)).getText()), 5000);
		assertEquals("1", text(list.getChildAt(0), R.id.flag_textview));
		// performItemClick takes the row view, its position and its id; the hidden row must answer
		// with a toast and start nothing.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("该活动页面已被你的老师隐藏！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The visible first activity opens the learning screen at section 0.
		Intent learn = TestApp.nextStarted(CourseLearnActivity.class, 1000);
		assertEquals(0, learn.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
	}

	/**
	 * Same read as the card helper, but on a whole activity.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailScoringAndGlossary() {
		LessonActivity lessons = Lessons.open(server, "student1", "pass1", "Everyday English");

		// pick opens the header menu, clicks the item with this visible text and builds the screen
		// it starts.
		CourseDetailActivity detail = Lessons.pick(lessons, "课程详情", CourseDetailActivity.class);
		assertEquals("Everyday English", text(detail, R.id.course_title_textview));
		assertEquals("Demo School", text(detail, R.id.author_textview));
		assertEquals("Three short lessons on greeting people.", text(detail, R.id.introduction_textview));

		ScoreActivity score = Lessons.pick(lessons, "成绩计算方法", ScoreActivity.class);
		assertEquals("成绩计算方法", text(score, R.id.header_title_textview));

		// The glossary item is matched by its string resource, so the test follows the app's own
		// label.
		GlosarryActivity glossary = Lessons.pick(lessons, lessons.getString(R.string.course_menu_glossaries_title), GlosarryActivity.class);
		ListView list = glossary.findViewById(R.id.listView1);
		// Drains the adapter's posted work so the list's rows exist before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.more_card)).getText().toString());
		assertEquals("goodbye", ((TextView) list.getChildAt(1).findViewById(R.id.more_card)).getText().toString());
		// a tap shows the word's meaning, a second tap hides it
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Laying the list out again with its own bounds rebuilds its children, so getChildAt
		// returns the row as bound after the tap.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		TextView meaning = list.getChildAt(1).findViewById(R.id.listview_meaning_textview);
		assertEquals("A word used when leaving.", meaning.getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// After the second tap the row carries no meaning view at all, so findViewById gives null.
		assertEquals(null, list.getChildAt(1).findViewById(R.id.listview_meaning_textview));
	}

	/**
	 * Text of the more_card view in row i of the list.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.more_card)).getText().toString();
	}

	/** Deletes the list's row through its delete icon and the confirmation; waits for the server's answer. */
	private static void delete(ListView list, int i, int rowsLeft) {
		// Taps the row's delete icon, then the positive button of the dialog it raises.
		list.getChildAt(i).findViewById(R.id.listview_setting_hotline).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Counts the adapter, not the children, because the children change only on the next
		// layout, which the following line forces.
		TestApp.waitFor("the delete", () -> list.getAdapter().getCount() == rowsLeft, 5000);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	@Test
	public void openAndDeleteANoteAndABookmark() throws Exception {
		// held by the server (the seed's note on lesson 1's first page and bookmark on lesson 2's, and a note written on
		// another device on the bookmarked page); the main screen's sync brings them down
		ServerState.mark(server, 1, 101, 1, 0, "ask how they are");
		// The note is put on the server before open, since open runs the records sync once while
		// reaching the lessons screen.
		LessonActivity lessons = Lessons.open(server, "student1", "pass1", "Everyday English");

		NoteActivity notes = Lessons.pick(lessons, lessons.getString(R.string.course_menu_notes_title), NoteActivity.class);
		ListView list = notes.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		// Two notes: the seeded one and the one just added.
		assertEquals(2, list.getChildCount());
		assertEquals("Say hello first. 第1页", row(list, 0));
		assertEquals("Practice", ((TextView) list.getChildAt(1).findViewById(R.id.listview_lesson_textview)).getText().toString());
		// The second note's tap opens the learning screen at lesson position 1, section 0.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent page = TestApp.nextStarted(CourseLearnActivity.class, 1000);
		assertEquals(1, page.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
		assertEquals(0, page.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
		// Deleting the first note leaves one row, which must be the added note.
		delete(list, 0, 1);
		assertEquals("ask how they are 第1页", row(list, 0));
		// The list queried with true holds notes on the server; after the delete only one entry
		// remains.
		assertEquals(Collections.singletonList("1/1/0"), ServerState.marks(server, true, 1, 101));
		// The deleted note is gone from the local store as well as from the server.
		assertNull(NoteDao.getInstance(lessons).findOne(101, 0, 0, 0));

		// the bookmark goes; the note on its page stays
		MarkActivity marks = Lessons.pick(lessons, lessons.getString(R.string.course_menu_bookmarks_title), MarkActivity.class);
		list = marks.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		// Deleting the only bookmark leaves no rows.
		delete(list, 0, 0);
		assertEquals(Collections.emptyList(), ServerState.marks(server, false, 1, 101));
		// The bookmark's removal leaves the note on the same page on the server.
		assertEquals(Collections.singletonList("1/1/0"), ServerState.marks(server, true, 1, 101));
		// The bookmark is gone from the local store too.
		assertNull(BookmarkDao.getInstance(lessons).findOne(101, 1, 1, 0));
	}
}
