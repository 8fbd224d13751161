package com.syrarel.leiapp.lesson;

import static org.junit.Assert.assertEquals;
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

import backend.BackendServer;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.PackageManager;
import com.syrarel.leiapp.widget.flingswipe.SwipeFlingAdapterView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test setup of the lesson screens: a device with its SD card in, a student logged in, and a course downloaded through
 * the app's package download; the lessons screen opened as the course list's row opens it.
 */
final class Lessons {
	private Lessons() {
	}

	/** Logs in and downloads the course; returns its position in the course list. */
	static int downloadedCourse(BackendServer server, String user, String password, String courseId) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		TestApp.login(server, user, password);
		// what MainActivity does on start: the user's folder for the databases and caches
		LEIApplication.getInstance().makeTskBaseDir(user);
		CourseManager courses = ManagerFactory.managerFactory().courseManager();
		boolean[] listed = new boolean[1];
		courses.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
			@Override
			public void onCoursesRequestSucceed(ArrayList<StoreCourse> list) {
				listed[0] = true;
			}

			@Override
			public void onCoursesRequestFail(String err) {
				throw new AssertionError(err);
			}
		});
		TestApp.waitFor("the course list", () -> listed[0], 10000);
		courses.resetCourses();
		ArrayList<StoreCourse> list = courses.getStoreCourses(0);
		int position = 0;
		while (!list.get(position).getId().equals(courseId)) {
			position++;
		}
		// as the course row's download button does
		boolean[] done = new boolean[1];
		PackageManager download = new PackageManager(RuntimeEnvironment.getApplication());
		download.requestPackage(list.get(position), new PackageManager.PackageManagerCallback() {
			@Override
			public void onPackageRequestProcess(int value) {
			}

			@Override
			public void onPackageRequestFinish() {
				done[0] = true;
			}

			@Override
			public void onPackageRequestFail(String message) {
				throw new AssertionError(message);
			}
		});
		ManagerFactory.managerFactory().packageManagerPool().addPackageManager(download);
		TestApp.waitFor("the course package", () -> done[0], 20000);
		return position;
	}

	/** The lessons screen as a downloaded course's row opens it, with the teacher's plan loaded. */
	static LessonActivity open(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class);
		intent.putExtra("GenericActivityCoursePositionInt", position);
		LessonActivity lessons = Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
		TestApp.waitFor("the plan", () -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		return lessons;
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
}
