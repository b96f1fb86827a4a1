package com.garlarex.hm.utils;

import com.garlarex.hm.utils.json.Camera;

/**
 * Told when the geofence button of a camera is clicked.
 * status - 0 : invalid, 1 : start or stop, 2 : free version, 3 : no recording
 */
public interface GeoLocationListener {

	public void geoLocationClick(int status, boolean isEnable, Camera camera);
}
