/*
 * Settings screen that binds its rows and two toggles to stored preferences and sub-screens, and
 * also handles font size, a manual update check and logout. onCreate loads each stored flag into
 * its toggle and writes every later change straight back. Row clicks go through onClick, which
 * switches on the view id. The font-size dialog and its confirm button share the field tempInt,
 * and setFontSize then refreshes the label from the stored value. checkUpdate shows a progress
 * dialog and posts message 0 to mUpgradeHandler, which compares the server's version code with the
 * installed one and builds either an update dialog or a "no update" dialog.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.EMCallBack;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.FeedsManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.PersonInfoActivity;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.util.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SettingView1 extends BaseActivity {

	private LinearLayout per_info;
	private LinearLayout pwd_change;
	private LinearLayout clean_course;
	private LinearLayout font_size;
	private ToggleButton toggle_download_wifi;
	private LinearLayout message_remind;
	private LinearLayout about_us;
	private ToggleButton toggle_wifi_syn;
	private Button quit;
	/**
	 * Font-size index picked in the dialog but not yet saved; onChooseFontSize seeds it with the
	 * stored value, and it is written to preferences only when confirm is pressed.
	 */
	private int tempInt = -1;
	/**
	 * Label on the font-size row; it must be found before setFontSize runs, because setFontSize
	 * writes into it.
	 */
	private TextView mFontSizeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.settingapp);
		mFontSizeTextView = (TextView) findViewById(R.id.textsize);
		setFontSize();
		ImageButton ib = (ImageButton) findViewById(R.id.ib_leftview);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_midtext)).setText("设置");

		per_info = (LinearLayout) findViewById(R.id.per_info);
		pwd_change = (LinearLayout) findViewById(R.id.pwd_change);
		clean_course = (LinearLayout) findViewById(R.id.clean_course);
		font_size = (LinearLayout) findViewById(R.id.font_size);
		// setChecked runs before the listener is attached, so loading the stored value does not
		// write it back.
		boolean b = this.getBooleanSharedPre("BankAppSharedPreferenceKeySettingWifi");
		toggle_download_wifi = (ToggleButton) findViewById(R.id.toggle_download_wifi);
		toggle_download_wifi.setChecked(b);
		toggle_download_wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBooleanSharedPre("BankAppSharedPreferenceKeySettingWifi", isChecked);
			}
		});
		/********* Wifi自动同步问题 **********/
		toggle_wifi_syn = (ToggleButton) findViewById(R.id.toggle_wifi_syn);
		// Same order as above: load the auto-sync flag first, then attach the listener.
		b = this.getBooleanSharedPre("AUTO_SYNC_ON_WIFI");
		toggle_wifi_syn.setChecked(b);
		toggle_wifi_syn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBooleanSharedPre("AUTO_SYNC_ON_WIFI", isChecked);
				if (isChecked) {
					// Turning sync on also broadcasts a sync request at once; turning it off only
					// stores the flag.
					sendBroadcast(new Intent("sync_studyrecord_action"));
				}
			}

		});
		message_remind = (LinearLayout) findViewById(R.id.message_remind);
		about_us = (LinearLayout) findViewById(R.id.about_us);
		quit = (Button) findViewById(R.id.quit);
		per_info.setOnClickListener(this);
		pwd_change.setOnClickListener(this);
		clean_course.setOnClickListener(this);
		font_size.setOnClickListener(this);
		// No case in onClick matches this id, so a click here only reaches super.onClick; the
		// state change itself is handled by the checked-change listener.
		toggle_wifi_syn.setOnClickListener(this);
		message_remind.setOnClickListener(this);
		about_us.setOnClickListener(this);
		quit.setOnClickListener(this);
	}

	@SuppressLint("ResourceAsColor")
	private void setFontSize() {
		// A stored -1 counts as "no choice yet" and falls back to 1 (medium). Indexes 0, 1 and 2
		// pick the small, medium and large labels; any other value leaves the label as it is.
		int i = this.getIntegerSharedPre("BankAppSharedPreferenceKeySettingFont");
		if (i == -1) {
			i = 1;
		}
		switch (i) {
			case 0:
				mFontSizeTextView.setText("小");
				// Only the smallest size also changes the label colour.
				mFontSizeTextView.setTextColor(getResources().getColor(R.color.color_666666));
				break;
			case 1:
				mFontSizeTextView.setText("中");
				break;
			case 2:
				mFontSizeTextView.setText("大");
				break;
			default:
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onChooseFontSize(View v) {
		final String BankAppSharedPreferenceKeySettingFont = "BankAppSharedPreferenceKeySettingFont";
		// Same -1 to 1 default as setFontSize, so the dialog preselects what the label shows.
		int i = this.getIntegerSharedPre(BankAppSharedPreferenceKeySettingFont);
		if (i == -1) {
			i = 1;
		}
		// start from the current size so confirming without a new choice keeps it
		tempInt = i;
		AlertDialog.Builder dialog;
		// Above Honeycomb the builder takes the holo light theme; on older levels it uses the
		// plain constructor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			dialog = new AlertDialog.Builder(this);
		}

		// i preselects the current item, and each tap stores the tapped index in tempInt. For
		// example, stored 2, tap 0, then confirm: preference 0 is saved and the label is set to
		// small.
		dialog.setTitle("设置字体大小").setSingleChoiceItems(R.array.fontsize, i, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				tempInt = whichButton;
			}
		}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saves the pending index; setFontSize then re-reads it from preferences instead
				// of using tempInt directly.
				putIntegerSharedPre(BankAppSharedPreferenceKeySettingFont, tempInt);
				setFontSize();
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			// Cancel saves nothing; the stale tempInt is re-seeded the next time the dialog opens.
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create().show();
	}

	public void faq(View v) {
		Intent intent = new Intent(SettingView1.this, WebViewMobileActivity.class);
		intent.putExtra("url", "http://help.example/?page_id=2283");
		intent.putExtra("about", "1");
		startActivity(intent);
	}

	/**
	 * The progress dialog shown here is hidden in both upgrade callbacks.
	 */
	public void checkUpdate(View v) {
		this.showProgressDialog();
		// what 0 marks a check the user asked for; the handler builds the "no update" dialog only
		// when what is 0.
		mUpgradeHandler.sendEmptyMessage(0);
	}

	Handler mUpgradeHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			final int what = msg.what;
			ManagerFactory.managerFactory().feedbackManager().requestUpgrade(new FeedsManager.FeedsUpgradeCallback() {
				@Override
				public void onUpgradeSucceed(final JSONObject versionMap) {
					hideProgressDialog();
					final int versionCode = JsonUtil.getInt(versionMap, "versionCode");
					final String versionDesc = JsonUtil.getString(versionMap, "Description");
					final String versionName = JsonUtil.getString(versionMap, "versionName");
					final String versionUrl = JsonUtil.getString(versionMap, "url");
					final boolean isForce;
					// Only 1 makes the update forced; any other value makes it optional.
					Integer IntForce = JsonUtil.getInt(versionMap, "isForce");
					if (IntForce == 1) {
						isForce = true;
					} else {
						isForce = false;
					}

					PackageInfo packageInfo = null;
					try {
						packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					int currentVersionCode = packageInfo.versionCode;

					// An update is offered only when the installed versionCode is strictly lower
					// than the server's. For example, installed 12 and server 13 gives the update
					// dialog; server 12 goes to the "no update" branch.
					if (packageInfo != null && currentVersionCode < versionCode) {
						Dialog updateDialog = CommonUtils.getDialog(SettingView1.this);

						TextView content_name = (TextView) updateDialog.findViewById(R.id.forward_name);
						content_name.setText("有新版本");
						TextView content_cancle = (TextView) updateDialog.findViewById(R.id.forward_cancel);
						content_cancle.setText("以后再说");

						// Copied into a final local so the click listeners below can capture it.
						final int pkVersionCode = packageInfo.versionCode;
						TextView content_content = (TextView) updateDialog.findViewById(R.id.content);
						content_content.setVisibility(View.VISIBLE);
						content_content.setText("" + versionDesc);
						// In forced mode the two-button row is hidden and a single update button
						// is shown, and the key listener consumes back-key events with repeat
						// count 0, so back cannot close the dialog.
						if (isForce) {
							updateDialog.findViewById(R.id.double_but).setVisibility(View.GONE);
							TextView iKnown = (TextView) updateDialog.findViewById(R.id.ikonwn);
							iKnown.setVisibility(View.VISIBLE);
							iKnown.setText("立即更新");
							iKnown.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Dismisses through CommonUtils.dialog, then passes the url,
									// apk file name, both version codes, name, description and
									// force flag to UpdateManager, which performs the update.
									CommonUtils.dialog.dismiss();
									UpdateManager um = new UpdateManager(SettingView1.this);
									um.setVersionCode(versionCode, pkVersionCode);
									um.putData("url", versionUrl);
									um.putData("name", "leiapp.apk");
									um.setVersionName(versionName);
									um.setVersionDesc(versionDesc);
									um.putData("isForce", "" + isForce);
									um.checkUpdate();
								}
							});
							updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
									if (arg1 == KeyEvent.KEYCODE_BACK && arg2.getRepeatCount() == 0) {
										return true; // disable back key
									}
									return false;
								}
							});// 监听按键
						}
						// The confirm button in the two-button row starts the same update; in
						// forced mode this row is hidden, so the single button above is the one
						// used.
						TextView content_confirm = (TextView) updateDialog.findViewById(R.id.forward_confirm);
						content_confirm.setText("立即更新");
						content_confirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CommonUtils.dialog.dismiss();
								UpdateManager um = new UpdateManager(SettingView1.this);
								um.setVersionCode(versionCode, pkVersionCode);
								um.putData("url", versionUrl);
								um.putData("name", "leiapp.apk");
								um.setVersionName(versionName);
								um.setVersionDesc(versionDesc);
								um.putData("isForce", "" + isForce);
								um.checkUpdate();
							}
						});
					} else if (packageInfo != null && packageInfo.versionCode >= versionCode) {
						// Skips building the dialog when the activity is already finishing.
						if (what == 0 && !isFinishing()) {
							Dialog noupdateDialog = CommonUtils.getDialog(SettingView1.this);
							TextView content_name = (TextView) noupdateDialog.findViewById(R.id.forward_name);
							content_name.setText(R.string.main_menu_option_upgrade_none_message);
							noupdateDialog.findViewById(R.id.double_but).setVisibility(View.GONE);
							TextView iKnown = (TextView) noupdateDialog.findViewById(R.id.ikonwn);
							iKnown.setVisibility(View.VISIBLE);
							iKnown.setText(R.string.dialog_ok);
							iKnown.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									CommonUtils.dialog.dismiss();
								}
							});
						}
					}
				}

				@Override
				public void onUpgradeFail(String error) {
					// On any failure the progress dialog is hidden and a toast asks the user to
					// check the network.
					hideProgressDialog();
					ToastUtil.showToast(SettingView1.this, "请检查网络!");
				}
			});
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {

		super.onClick(v);

		switch (v.getId()) {
			case R.id.per_info: {
				Intent intent = new Intent(SettingView1.this, PersonInfoActivity.class);
				// Opens the profile screen for the current account, with "who" set to "me".
				intent.putExtra("user", mAccount);
				intent.putExtra("who", "me");
				startActivity(intent);
			}
				break;
			case R.id.pwd_change: {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ChangePwdActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.clean_course: {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), DownloadsClearActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.font_size: // 字体大小
				onChooseFontSize(v);
				break;
			case R.id.message_remind: {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), SettingNotifyActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.about_us: {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
			}
				break;

			// Logout asks for confirmation first; only the confirm button starts the logout.
			case R.id.quit: {
				Dialog diyDialog = CommonUtils.getDialog(SettingView1.this);
				TextView content_name = (TextView) diyDialog.findViewById(R.id.forward_name);
				content_name.setText("是否退出登录?");
				TextView content_confirm = (TextView) diyDialog.findViewById(R.id.forward_confirm);
				content_confirm.setText("确定");
				content_confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						CommonUtils.dialog.dismiss();
						LEIApplication.getInstance().logout(new EMCallBack() {

							@Override
							public void onSuccess() {
								// The success work is posted to the UI thread because it starts an
								// activity and finishes the program.
								runOnUiThread(new Runnable() {
									public void run() {
										// Order: clear local login state, open the login screen,
										// then finish the program from this activity.
										ManagerFactory.managerFactory().performLogout();
										startActivity(new Intent(getBaseContext(), LoginActivity.class));
										LEIApplication.getInstance().finishProgram(SettingView1.this);
									}
								});
							}

							@Override
							public void onProgress(int arg0, String arg1) {
							}

							@Override
							public void onError(int error, String msg) {
								// On failure the error is logged and reported to analytics, and
								// the user stays on this screen.
								LogUtil.err("error:" + msg);
								MobclickAgent.reportError(SettingView1.this.getBaseContext(), new Exception("logout:error=" + error + ", msg=" + msg));
							}
						});
					}
				});
			}
				break;
		}
	}
}
