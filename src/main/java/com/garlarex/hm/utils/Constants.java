package com.garlarex.hm.utils;

public class Constants {

	/** This device's id for the server, set by AppPreferences.initPreferences. */
	public static String DEVICE_ID;

	private Constants() {
	}
}
