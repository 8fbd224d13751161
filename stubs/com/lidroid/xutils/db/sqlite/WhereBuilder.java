// Stand-in for the xUtils 2 library: a WHERE clause of "column op ?" terms joined by AND, its values
// kept as bind arguments ("!=" is written "<>"; a null value gives IS NULL / IS NOT NULL; booleans
// bind as 1/0, dates as milliseconds).
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0)
			sql.append(" AND ");
		sql.append('"').append(column).append('"');
		if ("!=".equals(op))
			op = "<>";
		if (value == null)
			sql.append("=".equals(op) ? " IS NULL" : "<>".equals(op) ? " IS NOT NULL" : " " + op + " NULL");
		else {
			sql.append(' ').append(op).append(" ?");
			args.add(toArg(value));
		}
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	static String toArg(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		if (value instanceof Date)
			return String.valueOf(((Date) value).getTime());
		return value == null ? null : value.toString();
	}
}
