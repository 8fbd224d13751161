package com.syrarel.leiapp.util;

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

	/**
	 * Full URL patterns for String.format; every placeholder is %s because callers pass ints and
	 * Strings. They take BACKEND_SERVICE_HOST as it is when this class is first used.
	 */
	public static class HomeWorkConstsKey {
		// classID, userID
		public static String HOMEWORK_LIST_REQUEST_URL = BACKEND_SERVICE_HOST + "/homework/list/%s/%s";
		// homeworkID, userID
		public static String HOMEWORK_REQUEST_URL = BACKEND_SERVICE_HOST + "/homework/detail/%s/%s";
		// POST body userID=&classID=&homeworkID=&content=&filePath=
		public static String HOMEWORK_SUBMIT = BACKEND_SERVICE_HOST + "/homework/submit";
		// homeworkID, userID
		public static String HOMEWORK_BACK = BACKEND_SERVICE_HOST + "/homework/back/%s/%s";
		// classID
		public static String RESOURCE_LIST_REQUEST_URL = BACKEND_SERVICE_HOST + "/resource/list/%s";
		// classID, resourceID
		public static String RESOURCE_REQUEST_URL = BACKEND_SERVICE_HOST + "/resource/detail/%s/%s";
		// classID, userID, orgID
		public static String EXAM_LIST_REQUEST_URL = BACKEND_SERVICE_HOST + "/exam/list/%s/%s/%s";
		// examID, userID, classID
		public static String EXAM_REQUEST_URL = BACKEND_SERVICE_HOST + "/exam/detail/%s/%s/%s";
	}
}
