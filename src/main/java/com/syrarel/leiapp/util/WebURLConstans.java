package com.syrarel.leiapp.util;

import android.content.Context;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.loader.BaseLoader;

/**
 * Server addresses. The hosts are not final: the login screen's host field sets them at run time
 * (no trailing slash). A static final literal would be inlined into callers at compile time.
 */
public class WebURLConstans {

	public static String BACKEND_SERVICE_HOST = "http://apps.courseportal.example";

	/**
	 * Host of the question-bank training service (/lei/user/autoTraining.do).
	 */
	public static String LEI_HOST = "http://apps.courseportal.example";

	private static final String PREFS = "BankAppSharedPreference", KEY_HOST = "BankAppSharedPreferenceKeyHost";

	static {
		Context context = LEIApplication.getInstance();
		if (context != null)
			setHosts(context.getSharedPreferences(PREFS, 0).getString(KEY_HOST, BACKEND_SERVICE_HOST));
	}

	/**
	 * The host that the login screen's host field gives: every request goes there from now on,
	 * and later starts keep it.
	 */
	public static void setHost(Context context, String host) {
		context.getSharedPreferences(PREFS, 0).edit().putString(KEY_HOST, host).commit();
		setHosts(host);
	}

	private static void setHosts(String host) {
		host = host.trim().replaceAll("/+$", "");
		BACKEND_SERVICE_HOST = LEI_HOST = BaseLoader.BACKEND_SERVICE_HOST = host;
		HomeWorkConstsKey.build();
	}

	/**
	 * Full URL patterns for String.format; every placeholder is %s because callers pass ints and
	 * Strings. They are built from BACKEND_SERVICE_HOST, again whenever the host is set.
	 */
	public static class HomeWorkConstsKey {
		static {
			build();
		}

		// classID, userID
		public static String HOMEWORK_LIST_REQUEST_URL;
		// homeworkID, userID
		public static String HOMEWORK_REQUEST_URL;
		// POST body userID=&classID=&homeworkID=&content=&filePath=
		public static String HOMEWORK_SUBMIT;
		// homeworkID, userID
		public static String HOMEWORK_BACK;

		static void build() {
			HOMEWORK_LIST_REQUEST_URL = BACKEND_SERVICE_HOST + "/homework/list/%s/%s";
			HOMEWORK_REQUEST_URL = BACKEND_SERVICE_HOST + "/homework/detail/%s/%s";
			HOMEWORK_SUBMIT = BACKEND_SERVICE_HOST + "/homework/submit";
			HOMEWORK_BACK = BACKEND_SERVICE_HOST + "/homework/back/%s/%s";
		}
	}
}

