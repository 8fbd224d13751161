/*
 * Checks and rewrites strings for use as file names: validity testing, spotting Chinese
 * characters, and building or filtering name text.
 */
package com.syrarel.leiapp.util;

import com.syrarel.leiapp.manager.ManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public static boolean valid(String str) {
		// Trimmed text equal to "null" also counts as invalid, which catches values built by
		// concatenating a null.
		return str != null && !str.trim().equals("") && !str.trim().equals("null");
	}

	public static boolean containsChinese(String source) {
		String reg_charset = "([\u4E00-\u9FA5])";
		Pattern p = Pattern.compile(reg_charset);
		Matcher m = p.matcher(source);
		return m.find();
	}

	public static String getFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String userID = "" + ManagerFactory.managerFactory().accountManager().getUserId();
		return sdf.format(new Date()) + "_" + userID;
	}

	/**
	 * One matching character replaces the whole name with a timestamp and user-ID name, so one
	 * user's calls within the same second give the same result.
	 */
	public static String changeString(String source) {
		if (containsChinese(source)) {
			return getFileName();
		}
		return source;
	}

	public static String stringFilter(String str) {
		// Everything but ASCII letters, digits, underscore and hyphen is dropped: "a b.c-1"
		// becomes "abc-1".
		String regEx = "[^a-zA-Z0-9_-]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
}
