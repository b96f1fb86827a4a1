package com.garlarex.hm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.garlarex.hm.security.HMEncryptor;

/**
 * The app's saved values, in one preferences file. The getters accept a value
 * stored under another type (userId is stored as an int and read as text).
 */
public class AppPreferences {

	private static final String PREFERENCES_NAME = "hm_preferences";
	private static SharedPreferences preferences;

	private AppPreferences() {
	}

	public static void initPreferences(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Constants.DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean contains(String key) {
		return preferences.contains(key);
	}

	public static String getPreference(String key) {
		Object value = preferences.getAll().get(key);
		return value == null ? null : String.valueOf(value);
	}

	public static String getPreferenceDefaultEmpty(String key) {
		String value = getPreference(key);
		return value == null ? "" : value;
	}

	public static String getPreferenceDefaultDouble(String key) {
		String value = getPreference(key);
		return value == null ? "0.0" : value;
	}

	public static int getIntegerPreference(String key) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Integer)
			return (Integer) value;
		try {
			return value == null ? 0 : Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBooleanPreference(String key) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		return value != null && Boolean.parseBoolean(String.valueOf(value));
	}

	public static int getUID() {
		return getIntegerPreference("userId");
	}

	/** userId stays through a logout, so pushes still find the last user. */
	public static String getPermaUID() {
		return getPermaPreference("userId");
	}

	public static String getPermaPreference(String key) {
		return getPreferenceDefaultEmpty(key);
	}

	/** The saved login's password, which Login and the splash keep encrypted. */
	public static String getSavedPassword() {
		String saved = getPreference("password_save");
		try {
			return HMEncryptor.decrypt(saved);
		} catch (Exception e) {
			return saved;
		}
	}

	public static void setPreference(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static void setPreference(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static void setPreference(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static void removePreference(String key) {
		preferences.edit().remove(key).commit();
	}
}
