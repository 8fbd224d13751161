package com.syrarel.leiapp.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the table models built with TableBuilder. It declares no fields, since TableBuilder
 * turns the superclass's fields into columns too.
 */
public class BaseModel {

	/**
	 * Lists the subclass's instance fields, e.g. "RecordCount{key=k, courseID=3}".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getSimpleName()).append("{");
		for (Field field : getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			try {
				sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(field.getName()).append("=")
						.append(field.get(this));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.append("}").toString();
	}
}
