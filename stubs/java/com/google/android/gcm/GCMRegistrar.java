// Stand-in for the GCM client's GCMRegistrar (Google's push service is not available): keeps the state in a SharedPreferences file and answers register/unregister by starting <package>.GCMIntentService with a REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException below API 8, as the client did; any later device is taken to have push. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Logs (does not throw) when the app has no <package>.GCMIntentService class. */
	public static void checkManifest(Context context) {
		try {
			Class.forName(getServiceClassName(context), false, context.getClassLoader());
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "No " + getServiceClassName(context) + ": registration results cannot be delivered");
		}
	}

	/** Hands out an id (the stored one if already registered) by starting <package>.GCMIntentService with a REGISTRATION intent. */
	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = "APA91-standin-" + UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		startService(context, intent);
	}

	/** Starts <package>.GCMIntentService with a REGISTRATION intent carrying "unregistered"; the service then clears the id. */
	public static void unregister(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
		startService(context, intent);
	}

	public static void onDestroy(Context context) {
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Clears the stored id and returns the old one. */
	static String clearRegistrationId(Context context) {
		String old = getRegistrationId(context);
		setRegistrationId(context, "");
		return old;
	}

	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static void startService(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), getServiceClassName(context));
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
