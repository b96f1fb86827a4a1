package com.garlarex.hm.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garlarex.hm.utils.CommonUtils;

/**
 * Settings screen: which pushes to notify, the name of this device, about and
 * logout. Logout is handed back to the dashboard as the result.
 */
public class HMSettingsActivity extends SherlockFragmentActivity implements
		SettingsFragment.OnHeadlineSelectedListener {

	public static final int RESULT_LOGOUT = RESULT_FIRST_USER + 1;

	private static final String NOTIFY_MOTION = "notify_motion";
	private static final String NOTIFY_ONLINE = "notify_online";
	private static final String NOTIFY_OFFLINE = "notify_offline";
	private static final String NOTIFY_GEOFENCE = "notify_geofence";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		int[] boxes = { R.id.cb_notify_motion, R.id.cb_notify_online,
				R.id.cb_notify_offline, R.id.cb_notify_geofence };
		String[] keys = { NOTIFY_MOTION, NOTIFY_ONLINE, NOTIFY_OFFLINE,
				NOTIFY_GEOFENCE };
		for (int i = 0; i < boxes.length; i++) {
			final String key = keys[i];
			CheckBox box = (CheckBox) findViewById(boxes[i]);
			box.setChecked(sharedPref.getBoolean(key, true));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					sharedPref.edit().putBoolean(key, checked).commit();
				}
			});
		}
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.settings_container, new SettingsFragment()).commit();
	}

	@Override
	public void onItemSelected(CommonUtils.SettingType setting) {
		switch (setting) {
		case GEOFENCE:
			// name this device, as sent with its geofence updates
			startActivity(new Intent(this, HMCamName.class));
			break;
		case ABOUT:
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage("Version " + version)
					.setPositiveButton(R.string.OK, null).create().show();
			break;
		case LOGOUT:
			setResult(RESULT_LOGOUT);
			finish();
			break;
		}
	}

	public static boolean notifyWhenMotionDetected(Context context) {
		return notifyWhen(context, NOTIFY_MOTION);
	}

	public static boolean notifyWhenCamOnline(Context context) {
		return notifyWhen(context, NOTIFY_ONLINE);
	}

	public static boolean notifyWhenCamOffline(Context context) {
		return notifyWhen(context, NOTIFY_OFFLINE);
	}

	public static boolean notifyWhenGeofenceInOut(Context context) {
		return notifyWhen(context, NOTIFY_GEOFENCE);
	}

	private static boolean notifyWhen(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(key, true);
	}
}
