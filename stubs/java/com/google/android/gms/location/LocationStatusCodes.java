// Stand-in for Google Play Services' LocationStatusCodes (not served): the status codes of the geofence calls.
package com.google.android.gms.location;

public final class LocationStatusCodes {
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	public static final int GEOFENCE_NOT_AVAILABLE = 1000;
	public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
	public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

	private LocationStatusCodes() {
	}
}
