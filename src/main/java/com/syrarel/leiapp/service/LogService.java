/*
 * Records user log entries on a worker thread. The no-argument constructor copies the current
 * account's user ID, login name and user name when the service object is created. Action 1 reports
 * a LOGIN analytics event with the ID and user name and writes a login log entry; action 17 writes
 * the map passed in the map extra; any other action does nothing.
 */
package com.syrarel.leiapp.service;

import android.app.IntentService;
import android.content.Intent;

import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LogService extends IntentService {
	private int mUserID;
	private String mLoginName;
	private String mUserName;

	public LogService() {
		super("logservice");
        Account account = ManagerFactory.managerFactory().accountManager().getAccount();
		mUserID = account.getUserID();
		mLoginName = account.getLoginName();
		mUserName = account.getUser().getUserName();
	}

	public LogService(String name) {
		// Leaves the account fields at 0 and null.
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("1".equals(intent.getAction())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", "" + mUserID);
			map.put("userName", mUserName);
			MobclickAgent.onEvent(this, "LOGIN", map);
			Map<String, Object> logData = new HashMap<String, Object>();
			logData.put("operationType", 1);
			logData.put("operationContent", "用户登陆");
			// The entry is stamped with the time the intent is handled, not the time it was sent.
			logData.put("operationDate", Calendar.getInstance().getTime());
			LogUtil.writeLog(logData);
		} else if ("17".equals(intent.getAction())) {
			HashMap<String, Object> logData = (HashMap<String, Object>) intent
					.getSerializableExtra("map");
			LogUtil.writeLog(logData);
		}
	}
}
