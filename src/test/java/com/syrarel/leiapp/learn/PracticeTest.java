/*
 * Checks the second lesson's two pages in the study screen. The practice page is answered with one
 * right and one wrong answer. The test then checks the score on the answer screen and the stored
 * study record, including its answer JSON and its completion once the page is left. The quiz page
 * first refuses a submit with nothing chosen. It then opens its own answer screen for a wrong and
 * a right choice, and back() resumes the study screen between them.
 */
package com.syrarel.leiapp.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leiapp.activity.CourseLearnOptionTestAnswerActivity;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.table.StudyRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lesson 2 of the sample course: a practice of two questions, then a quiz page. */
public class PracticeTest extends LearnBase {
	@Test
	public void practiceAnsweredRightAndWrongIsScoredAndRecorded() throws Exception {
		// Lesson index 1, page index 0: the practice page.
		CourseLearnActivity learn = open(1, 0);
		View page = learn.findViewById(R.id.course_learn_page_view);
		// question 1 right (Hello), question 2 wrong (Hello instead of Goodbye)
		for (TextView option : views(page, TextView.class, v -> v.getText().toString().equals("A.  Hello"))) {
			((View) option.getParent()).performClick();
		}
		// Submitting opens the answer screen. start() pauses the study screen and builds that
		// screen from its queued intent.
		text(page, "提交").performClick();
		CourseLearnLEIPracticeAnswerActivity answers = start(CourseLearnLEIPracticeAnswerActivity.class, 2000);
		assertTrue(answers.getIntent().getSerializableExtra("config") != null); // the course's answer plan came back
		String score = ((TextView) answers.findViewById(R.id.practice_score_textview)).getText().toString();
		// One of two questions right gives 50.
		assertTrue(score, score.contains("50"));

		// Read again under the same keys after the page is left, to see the same record change.
		StudyRecord record = StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).getStudyRecord(101, 1, 1, 0);
		assertEquals(50, record.getScore());
		// The answers are keyed by question index ("0", "1"), and each holds the chosen options.
		// Option A was picked in both questions and is stored as 1, so both hold [1].
		JSONObject given = new JSONObject(record.getAnswerRecord());
		assertEquals("[1]", given.get("0").toString());
		assertEquals("[1]", given.get("1").toString());

		// the answered practice counts as done when the page is left; the quiz page is next
		back(answers);
		// Moving to the next page is what marks the practice complete, and the score of 50 is
		// kept.
		learn.findViewById(R.id.course_learn_toolbar_next).performClick();
		idle();
		record = StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).getStudyRecord(101, 1, 1, 0);
		assertEquals(1, record.getComplete());
		assertEquals(50, record.getScore());
	}

	@Test
	public void quizAnswerIsCheckedOnItsOwnScreen() {
		// Lesson index 1, page index 1: the quiz page.
		CourseLearnActivity learn = open(1, 1);
		View page = learn.findViewById(R.id.course_learn_page_view);
		// nothing chosen: a message, no answer screen
		text(page, "提交").performClick();
		// Lets the dialog raised by the empty submit show before it is checked.
		idle();
		assertTrue(((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).dismiss();

		text(page, "A. Hello").performClick();
		text(page, "提交").performClick();
		// Choosing A gives the wrong-answer screen, which names B as the answer and shows the
		// explanation.
		CourseLearnOptionTestAnswerActivity wrong = start(CourseLearnOptionTestAnswerActivity.class, 2000);
		assertEquals(wrong.getString(R.string.course_learn_test_result_answer_wrong),
				((TextView) wrong.findViewById(R.id.course_option_test_result_textview)).getText().toString());
		assertTrue(((TextView) wrong.findViewById(R.id.course_option_test_answer_textview)).getText().toString().endsWith("B"));
		assertEquals("We say goodbye when we leave.",
				((TextView) wrong.findViewById(R.id.course_option_test_description_textview)).getText().toString());

		// back() finishes the answer screen and resumes the study screen, so the page takes a
		// second choice.
		back(wrong);
		text(page, "B. Goodbye").performClick();
		text(page, "提交").performClick();
		CourseLearnOptionTestAnswerActivity right = start(CourseLearnOptionTestAnswerActivity.class, 2000);
		assertEquals(right.getString(R.string.course_learn_test_result_answer_correct),
				((TextView) right.findViewById(R.id.course_option_test_result_textview)).getText().toString());
		// The right-answer screen stays open.
		assertFalse(right.isFinishing());
	}
}
