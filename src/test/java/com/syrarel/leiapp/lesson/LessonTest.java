package com.syrarel.leiapp.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.course.activity.LessonActivitiesActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadLessonPauseAndResume() throws Exception {
		LessonActivity lessons = Lessons.open(server, "student1", "pass1", "Everyday English");
		StoreCourse course = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(lessons.getIntent().getIntExtra("GenericActivityCoursePositionInt", -1));
		Lesson lesson = course.getCourse().getLessons().get(0);
		View card = Lessons.topCard(lessons);
		assertEquals("1 Greetings", text(card, R.id.lesson_title_textview));
		assertEquals("还未下载本单元的音视频文件", text(card, R.id.lesson_downloading_textview));
		Button button = card.findViewById(R.id.downloadAndStart_button);
		assertEquals("下载音视频", button.getText().toString());

		button.performClick();
		Lessons.confirmDownload(lesson);
		assertEquals("暂停", button.getText().toString());
		assertTrue(LessonManagerPool.getInstance().hasLessonManager("101-0"));
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lesson.getStatus());
		assertEquals("继续下载", button.getText().toString());
		assertFalse(LessonManagerPool.getInstance().hasLessonManager("101-0"));

		// The lesson is small: what a pause halfway leaves is its first half on disk.
		TestApp.waitFor("the download to stop", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith("com.lidroid.xutils.http"))), 5000);
		byte[] zip;
		try (InputStream in = new URL(lesson.downloadPath(course)).openStream()) {
			zip = in.readAllBytes();
		}
		File part = new File(ApplicationUtil.getSpaceDirectory(lessons) + "/course_extract_1_101/lesson-01/lesson.zip");
		Files.write(part.toPath(), Arrays.copyOf(zip, zip.length / 2));

		button.performClick();
		Lessons.confirmDownload(lesson);
		TestApp.waitFor("the lesson", () -> lesson.getStatus() == 1, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		// studied before (the record the sync brought down): the card shows its progress
		assertEquals("继续学习", text(Lessons.topCard(lessons), R.id.downloadAndStart_button));
		assertEquals(View.VISIBLE, Lessons.topCard(lessons).findViewById(R.id.progress_layout).getVisibility());
		assertFalse(part.exists());
		assertTrue(new File(part.getParentFile(), "image/greeting.png").isFile());

		Lessons.topCard(lessons).findViewById(R.id.downloadAndStart_button).performClick();
		Intent next = TestApp.nextStarted(LessonActivitiesActivity.class, 1000);
		assertEquals(0, next.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
	}

	@Test
	public void lessonsAndActivitiesHiddenByThePlan() {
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
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// offline, the plan last fetched still holds
		ConnectivityManager network = (ConnectivityManager) lessons.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		LessonActivity offline = Robolectric.buildActivity(LessonActivity.class, lessons.getIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup cards = offline.findViewById(R.id.frame);
		assertEquals(3, cards.getChildCount());
		for (int i = 0; i < cards.getChildCount(); i++) {
			assertEquals(text(cards.getChildAt(i), R.id.lesson_title_textview).startsWith("3 ") ? View.VISIBLE : View.GONE,
					cards.getChildAt(i).findViewById(R.id.unit_lock_layout).getVisibility());
		}
		shadowOf(network).setActiveNetworkInfo(online);

		Lessons.swipe(lessons, false);
		assertEquals("1 Greetings", text(Lessons.topCard(lessons), R.id.lesson_title_textview));
		Lessons.tapCard(lessons);
		Intent intent = TestApp.nextStarted(LessonActivitiesActivity.class, 1000);

		// its second activity is hidden: the row shows the lock and a tap is refused
		LessonActivitiesActivity activities = Robolectric.buildActivity(LessonActivitiesActivity.class, intent).setup().get();
		ListView list = activities.findViewById(R.id.listview);
		TestApp.waitFor("the plan", () -> list.getChildCount() == 2
				&& "".contentEquals(((TextView) list.getChildAt(1).findViewById(R.id.flag_textview)).getText()), 5000);
		assertEquals("1", text(list.getChildAt(0), R.id.flag_textview));
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("该活动页面已被你的老师隐藏！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent learn = TestApp.nextStarted(CourseLearnActivity.class, 1000);
		assertEquals(0, learn.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
	}
}
