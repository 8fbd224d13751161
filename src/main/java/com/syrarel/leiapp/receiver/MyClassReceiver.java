/*
 * Routes three app-specific broadcast actions to the main screen's callback. A new-message action
 * refreshes the message count, and a class-detail action forwards the "index" extra. A
 * join/exit-class action logs in again with the stored credentials and reports success through
 * onJoinedClass. Intents with any other action are ignored, and the context and root view are only
 * stored.
 */
package com.syrarel.leiapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.activity.Main;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.util.Set;

public class MyClassReceiver extends BroadcastReceiver {
	Context mContext;
	View mRootView;
	Main.MainCallback mCallback; 

	public MyClassReceiver(Context mContext, View mRootView,
			Main.MainCallback callback) {
		this.mContext = mContext;
		this.mRootView = mRootView;
		this.mCallback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.syrarel.leiapp.action.myclassrecvmsg".equals(intent
				.getAction())) {
			mCallback.updateMainMsgCount();
		} else if ("com.syrarel.leiapp.action.classdetail".equals(intent
				.getAction())) {
			// A missing "index" extra gives -1, and that value is still passed to onSuccess.
			int position = intent.getIntExtra("index", -1);
			mCallback.onSuccess(position);
			
		} else if ("com.syrarel.leiapp.action.joinexitclass".equals(intent.getAction())) {
			SharedPreferences sharedPreferences = LEIApplication
					.getInstance()
					.getSharedPreferences("BankAppSharedPreference",
							Context.MODE_PRIVATE);
			// The relogin runs only when a user id has been saved. With none saved, this broadcast
			// has no effect.
			String userId = sharedPreferences.getString("BankAppSharedPreferenceKeyAccountUserId", null); 
			
			if (userId != null) {
				String loginName = sharedPreferences.getString("BankAppSharedPreferenceKeyAccountLoginName", null);
				String pwd = sharedPreferences.getString("BankAppSharedPreferenceKeyAccountPassword", null);
				String isMD5 = null;
				// A password of exactly 32 characters is sent with isMD5 "1", the length of an MD5
				// hex digest. Any other length leaves isMD5 null.
				if (pwd.length() == 32) {
					isMD5 = "1";
				}
				sharedPreferences.getString("BankAppSharedPreferenceKeyDeviceToken", null);
				// The device's ANDROID_ID setting is read and sent as the device token id for the
				// login.
				String deviceTokenId = Settings.System.getString(LEIApplication.getInstance()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				ManagerFactory.managerFactory().accountManager().performLogin(loginName, pwd, deviceTokenId , isMD5, new AccountManager.AccountManagerCallback() {
					
					@Override
					public void onTagsSuccessed(Set<String> mTags) {
					}
					
					@Override
					public void onTagsFail(String msg) {
					}
					
					@Override
					public void onLoginSucceed(String userName, String userId,
							String userGroupCode, String authCode) {
						// Only a successful login notifies the callback. The tag results and login
						// failure produce no callback.
						mCallback.onJoinedClass();
						
					}
					
					@Override
					public void onLoginFail(String error) {
					}
				});
			}
		} 
	}
}
