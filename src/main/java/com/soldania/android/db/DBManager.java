package com.soldania.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's phone-tuning store: one SQLite table per bean class named in DBBean, a column per
 * public String field. Conditions are maps of "column=" to value, joined with AND and passed as
 * parameters.
 */
public class DBManager extends SQLiteOpenHelper {
	private static DBManager instance;

	private DBManager(Context context) {
		super(context, "soldania_swiper.db", null, 1);
	}

	public static synchronized DBManager GetInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Iterator it = DBBean.needInitTables.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + e.getKey() + " (");
			boolean first = true;
			for (Field f : columns((String) e.getValue())) {
				sql.append(first ? "" : ", ").append(f.getName()).append(" TEXT");
				first = false;
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Makes sure the tables exist; no phone rows are known, so the SDK's defaults apply. */
	public void init() {
		onCreate(getWritableDatabase());
	}

	public List queryDBParameterList(Map<String, String> cons) {
		return queryBeanList(DBBean.TB_PHONE_PARAMETER, cons);
	}

	public List queryBeanList(String table, Map<String, String> cons) {
		List list = new ArrayList();
		String className = (String) DBBean.needInitTables.get(table);
		String[] args = args(cons);
		Cursor c = getReadableDatabase().query(table, null, where(cons), args, null, null, null);
		try {
			List<Field> fields = columns(className);
			while (c.moveToNext()) {
				Object bean = Class.forName(className).newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0) {
						f.set(bean, c.getString(i));
					}
				}
				list.add(bean);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public long insert(String table, Object bean) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(bean.getClass().getName())) {
				values.put(f.getName(), (String) f.get(bean));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return getWritableDatabase().insert(table, null, values);
	}

	public int del(String table, Map<String, String> cons) {
		return getWritableDatabase().delete(table, where(cons), args(cons));
	}

	private static String where(Map<String, String> cons) {
		if (cons == null || cons.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String key : cons.keySet()) {
			String column = key.replace("=", "").trim();
			if (!column.matches("[A-Za-z_]+")) {
				throw new IllegalArgumentException(key);
			}
			sb.append(sb.length() == 0 ? "" : " AND ").append(column).append("=?");
		}
		return sb.toString();
	}

	private static String[] args(Map<String, String> cons) {
		return cons == null || cons.isEmpty() ? null : cons.values().toArray(new String[0]);
	}

	private static List<Field> columns(String className) {
		List<Field> list = new ArrayList<Field>();
		try {
			for (Field f : Class.forName(className).getFields()) {
				if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
					list.add(f);
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}
}
