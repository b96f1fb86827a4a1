package com.garlarex.hm.utils;

import android.content.Context;

import com.garlarex.hm.widget.ProgressHUD;

public class CommonUtils {

	public enum GeofenceType {
		GEOFENCE_ENTER, GEOFENCE_EXIT, GEOFENCE_STOP
	}

	public enum GeofenceStatus {
		ENTER_GEOFENCE, EXIT_GEOFENCE, GENERIC_ERROR, NOT_AVAILABLE, TOO_MANY_GEOFENCES, TOO_MANY_PENDING_INTENTS, OVERRIDE_ANOTHER_DEVICE, CAMERA_RENAME, CAMERA_REMOVE
	}

	public enum LoginAlert {
		ADDDEVICE, SENDEMAIL
	}

	public enum SettingType {
		LOGOUT, GEOFENCE, ABOUT
	}

	public enum SubArchiveListItemType {
		FAV, SAVE, DELETE
	}

	private static CommonUtils instance;
	private ProgressHUD progress;

	private CommonUtils() {
	}

	public static synchronized CommonUtils instance() {
		if (instance == null)
			instance = new CommonUtils();
		return instance;
	}

	/** Shows the progress while geofences are added or removed. */
	public void showProgress(Context context, String message) {
		dismissProgress();
		progress = ProgressHUD.show(context, message, true, false, null);
	}

	public void dismissProgress() {
		if (progress != null && progress.isShowing())
			progress.dismiss();
		progress = null;
	}
}
