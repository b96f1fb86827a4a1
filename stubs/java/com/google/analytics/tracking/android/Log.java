// Stand-in for the Google Analytics v2 logger (not served): writes to the Android log under the tag "GAV2".
package com.google.analytics.tracking.android;

public class Log {
	private static final String TAG = "GAV2";

	private Log() {
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}
}
