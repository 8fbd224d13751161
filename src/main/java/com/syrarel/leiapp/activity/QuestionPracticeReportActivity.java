/*
 * Shows the score summary for a finished practice session, read from the intent extras that
 * QuestionPracticeActivity puts. It returns the user's choice as a result code: REANSWER_CODE to
 * retake the questions or BACK_CODE to save and leave. A title containing the writing label
 * switches to a second layout that shows only the question count and the time.
 */
package com.syrarel.leiapp.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.TimeUtil;

public class QuestionPracticeReportActivity extends BaseActivity {
	private TextView mPracticeTime;
	private TextView mPracticeCount;
	private TextView mPracticeAnswerRight;
	private TextView mPracticeAnswerWrong;
	private TextView mPracticeAccuracy;
	private Button mReanswerButton;
	private Button mBackButton;
	private LinearLayout mLayout1;
	private LinearLayout mLayout2;
	private TextView mTisTextView;
	private int mQuestionCount;
	private int mRightCount;
	private int mWrongCount;
	private int mRightAcc;
	private String mUserTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionpracticereportactivity);
		
		String title = getIntent().getStringExtra("title");
		mQuestionCount = getIntent().getIntExtra("count", 0);
		mRightCount = getIntent().getIntExtra("answerRight", 0);
		mWrongCount = getIntent().getIntExtra("answerWrong", 0);
		long time = getIntent().getLongExtra("useTime", 0);
		mRightAcc = getIntent().getIntExtra("rightAcc", 0);
		mLayout1 = (LinearLayout) findViewById(R.id.LinearLayout1);
		mLayout2 = (LinearLayout) findViewById(R.id.LinearLayout2);
		mPracticeCount = (TextView) findViewById(R.id.question_practice_count);
		mPracticeTime = (TextView) findViewById(R.id.practice_time_textView3);
		mPracticeAnswerRight = (TextView) findViewById(R.id.TextView01);
		mPracticeAnswerWrong = (TextView) findViewById(R.id.textView4);
		mPracticeAccuracy = (TextView) findViewById(R.id.TextView02);
		mTisTextView = (TextView) findViewById(R.id.textView5);
		
		// The praise text needs accuracy above 60; exactly 60 gets the encouragement text.
		if (mRightAcc > 60) {
			mTisTextView.setText("太棒了！");
		} else {
			mTisTextView.setText("要继续努力哦，加油！");
		}
		mPracticeCount.setText(mQuestionCount + "");
		mPracticeTime.setText(TimeUtil.longTimeToString(time));
		// Each count is wrapped in bold tags and inserted into an HTML string resource, so the
		// number renders bold.
		mPracticeAnswerRight.setText(format(R.string.practice_answer_right, "<b>" + mRightCount + "</b>"));
		mPracticeAnswerWrong.setText(format(R.string.practice_answer_wrong, "<b>" + mWrongCount + "</b>"));
		mPracticeAccuracy.setText(format(R.string.practice_right_accuracy, "<b>" + mRightAcc + "</b>"));
		mReanswerButton  = (Button) findViewById(R.id.reanswer_button);
		mBackButton = (Button) findViewById(R.id.back_button);
		mReanswerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(QuestionPracticeActivity.REANSWER_CODE);
				finish();
			}
		});
		// The second layout has its own count and time views. Looking them up inside mLayout2
		// binds them there, not to the first layout's views found earlier.
		if (title.indexOf("写作")!=-1) {
			mPracticeCount = (TextView) mLayout2.findViewById(R.id.question_practice_count);
			mPracticeTime = (TextView) mLayout2.findViewById(R.id.textView3);
			mPracticeTime.setText(TimeUtil.longTimeToString(time));
			mPracticeCount.setText(mQuestionCount+"");
			mLayout1.setVisibility(View.GONE);
			mLayout2.setVisibility(View.VISIBLE);

		}else{
			mLayout1.setVisibility(View.VISIBLE);
			mLayout2.setVisibility(View.GONE);
		}
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(QuestionPracticeActivity.BACK_CODE);
				finish();
			}
		});
	}

	private Spanned format(int stringId, Object... args) {
		// Fills the string resource with String.format, then parses the result as HTML into styled
		// text.
		return Html.fromHtml(String.format(getResources().getString(stringId), args));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not passed on to the default handling, so it does nothing here. The screen
		// closes only through the two buttons, each of which sets a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
