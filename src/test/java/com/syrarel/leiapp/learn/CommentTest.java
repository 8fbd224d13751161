/*
 * Opens the comment screen from the toolbar on the first page of lesson 1, then checks the seeded
 * comment, sends a new one and filters to the student's own comments. Each activity the app asks
 * to start is built from the intent it queued, and the compose screen's result is delivered back
 * by hand. Rows are read by asking the adapter for each row's view, not from what is laid out.
 */
package com.syrarel.leiapp.learn;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CommentActivity;
import com.syrarel.leiapp.activity.CommentComposeActivity;
import com.syrarel.leiapp.activity.CourseLearnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The course's comments, opened from the study screen's toolbar: listed, written and replied to. */
public class CommentTest extends LearnBase {
	@Test
	public void commentWrittenAndListed() {
		CourseLearnActivity learnActivity = open(0, 0);
		learnActivity.findViewById(R.id.course_learn_toolbar_comment).performClick();
		// Robolectric only records the intent the tap starts, so the comment screen is built from
		// that intent.
		ActivityController<CommentActivity> list = Robolectric.buildActivity(CommentActivity.class,
				TestApp.nextStarted(CommentActivity.class, 2000)).setup();
		ListView rows = (ListView) list.get().findViewById(R.id.comment_listview);
		// The server's seed holds one comment for this course.
		TestApp.waitFor("the comments", () -> rows.getCount() == 1, 5000);
		assertEquals("Nice first lesson.", row(rows, 0, R.id.listview_detail_textview));
		assertEquals("Student Two", row(rows, 0, R.id.listview_user_textview));

		list.get().findViewById(R.id.comment_compose_view).performClick();
		CommentComposeActivity compose = Robolectric.buildActivity(CommentComposeActivity.class,
				TestApp.nextStarted(CommentComposeActivity.class, 2000)).setup().get();
		((EditText) compose.findViewById(R.id.comment_compose_edittext)).setText("100% clear + useful");
		compose.findViewById(R.id.comment_send_textview).performClick();
		// The compose screen finishes itself once the comment is sent, which is the signal that
		// the post is done.
		TestApp.waitFor("the comment sent", compose::isFinishing, 5000);
		// Delivers the compose screen's result to the list by hand, since the two activities were
		// built separately. The list then fetches again.
		shadowOf(list.get()).receiveResult(compose.getIntent(), shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
		// The new comment is listed first, at position 0, ahead of the seeded one.
		TestApp.waitFor("the new list", () -> rows.getCount() == 2, 5000);
		assertEquals("100% clear + useful", row(rows, 0, R.id.listview_detail_textview));
		assertEquals("student1", row(rows, 0, R.id.listview_user_textview)); // the name the app sends

		// my comments only
		list.get().findViewById(R.id.comment_my_compose_view).performClick();
		// With the filter selected the list still has two rows, and the second reads "Agreed!", so
		// the filtered list differs from the full one.
		TestApp.waitFor("my comments", () -> list.get().findViewById(R.id.comment_my_compose_imageview).isSelected() && rows.getCount() == 2
				&& "Agreed!".equals(row(rows, 1, R.id.listview_detail_textview)), 5000);
	}

	private static String row(ListView rows, int position, int id) {
		// A fresh view is built with no recycled view, so any position can be read, laid out or
		// not.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}
}
