package com.syrarel.leiapp.lesson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.GlosarryActivity;
import com.syrarel.leiapp.activity.ScoreActivity;
import com.syrarel.leiapp.course.activity.CourseDetailActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.manager.ManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseMenuTest {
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

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailScoringAndGlossary() {
		LessonActivity lessons = Lessons.open(server, "student1", "pass1", "Everyday English");

		CourseDetailActivity detail = Lessons.pick(lessons, "课程详情", CourseDetailActivity.class);
		assertEquals("Everyday English", text(detail, R.id.course_title_textview));
		assertEquals("Demo School", text(detail, R.id.author_textview));
		assertEquals("Three short lessons on greeting people.", text(detail, R.id.introduction_textview));

		ScoreActivity score = Lessons.pick(lessons, "成绩计算方法", ScoreActivity.class);
		assertEquals("成绩计算方法", text(score, R.id.header_title_textview));

		GlosarryActivity glossary = Lessons.pick(lessons, lessons.getString(R.string.course_menu_glossaries_title), GlosarryActivity.class);
		ListView list = glossary.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.more_card)).getText().toString());
		assertEquals("goodbye", ((TextView) list.getChildAt(1).findViewById(R.id.more_card)).getText().toString());
		// a tap shows the word's meaning, a second tap hides it
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		TextView meaning = list.getChildAt(1).findViewById(R.id.listview_meaning_textview);
		assertEquals("A word used when leaving.", meaning.getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(null, list.getChildAt(1).findViewById(R.id.listview_meaning_textview));
	}
}
