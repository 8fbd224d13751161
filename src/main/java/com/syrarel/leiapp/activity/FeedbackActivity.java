/*
 * Collects one feedback text and submits it, showing a loading dialog while the request runs.
 * onClick is reached only from the submit button, the one view given this activity as listener
 * here. Empty input is refused with a toast before any request is made.
 */
package com.syrarel.leiapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.FeedsManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.widget.MyDialog;

/**
 * Writes a feedback message and sends it (POST /feeds/feedback) through the feeds manager. The
 * screen closes once the message is sent; on failure the text stays for another try.
 */
public class FeedbackActivity extends BaseActivity {

	private EditText mFeedbackEditText;

	private Dialog mLoadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackactivity);

		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle(getResources().getString(R.string.feedback_activity_title));
		headerView.showBackButton();

		mFeedbackEditText = (EditText) findViewById(R.id.feedback_detail_edittext);
		findViewById(R.id.feedback_submit_button).setOnClickListener(this);
		mLoadDialog = new MyDialog(this, R.style.myDialogTheme, R.layout.commen_load_layout);
	}

	@Override
	public void onClick(View v) {
		String content = mFeedbackEditText.getText().toString().trim();
		// Because of the trim, input of only spaces becomes "" and is refused.
		if (content.length() == 0) {
			ToastUtil.showToast(this, "请输入反馈内容");
			return;
		}
		// The dialog is dismissed in both callbacks, so it closes on either outcome.
		mLoadDialog.show();
		ManagerFactory.managerFactory().feedbackManager().requestFeedback(content,
				new FeedsManager.FeedsFeedbackCallback() {
					@Override
					public void onFeedbackSucceed() {
						mLoadDialog.dismiss();
						ToastUtil.showToast(FeedbackActivity.this, "反馈已提交，谢谢！");
						finish();
					}

					@Override
					public void onFeedbackFail(String msg) {
						mLoadDialog.dismiss();
						ToastUtil.showToast(FeedbackActivity.this, "提交失败，请稍后再试");
					}
				});
	}
}
