/*
 * Reads and writes camera rows in the geofence table, using the mac column as the key for every
 * lookup. A row becomes ContentValues through getCameraContentValues and is turned back into a
 * Camera by cursorToCamera, which reads columns by position. open must set the database connection
 * before any query, and most methods first call exists to decide whether to insert, update or
 * return null.
 */
package com.garlarex.hm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garlarex.hm.utils.json.Camera;

import java.util.ArrayList;

/**
 * For handling SQL operations <br>
 * 
 */

public class GeofenceDataSource {

	private static final String LOG = GeofenceDataSource.class.getSimpleName();

	/**
	 * Null until open() runs or addGeofenceCam(SQLiteDatabase, Camera) gets a non-null db; every
	 * query here goes through it.
	 */
	private SQLiteDatabase database;
	/**
	 * The no-argument constructor leaves this null, so such an instance needs a db passed to
	 * addGeofenceCam(SQLiteDatabase, Camera).
	 */
	private HMSQLiteHelper dbHelper;
	/**
	 * The order must match the indices 0 to 11 that cursorToCamera reads.
	 */
	private String[] allColumns = { DatabaseFieldsCreator.KEY_MAC,
			DatabaseFieldsCreator.KEY_CAMERA_ID,
			DatabaseFieldsCreator.KEY_CAMERA_NAME,
			DatabaseFieldsCreator.KEY_PRIVACY,
			DatabaseFieldsCreator.KEY_RECORDING,
			DatabaseFieldsCreator.KEY_NOTIFY,
			DatabaseFieldsCreator.KEY_GEOFENCE,
			DatabaseFieldsCreator.KEY_LON, DatabaseFieldsCreator.KEY_LAT,
			DatabaseFieldsCreator.KEY_ACCOUNT,
			DatabaseFieldsCreator.KEY_GEO_STATUS,
			DatabaseFieldsCreator.KEY_WIFISSID};

	public GeofenceDataSource() {
	}

	public GeofenceDataSource(Context context) {
		dbHelper = new HMSQLiteHelper(context);
	}

