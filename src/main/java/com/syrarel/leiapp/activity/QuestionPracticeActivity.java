/*
 * Runs a timed practice session over the questions held by the question manager, showing one
 * question page at a time in a ViewFlipper. Swipes go through performPageDown and performPageUp.
 * Each pauses the current page, moves mViewIndex and calls addFlipperView, which reuses or builds
 * the page at that index, so flipper child i holds question i. One button submits the current page
 * and then reveals its answer. When the user swipes past the last question with every page
 * submitted, the score is computed and QuestionPracticeReportActivity is started; its result code
 * either restarts the session or saves the answers and closes.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.PracticePageView;
import com.syrarel.leiapp.view.TestTextView;
import com.syrarel.leiapp.view.factory.WebViewFactory;
import com.syrarel.leiapp.widget.MyDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class QuestionPracticeActivity extends BaseActivity {
	/**
	 * REQUEST_CODE starts the report screen; REANSWER_CODE and BACK_CODE are the result codes that
	 * screen returns, handled in onActivityResult.
	 */
	protected static final int REQUEST_CODE = 1;
	protected static final int REANSWER_CODE = 100;
	protected static final int BACK_CODE = 101;
	private ViewFlipper mFlipper;
	private PracticePageView mMainView;
	private GestureDetector mGestureDetector;
	private GenericHeaderView mHeaderView;
	/**
	 * Doubles as the flipper child index, because pages are only ever appended at the next index
	 * in order.
	 */
	private int mViewIndex;
	private int mQuestionCount;
	private TextView mCurrentIndexAndTotalQuestion;
	private TextView mTimeTextView;
	/**
	 * Elapsed session time in milliseconds, raised by 1000 on each timer tick.
	 */
	private long mCountTime;
	/**
	 * Setting this to null stops the tick chain, since each tick reschedules only through this
	 * field.
	 */
	private Handler mCountTimeHandler;
	private Button mSubmitAndLookButton;
	private ScrollView mCurrentScrollView;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgressBar;
	private RelativeLayout mRemindLayout;
	private List<Question> mQuestions;
	private RelativeLayout mVideoFullScreenLayout;
	private String title;
	private MyDialog loadDialog;
	private VideoCallback videoCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.questionpracticeactivity);

		mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		// The title is also forwarded to the report screen, which uses it to choose its layout.
		title = getIntent().getExtras().getString("title");
		mHeaderView.setTitle(title);

		mCurrentIndexAndTotalQuestion = (TextView) findViewById(R.id.textView5);
		mTimeTextView = (TextView) findViewById(R.id.textView4);
		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		mSubmitAndLookButton = (Button) findViewById(R.id.submit_button);
		mSubmitAndLookButton.setOnClickListener(new buttonClick());

		mGestureDetector = new GestureDetector(this, new FlingGestureDetector(), null);

		mHeaderView.showBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quit();
			}
		});

		mProgressLayout = (RelativeLayout) findViewById(R.id.loading_progress_bar_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
		mVideoFullScreenLayout = (RelativeLayout) findViewById(R.id.video_fullscreen_layout);

		// While this overlay is visible, swipes are ignored and the back key only hides it;
		// initView hides it again.
		mProgressLayout.setVisibility(View.VISIBLE);
		mQuestions = ManagerFactory.managerFactory().getQuestionManager().getQuestions();
		mQuestionCount = mQuestions.size();
		// With no questions, initView is skipped, so no page is built and the timer never starts
		// before the activity finishes.
		if (mQuestionCount == 0) {
			Toast.makeText(this, "取题失败，请重试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			initView();
		}

		SharedPreferences mSharedPreferences = getSharedPreferences("QUESTION_PRACTICE", MODE_PRIVATE);

		// The "version" counter holds how many times the reminder overlay was dismissed, and the
		// overlay shows until that reaches 2. A fresh install has 0 and shows it; after one
		// dismissal it is 1 and still shows; at 2 it no longer appears.
		int cnt = mSharedPreferences.getInt("version", 0);

		if (cnt < 2) {
			mRemindLayout = (RelativeLayout) findViewById(R.id.question_remind_layout);
			mRemindLayout.setVisibility(View.VISIBLE);
			mRemindLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					closeRemindLayout();
					// Returning false lets the touch carry on, so the same touch that closes the
					// overlay still reaches the views below it.
					return false;
				}
			});
			ImageView closeRemind = (ImageView) findViewById(R.id.imageView1);
			closeRemind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closeRemindLayout();
				}
			});
		}
	}

	/**
	 * Resets the session: it drops every built page, rebuilds page 0 and starts the timer from
	 * zero. It runs at start and again when the report asks to reanswer.
	 */
	private void initView() {
		mCountTime = 0;
		mFlipper.removeAllViews();
		mViewIndex = 0;
		addFlipperView(mViewIndex);
		mProgressBar.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.GONE);

		mCurrentIndexAndTotalQuestion.setText((mViewIndex + 1) + "/" + mQuestionCount);

		// Each message reschedules the next one a second later. Removing pending messages first
		// keeps at most one tick queued, so the clock cannot run double speed.
		mCountTimeHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				mCountTime += 1000;
				if (mCountTimeHandler != null) {
					mCountTimeHandler.removeMessages(0);
					mCountTimeHandler.sendEmptyMessageDelayed(0, 1000);
				}
				String timeText = TimeUtil.lToS(mCountTime);
				mTimeTextView.setText(timeText);
			}
		};
		mCountTimeHandler.removeMessages(0);
		mCountTimeHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Moves the web view into the full-screen layer, sized to fill it; onHideFullScreen takes it
	 * back out.
	 */
	public void onVideoFullScreen(View wv) {
		mVideoFullScreenLayout.setVisibility(View.VISIBLE);
		wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoFullScreenLayout.addView(wv);
	}

	public void onHideFullScreen(View wv) {
		mVideoFullScreenLayout.setVisibility(View.INVISIBLE);
		mVideoFullScreenLayout.removeView(wv);
	}

	@SuppressLint("NewApi")
	private void addFlipperView(int index) {
		// A page already built for this index (reached by going back or returning forward) is
		// reused with its state. Otherwise a new scroll view and page are appended, which lands at
		// this index only because pages are created one step at a time.
		if (mFlipper.getChildAt(index) != null) {
			mCurrentScrollView = (ScrollView) mFlipper.getChildAt(index);
		} else {
			ScrollView sv = new ScrollView(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			sv.setLayoutParams(params);
			mFlipper.addView(sv);

			PracticePageView mainView = new PracticePageView(this, mQuestions.get(index));
			mainView.setVerticalScrollBarEnabled(true);
			mainView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mainView.initView(new WebViewFactory.VideoCallback() {

				@Override
				public void onShowVideoFullScreen(View wv) {
					onVideoFullScreen(wv);
				}

				@Override
				public void onHideVideoFullScreen(View wv) {
					onHideFullScreen(wv);
				}

				@Override
				public void onLoading() {
					// Keeps a single load dialog on screen; a new one is made only if none exists
					// or the last one was closed.
					if (loadDialog == null || !loadDialog.isShowing()) {
						loadDialog = new MyDialog(QuestionPracticeActivity.this, R.style.myDialogTheme, R.layout.commen_load_layout);
						loadDialog.show();
					}
				}

				@Override
				public void onLoadFinish() {
					if (loadDialog != null)
						loadDialog.cancel();
				}
			});
			sv.addView(mainView);
			mCurrentScrollView = sv;
		}
		// The page is the only child of its scroll view.
		PracticePageView tv = (PracticePageView) mCurrentScrollView.getChildAt(0);
		tv.onResume();

		mHeaderView.showStoreImageView(mQuestions.get(index));

		// Restores the button for the page shown. Not submitted gives the submit label; submitted
		// but the answer not viewed gives the look-answer label; answer already viewed hides the
		// button.
		if (tv.isSubmited()) {
			if (tv.getLookAnswer()) {
				mSubmitAndLookButton.setVisibility(View.INVISIBLE);
			} else {
				mSubmitAndLookButton.setVisibility(View.VISIBLE);
			}
			mSubmitAndLookButton.setText("查看答案");
		} else {
			mSubmitAndLookButton.setVisibility(View.VISIBLE);
			mSubmitAndLookButton.setText("提交");
		}

		// The counter is 1-based: index 2 of 10 questions shows "3/10".
		mCurrentIndexAndTotalQuestion.setText((mViewIndex + 1) + "/" + mQuestionCount);
	}

	public interface Callback {
		public void onLookAnswer();

		public void onSubmit();
	}

	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean consumed = false;
			// A fling counts only when the horizontal travel is over 200 pixels. Start X 500 and
			// end X 250 gives 250, so it moves to the next question; the reverse direction moves
			// back. Shorter flings are not consumed.
			if (e1.getX() - e2.getX() > 200) {
				QuestionPracticeActivity.this.performPageDown();
				consumed = true;
			} else if (e1.getX() - e2.getX() < -200) {
				QuestionPracticeActivity.this.performPageUp();
				consumed = true;
			}
			return consumed;
		}
	}

	private class buttonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any press of the button also dismisses the reminder overlay.
			closeRemindLayout();
			Button btn = (Button) v;
			String btnText = btn.getText().toString();
			mMainView = (PracticePageView) mCurrentScrollView.getChildAt(0);
			// The action is chosen by the button label. The label switches to look-answer only
			// when onSubmit returns true; viewing the answer hides the button, the same state
			// addFlipperView restores.
			if (btnText.equals("提交")) {
				if (mMainView.onSubmit())
					btn.setText("查看答案");
			} else {
				mMainView.onLookAnswer();
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Returns true only when every built page reports submitted; an empty flipper gives true.
	 */
	private boolean checkAllSubmited() {
		boolean allSubmited = false;
		for (int i = 0; i < mFlipper.getChildCount(); i++) {
			ScrollView sv = (ScrollView) mFlipper.getChildAt(i);
			PracticePageView tv = (PracticePageView) sv.getChildAt(0);
			if (!tv.isSubmited()) {
				return allSubmited;
			}
		}
		allSubmited = true;
		return allSubmited;
	}

	private void performPageDown() {
		if (mProgressLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		if (mQuestionCount == 0) {
			return;
		}
		PracticePageView tv = (PracticePageView) ((ScrollView) mFlipper.getChildAt(mViewIndex)).getChildAt(0);
		// A forward swipe on the last question ends the session instead of moving.
		if (mViewIndex == mQuestionCount - 1) {
			if (checkAllSubmited()) {
				// Stopping the timer freezes mCountTime for the report and for the seconds saved
				// in onActivityResult.
				if (mCountTimeHandler != null) {
					mCountTimeHandler.removeMessages(0);
					mCountTimeHandler = null;
				}
				tv.onPause();
				int right = 0;
				int qCount = 0;
				// A question with child questions counts each child instead of itself. For 3
				// questions where one has 4 children, qCount is 2 + 4 = 6.
				for (int i = 0; i < mQuestions.size(); i++) {
					Question q = mQuestions.get(i);
					if (q.getChildQuestions() != null && q.getChildQuestions().size() > 0) {
						for (int j = 0; j < q.getChildQuestions().size(); j++) {
							Question cq = q.getChildQuestions().get(j);
							qCount++;
							if (cq.isAnswerResult())
								right++;
						}
					} else {
						qCount++;
						if (q.isAnswerResult())
							right++;
					}
				}
				Intent i = new Intent(QuestionPracticeActivity.this, QuestionPracticeReportActivity.class);
				i.putExtra("count", qCount);
				i.putExtra("useTime", mCountTime);
				i.putExtra("answerRight", right);
				i.putExtra("answerWrong", qCount - right);
				// The ratio is rounded to two decimals through a string formatted with Locale.US,
				// so it parses back with a dot, then scaled to percent and truncated. For 5 right
				// of 6, 0.8333 becomes "0.83", then 83.
				float accuracy = Float.valueOf(String.format(Locale.US, "%.2f", ((float) right) / qCount)) * 100;
				int rightAcc = (int) accuracy;
				i.putExtra("rightAcc", rightAcc);
				i.putExtra("title", title);
				startActivityForResult(i, REQUEST_CODE);
				mTimeTextView.setText("00:00");
			} else {
				Toast.makeText(this, "您还有题没有提交，请仔细检查！", Toast.LENGTH_SHORT).show();
			}
		} else {
			tv.onPause();
			if (videoCallback != null) {
				videoCallback.onHideVideoFullScreen(null);
			}
			// The next page must exist before showNext, so addFlipperView runs first.
			mViewIndex += 1;
			addFlipperView(mViewIndex);
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(QuestionPracticeActivity.this, R.anim.push_left_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(QuestionPracticeActivity.this, R.anim.push_left_out));
			mFlipper.showNext();
		}
	}

	private void clearWebViewCache() {
		File file = getCacheDir();
		if (file != null && file.exists() && file.isDirectory()) {
			for (File item : file.listFiles()) {
				item.delete();
			}
			file.delete();
		}
		deleteDatabase("WebView.db");
		deleteDatabase("WebViewCache.db");
	}

	/**
	 * On confirm, stops the timer and calls onFinish on every built page. Answers are not saved
	 * here; saving happens only on the report's BACK_CODE path.
	 */
	private void quit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(QuestionPracticeActivity.this);
		builder.setMessage("您确定要退出当前题目的练习吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCountTimeHandler != null) {
					mCountTimeHandler.removeMessages(0);
				}
				mCountTimeHandler = null;
				int childCount = mFlipper.getChildCount();
				for (int i = 0; i < childCount; i++) {
					ScrollView sv = (ScrollView) mFlipper.getChildAt(i);
					PracticePageView tv = (PracticePageView) sv.getChildAt(0);
					tv.onFinish();
				}
				QuestionPracticeActivity.this.finish();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void performPageUp() {
		if (mProgressLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		// Does nothing on the first question; going back always reuses an already built page.
		if (mViewIndex == 0) {
			return;
		}
		PracticePageView tv = (PracticePageView) ((ScrollView) mFlipper.getChildAt(mViewIndex)).getChildAt(0);
		tv.onPause();
		if (videoCallback != null) {
			videoCallback.onHideVideoFullScreen(null);
		}
		mViewIndex -= 1;
		addFlipperView(mViewIndex);
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(QuestionPracticeActivity.this, R.anim.push_right_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(QuestionPracticeActivity.this, R.anim.push_right_out));
		mFlipper.showPrevious();
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here keeps a queued tick from running after the activity is gone.
		if (mCountTimeHandler != null) {
			mCountTimeHandler.removeMessages(0);
			mCountTimeHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The keyboard is hidden on every touch. The gesture detector sees each event first and
		// swallows it only when a fling changes the page, so children never get that event.
		ViewUtil.hideKeyBoard(this);
		if (mGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void closeRemindLayout() {
		// The counter is bumped only while the overlay is visible, so repeated calls in one
		// session count as a single dismissal.
		if (mRemindLayout != null && mRemindLayout.getVisibility() == View.VISIBLE) {
			SharedPreferences spf = getSharedPreferences("QUESTION_PRACTICE", MODE_PRIVATE);
			int cnt = spf.getInt("version", 0);

			spf.edit().putInt("version", cnt + 1).commit();

			mRemindLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Toggles the tapped view's background between the focus and normal drawables; the view
		// must be a TestTextView.
		TestTextView textView = (TestTextView) v;
		if (textView.getBackgroundID() == R.drawable.yuan_bg_focus) {
			v.setBackgroundResource(R.drawable.yuan_bg_normal);
		} else {
			v.setBackgroundResource(R.drawable.yuan_bg_focus);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the reminder, then hides the loading overlay, and only after that
			// asks to quit.
			if (mRemindLayout != null && mRemindLayout.getVisibility() == View.VISIBLE) {
				closeRemindLayout();
				return handled;
			}
			if (mProgressLayout.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				return handled;
			}
			quit();
			return true;
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every built page is finished whatever the result. REANSWER restarts through initView;
		// BACK saves answers with elapsed seconds (125000 ms gives 125) and syncs them before
		// finishing. Any other result leaves the activity open.
		int childCount = mFlipper.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ScrollView sv = (ScrollView) mFlipper.getChildAt(i);
			PracticePageView tv = (PracticePageView) sv.getChildAt(0);
			tv.onFinish();
		}
		if (requestCode == REQUEST_CODE) {
			if (resultCode == REANSWER_CODE) {
				initView();
			} else if (resultCode == BACK_CODE) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressLayout.setVisibility(View.VISIBLE);
				ManagerFactory.managerFactory().getQuestionManager().addMyAnswerQuestions(mQuestions, mCountTime / 1000);
				ManagerFactory.managerFactory().getQuestionManager().syncAnswers(mQuestions);
				mProgressBar.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				finish();
			}
		}
	}

	public interface VideoCallback {
		public void onHideVideoFullScreen(View wv);

		public void onShowVideoFullScreen(View wv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int childCount = mFlipper.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ScrollView sv = (ScrollView) mFlipper.getChildAt(i);
			PracticePageView tv = (PracticePageView) sv.getChildAt(0);
			tv.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		int childCount = mFlipper.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ScrollView sv = (ScrollView) mFlipper.getChildAt(i);
			PracticePageView tv = (PracticePageView) sv.getChildAt(0);
			tv.onPause();
		}
	}
}
