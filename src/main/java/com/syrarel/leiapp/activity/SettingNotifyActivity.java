/*
 * Shows three switches whose starting state comes from stored booleans. Each switch defaults to
 * true when never saved, and every change is written straight back with commit. The notification
 * switch also rewrites one entry per topic in the notification preferences, each key made by
 * formatting the topic pattern with the current user id. It then shows or hides the sound and
 * vibration rows. The sound and vibration switches save only their own flag.
 */
package com.syrarel.leiapp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ApplicationSettings;
import com.syrarel.leiapp.util.NotificationSettings;
import com.syrarel.leiapp.view.GenericHeaderView;

/**
 * Message reminder settings, reached from the settings screen. The notification switch turns all
 * of the user's notification topics (NotificationSettings, keyed by user id) on or off in the
 * notification preferences, where the push tags are built from; sound and vibration are kept in
 * the application preferences, and their rows show only while notifications are on. Every switch
 * starts on.
 */
public class SettingNotifyActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Vibration key kept here rather than in ApplicationSettings, but stored in the same
	 * application preferences as the other two switches.
	 */
	private static final String SETTING_VIBRATE = "BankAppSharedPreferenceKeySettingVibrate";

	/**
	 * Topic keys are format patterns; onCheckedChanged fills in the user id for each.
	 */
	private static final String[] USER_NOTIFICATIONS = { NotificationSettings.COURSE_NOTIFICATION,
			NotificationSettings.STUDY_REMIND_NOTIFICATION, NotificationSettings.JOIN_EXIT_CLASS_NOTIFICATION,
			NotificationSettings.FEEDBACK_REPLY_NOTIFICATION, NotificationSettings.FORUM_NOTIFICATION,
			NotificationSettings.EXAM_NOTIFICATION, NotificationSettings.RESOURCE_NOTIFICATION,
			NotificationSettings.TEACHING_SCHEDULE_NOTIFICATION, NotificationSettings.WORK_NOTIFICATION };

	private SharedPreferences mSettings;

	private ToggleButton mNotificationToggle, mSoundToggle, mVibrateToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notify_layout);
		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle("消息提醒");
		headerView.showBackButton();

		mSettings = getSharedPreferences(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_NAME, MODE_PRIVATE);
		// showRows reads this toggle, so it has to be set up before showRows runs.
		mNotificationToggle = initToggle(R.id.notification_toggleButton,
				ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_SETTING_NOTIFICATION);
		mSoundToggle = initToggle(R.id.sound_toggleButton, ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_SETTING_VOICE);
		mVibrateToggle = initToggle(R.id.vibrate_toggleButton, SETTING_VIBRATE);
		showRows();
	}

	private ToggleButton initToggle(int id, String key) {
		ToggleButton toggle = (ToggleButton) findViewById(id);
		// The saved state is applied before the listener is attached, so restoring it does not
		// cause a write.
		toggle.setChecked(mSettings.getBoolean(key, true));
		toggle.setOnCheckedChangeListener(this);
		return toggle;
	}

	private void showRows() {
		int visibility = mNotificationToggle.isChecked() ? View.VISIBLE : View.GONE;
		findViewById(R.id.rl_switch_sound).setVisibility(visibility);
		findViewById(R.id.rl_switch_vibrate).setVisibility(visibility);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mNotificationToggle) {
			mSettings.edit().putBoolean(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_SETTING_NOTIFICATION, isChecked).commit();
			// The id is turned into text and passed to String.format for each pattern, so each
			// topic's key is tied to the user who is logged in now.
			String userId = "" + ManagerFactory.managerFactory().accountManager().getUserId();
			SharedPreferences.Editor editor = getSharedPreferences(
					NotificationSettings.SHARED_NOTIFICATION_PREFERNECE_NAME, MODE_PRIVATE).edit();
			for (String key : USER_NOTIFICATIONS) {
				editor.putBoolean(String.format(key, userId), isChecked);
			}
			// One commit covers all topics, after every key is put.
			editor.commit();
			// The rows follow the switch at once, without reopening the screen.
			showRows();
		} else if (buttonView == mSoundToggle) {
			mSettings.edit().putBoolean(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_SETTING_VOICE, isChecked).commit();
		} else if (buttonView == mVibrateToggle) {
			mSettings.edit().putBoolean(SETTING_VIBRATE, isChecked).commit();
		}
	}
}