	public void open() throws SQLException {
		this.database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Sets all 12 columns, mac included, so an update rewrites the whole row.
	 */
	public ContentValues getCameraContentValues(Camera cam) {
		ContentValues values = new ContentValues();
		values.put(DatabaseFieldsCreator.KEY_MAC, cam.getMac());
		values.put(DatabaseFieldsCreator.KEY_CAMERA_ID, cam.getCameraid());
		values.put(DatabaseFieldsCreator.KEY_CAMERA_NAME, cam.getCameraName());
		values.put(DatabaseFieldsCreator.KEY_PRIVACY, cam.getPrivacy());
		values.put(DatabaseFieldsCreator.KEY_RECORDING, cam.getRecording());
		values.put(DatabaseFieldsCreator.KEY_NOTIFY,
				cam.getEnableNotification());
		values.put(DatabaseFieldsCreator.KEY_GEOFENCE, cam.isGeoLocation());
		values.put(DatabaseFieldsCreator.KEY_LON, cam.getLongitude());
		values.put(DatabaseFieldsCreator.KEY_LAT, cam.getLatitude());
		values.put(DatabaseFieldsCreator.KEY_ACCOUNT, cam.getAccount());
		values.put(DatabaseFieldsCreator.KEY_GEO_STATUS, cam.getGeoIn());
		values.put(DatabaseFieldsCreator.KEY_WIFISSID, cam.getGeoWifiSSID());
		return values;
	}

	/**
	 * A non-null db replaces the stored connection for this and all later calls; a null db keeps
	 * the current one.
	 */
	public Camera addGeofenceCam(SQLiteDatabase db, Camera cam) {

		if (db != null)
			this.database = db;
		cam = addGeofenceCam(cam);

		return cam;
	}

	/**
	 * Works as an upsert on mac. If the row already exists, it is updated and the given camera is
	 * returned as passed. If not, the new row is read back from the table.
	 */
	public Camera addGeofenceCam(Camera cam) {
		Camera newCam = cam;

		if (exists(cam.getMac())) {
			Log.d(LOG, "given geofence already exists id: " + cam.getMac());
			updateGeofenceCam(cam);
		} else {
			database.insert(
					DatabaseTablesCreator.TABLE_HM_GEOFENCE, null,
					getCameraContentValues(cam));

			// Reading the row back makes the returned Camera reflect the stored column values.
			Cursor newCurcor = database.query(
					DatabaseTablesCreator.TABLE_HM_GEOFENCE, allColumns,
					DatabaseFieldsCreator.KEY_MAC + " = ?",
					new String[] { String.valueOf(cam.getMac()) }, null, null, null);

			newCurcor.moveToFirst();
			newCam = cursorToCamera(newCurcor);
			newCurcor.close();
		}

		return newCam;
	}

	/**
	 * Reads by position, so the cursor must list its columns in allColumns order; getAllCamera's
	 * SELECT * relies on the table's own column order matching.
	 */
	public Camera cursorToCamera(Cursor cursor) {
		Camera cam = new Camera(cursor.getString(0), cursor.getString(1),
				cursor.getString(2), cursor.getInt(3), cursor.getInt(4),
				cursor.getInt(5), cursor.getInt(6), cursor.getDouble(7),
				cursor.getDouble(8), cursor.getString(9),
				cursor.getInt(10) ,cursor.getString(11));

		return cam;
	}

	public void updateGeofenceCam(Camera cam) {
		String whereClause = DatabaseFieldsCreator.KEY_MAC + " =?";
		String whereArgs[] = { String.valueOf(cam.getMac()) };
		// The result is the number of rows changed, which is 0 when no row has this mac.
		int code = database.update(DatabaseTablesCreator.TABLE_HM_GEOFENCE,
				getCameraContentValues(cam), whereClause, whereArgs);
		if (code > 0)
			Log.d(LOG, "camera data updated.");
		else
			Log.d(LOG, "camera data not updated");
	}

	/**
	 * String.valueOf turns a null mac into the text "null", so that text is what gets matched. A
	 * limit of 1 is enough because only presence matters.
	 */
	public boolean exists(String _mac) {
		String[] projection = { DatabaseFieldsCreator.KEY_MAC };
		String whereClause = DatabaseFieldsCreator.KEY_MAC + " =?";
		String whereArgs[] = { String.valueOf(_mac) };
		String limit = "1";

		Cursor cur = database.query(DatabaseTablesCreator.TABLE_HM_GEOFENCE,
				projection, whereClause, whereArgs, null, null, null, limit);

		boolean exists = (cur.getCount() > 0);
		cur.close();

		return exists;
	}

	/**
	 * Does nothing but log when no row has this mac.
	 */
	public void removeGeofenceCam(String mac) {
		if (!exists(mac)) {
			Log.d(LOG, "given geofence not exists id: " + mac);
		} else {

			database.delete(DatabaseTablesCreator.TABLE_HM_GEOFENCE,
					DatabaseFieldsCreator.KEY_MAC + " = ?",
					new String[] { String.valueOf(mac) });
		}
	}

	/**
	 * Changes only camera_name and leaves the other columns as they are.
	 */
	public void updateCameraName(String mac, String name) {
		if (!exists(mac)) {
			Log.d(LOG, "given geofence not exists for mac id: " + mac);
		} else {
			String whereClause = DatabaseFieldsCreator.KEY_MAC + " =?";
			String whereArgs[] = { String.valueOf(mac) };
			int code = database.update(DatabaseTablesCreator.TABLE_HM_GEOFENCE,
					getCameraNameContentValues(name), whereClause, whereArgs);
			if (code > 0)
				Log.d(LOG, "camera name updated.");
			else
				Log.d(LOG, "camera name not updated");
		}

	}

	public ContentValues getCameraNameContentValues(String name) {
		ContentValues values = new ContentValues();
		values.put(DatabaseFieldsCreator.KEY_CAMERA_NAME, name);

		return values;
	}

	/**
	 * Returns null when no row matches; otherwise loads the whole row and returns its name.
	 */
	public String getCameraName(String mac) {
		String cameraName = null;
		
		if (!exists(mac)) {
			Log.d(LOG, "given geofence not exists id: " + mac);
		} else {

			Cursor newCurcor = database.query(
					DatabaseTablesCreator.TABLE_HM_GEOFENCE, allColumns,
					DatabaseFieldsCreator.KEY_MAC + " = ?",
					new String[] { String.valueOf(mac) },
					null, null, null);

			newCurcor.moveToFirst();
			Camera newCam = cursorToCamera(newCurcor);
			newCurcor.close();
			
			cameraName = newCam.getCameraName();
		}
		
		return cameraName;
	}

	/**
	 * Returns null when no row matches.
	 */
	public Camera getCamera(String mac){
		Camera newCam = null;

		if (!exists(mac)) {
			Log.d(LOG, "given geofence not exists id: " + mac);
		} else {
			
			Cursor newCurcor = database.query(
					DatabaseTablesCreator.TABLE_HM_GEOFENCE, allColumns,
					DatabaseFieldsCreator.KEY_MAC + " = ?",
					new String[] { String.valueOf(mac) },
					null, null, null);

			newCurcor.moveToFirst();
			newCam = cursorToCamera(newCurcor);
			newCurcor.close();
		}

		return newCam;
	}
	
	/**
	 * Returns an empty list when the table has no rows, because moveToFirst is then false.
	 */
	public ArrayList<Camera> getAllCamera() {
		ArrayList<Camera> dump = new ArrayList<Camera>();
		String selectQuery = "SELECT * FROM "
				+ DatabaseTablesCreator.TABLE_HM_GEOFENCE;

		Cursor c = database.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				dump.add(cursorToCamera(c));
				c.moveToNext();
			}
		}

		c.close();
		return dump;
	}

}
