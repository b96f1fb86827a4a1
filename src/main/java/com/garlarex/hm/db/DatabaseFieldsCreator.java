/*
 * Column names for the geofence camera table, used by DatabaseTablesCreator to build its CREATE
 * statement and by GeofenceDataSource for values, projections and where clauses.
 */
package com.garlarex.hm.db;

public class DatabaseFieldsCreator {
	
	/**
	 * Primary key column; every lookup in GeofenceDataSource matches on it.
	 */
	public static String KEY_MAC = "mac";
	public static String KEY_CAMERA_ID = "cameraId";
	public static String KEY_CAMERA_NAME = "camera_name";
	public static String KEY_PRIVACY = "privacy";
	public static String KEY_RECORDING = "recording";
	public static String KEY_NOTIFY = "enableNotification";
	public static String KEY_GEOFENCE = "isGeoLocation";
	public static String KEY_LON = "longitude";
	public static String KEY_LAT = "latitude";
	public static String KEY_ACCOUNT = "account";
	public static String KEY_GEO_STATUS = "geoStatus";
	/**
	 * Twelfth column, read at index 11 by cursorToCamera.
	 */
	public static String KEY_WIFISSID = "WifiSSID"; 
}
