// Stand-in for the xUtils 2 library: an SQL statement with its bind arguments.
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {
	private final String sql;
	private final Object[] bindArgs;

	public SqlInfo(String sql, Object... bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs;
	}

	public String getSql() {
		return sql;
	}

	public String[] getBindArgsAsStrArray() {
		String[] args = new String[bindArgs.length];
		for (int i = 0; i < args.length; i++)
			args[i] = WhereBuilder.toArg(bindArgs[i]);
		return args;
	}
}
