/*
 * Forwards analytics events to the Umeng MobclickAgent. Callers set the intent action to
 * ACTION_MobclickAgent and put the event name under action, either inside a string map stored as
 * the map extra or as a plain string extra; other actions are ignored. The same handling runs
 * either on the IntentService worker thread through onHandleIntent or on the caller's own thread
 * through the static mob, which uses the application object as context. For speech-evaluator start
 * failures the error message is expanded before sending.
 */
package com.syrarel.leiapp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;

public class AppService extends IntentService {
	public static final String ACTION_MobclickAgent = "ACTION_MobclickAgent";
	public static final String MobclickAgent_KEY = "map";
	/**
	 * Maps network type names to short display labels; public and static, so it is filled once
	 * when the class loads.
	 */
	public static HashMap<String, String> netInfoMap = new HashMap<String, String>();
	static {
		// 网络类型名称
		netInfoMap.put("GPRS", "2G");
		netInfoMap.put("EDGE", "2G");
		netInfoMap.put("UMTS", "WCDMA 联通3G");
		netInfoMap.put("CDMA", "2G 电信");
		netInfoMap.put("EVDO_0", "3G");
		netInfoMap.put("EVDO_A", "3G");
		netInfoMap.put("1xRTT", "2G");
		netInfoMap.put("LTE", "4G");
		netInfoMap.put("GPRS", "2G");
	}

	public AppService(String name) {
		super(name);
	}

	public AppService() {
		super("AppService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		conMan.getActiveNetworkInfo();
		if (intent.getAction().equals(ACTION_MobclickAgent)) {
			if (intent.hasExtra(MobclickAgent_KEY)) {
				HashMap<String, String> map = (HashMap<String, String>) intent
						.getExtras().get(MobclickAgent_KEY);
				// The event name travels inside the map and is removed before sending, so it is
				// not reported as one of its own attributes.
				String event = map.get("action");
				map.remove("action");

				if ("SpeechEvaluator_EVENT_ID_START_FAIL".equals(event)) { // 语评启动失败
					String errMsg = map.get("errMsg");
					String errCode = map.get("errCode");
					// Rebuilds errMsg as four fields joined by |: a temp file name from DateUtil,
					// the error code, application info and the original message; a missing code or
					// message appears as the text null.
					errMsg = DateUtil.getTempFileName() + "|" + errCode + "|"
							+ LEIApplication.getInstance().getInfo() + "|"+ errMsg;
					map.put("errMsg", errMsg);
				} else if ("COURSE_PARSE_EXCEPTION".equals(event)) { // 课程解析异常


				}
				MobclickAgent.onEvent(this, event, map);
			} else {
				String event = intent.getStringExtra("action");
				MobclickAgent.onEvent(this, event);
			}
		}
	}

	/**
	 * Same handling as onHandleIntent, but it runs synchronously on the calling thread and needs
	 * no service start.
	 */
	public static void mob(Intent intent) {
		ConnectivityManager conMan = (ConnectivityManager) LEIApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		conMan.getActiveNetworkInfo();

		if (intent.getAction().equals(ACTION_MobclickAgent)) {
			if (intent.hasExtra(MobclickAgent_KEY)) {
				HashMap<String, String> map = (HashMap<String, String>) intent
						.getExtras().get(MobclickAgent_KEY);
				String event = map.get("action");
				map.remove("action");

				if ("SpeechEvaluator_EVENT_ID_START_FAIL".equals(event)) { // 语评启动失败
					String errMsg = map.get("errMsg");
					String errCode = map.get("errCode");
					errMsg = DateUtil.getTempFileName() + "|" + errCode + "|"
							+ LEIApplication.getInstance().getInfo() + "|"
							+ errMsg;
					map.put("errMsg", errMsg);

				} else if ("COURSE_PARSE_EXCEPTION".equals(event)) { // 课程解析异常

				}

				MobclickAgent
						.onEvent(LEIApplication.getInstance(), event, map);
			} else {
				String event = intent.getStringExtra("action");
				MobclickAgent.onEvent(LEIApplication.getInstance(), event);
			}
		}
	}

	/**
	 * Reads the locale from system settings and falls back to the JVM default when reading throws
	 * or yields no locale.
	 */
	private Locale locale() {
		Locale locale = null;
		try {
			Configuration configuration = new Configuration();
			Settings.System.getConfiguration(getContentResolver(),
					configuration);
			if (configuration != null) {
				locale = configuration.locale;
			}
		} catch (Exception e) {
			LogUtil.err("fail to read user config locale");
		}
		if (locale == null)
			locale = Locale.getDefault();
		return locale;
	}
}
