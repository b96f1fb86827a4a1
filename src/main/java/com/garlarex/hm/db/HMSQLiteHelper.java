/*
 * Opens the database and manages its schema for the geofence table, creating the table on first
 * use and dropping and recreating it when the version changes.
 */
package com.garlarex.hm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class HMSQLiteHelper extends SQLiteOpenHelper {

	private static final String LOG = HMSQLiteHelper.class.getSimpleName();
	
	/**
	 * Raising this makes onUpgrade drop the table, which loses every stored row.
	 */
	private static final int DATABASE_VERISON = 1;
	private static final String DATABASE_NAME = "hm_db";

	public HMSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERISON);
	}

	/**
	 * The name and version arguments are ignored; this constructor always opens hm_db at
	 * DATABASE_VERISON.
	 */
	public HMSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERISON);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DatabaseTablesCreator.CREATE_TABLE_HM_GEOFENCE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG, 
				"new database change from version: " 
				+ oldVersion 
				+ " to: " 
				+ newVersion 
				+ " on, " 
				+ (new Date()).toString());
			
		db.execSQL(DatabaseTablesCreator.DROP_TABLE 
				+ DatabaseTablesCreator.TABLE_HM_GEOFENCE);
		onCreate(db);
	}
	
	/**
	 * Removes every row but keeps the table itself.
	 */
	public void deleteAllRowData(SQLiteDatabase database){
		database.delete(DatabaseTablesCreator.TABLE_HM_GEOFENCE, null, null);
	}
}
