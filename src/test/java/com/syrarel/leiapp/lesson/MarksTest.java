package com.syrarel.leiapp.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.ServerState;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.MarkActivity;
import com.syrarel.leiapp.activity.NoteActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {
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

	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.more_card)).getText().toString();
	}

	/** Deletes the list's row through its delete icon and the confirmation; waits for the server's answer. */
	private static void delete(ListView list, int i, int rowsLeft) {
		list.getChildAt(i).findViewById(R.id.listview_setting_hotline).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor("the delete", () -> list.getAdapter().getCount() == rowsLeft, 5000);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	@Test
	public void openAndDeleteANoteAndABookmark() throws Exception {
		// held by the server (the seed's note on lesson 1's first page and bookmark on lesson 2's, and a note written on
		// another device on the bookmarked page); the main screen's sync brings them down
		ServerState.mark(server, 1, 101, 1, 1, 0, "ask how they are");
		LessonActivity lessons = Lessons.open(server, "student1", "pass1", "Everyday English");

		NoteActivity notes = Lessons.pick(lessons, lessons.getString(R.string.course_menu_notes_title), NoteActivity.class);
		ListView list = notes.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		assertEquals("Say hello first. 第1页", row(list, 0));
		assertEquals("Practice", ((TextView) list.getChildAt(1).findViewById(R.id.listview_lesson_textview)).getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent page = TestApp.nextStarted(CourseLearnActivity.class, 1000);
		assertEquals(1, page.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
		assertEquals(0, page.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
		delete(list, 0, 1);
		assertEquals("ask how they are 第1页", row(list, 0));
		assertEquals(Collections.singletonList("1/1/0"), ServerState.marks(server, true, 1, 101));
		assertNull(NoteDao.getInstance(lessons).findOne(101, 0, 0, 0));

		// the bookmark goes; the note on its page stays
		MarkActivity marks = Lessons.pick(lessons, lessons.getString(R.string.course_menu_bookmarks_title), MarkActivity.class);
		list = marks.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		delete(list, 0, 0);
		assertEquals(Collections.emptyList(), ServerState.marks(server, false, 1, 101));
		assertEquals(Collections.singletonList("1/1/0"), ServerState.marks(server, true, 1, 101));
		assertNull(BookmarkDao.getInstance(lessons).findOne(101, 1, 1, 0));
	}
}
