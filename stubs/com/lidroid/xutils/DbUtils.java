// Stand-in for the xUtils 2 library's DbUtils: an ORM over android.database.sqlite.
// An entity class maps to the table named by @Table, else its class name with '.' -> '_'; its
// columns are its own and inherited fields that are neither static nor transient and have a
// storable type (numbers, boolean as 0/1, char and String as text, Date as milliseconds, byte[]),
// named after the field. The id is the @Id field (column from @Id.column, else the field name),
// else a field named "id" or "_id"; an int/long id (not @NoAutoIncrement) is INTEGER PRIMARY KEY AUTOINCREMENT and 0/null
// counts as unset. Values pass as bind arguments. On a table that doesn't exist yet, finds answer
// null (count 0) and updates/deletes do nothing. Every SQL failure is a DbException.
// Instances are shared per database name (within one Application instance).
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DbUtils {
	private static final HashMap<String, DbUtils> instances = new HashMap<String, DbUtils>();
	private static final HashMap<Class<?>, Entity> entities = new HashMap<Class<?>, Entity>();
	private final SQLiteDatabase db;
	private final Context app;

	private DbUtils(SQLiteDatabase db, Context app) {
		this.db = db;
		this.app = app;
	}

	public static synchronized DbUtils create(Context context, String dbName) {
		DbUtils dbUtils = instances.get(dbName);
		if (dbUtils == null || dbUtils.app != context.getApplicationContext()) {
			dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null), context.getApplicationContext());
			instances.put(dbName, dbUtils);
		}
		return dbUtils;
	}

	public static synchronized DbUtils create(Context context, String dbDir, String dbName) {
		DbUtils dbUtils = instances.get(dbName);
		if (dbUtils == null || dbUtils.app != context.getApplicationContext()) {
			new File(dbDir).mkdirs();
			dbUtils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(new File(dbDir, dbName), null), context.getApplicationContext());
			instances.put(dbName, dbUtils);
		}
		return dbUtils;
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		Entity e = entity(entityType);
		if (e.id == null)
			throw new DbException("no id field in " + entityType.getName());
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + e.quoted + " ( \"" + e.idColumn + "\" "
				+ (e.autoId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(e.id.getType()) + " PRIMARY KEY"));
		for (Field f : e.columns)
			sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
		execNonQuery(sql.append(" )").toString());
	}

	public void execNonQuery(String sql) throws DbException {
		try {
			db.execSQL(sql);
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	public void save(Object entity) throws DbException {
		insert(entity, false);
	}

	/**
	 * Each entity is saved on its own here, with no transaction, so a failure partway leaves the
	 * earlier rows saved. xUtils wraps saveAll in one transaction and rolls the whole list back.
	 */
	public void saveAll(List<?> entities) throws DbException {
		for (Object entity : entities)
			save(entity);
	}

	public void saveOrUpdate(Object entity) throws DbException {
		Entity e = entity(entity.getClass());
		if (!e.autoId)
			insert(entity, true);
		else if (isUnset(get(entity, e.id)))
			set(entity, e.id, insert(entity, false));
		else
			update(entity);
	}

	public void update(Object entity, String... columns) throws DbException {
		Entity e = entity(entity.getClass());
		Object id = e.id == null ? null : get(entity, e.id);
		if (isUnset(id))
			throw new DbException("the id of " + entity + " is not set");
		updateWhere(entity, "\"" + e.idColumn + "\" = ?", new String[] { arg(id) }, columns);
	}

	public void update(Object entity, WhereBuilder where, String... columns) throws DbException {
		updateWhere(entity, where == null ? null : where.getSql(), where == null ? null : where.getArgs(), columns);
	}

	/**
	 * As in saveAll, there is no transaction here, unlike xUtils. Entities before a failing one
	 * stay updated.
	 */
	public void updateAll(List<?> entities, String... columns) throws DbException {
		for (Object entity : entities)
			update(entity, columns);
	}

	public void delete(Object entity) throws DbException {
		Entity e = entity(entity.getClass());
		if (!tableExists(e))
			return;
		Object id = e.id == null ? null : get(entity, e.id);
		if (isUnset(id))
			throw new DbException("the id of " + entity + " is not set");
		deleteWhere(e, "\"" + e.idColumn + "\" = ?", new String[] { arg(id) });
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		Entity e = entity(entityType);
		if (tableExists(e))
			deleteWhere(e, where == null ? null : where.getSql(), where == null ? null : where.getArgs());
	}

	/**
	 * There is no transaction here either, unlike xUtils. Rows deleted before a failure stay
	 * deleted.
	 */
	public void deleteAll(List<?> entities) throws DbException {
		for (Object entity : entities)
			delete(entity);
	}

	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		Entity e = entity(entityType);
		if (e.id == null || !tableExists(e))
			return null;
		List<T> list = query(entityType, "SELECT * FROM " + e.quoted + " WHERE \"" + e.idColumn + "\" = ? LIMIT 1",
				new String[] { arg(idValue) });
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		Entity e = entity(selector.getEntityType());
		if (!tableExists(e))
			return null;
		List<T> list = (List<T>) query(selector.getEntityType(), select(e, selector, "*") + " LIMIT 1", args(selector));
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Entity e = entity(selector.getEntityType());
		return tableExists(e) ? (List<T>) query(selector.getEntityType(), select(e, selector, "*"), args(selector)) : null;
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public long count(Selector selector) throws DbException {
		Entity e = entity(selector.getEntityType());
		if (!tableExists(e))
			return 0;
		Cursor c = rawQuery(select(e, selector, "count(*)"), args(selector));
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
		List<DbModel> list = findDbModelAll(sqlInfo);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
		Cursor c = rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrArray());
		try {
			List<DbModel> list = new ArrayList<DbModel>();
			while (c.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++)
					model.add(c.getColumnName(i), c.getString(i));
				list.add(model);
			}
			return list;
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		} finally {
			c.close();
		}
	}

	private long insert(Object entity, boolean replace) throws DbException {
		Entity e = entity(entity.getClass());
		createTableIfNotExist(e.type);
		ContentValues values = values(entity, e, new String[0]);
		if (!e.autoId)
			put(values, e.idColumn, get(entity, e.id));
		try {
			return replace ? db.replaceOrThrow(e.quoted, null, values) : db.insertOrThrow(e.quoted, null, values);
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	private void updateWhere(Object entity, String where, String[] args, String[] columns) throws DbException {
		Entity e = entity(entity.getClass());
		if (!tableExists(e))
			return;
		try {
			db.update(e.quoted, values(entity, e, columns), where, args);
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	private void deleteWhere(Entity e, String where, String[] args) throws DbException {
		try {
			db.delete(e.quoted, where, args);
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	private ContentValues values(Object entity, Entity e, String[] columns) throws DbException {
		ContentValues values = new ContentValues();
		for (Field f : e.columns) {
			boolean wanted = columns.length == 0;
			for (String column : columns)
				wanted |= column.equals(f.getName());
			if (wanted)
				put(values, f.getName(), get(entity, f));
		}
		return values;
	}

	private static String select(Entity e, Selector selector, String what) {
		WhereBuilder where = selector.getWhereBuilder();
		return "SELECT " + what + " FROM " + e.quoted
				+ (where == null || where.getSql().length() == 0 ? "" : " WHERE " + where.getSql())
				+ (selector.getOrderBy() == null ? "" : " ORDER BY " + selector.getOrderBy());
	}

	private static String[] args(Selector selector) {
		return selector.getWhereBuilder() == null ? null : selector.getWhereBuilder().getArgs();
	}

	private Cursor rawQuery(String sql, String[] args) throws DbException {
		try {
			return db.rawQuery(sql, args);
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	private <T> List<T> query(Class<T> type, String sql, String[] args) throws DbException {
		Entity e = entity(type);
		Cursor c = rawQuery(sql, args);
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			List<T> list = new ArrayList<T>();
			while (c.moveToNext()) {
				T entity = constructor.newInstance();
				if (e.id != null)
					read(c, entity, e.id, e.idColumn);
				for (Field f : e.columns)
					read(c, entity, f, f.getName());
				list.add(entity);
			}
			return list;
		} catch (DbException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			c.close();
		}
	}

	private boolean tableExists(Entity e) throws DbException {
		Cursor c = rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { e.table });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	private static synchronized Entity entity(Class<?> type) {
		Entity e = entities.get(type);
		if (e == null) {
			e = new Entity(type);
			entities.put(type, e);
		}
		return e;
	}

	private static final class Entity {
		final Class<?> type;
		final String table, quoted;
		final List<Field> columns = new ArrayList<Field>();
		Field id;
		String idColumn;
		boolean autoId;

		Entity(Class<?> type) {
			this.type = type;
			Table t = type.getAnnotation(Table.class);
			table = t != null && t.name().length() > 0 ? t.name() : type.getName().replace('.', '_');
			quoted = '"' + table + '"';
			Field named = null;
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null
							|| !f.trySetAccessible())
						continue;
					if (id == null && f.getAnnotation(Id.class) != null)
						id = f;
					else if (named == null && (f.getName().equals("id") || f.getName().equals("_id")))
						named = f;
					columns.add(f);
				}
			if (id == null)
				id = named;
			if (id != null) {
				columns.remove(id);
				Id annotation = id.getAnnotation(Id.class);
				idColumn = annotation != null && annotation.column().length() > 0 ? annotation.column() : id.getName();
				Class<?> t2 = id.getType();
				autoId = (t2 == int.class || t2 == Integer.class || t2 == long.class || t2 == Long.class)
						&& id.getAnnotation(NoAutoIncrement.class) == null;
			}
		}
	}

	private static String sqlType(Class<?> t) {
		if (t == boolean.class || t == Boolean.class || t == byte.class || t == Byte.class || t == short.class
				|| t == Short.class || t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| Date.class.isAssignableFrom(t))
			return "INTEGER";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class)
			return "REAL";
		if (t == String.class || t == char.class || t == Character.class)
			return "TEXT";
		return t == byte[].class ? "BLOB" : null;
	}

	private static boolean isUnset(Object id) {
		return id == null || id instanceof Number && ((Number) id).longValue() == 0;
	}

	private static String arg(Object value) {
		return new SqlInfo("", value).getBindArgsAsStrArray()[0];
	}

	private static Object get(Object entity, Field f) throws DbException {
		try {
			return f.get(entity);
		} catch (IllegalAccessException ex) {
			throw new DbException(ex);
		}
	}

	private static void set(Object entity, Field f, Object value) throws DbException {
		try {
			Class<?> t = f.getType();
			if (value instanceof Long && (t == int.class || t == Integer.class))
				value = ((Long) value).intValue();
			f.set(entity, value);
		} catch (IllegalAccessException ex) {
			throw new DbException(ex);
		}
	}

	private static void put(ContentValues values, String name, Object v) {
		String column = '"' + name + '"';
		if (v == null)
			values.putNull(column);
		else if (v instanceof Boolean)
			values.put(column, (Boolean) v ? 1 : 0);
		else if (v instanceof Date)
			values.put(column, ((Date) v).getTime());
		else if (v instanceof byte[])
			values.put(column, (byte[]) v);
		else if (v instanceof Float || v instanceof Double)
			values.put(column, ((Number) v).doubleValue());
		else if (v instanceof Number)
			values.put(column, ((Number) v).longValue());
		else
			values.put(column, v.toString());
	}

	private static void read(Cursor c, Object entity, Field f, String column) throws DbException {
		int i = c.getColumnIndex(column);
		if (i < 0)
			return;
		Class<?> t = f.getType();
		Object v;
		if (c.isNull(i))
			v = null;
		else if (t == boolean.class || t == Boolean.class)
			v = c.getInt(i) == 1;
		else if (t == byte.class || t == Byte.class)
			v = (byte) c.getInt(i);
		else if (t == short.class || t == Short.class)
			v = c.getShort(i);
		else if (t == int.class || t == Integer.class)
			v = c.getInt(i);
		else if (t == long.class || t == Long.class)
			v = c.getLong(i);
		else if (t == float.class || t == Float.class)
			v = c.getFloat(i);
		else if (t == double.class || t == Double.class)
			v = c.getDouble(i);
		else if (t == char.class || t == Character.class)
			v = c.getString(i).length() > 0 ? c.getString(i).charAt(0) : null;
		else if (t == byte[].class)
			v = c.getBlob(i);
		else if (t == java.sql.Date.class)
			v = new java.sql.Date(c.getLong(i));
		else if (t == Date.class)
			v = new Date(c.getLong(i));
		else
			v = c.getString(i);
		if (v != null || !t.isPrimitive())
			set(entity, f, v);
	}
}
