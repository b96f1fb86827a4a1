package com.garlarex.hm.geofence;

import android.content.Context;

import com.garlarex.hm.app.R;
import com.google.android.gms.location.LocationStatusCodes;

/**
 * Maps the error codes of Location Services to messages.
 */
public class LocationServiceErrorMessages {

	private LocationServiceErrorMessages() {
	}

	public static String getErrorString(Context context, int errorCode) {
		switch (errorCode) {

		case LocationStatusCodes.ERROR:
			return context.getString(R.string.geofence_error);

		case LocationStatusCodes.GEOFENCE_NOT_AVAILABLE:
			return context.getString(R.string.geofence_not_available);

		case LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
			return context.getString(R.string.geofence_to_many);

		case LocationStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
			return context.getString(R.string.geofence_to_many_pending_intent);

		default:
			return context.getString(R.string.geofence_error) + " (" + errorCode + ")";
		}
	}
}
