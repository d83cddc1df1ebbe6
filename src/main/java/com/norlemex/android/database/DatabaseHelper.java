package com.norlemex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private Context context;
	
	public DatabaseHelper(Context context) {
		// The file name and schema version 1 are fixed here; raising the version makes
		// SQLiteOpenHelper call onUpgrade, which has no steps yet.
		this(context, "norlemexNew.db", null, 1);
	}
	
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	/**
	 * onCreate runs only when norlemexNew.db does not exist yet, so the old norlemex.db is removed at
	 * that moment and at no other time.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 升级删掉旧version的db
		this.context.deleteDatabase("norlemex.db");
		db.execSQL("CREATE TABLE user_info (_id Integer primary key autoincrement,username varchar(20),pass text,gesture text default(''),touchId integer default(0),keepUser integer default(0));");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
