package com.syrarel.leiapp.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.widget.flingswipe.SwipeFlingAdapterView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The way to the lesson screens (a device with its shared storage mounted, the main screen with its records synced, a
 * course downloaded and opened), and gestures on them.
 */
final class Lessons {
	private Lessons() {
	}

	/**
	 * Logs in, downloads the course from its row of the main screen's list (confirming the not-on-Wi-Fi question) and
	 * opens it from the row as the app does; returns the lessons screen with the teacher's plan loaded.
	 */
	static LessonActivity open(BackendServer server, String user, String password, String title) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", 100000, 100000, 100000);
		Intent intent = TestApp.login(server, user, password);
		// the app's managers outlive a test: remove packages downloaded before
		for (StoreCourse c : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
			if (c.getStatus() >= 3) {
				ManagerFactory.managerFactory().courseManager().clearStoreCourse(c);
			}
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// the records (notes, bookmarks) the main screen's sync brings down, run as the system runs the service
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(SyncService.class.getName()) && "get".equals(started.getAction())) {
				Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
				TestApp.waitFor("the records", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
						.anyMatch(b -> "com.syrarel.leiapp.action.mystorecourseupdate".equals(b.getAction())), 10000);
			}
		}
		ListView list = main.findViewById(R.id.courses_listview);
		View[] row = new View[1];
		TestApp.waitFor("the course's row", () -> (row[0] = row(list, title)) != null, 5000);
		row[0].findViewById(R.id.course_download_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor("the download", () -> row(list, title).findViewById(R.id.course_download_layout).getVisibility() == View.GONE, 10000);
		row(list, title).performClick();
		LessonActivity lessons = Robolectric.buildActivity(LessonActivity.class, TestApp.nextStarted(LessonActivity.class, 1000))
				.setup().get();
		TestApp.waitFor("the plan", () -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		return lessons;
	}

	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.course_title_textview);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static View topCard(LessonActivity lessons) {
		return ((SwipeFlingAdapterView) lessons.findViewById(R.id.frame)).getSelectedView();
	}

	/** Swipes the top card off to the right (the last card comes on top) or the left (the next one does). */
	static void swipe(LessonActivity lessons, boolean right) {
		SwipeFlingAdapterView frame = lessons.findViewById(R.id.frame);
		float y = frame.getHeight() / 2f, x = frame.getWidth() / 2f, to = right ? frame.getWidth() : 0;
		touch(frame, MotionEvent.ACTION_DOWN, x, y);
		touch(frame, MotionEvent.ACTION_MOVE, (x + to) / 2, y);
		touch(frame, MotionEvent.ACTION_MOVE, to, y);
		touch(frame, MotionEvent.ACTION_UP, to, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A tap on the middle of the top card. */
	static void tapCard(LessonActivity lessons) {
		SwipeFlingAdapterView frame = lessons.findViewById(R.id.frame);
		touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f, frame.getHeight() / 3f);
		touch(frame, MotionEvent.ACTION_UP, frame.getWidth() / 2f, frame.getHeight() / 3f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Answers "下载" in the dialog the app shows before downloading over a network that isn't Wi-Fi; runs the app's
	 * tasks one at a time only until the lesson is downloading, so the download has just begun.
	 */
	static void confirmDownload(Lesson lesson) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(true, dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (lesson.getStatus() != 2) {
			assertTrue("the download begins", !shadowOf(Looper.getMainLooper()).isIdle());
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Opens the menu from the lessons' header, picks the item with this text; returns the screen it opens. */
	static <T extends Activity> T pick(LessonActivity lessons, String item, Class<T> screen) {
		lessons.findViewById(R.id.generic_header_view).findViewById(R.id.header_right_button).performClick();
		MyStoreCourseMenuItemActivity menu = Robolectric.buildActivity(MyStoreCourseMenuItemActivity.class,
				TestApp.nextStarted(MyStoreCourseMenuItemActivity.class, 1000)).setup().get();
		ArrayList<View> found = new ArrayList<>();
		menu.getWindow().getDecorView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		assertTrue(menu.isFinishing());
		return Robolectric.buildActivity(screen, TestApp.nextStarted(screen, 1000)).setup().get();
	}
}
