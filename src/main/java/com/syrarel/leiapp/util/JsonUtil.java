package com.syrarel.leiapp.util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	// 获取 JSON 元素中的 字符串, 如果失败 返回空字符串
	public static String getString(JSONObject jsonObj, String key) {

		// A missing key and an unreadable value both give "", so callers cannot tell these apart
		// from a stored empty string.
		if (JsonUtil.exists(jsonObj, key)) {
			try {
				return jsonObj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	// 获取 JSON 元素中的 Date, 没有返回空对象
	public static Date getDate(JSONObject jsonObj, String key) {

		Date date = null;

		// Gives null when the key is missing, the value is blank, or the value is the literal text
		// "null".
		String dateStr = getString(jsonObj, key);
		if (StringUtil.valid(dateStr)) {
			date = DateUtil.parse(dateStr);
		}
		return date;
	}

	// 获取 JSON 元素中的 整形, 如果失败 返回-1
	public static Integer getInt(JSONObject jsonObj, String key) {
		// -1 doubles as the failure value, so a stored -1 looks the same as a missing key.
		return getInt(jsonObj, key, -1);
	}

	public static Integer getInt(JSONObject jsonObj, String key, int defaultValue) {
		if (JsonUtil.exists(jsonObj, key)) {

			try {
				return jsonObj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}

	// 获取 JSON 元素中的 长整形, 如果失败 返回-1
	public static Long getLong(JSONObject jsonObj, String key) {

		if (JsonUtil.exists(jsonObj, key)) {

			try {
				return jsonObj.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return -1l;
	}

	// 获取 JSON 元素中的 浮点, 如果失败 返回0
	public static Float getFloat(JSONObject jsonObj, String key) {

		if (JsonUtil.exists(jsonObj, key)) {

			try {
				// Narrowed from double, so values past about seven significant digits lose
				// precision.
				return (float) jsonObj.getDouble(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return 0f;
	}

	// 获取 JSON 元素中的 Boolean, 如果失败 返回false
	public static Boolean getBoolean(JSONObject jsonObj, String key) {

		if (JsonUtil.exists(jsonObj, key)) {

			try {
				return jsonObj.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	// 判断 字段 是否存在
	public static boolean exists(JSONObject jsonObj, String key) {

		return jsonObj.has(key);
	}
}
