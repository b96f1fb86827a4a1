package com.garlarex.hm.geofence;

/**
 * Constants of the geofencing: the local broadcasts between the wrapper, the
 * transition service and {@link GeofenceReceiver}.
 */
public final class GeofenceUtils {

	// Intent actions
	public static final String ACTION_GEOFENCES_ADDED = "com.garlarex.hm.app.ACTION_GEOFENCES_ADDED";
	public static final String ACTION_GEOFENCES_REMOVED = "com.garlarex.hm.app.ACTION_GEOFENCES_DELETED";
	public static final String ACTION_GEOFENCE_ERROR = "com.garlarex.hm.app.ACTION_GEOFENCES_ERROR";
	public static final String ACTION_GEOFENCE_TRANSITION = "com.garlarex.hm.app.ACTION_GEOFENCE_TRANSITION";

	// The Intent category used by all Location Services sample apps
	public static final String CATEGORY_LOCATION_SERVICES = "com.garlarex.hm.app.CATEGORY_LOCATION_SERVICES";

	// Keys for extended data in Intents
	public static final String EXTRA_GEOFENCE_STATUS = "com.garlarex.hm.app.EXTRA_GEOFENCE_STATUS";
	public static final String EXTRA_GEOFENCE_STATUS_CODE = "com.garlarex.hm.app.EXTRA_GEOFENCE_STATUS_CODE";
	public static final String EXTRA_GEOFENCE_ID = "com.garlarex.hm.app.EXTRA_GEOFENCE_ID";

	// Used to join the ids of several geofences
	public static final CharSequence GEOFENCE_ID_DELIMITER = ",";

	private GeofenceUtils() {
	}
}
