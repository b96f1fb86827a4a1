// Part of the Google Play Services stand-in (not served): the Geofence value built by Geofence.Builder.
package com.google.android.gms.location;

final class StandInGeofence implements Geofence {
	final String requestId;
	final int transitionTypes;
	final double latitude;
	final double longitude;
	final float radius;
	final long expirationDuration;

	StandInGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expirationDuration) {
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationDuration = expirationDuration;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "Geofence[" + requestId + " transitions=" + transitionTypes + " " + latitude + "," + longitude + " r=" + radius + "m expires=" + expirationDuration + "]";
	}
}
