package com.garlarex.hm.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's last known location, and the place it names.
 */
public class LocationUtils {

	private LocationUtils() {
	}

	/** The newest last known location of the providers, or null. */
	public static Location getLastKnownLoaction(Context context, boolean enabledOnly) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(enabledOnly)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null
						&& (best == null || location.getTime() > best.getTime()))
					best = location;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return best;
	}

	public static String getLocality(Context context, Location location) {
		Address address = getAddress(context, location);
		return (address == null || address.getLocality() == null) ? ""
				: address.getLocality();
	}

	public static String getCountryName(Context context, Location location) {
		Address address = getAddress(context, location);
		return (address == null || address.getCountryName() == null) ? ""
				: address.getCountryName();
	}

	private static Address getAddress(Context context, Location location) {
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault())
					.getFromLocation(location.getLatitude(),
							location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty())
				return addresses.get(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
