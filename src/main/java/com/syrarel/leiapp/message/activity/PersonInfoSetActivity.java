/*
 * Edits a single field of the signed-in user's profile, chosen by the "type" extra: name, student
 * ID, email, telephone or sex, matching the UserInfo getter each case reads. onCreate takes the
 * user from mAccount, and initView either shows the two sex rows or fills the text box through
 * setInfo. On confirm, updatePersonInfo checks the new value and closes without a request when it
 * equals the stored one. Otherwise it sends the whole profile with that one field replaced,
 * showing progress in a LoadDialog and reporting success through the activity result.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.DialogUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.view.LoadDialog;
import com.syrarel.table.UserInfo;

import java.util.HashMap;
import java.util.regex.Pattern;

public class PersonInfoSetActivity extends BaseActivity {

	private ImageButton back;
	private TextView confirm;
	private TextView title;
	private String type;
	/**
	 * Selected sex: 1 when the male row is marked, 0 for female; initView seeds it from the stored
	 * value and row taps change it.
	 */
	private int mSex;
	private EditText editText;
	private LinearLayout cho_sex_linear;
	private ImageView male;
	private ImageView female;
	private UserInfo userInfo;
	/**
	 * Cleared for users whose role is ROLE_TEA; for them a student-ID edit is neither checked nor
	 * written into the request map.
	 */
	private boolean isStudent = true;
	private LoadDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_per_info_set);

		// Required: initView calls equals on it and both switches use it, so a missing extra
		// throws NullPointerException.
		type = getIntent().getStringExtra("type");
		userInfo = mAccount.getUser();
		if (userInfo.getRole() == UserInfo.ROLE_TEA) {
			isStudent = false;
		}
		initView();

	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.ib_leftview);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_midtext);
		findViewById(R.id.ib_rightview).setVisibility(View.GONE);
		confirm = (TextView) findViewById(R.id.tv_confirm);
		confirm.setBackgroundColor(getResources().getColor(R.color.blank));
		confirm.setText("确定");
		confirm.setTextColor(getResources().getColor(R.color.text_main));
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(this);

		findViewById(R.id.cho_male_rela).setOnClickListener(this);
		findViewById(R.id.cho_female_rela).setOnClickListener(this);
		editText = (EditText) findViewById(R.id.editText);
		cho_sex_linear = (LinearLayout) findViewById(R.id.cho_sex_linear);
		male = (ImageView) findViewById(R.id.cho_male_img);
		female = (ImageView) findViewById(R.id.cho_female_img);
		if (type.equals("性别")) {
			title.setText("性别");
			editText.setVisibility(View.GONE);
			cho_sex_linear.setVisibility(View.VISIBLE);
			// Any stored value other than 1 marks the female row and sets mSex to 0.
			if (userInfo.getSex() == 1) {
				male.setBackgroundResource(R.drawable.choose_right);
				female.setBackgroundResource(0);
				mSex = 1;
			} else {
				female.setBackgroundResource(R.drawable.choose_right);
				male.setBackgroundResource(0);
				mSex = 0;
			}
		} else {
			setInfo();
		}
	}

	private void setInfo() {
		// A type not listed here leaves the title and the text box empty.
		switch (type) {
		case "姓名":
			title.setText("姓名");
			editText.setText(userInfo.getName());
			break;
		case "学号":
			title.setText("学号");
			editText.setText(userInfo.getStudentID());
			break;
		case "邮箱":
			title.setText("邮箱");
			editText.setText(userInfo.getEmail());
			break;
		case "电话":
			title.setText("电话");
			editText.setText(userInfo.getTelphone());
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.cho_male_rela:
			male.setBackgroundResource(R.drawable.choose_right);
			female.setBackgroundResource(0);
			mSex = 1;
			break;
		case R.id.cho_female_rela:
			female.setBackgroundResource(R.drawable.choose_right);
			male.setBackgroundResource(0);
			mSex = 0;
			break;
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			updatePersonInfo();
			break;

		default:
			break;
		}
	}

	private void updatePersonInfo() {
		// Pre-filled with every current profile value so the request carries the full record and
		// only the edited key is overwritten below.
		HashMap<String, String> arg = new HashMap<String, String>();
		arg.put("userID", mAccount.getUserID() + "");
		arg.put("userName", mAccount.getLoginName());
		arg.put("studentID", userInfo.getStudentID());
		arg.put("name", userInfo.getName());
		arg.put("email", userInfo.getEmail());
		arg.put("sex", userInfo.getSex() + "");
		arg.put("telephone", userInfo.getTelphone());

		Mobclick("UPDATE_USERINFO");

		String emailFormat = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern.compile(emailFormat);
		// Trimmed, so leading or trailing spaces never reach the checks or the request.
		String s = editText.getText().toString().trim();
		switch (type) {
		case "姓名":
			if (TextUtils.isEmpty(s) || s.contains(" ")) {
				ToastUtil.showToast(this, "姓名为空,或包含空格!");
				return;
			}
			// An unchanged value closes the screen without a network call; each type below follows
			// the same pattern.
			if (s.equals(mAccount.getUser().getName())) {
				finish();
				return;
			}
			arg.put("name", s);
			break;

		case "学号":
			if (isStudent) {
				if (TextUtils.isEmpty(s) || s.contains(" ")) {
					ToastUtil.showToast(this, "学号为空,或包含空格!");
					return;
				}
				if (s.equals(mAccount.getUser().getStudentID())) {
					finish();
					return;
				}
				arg.put("studentID", s);
			}
			break;
		case "邮箱":
			if (s.equals(mAccount.getUser().getEmail())) {
				finish();
				return;
			}
			arg.put("email", s);
			break;



		case "电话":
			// Accepts 11 digits starting 13x, 15x except 154, 17x, 18x, 145 or 147; for example
			// 13812345678 passes, while 1381234567 fails for being one digit short.
			String phoneFormat = "^(13[0-9]|15[012356789]|17[0-9]|18[0-9]|14[57])[0-9]{8}$";
			Pattern phonePattern = Pattern.compile(phoneFormat);
			// An empty string skips the format check, so the number can be cleared.
			if (!"".equals(s) && !phonePattern.matcher(s).find()) {
				ToastUtil.showToast(this, "手机格式有误!请重新输入!");
				return;
			}
			if (s.equals(mAccount.getUser().getTelphone())) {
				finish();
				return;
			}
			arg.put("telephone", s);
			break;
		case "性别":
			// Compares mSex from the row taps rather than the text box.
			if (mSex == mAccount.getUser().getSex()) {
				finish();
				return;
			}
			arg.put("sex", mSex+"");
			break;
		}
		// Reached only when the value changed and passed its checks; the dialog is kept in a field
		// so onDestroy can dismiss it.
		dialog = DialogUtil.getLoadDialog(this);
		dialog.startLoading("正在保存");
		ManagerFactory.managerFactory()
				.accountManager()
				.updateUserInfo(arg,
						new AccountManager.AccountUpdateCallback() {
							@Override
							public void onUpdatePwdSuccessed() {
							}

							@Override
							public void onUpdatePwdFailed(String error) {
							}

							@Override
							public void onUpdateInfoSuccessed() {
								dialog.setFinishWhenStop(true);
								dialog.stopLoading("保存成功");
								// The caller receives RESULT_OK with "changed" set to true, so it
								// can tell the profile was saved.
								Bundle bundle = new Bundle();
								bundle.putBoolean("changed", true);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
							}

							@Override
							public void onUpdateInfoFailed(String error) {
								// On failure the screen stays open with the typed value, so the
								// user can retry after reading the error.
								dialog.setFinishWhenStop(false);
								dialog.stopLoading("保存失败");
								ToastUtil.showToast(PersonInfoSetActivity.this, error);
							}

						});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when no save was ever started.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
