// Stand-in for the xUtils 2 library: one row of a raw query, its values as strings keyed by the
// column names the cursor reports.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

public class DbModel {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void add(String name, String value) {
		values.put(name, value);
	}

	public String getString(String name) {
		return values.get(name);
	}

	public int getInt(String name) {
		return Integer.valueOf(values.get(name));
	}
}
