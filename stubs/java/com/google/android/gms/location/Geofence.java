// Stand-in for Google Play Services' Geofence and its Builder (not served): a plain value holding the request id, region and transitions.
package com.google.android.gms.location;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String mRequestId;
		private int mTransitionTypes;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		private boolean mRegionSet;
		private long mExpirationDuration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			mRegionSet = true;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
			return this;
		}

		public Geofence build() {
			if (mRequestId == null) {
				throw new IllegalArgumentException("Request ID not set.");
			}
			if (!mRegionSet) {
				throw new IllegalArgumentException("Geofence region not set.");
			}
			return new StandInGeofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius, mExpirationDuration);
		}
	}
}
