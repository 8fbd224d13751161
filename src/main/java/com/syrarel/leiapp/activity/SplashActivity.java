/*
 * Launch screen that routes the user to the tutorial, the login screen or the main screen.
 * onCreate goes full screen, reads ANDROID_ID as the device token, and updates app data when the
 * stored DB version is 0 or older than the current one. Each time the window gains focus, a first
 * run or a changed start code opens the tutorial; otherwise message 0 runs the account check in
 * mCheckAccountHandler. With a saved token, a 5-second timer posts message 1 while a background
 * login posts message 2 to fetch stored courses. Message 1 leaves the screen, and mLogin decides
 * whether it goes to the main screen or back to login.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.StringUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 闪屏
 * 
 * 
 */
/**
 * Splash Activity for App
 * 
 * 
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Saved under "startcode"; any other stored value makes the tutorial show again.
	 */
	public static final int STARTCODE = 6;
	private boolean mLogin;
	private Timer mTimer;
	private String devicetoken;

	/**
	 * Message 0 checks the saved account, 1 means the timer has expired, and 2 means the login
	 * succeeded.
	 */
	private Handler mCheckAccountHandler = new Handler() {
		public void handleMessage(final Message msg) {
			final AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
			if (msg.what == 0) {
				String userName = accountManager.getLoginName();
				String password = accountManager.getPassWord();
				String accountToken = accountManager.getAccount().getToken();
				if (!StringUtil.valid(accountToken)) {
					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					cancelTimer();
					mTimer = new Timer();
					// The timer thread cannot touch the UI, so it posts message 1 after 5000 ms.
					// mLogin is set to true before the login starts, so unless onLoginFail cancels
					// the timer first, message 1 opens the main screen.
					mTimer.schedule(new TimerTask() {
						public void run() {
							mCheckAccountHandler.sendEmptyMessage(1);
						}
					}, 5000L);
					mLogin = true;

					// When offline, no login is attempted and the timer still leads to the main
					// screen.
					if (isNetworkAvailable()) {
						accountManager.performLogin(userName, password, devicetoken, "0", new AccountManager.AccountManagerCallback() {
							@Override
							public void onLoginSucceed() {
								mCheckAccountHandler.sendEmptyMessage(2);
							}

							@Override
							public void onTagsSuccessed(Set<String> arg0) {

							}

							@Override
							public void onLoginFail(String errorInfo) {

								// Cancels the timer so message 1 cannot open a second screen. Both
								// branches go to login; a non-null error is shown as a toast
								// first.
								cancelTimer();
								if (errorInfo == null) {
									Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
									SplashActivity.this.startActivity(intent);
									finish();
								} else {
									showMsg(errorInfo, Toast.LENGTH_SHORT);
									Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
									SplashActivity.this.startActivity(intent);
									finish();
								}
							}

							@Override
							public void onTagsFail(String arg0) {

							}
						});
					} else {
						mLogin = true;
					}
				}
			} else if (msg.what == 1) {
				cancelTimer();
				if (mLogin) {
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					SplashActivity.this.startActivity(intent);
					finish();
				} else {
					accountManager.cancel();
					showMsg("登录超时，请重新登录！", Toast.LENGTH_SHORT);
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));

					finish();
				}
			} else if (msg.what == 2) {
				CourseManager courseManager = ManagerFactory.managerFactory().courseManager();

				// Both outcomes set mLogin to true; leaving the screen is still left to the timer.
				courseManager.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

					@Override
					public void onCoursesRequestSucceed(ArrayList<StoreCourse> storeCourses) {
						mLogin = true;
					}

					@Override
					public void onCoursesRequestFail(String arg0) {
						mLogin = true;
					}
				});
			}
		}
	};

	/**
	 * 加载启动页，判断当前数据库版本与旧数据库版本是否一致，如果不一致或者旧数据库版本为空，
	 * 则更新应用数据并保存当前数据库版本。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashactivity);

		devicetoken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedPreferences pref;
		try {
			pref = LEIApplication.getInstance().getSharedPreferences("db_shared_preference", MODE_PRIVATE);
			int dbVersionCode = LEIApplication.DBVERSION;
			int oldVersionCode = pref.getInt("DBVersion", 0);
			/* 如果不一致或者旧数据库版本为空（即第一次安装），则更新应用数据 */
			if (oldVersionCode == 0 || dbVersionCode > oldVersionCode) {
				String userId = ManagerFactory.managerFactory().accountManager().getUserId() + "";
				if (StringUtil.valid(userId)) {
					ManagerFactory.managerFactory().updateApp();
				}

				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("DBVersion", dbVersionCode);
				edit.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		cancelTimer();
		// Drops queued messages so a pending timer message cannot start a screen after the
		// activity is destroyed.
		mCheckAccountHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus gain, including the return from the tutorial, which is when the
		// account check starts.
		if (hasFocus) {

			SharedPreferences preferences = getSharedPreferences("BankAppSharedPreference", MODE_PRIVATE);
			String aString = preferences.getString("BankAppSharedPreferenceKeyTurorialVersion2.0.3", null);
			int startcode = preferences.getInt("startcode", -1);

			if (aString == null || startcode != STARTCODE) {
				preferences.edit().putInt("startcode", STARTCODE).commit();
				preferences.edit().putString("BankAppSharedPreferenceKeyTurorialVersion2.0.3", "6").commit();
				preferences.edit().commit();
				Intent intent = new Intent(SplashActivity.this, TutorialActivity.class);
				intent.putExtra("TutorialActivitySplashBool", true);
				startActivity(intent);

			} else {
				// Removes any queued message 0 first so repeated focus gains do not queue
				// duplicate account checks.
				mCheckAccountHandler.removeMessages(0);
				mCheckAccountHandler.sendEmptyMessage(0);
			}
		}
	}

	public boolean isNetworkAvailable() {
		return super.isNetworkAvailable();
	}

	private void cancelTimer() {
		// Cancels and clears the timer so a new one can be scheduled without the old one also
		// firing.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
