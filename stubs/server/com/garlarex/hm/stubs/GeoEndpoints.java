// Part of the vendor-server replacement (see VendorServer): a camera's location-based recording.
package com.garlarex.hm.stubs;

import java.util.Arrays;
import java.util.Map;

public class GeoEndpoints {

	static void register(VendorServer vendor) {
		// Stores the fence and recording state; the device (regId) that turned geofencing on owns it until it
		// turns it off, and another device gets Status 2 unless it overrides.
		vendor.on("/mobileApp/setGeoLocation.php", request -> {
			VendorServer.Account account = request.account;
			Map<String, String> camera = account == null ? null : account.camera(request.param("mac"));
			String geo = request.param("isGeolocation"), recording = request.param("isRecording");
			if (camera == null || !account.fields.get("userId").equals(request.param("userId"))
					|| !Arrays.asList("0", "1").contains(geo) || !Arrays.asList("0", "1").contains(recording))
				return VendorServer.object("Status", 0);
			String owner = "geoDevice." + camera.get("mac");
			String ownerName = "geoDeviceName." + camera.get("mac");
			if (account.fields.containsKey(owner) && !account.fields.get(owner).equals(request.param("regId"))
					&& !"1".equals(request.param("override")))
				return VendorServer.object("Status", 2, "deviceName", String.valueOf(account.fields.get(ownerName)));
			try {
				double latitude = Double.parseDouble(request.param("latitude"));
				double longitude = Double.parseDouble(request.param("longitude"));
				if (geo.equals("1")) {
					camera.put("latitude", String.valueOf(latitude));
					camera.put("longitude", String.valueOf(longitude));
				}
			} catch (NullPointerException | NumberFormatException e) {
				return VendorServer.object("Status", 0);
			}
			// stopping a camera that has no fence changes nothing (the app's first launch stops them all)
			if (geo.equals("1") || camera.get("isGeoLocation").equals("1"))
				camera.put("recording", recording);
			camera.put("isGeoLocation", geo);
			if (geo.equals("1")) {
				account.fields.put(owner, String.valueOf(request.param("regId")));
				account.fields.put(ownerName, String.valueOf(request.param("deviceName")));
			} else {
				account.fields.remove(owner);
				account.fields.remove(ownerName);
			}
			return VendorServer.object("Status", 1);
		});
	}
}
