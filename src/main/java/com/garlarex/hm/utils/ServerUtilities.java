package com.garlarex.hm.utils;

import android.content.Context;
import android.util.Log;

import com.garlarex.hm.app.fragment.HMDashBoard;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers and unregisters this device's push id with the vendor server.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";
	private static final String PUSH_URL = "https://monitor.vendor.example/mobileApp/registerPush.php";
	private static final int MAX_ATTEMPTS = 3;
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	private ServerUtilities() {
	}

	/**
	 * Register this account/device pair within the server, retrying with a
	 * growing pause while the server cannot be reached.
	 * 
	 * @return whether the registration succeeded
	 */
	public static boolean register(Context context, String regId,
			String userId, String uname, String pwd) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		AppPreferences.initPreferences(context.getApplicationContext());
		AppPreferences.setPreference("regId", regId);
		long backoff = BACKOFF_MILLI_SECONDS;
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			int status = WebServiceHelper.doPost(PUSH_URL, null, null, context,
					pushParams("register", regId, userId), uname, pwd);
			if (status == 1) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				HMDashBoard.displayMessage(context, "Registered on server");
				return true;
			}
			if (status >= 0 || i == MAX_ATTEMPTS)
				break;
			try {
				Thread.sleep(backoff);
			} catch (InterruptedException e) {
				return false;
			}
			backoff *= 2;
		}
		HMDashBoard.displayMessage(context, "Could not register on server");
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(Context context, String regId, String uname,
			String pwd) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		AppPreferences.initPreferences(context.getApplicationContext());
		WebServiceHelper.doPost(PUSH_URL, null, null, context,
				pushParams("unregister", regId, AppPreferences.getPermaUID()),
				uname, pwd);
		GCMRegistrar.setRegisteredOnServer(context, false);
		HMDashBoard.displayMessage(context, "Unregistered from server");
	}

	private static List<NameValuePair> pushParams(String action, String regId,
			String userId) {
		List<NameValuePair> details = new ArrayList<NameValuePair>();
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		details.add(new BasicNameValuePair("action", action));
		details.add(new BasicNameValuePair("userId", userId));
		details.add(new BasicNameValuePair("regId", regId));
		details.add(new BasicNameValuePair("deviceId", Constants.DEVICE_ID));
		details.add(new BasicNameValuePair("deviceType", "android"));
		return details;
	}
}
