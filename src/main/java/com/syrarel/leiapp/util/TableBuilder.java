/*
 * Builds a SQLite create-table statement from a class's instance fields by reflection, naming the
 * table after the class's simple name.
 */
package com.syrarel.leiapp.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TableBuilder {

	/**
	 * Lookup is by exact class, so only these boxed wrappers, String and Date get a column type
	 * from this map.
	 */
	public final static Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
	static {
		TYPES.put(Byte.class, "integer");
		TYPES.put(Long.class, "integer");
		TYPES.put(Integer.class, "integer");
		TYPES.put(Short.class, "integer");
		TYPES.put(Boolean.class, "integer");
		TYPES.put(String.class, "text");
		TYPES.put(Date.class, "timestamp");
	}

	/**
	 * Columns run id first, then the class's own non-static fields, then those of its direct
	 * superclass only. For example, class Note with String title and Long time gives "create table
	 * if not exists Note(id integer primary key autoincrement,title text,time integer)". Field
	 * order follows getDeclaredFields, which the JDK does not promise to be declaration order.
	 */
	private static String getCreateTableSql (Class<?> clazz) {
		Field[] fields = clazz.getDeclaredFields();
		StringBuffer sb = new StringBuffer("create table if not exists ");
		sb.append(clazz.getSimpleName());
		Class<?> c = clazz.getSuperclass();
		sb.append("(id integer primary key autoincrement");
		for (int i=0;i<fields.length;i++) {
			Field field = fields[i];
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Class<?> type = field.getType();
			sb.append(",");
			sb.append(field.getName()+" ");
			sb.append(TYPES.get(type));
		}
		if (!(c==Object.class)) {
			fields = c.getDeclaredFields();
			for (int i=0;i<fields.length;i++) {
				Field field = fields[i];
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				Class<?> type = field.getType();
				sb.append(",");
				sb.append(field.getName()+" ");
				sb.append(TYPES.get(type));
			}
		}
		sb.append(")");
		return sb.toString();
	}

	public static String getTableName(Class<?> clazz) {
		return clazz.getSimpleName();
	}

	public static String getCreateSql(Class<?> clazz) {
		return getCreateTableSql(clazz);
		
	}
	
}
