/*
 * Wraps one writable SQLite database, opened through DatabaseHelper, behind a process-wide
 * singleton and offers insert, delete, update, query and count helpers on it. Each helper catches
 * exceptions, logs them and returns 0 or null instead of throwing. queryObject maps the first row
 * of a query onto a new object by matching declared field names to column names and calling the
 * Cursor getter named after each field's type.
 */
package com.norlemex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlemex.android.util.NorlemexLog;

import java.lang.reflect.Field;

public class DatabaseManager<T> {

	private DatabaseHelper helper;
	private SQLiteDatabase database;

	private static DatabaseManager instance = null;
	
	private static String TAG = DatabaseManager.class.getSimpleName();

	/**
	 * Opens the database once, and the connection stays open for the singleton's lifetime.
	 */
	private DatabaseManager(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	@SuppressWarnings("rawtypes")
	public static final DatabaseManager getInstance(Context context) {
		// Only the first call's context is used; later calls return the existing instance whatever
		// context they pass, so only a first call with null throws.
		if (instance == null) {
			if (context == null) {
				throw new RuntimeException("Context is null.");
			}
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	/**
	 * 往数据库插入一条数据
	 * 
	 * @param table
	 *            表名
	 * @param values
	 *            values对象
	 */
	public long insert(String table, ContentValues values) {
		long insertKey = 0;
		try {
			// SQLiteDatabase.insert returns the new row id or -1 on failure, while a thrown
			// exception leaves 0.
			insertKey = database.insert(table, null, values);
		} catch (Exception e) {
			NorlemexLog.error(TAG, "操作数据库异常");
		}
		return insertKey;
	}

	/**
	 * 删除数据库中一条数据
	 * 
	 * @param table
	 *            表名
	 * @param whereClause
	 *            条件语句
	 * @param whereArgs
	 *            条件参数
	 */
	public long delete(String table, String whereClause, String[] whereArgs) {
		long deleteKey = 0;
		try {
			// Returns the number of deleted rows; an exception also gives 0, which reads the same
			// as no matching row.
			deleteKey = database.delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			NorlemexLog.error(TAG, "操作数据库异常");
		}
		return deleteKey;
	}

	/**
	 * 更新数据库中一条数据
	 * 
	 * @param table
	 *            表名
	 * @param values
	 *            values对象
	 * @param whereClause
	 *            条件语句
	 * @param whereArgs
	 *            条件参数
	 */
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		int updateKey = 0;
		try {
			updateKey = database.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			NorlemexLog.error(TAG, "操作数据库异常");
		}
		return updateKey;
	}

	/**
	 * The caller owns the returned cursor and must close it; null means the query threw.
	 */
	public Cursor query(String table, String[] columnNames, String whereClause,
			String[] whereArgs) {
		Cursor cursor = null;
		try {
			cursor = database.query(table, columnNames, whereClause, whereArgs,
					null, null, null, null);
		} catch (Exception e) {
			if(cursor != null) {
				cursor.close();
			}
			NorlemexLog.error(TAG, "操作数据库异常");
		}
		return cursor;
	}

	@SuppressWarnings("unchecked")
	public <T> T queryObject(Class<T> clazz, String table, String[] columnNames,
			String whereClause, String[] whereArgs) {
		Cursor cursor = null;
		T infoDto = null;
		try {
			cursor = database.query(table, columnNames, whereClause, whereArgs,
					null, null, null, null);
			
			// Only the first row is read, and with no rows the method returns null.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The class needs an accessible no-arg constructor, or the outer catch returns
				// null.
				infoDto = clazz.newInstance();
				Field[] filelds = clazz.getDeclaredFields();
				for (int i = 0; i < filelds.length; i++) {
					// 忽略访问权限检查
					filelds[i].setAccessible(true);
					// 字段类型的简单名，如String
					String type = filelds[i].getType().getSimpleName();
					// 字段名，与列名对应
					String fieldName = filelds[i].getName();
					Object value = null;
					for (int j = 0; j < cursor.getColumnCount(); j++) {
						if (cursor.getColumnName(j).equals(fieldName)) {
								// 用反射和Cursor类中对应的get()---->Cursor.getString()
							String methodName = "get" + Character.toUpperCase(type.charAt(0)) 
									+ type.substring(1);
							value = cursor.getClass().getMethod(methodName, int.class)
									.invoke(cursor, cursor.getColumnIndex(fieldName));
						}							
					}
					// A field with no matching column is set to null; on a primitive field that
					// throws IllegalArgumentException, which is printed and leaves the field at
					// its default value.
					try {
						// serialVersionUID is skipped because it is static final and cannot be
						// set.
						if(!filelds[i].getName().equals("serialVersionUID")){
							filelds[i].set(infoDto, value);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			NorlemexLog.error(TAG, "操作数据库异常 ！");
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return infoDto;
	}

	/**
	 * 查询记录条数
	 * 
	 * @param table
	 *            表名
	 * @param columnNames
	 *            以逗号分隔的字段名数组
	 * @param whereClause
	 *            where语句
	 * @param whereArgs
	 *            where中参数数组
	 * @return 记录条数
	 */
	public int count(String table, String[] columnNames, String whereClause,
			String[] whereArgs) {
		int recordCount = 0;
		Cursor cursor = query(table, columnNames, whereClause, whereArgs);
		if(cursor != null) {
			cursor.moveToFirst();
			// The count is the number of rows the query returned, and a failed query gives 0.
			recordCount = cursor.getCount();
			cursor.close();
		}
		return recordCount;
	}
}
