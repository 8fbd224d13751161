/*
 * Shows one feedback entry and its reply. When the "pre" extra is true, the entry comes from the
 * feedback manager's cached list by index; otherwise it is fetched by time through FeedsManager.
 * In both paths initView fills the text views once a Feedback is in hand, and the same flag
 * decides where the back key goes.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.FeedsManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Feedback;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.List;

public class FeedbackDetail extends BaseActivity {

	private TextView mFankuiTime;
	private TextView mFankuiContent;
	private TextView mReplyTime;
	private TextView mReplyContent;

	private Feedback feedback;

	private GenericHeaderView mGenericHeaderView;
	private boolean isPre;
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_reply_detail);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(
				R.string.feedback_activity_reply_details));
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackDetail.this.finish();
			}
		});
		findViewById(R.id.feedback_detail_layout).setBackgroundColor(getResources().getColor(R.color.white));
		
		isPre = getIntent().getBooleanExtra("pre", false);
		
		if(isPre){
			index = getIntent().getIntExtra("index", 0);
			// The index defaults to 0 and is used directly on the manager's list.
			feedback = ManagerFactory.managerFactory().feedbackManager().getFeedbacks().get(index);
			initView();
		}else{
			String time = getIntent().getStringExtra("fankuiTime");
			FeedsManager feedManager = new FeedsManager(this);
			// The request answers through a callback. Only onFeedbackRequestOneSucceed fills the
			// screen, so until then the views keep their layout text.
			feedManager.requestFeedbackByUserIdAndTime(time, new FeedsManager.FeedsFeedbackCallback() {
				
				@Override
				public void onFeedbackSucceed() {
				}
				
				@Override
				public void onFeedbackRequestOneSucceed(Feedback fd) {
					feedback = fd;
					initView();
				}
				
				@Override
				public void onFeedbackRequestJsonSucceed(List<Feedback> fds) {
				}
				
				@Override
				public void onFeedbackFail(String error) {
				}
			});
		}
	}

	/**
	 * Looks the views up on each call, so it works from the callback as well. A null feedback
	 * leaves the views untouched.
	 */
	private void initView() {
		mFankuiTime = (TextView) findViewById(R.id.fankui_time);
		mFankuiContent = (TextView) findViewById(R.id.fankui_content);
		mReplyTime = (TextView) findViewById(R.id.reply_time);
		mReplyContent = (TextView) findViewById(R.id.reply_content);

		
		if (feedback != null) {
			mFankuiTime.setText(feedback.getDateTime());
			// Only &lt; and &gt; are turned back into characters. Other entities stay as written.
			mFankuiContent.setText(feedback.getFeedbackContent().replaceAll(
					"&lt;", "<").replaceAll("&gt;", ">"));
			// A missing reply date shows an empty time and a placeholder message in place of the
			// reply fields.
			if (feedback.getReplyDate() == null) {
				mReplyTime.setText("");
				mReplyContent.setText("暂无回复！");
			} else {
				mReplyTime.setText(feedback.getReplyDate());
				mReplyContent.setText(feedback.getReplyContent());
			}
		}
	}

	/**
	 * Starts MainActivity as a new task, resetting that task if needed, then closes this screen.
	 * It is used when the entry was fetched rather than taken from the cached list.
	 */
	private void exit() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The header back button always just finishes, but the back key follows the "pre" flag.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isPre){
				finish();
			}else{
				exit();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
