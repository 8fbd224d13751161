package com.syrarel.leiapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
	private static final String DAY_FORMAT = "yyyy-MM-dd";

	private static String format(String pattern, Date date) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * A course limit: expired once the current time is strictly after it, so the limit instant
	 * itself is still valid. A course without a limit counts as expired.
	 */
	public static boolean isExpire(Date limit) {
		return limit == null || System.currentTimeMillis() > limit.getTime();
	}

	/**
	 * A deadline (homework end date): passed once the current time is strictly after it. No
	 * deadline never passes.
	 */
	public static boolean isExpired(Date end) {
		return end != null && System.currentTimeMillis() > end.getTime();
	}

	/**
	 * Accepts epoch milliseconds, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when it is none of
	 * them.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.matches("-?\\d+")) {
			return new Date(Long.parseLong(text));
		}
		for (String pattern : new String[] { LONG_FORMAT, DAY_FORMAT }) {
			try {
				return new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public static Date parseLong(String text) {
		return parse(text);
	}

	public static String parseDateLong(long time, String pattern) {
		return format(pattern, new Date(time));
	}

	public static String formatDate(long time) {
		return format(MINUTE_FORMAT, new Date(time));
	}

	public static String formDate(Date date) {
		return format(MINUTE_FORMAT, date);
	}

	public static String toDateString(Date date) {
		return format(DAY_FORMAT, date);
	}

	public static String toDateString1(Date date) {
		return format(MINUTE_FORMAT, date);
	}

	public static String toSimpleDateString(Date date) {
		return format(MINUTE_FORMAT, date);
	}

	public static String toLongDateString(Date date) {
		return format(LONG_FORMAT, date);
	}

	/**
	 * Only the time for a message of today, the date and time otherwise.
	 */
	public static String chatFormDate(Date date) {
		if (date != null && format(DAY_FORMAT, date).equals(format(DAY_FORMAT, new Date()))) {
			return format("HH:mm", date);
		}
		return format(MINUTE_FORMAT, date);
	}

	/**
	 * A time stamp for file names, to the millisecond, e.g. 20240131235959123.
	 */
	public static String getTempFileName() {
		return format("yyyyMMddHHmmssSSS", new Date());
	}
}
