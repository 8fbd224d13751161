/*
 * Drives the sign-in screen: it reads a user name, password and backend host, calls the account
 * manager to log in, and on success moves to the main screen. login() checks both fields, stores
 * the host, then calls performLogin with the device id. Its success callback posts to
 * mLoginHandler, which fetches the user's store courses and then opens MainActivity. The failure
 * callback clears mAccount and shows an error dialog. showProgressView and hideProgressView fade
 * an overlay in and out and keep showZhezhaoceng in step with it, and onKeyDown reads that flag to
 * decide what the back key does.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Set;

public class LoginActivity extends BaseActivity {

	private EditText mLoginNameEditText;
	private EditText mLoginPasswordEditText;
	private Button mLoginConfirmButton;
	private EditText mHost;

	private ProgressBar mLoginProgressBar;
	private RelativeLayout mLoginProgressBarLayout;
	/**
	 * Device id read from the system settings in onCreate and passed to every performLogin call
	 * made by login().
	 */
	private String devicetoken;
	// true while the progress overlay is shown
	private boolean showZhezhaoceng;

	private boolean mInitilized;

	private Button mRegisterButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ManagerFactory.managerFactory().setTaskActivity(getClass());
		setContentView(R.layout.loginactivity);
		devicetoken = Settings.System.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		mLoginNameEditText = (EditText) findViewById(R.id.login_name_text_edit);
		mLoginPasswordEditText = (EditText) findViewById(R.id.login_password_text_edit);
		mLoginConfirmButton = (Button) findViewById(R.id.login_confirm_button);

		mRegisterButton = (Button) findViewById(R.id.register_button);

		mHost = (EditText) findViewById(R.id.host);
		// Prefills the editable host with the built-in backend host plus a trailing slash; login()
		// later stores whatever text this field holds at that moment.
		mHost.setText(WebURLConstans.BACKEND_SERVICE_HOST + "/");

		mLoginPasswordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The keyboard's Done action on the password field submits the same way as
						// the confirm button; returning false leaves the keyboard's default
						// handling in place.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							login();
						}
						return false;
					}
				});

		ViewUtil.setViewFocus(mLoginNameEditText, true);

		mLoginProgressBarLayout = (RelativeLayout) findViewById(R.id.login_progress_bar_layout);
		mLoginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);

		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		// Refills the last stored login name when the account manager has one, so usually only the
		// password needs typing.
		if (accountManager.getLoginName() != null) {
			mLoginNameEditText.setText(accountManager.getLoginName());
		}

		mRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						WebActivity.class);
				intent.putExtra("weburl",
						"http://apps.courseportal.example/static/view/accountstu/register.html");
				startActivity(intent);
				MobclickAgent.onEvent(LoginActivity.this, "REGISTER");
			}

		});

		mLoginConfirmButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						login();
					}
				});

	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the activity. Overriding dispatchMessage means every message, whatever its what value,
	 * starts the course fetch. Both callbacks open MainActivity and finish this screen, so a
	 * failed course fetch does not keep the user out.
	 */
	private Handler mLoginHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			CourseManager courseManager = ManagerFactory.managerFactory()
					.courseManager();
			courseManager
					.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
						@Override
						public void onCoursesRequestSucceed(
								ArrayList<StoreCourse> courses) {
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}

						@Override
						public void onCoursesRequestFail(String errorMsg) {
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
					});

		}
	};

	/**
	 * Validates input and starts the login request. The overlay is shown before validation and
	 * hidden again on each early exit. An empty name or password therefore only shows a toast and
	 * leaves the form usable, and the name is checked first.
	 */
	private void login() {
		ViewUtil.setViewFocus(mLoginNameEditText, false);
		ViewUtil.setViewFocus(mLoginPasswordEditText, false);
		showProgressView();
		String loginName = mLoginNameEditText.getText().toString();
		String loginPassword = mLoginPasswordEditText.getText()
				.toString();
		if (loginName.equals("")) {
			Toast.makeText(this, "请输入用户名！", Toast.LENGTH_LONG).show();
			hideProgressView();
		} else if (loginPassword.equals("")) {
			Toast.makeText(this, "请输入密码！", Toast.LENGTH_LONG).show();
			hideProgressView();
		} else {
			ViewUtil.hideKeyBoard(LoginActivity.this);
			// The host field's text, including any edits, is handed to WebURLConstans before
			// performLogin is called.
			WebURLConstans.setHost(this, mHost.getText().toString());
			AccountManager accountManager = ManagerFactory
					.managerFactory().accountManager();

			// mAccount is inherited. An Account is created only when none exists; onLoginFail
			// resets it to null, and onResume reads it to refill the name field.
			if (mAccount == null) {
				mAccount = new Account();
			}

			accountManager.performLogin(loginName, loginPassword,
					devicetoken, "0",
					new AccountManager.AccountManagerCallback() {
						@Override
						public void onLoginSucceed() {
							// Success does not hide the overlay; it stays up until the handler
							// finishes this activity.
							mLoginHandler.sendEmptyMessage(0);
						}

						@Override
						public void onLoginFail(String message_error) {
							// Clearing mAccount means the next attempt builds a fresh Account, and
							// onResume will no longer refill the name from it.
							mAccount = null;
							hideProgressView();
							String message = message_error;
							// A null error message is treated as a connection problem and replaced
							// by the no-connection string resource.
							if (message == null) {
								message = getResources().getString(
										R.string.login_error_message_no_connection);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									LoginActivity.this);
							builder.setMessage(message);
							builder.setTitle(R.string.login_error_title);
							builder.setPositiveButton(
									R.string.dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											hideProgressView();
											dialog.dismiss();
										}
									});

							// Skips the dialog when the activity is already finishing, so no
							// window is attached to an activity that is going away.
							if (!isFinishing()) {
								AlertDialog dialog = builder.create();
								dialog.show();
							}

						}

						@Override
						public void onTagsSuccessed(Set<String> mTags) {

						}

						@Override
						public void onTagsFail(String errorMsg) {

						}
					});
		}
	}

	/**
	 * Calls ViewUtil.setViewFocus with true on both fields, the reverse of what login() does, then
	 * puts the cursor in the password field. hideProgressView always calls it, so each failed
	 * attempt returns the user to the password.
	 */
	private void setFocus() {
		ViewUtil.setViewFocus(mLoginPasswordEditText, true);
		ViewUtil.setViewFocus(mLoginNameEditText, true);
		mLoginPasswordEditText.requestFocus();
	}

	@Override
	public boolean isNetworkAvailable() {
		return super.isNetworkAvailable();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the inherited account holds a login name that passes StringUtil.valid, that name
		// replaces the field's text on return to this screen.
		if (mAccount != null) {
			String username = mAccount.getLoginName();
			if (StringUtil.valid(username)) {
				mLoginNameEditText.setText(username);
				ViewUtil.setViewFocus(mLoginPasswordEditText, true);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the overlay is up, back only hides it and the keyboard. The pending login callback
		// is not cancelled here, so a later success can still open MainActivity.
		if (showZhezhaoceng && keyCode == KeyEvent.KEYCODE_BACK) {
			hideProgressView();
			CommonUtils.hideSoftKeyboard(LoginActivity.this);
			return true;
		}
		// Otherwise back finishes this activity and then ends the whole process with
		// System.exit(0).
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonUtils.hideSoftKeyboard(LoginActivity.this);
			LoginActivity.this.finish();
			System.gc();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && mInitilized) {
			mInitilized = false;
		}
	}

	/**
	 * Sets the flag, drops any running fade, and fades in only if the layout is currently
	 * INVISIBLE. The views are made VISIBLE by the listener in onAnimationStart, not here.
	 */
	private void showProgressView() {
		showZhezhaoceng = true;
		mLoginProgressBarLayout.clearAnimation();
		if (mLoginProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			animation
					.setAnimationListener(new ProgressViewAnimationListener(true));
			mLoginProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * Mirrors showProgressView. It always restores focus and clears the flag, but fades out only
	 * if the layout is VISIBLE; the listener makes it INVISIBLE once the fade ends.
	 */
	private void hideProgressView() {
		setFocus();
		showZhezhaoceng = false;
		mLoginProgressBarLayout.clearAnimation();
		if (mLoginProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animation
					.setAnimationListener(new ProgressViewAnimationListener(false));
			mLoginProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * Opens the password-reset page in WebActivity with request code 10, which onActivityResult
	 * matches.
	 */
	public void forgetPassword(View view) {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra("splashscreen", R.drawable.splash);
		it.putExtra("weburl",
				"http://www.courseportal.example/mobile/resetpassbyphone.html");
		startActivityForResult(it, 10);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the result code must be 10, and data is then read without a
		// null check. Auto-login runs only when both extras are present; for example, a result
		// carrying only loginname changes nothing.
		if (requestCode == 10 && resultCode == 10) {
			String loginname = null;
			String password = null;
			if (data.hasExtra("loginname")) {
				loginname = data.getStringExtra("loginname");
			}
			if (data.hasExtra("password")) {
				password = data.getStringExtra("password");
			}
			if (loginname != null && password != null) {
				mLoginNameEditText.setText(loginname);
				mLoginPasswordEditText.setText(password);
				login();
			}
		}
	}

	/**
	 * One listener per fade. With mIsShow true, the views become VISIBLE as the fade-in starts;
	 * with false, they become INVISIBLE after the fade-out ends. Either way the overlay stays
	 * visible for the whole animation.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mLoginProgressBar.setVisibility(View.INVISIBLE);
				mLoginProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mLoginProgressBar.setVisibility(View.VISIBLE);
				mLoginProgressBarLayout.setVisibility(View.VISIBLE);
			}

		}
	}

}
