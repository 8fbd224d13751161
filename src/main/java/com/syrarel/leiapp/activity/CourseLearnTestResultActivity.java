/*
 * Grades a finished course test, shows the tally, and updates the course's best score and
 * completion state. onCreate loads the StoreCourse by the position extra, grades each type-0
 * option item of every test section against its answers, and ignores other item types. The integer
 * score decides whether the course is marked complete, and the course is then passed to the course
 * manager. The retest button clears selections and returns to the test screen; the answer button
 * opens the answer review and changes where the back key goes.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Course;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.TestSection;
import com.syrarel.leiapp.courseparse.TestSectionItem;
import com.syrarel.leiapp.courseparse.TestSectionOptionItem;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class CourseLearnTestResultActivity extends BaseActivity
{
	private int mStoreCoursePosition;
	private StoreCourse mStoreCourse;

	private TextView mHeadTextView;
	private TextView mTitleTextView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearntestresultactivity);

		Intent intent = getIntent();
		// -1 is used when the extra is missing. The same position is passed to the answer screen
		// and back to the caller, so they all address the same course.
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);

		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(R.string.course_learn_test_activity_title);

		mCorrectTextView = (TextView) findViewById(R.id.course_learn_test_correct_textview);
		mWrongTextView = (TextView) findViewById(R.id.course_learn_test_wrong_textview);
		mScoreTextView = (TextView) findViewById(R.id.course_learn_test_score_textview);
		mInformationTitleTextView = (TextView) findViewById(R.id.course_learn_test_information_title_textview);
		mInformationTextView = (TextView) findViewById(R.id.course_learn_test_information_textview);

		mRedoButton = (Button) findViewById(R.id.course_learn_test_retest_button);
		mRedoButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Selections are cleared on the course's own items, the same ones grading reads,
				// so the next attempt begins with none recorded.
				ArrayList<TestSection> testSections = mStoreCourse.getCourse().getTestSections();
				Iterator<TestSection> iterator1 = testSections.iterator();
				while (iterator1.hasNext() == true)
				{
					TestSection testSection = iterator1.next();
					ArrayList<TestSectionItem> testSectionItems = testSection.getItems();
					Iterator<TestSectionItem> iterator2 = testSectionItems.iterator();
					while (iterator2.hasNext() == true)
					{
						TestSectionItem testSectionItem = iterator2.next();
						int testSectionItemType = testSectionItem.getType();
						switch (testSectionItemType)
						{
							case 0:
								TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) testSectionItem;
								testSectionOptionItem.setSelections(null);
								break;

							default:
								break;
						}
					}
				}

				Intent intent = new Intent(CourseLearnTestResultActivity.this, CourseLearnTestActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing test activity in the task and
				// removes this result screen above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(intent);
			}
		});

		mAnswerButton = (Button) findViewById(R.id.course_learn_test_answer_button);
		mAnswerButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Once the answers have been viewed, the back key jumps to the course menu instead
				// of returning a result (see onKeyDown).
				mAnswerChecked = true;

				Intent intent = new Intent(CourseLearnTestResultActivity.this, CourseLearnTestAnswerActivity.class);
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
				startActivity(intent);
			}
		});

		mAnswerChecked = false;

		int correct = 0;
		int wrong = 0;
		double percentage = 0.0;
		int score = 0;

		ArrayList<TestSection> testSections = mStoreCourse.getCourse().getTestSections();
		Iterator<TestSection> iterator1 = testSections.iterator();

		while (iterator1.hasNext() == true)
		{
			TestSection testSection = iterator1.next();
			ArrayList<TestSectionItem> testSectionItems = testSection.getItems();
			Iterator<TestSectionItem> iterator2 = testSectionItems.iterator();

			while (iterator2.hasNext() == true)
			{
				TestSectionItem testSectionItem = iterator2.next();
				int testSectionItemType = testSectionItem.getType();

				switch (testSectionItemType)
				{
					case 0:
						TestSectionOptionItem testSectionOptionItem = (TestSectionOptionItem) testSectionItem;

						boolean isCorrect = false;

						// Grading is all-or-nothing and order-sensitive. An item is correct only
						// if both lists are non-empty, the same size and equal element by element.
						// Answers [1,3] against selections [3,1] count as wrong, and so does a
						// null or empty selection.
						ArrayList<Integer> userSelects = testSectionOptionItem.getSelections();
						ArrayList<Integer> answerSelects = testSectionOptionItem.getAnswers();

						if (userSelects != null && userSelects.size() > 0)
						{
							if (answerSelects != null && answerSelects.size() > 0)
							{
								if (userSelects.size() == answerSelects.size())
								{
									isCorrect = true;

									for (int userSelectsIndex = 0; userSelectsIndex < userSelects.size(); userSelectsIndex++)
									{
										Integer userSelectOption = userSelects.get(userSelectsIndex);
										Integer answerSelectOption = answerSelects.get(userSelectsIndex);

										if (userSelectOption.intValue() != answerSelectOption.intValue())
										{
											isCorrect = false;
											break;
										}
									}
								}
							}
						}

						if (isCorrect == true)
						{
							correct++;
						}
						else
						{
							wrong++;
						}

						break;

					default:
						break;
				}
			}
		}

		// Only option items enter the ratio. Example: 3 correct and 1 wrong gives 75.0 and score
		// 75; 2 and 1 gives 66.67, truncated to 66. With no option items this is 0.0/0.0, NaN, and
		// the int cast yields 0.
		percentage = correct * 100.0 / (float) (correct + wrong);
		score = (int) percentage;

		mCorrectTextView.setText(String.format(getResources().getText(
				R.string.course_learn_test_result_correct).toString(), correct));
		mWrongTextView.setText(String.format(
				getResources().getText(R.string.course_learn_test_result_wrong).toString(), wrong));
		mScoreTextView.setText(String.format(
				getResources().getText(R.string.course_learn_test_result_score).toString(), score));

		Course course = mStoreCourse.getCourse();
		int coursePercentage = course.getPercentage();

		// First completion: no complete date yet and all pages viewed (percentage 100). A positive
		// score is stored with the current date. A score of 0 changes nothing and leaves the
		// information texts untouched.
		if (course.getCompleteDate() == null && coursePercentage == 100)
		{
			if (score > 0)
			{
				course.setScore(score);
				course.setCompleteDate(Calendar.getInstance().getTime());

				mInformationTitleTextView.setText("恭喜:");
				mInformationTextView.setText(String.format(
						"您已经完成全部页面的浏览，并在课程测试中获得了%d分的成绩，已经完成了该课程的学习。", course.getScore()));
			}
		}
		else
		{
			// Reached when the course was already completed or pages remain unviewed. Only a
			// higher score replaces the stored one: stored 80 and new 70 keeps 80, and the message
			// shows that best score.
			if (score > 0)
			{
				int courseScore = course.getScore();

				if (courseScore < score)
				{
					course.setScore(score);
				}

				// A completed course with all pages viewed repeats the congratulation. Otherwise
				// the prompt reports the best score and asks the user to finish the remaining
				// pages.
				if (course.getCompleteDate() != null && coursePercentage == 100)
				{
					mInformationTitleTextView.setText("恭喜:");
					mInformationTextView.setText(String.format(
							"您已经完成全部页面的浏览，并在课程测试中获得了%d分的成绩，已经完成了该课程的学习。", course.getScore()));
				}
				else
				{
					mInformationTitleTextView.setText("提示:");
					mInformationTextView.setText(String.format("您在课程测试中获得了最高%d分的成绩，但还未完成全部课程页面的浏览，请继续学习剩余的课程。", course
							.getScore()));
				}
			}
		}

		// Runs whatever branch was taken, even when nothing changed.
		ManagerFactory.managerFactory().courseManager().updateStoreCourse(mStoreCourse, false);
	}

	private TextView mCorrectTextView;
	private TextView mWrongTextView;
	private TextView mScoreTextView;
	private TextView mInformationTitleTextView;
	private TextView mInformationTextView;
	private Button mRedoButton;
	private Button mAnswerButton;

	private boolean mAnswerChecked;

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed (true) in both branches, so the base class never handles it.
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mAnswerChecked == true)
			{
				Intent intent = new Intent(CourseLearnTestResultActivity.this, CourseLearnMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(intent);
			}
			else
			{
				// Without a viewed answer, the screen returns RESULT_OK with the course position
				// to its caller.
				Intent intent = new Intent();
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);

				setResult(RESULT_OK, intent);

				finish();
			}

			retValue = true;
		}
		else
		{
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}
}
