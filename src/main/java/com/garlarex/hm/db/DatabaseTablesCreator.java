/*
 * SQL fragments and the table name for the geofence camera table, joined into one CREATE statement
 * that HMSQLiteHelper runs on first creation.
 */
package com.garlarex.hm.db;

public class DatabaseTablesCreator {

	/**
	 * The trailing spaces let a table name be appended directly, as in DROP_TABLE +
	 * "table_geofence" giving "DROP TABLE IF EXISTS table_geofence".
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "; 
	public static final String DROP_TABLE  = "DROP TABLE IF EXISTS ";
	public static final String INNER_BRACKET  = "(";
	public static final String OUTTER_BRACKET  = ")";
	
	/**
	 * The statement built below declares 12 columns with mac as the primary key, in the same order
	 * as GeofenceDataSource.allColumns, so positional reads by index line up.
	 */
	public static final String TABLE_HM_GEOFENCE = "table_geofence";
	
	//@formatter:off
	public static final String CREATE_TABLE_HM_GEOFENCE = 
			CREATE_TABLE 
			+ TABLE_HM_GEOFENCE + INNER_BRACKET
			+ DatabaseFieldsCreator.KEY_MAC + " TEXT PRIMARY KEY," 
			+ DatabaseFieldsCreator.KEY_CAMERA_ID + " TEXT," 
			+ DatabaseFieldsCreator.KEY_CAMERA_NAME + " TEXT,"
			+ DatabaseFieldsCreator.KEY_PRIVACY + " INTEGER,"
			+ DatabaseFieldsCreator.KEY_RECORDING + " INTEGER,"
			+ DatabaseFieldsCreator.KEY_NOTIFY + " INTEGER,"
			+ DatabaseFieldsCreator.KEY_GEOFENCE + " INTEGER,"
			+ DatabaseFieldsCreator.KEY_LON + " DOUBLE,"
			+ DatabaseFieldsCreator.KEY_LAT + " DOUBLE,"
			+ DatabaseFieldsCreator.KEY_ACCOUNT + " TEXT,"
			+ DatabaseFieldsCreator.KEY_GEO_STATUS + " INTEGER,"
			+ DatabaseFieldsCreator.KEY_WIFISSID + " TEXT"
			+ OUTTER_BRACKET;
	//@formatter:on
}
