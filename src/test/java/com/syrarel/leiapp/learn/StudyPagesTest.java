/*
 * Walks the first lesson's two pages in the study screen. On the first page it checks the glossary
 * popup, the full-screen image, a bookmark and a note, and the study record kept when the page is
 * left. On the second page it opens the transcript, then returns to the first page to see the note
 * and bookmark restored. SyncService's record download runs before the study screen opens, so data
 * from the server is in place. Sub-screens are built from their queued intents with start(), and
 * back() resumes the study screen. A second test checks that a note at its length limit refuses
 * more typing.
 */
package com.syrarel.leiapp.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.CourseLearnImageActivity;
import com.syrarel.leiapp.activity.CourseLearnTranscriptActivity;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.view.HightlightTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Lesson 1 of the sample course: a text page with a glossary word and an image, then a listening page. */
public class StudyPagesTest extends LearnBase {
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: the image is decoded from its file
	public void studyPagesWithGlossaryImageTranscriptNoteBookmarkAndRecord() throws Exception {
		// the main screen's start brings the server's records down, with this page's note
		Robolectric.buildService(SyncService.class, new Intent(RuntimeEnvironment.getApplication(), SyncService.class)
				.setAction(SyncService.GET_RECORD)).create().startCommand(0, 1);
		CourseLearnActivity learn = open(0, 0);
		View page = learn.findViewById(R.id.course_learn_page_view);
		assertEquals("Saying hello", ((TextView) learn.findViewById(R.id.header_title_textview)).getText().toString());
		// The page-number label as shown on the lesson's first page.
		assertEquals("1-2", ((TextView) learn.findViewById(R.id.course_learn_page_number_textview)).getText().toString());

		// the glossary word pops up its meaning
		HightlightTextView para = (HightlightTextView) text(page, "We say  hello  when we meet someone.");
		// Collects every clickable span over the whole paragraph. Exactly one, the glossary word,
		// is expected.
		ClickableSpan[] words = ((Spanned) para.getText()).getSpans(0, para.getText().length(), ClickableSpan.class);
		assertEquals(1, words.length);
		// Calls the span's click directly, as a tap on the word would.
		words[0].onClick(para);
		assertEquals(View.VISIBLE, learn.findViewById(R.id.course_learn_page_glossary_view_layout).getVisibility());
		assertEquals("A word used to greet someone.",
				((TextView) learn.findViewById(R.id.course_learn_page_glossary_title_textview)).getText().toString());

		// the image opens full screen
		views(page, ImageView.class, View::isClickable).get(0).performClick();
		CourseLearnImageActivity image = start(CourseLearnImageActivity.class, 2000);
		assertTrue(image.getIntent().getStringExtra("CourseLearnImageActivityImageString").endsWith("lesson-01/image/greeting.png"));

		back(image);

		// a bookmark and a note on this page
		learn.findViewById(R.id.header_right_button).performClick();
		// The bookmark button is selected once tapped, showing the page is bookmarked.
		assertTrue(learn.findViewById(R.id.header_right_button).isSelected());
		learn.findViewById(R.id.course_learn_toolbar_note).performClick();
		// Lets the note editor be added to the page before it is looked up.
		idle();
		views(page, EditText.class, v -> true).get(0).setText("Greet first.");

		// Waits over one second so the study time recorded when the page is left reaches at least
		// 1.
		Thread.sleep(1100); // a second on the page
		// Leaving the page stores the note, the bookmark and the study record for the first page.
		learn.findViewById(R.id.course_learn_toolbar_next).performClick();
		TextView title = learn.findViewById(R.id.header_title_textview);
		TestApp.waitFor("the next page", () -> title.getText().toString().equals("Listen"), 5000);
		Context app = RuntimeEnvironment.getApplication();
		// The note, bookmark and record are all stored under the same keys, with the first page's
		// indices as 0.
		assertEquals("Greet first.", NoteDao.getInstance(app).findOne(101, 0, 0, 0).getNote());
		assertEquals("the edit waits to go up", 0, NoteDao.getInstance(app).findOne(101, 0, 0, 0).getSync());
		assertNotNull(BookmarkDao.getInstance(app).findOne(101, 0, 0, 0));
		StudyRecord record = StudyRecordDao.getInstance(app).getStudyRecord(101, 0, 0, 0);
		assertTrue("study time " + record.getStudyTime(), record.getStudyTime() >= 1);
		// The bookmark button follows the page, so it is not selected on the unbookmarked second
		// page.
		assertTrue(!learn.findViewById(R.id.header_right_button).isSelected());

		// the listening page's text button opens the transcript
		text(page, "文本").performClick();
		CourseLearnTranscriptActivity transcript = start(CourseLearnTranscriptActivity.class, 2000);
		assertEquals("Hello! How are you?", transcript.getIntent().getStringExtra("CourseLearnTranscriptActivityContentString"));
		// text() also asserts that exactly one view shows the transcript.
		text(transcript.getWindow().getDecorView(), "Hello! How are you?");

		back(transcript);

		// back on the first page its note and bookmark are shown again
		learn.findViewById(R.id.course_learn_toolbar_back).performClick();
		// Going back a page rebuilds the first page, restoring its saved note and bookmark state.
		idle();
		assertEquals("Greet first.", views(page, EditText.class, v -> true).get(0).getText().toString());
		assertTrue(learn.findViewById(R.id.header_right_button).isSelected());
	}

	@Test
	public void typingIntoAFullNoteKeepsTheNote() {
		CourseLearnActivity learn = open(0, 0);
		learn.findViewById(R.id.course_learn_toolbar_note).performClick();
		idle();
		// The first EditText on the page is the note editor opened by the toolbar.
		EditText note = views(learn.findViewById(R.id.course_learn_page_view), EditText.class, v -> true).get(0);
		String full = "Greet first." + "a".repeat(487) + "!"; // the most a note holds: 500 characters
		note.setText(full);
		// Inserting "x" would make 501 characters. The text stays exactly as it was, so the limit
		// refuses the insert rather than cutting off the end.
		note.getText().insert(0, "x");
		assertEquals(full, note.getText().toString());
	}
}
