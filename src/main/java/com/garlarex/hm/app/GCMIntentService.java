/*
 * Handles GCM callbacks. Registration and unregistration are passed to the app server with stored
 * credentials, errors are shown on the dashboard, and each push message becomes a notification, a
 * local broadcast or both. onMessage reads the extras, fills in defaults and branches on
 * messageType. geopush, camera_rename and camera_remove send a dashboard broadcast, while motion,
 * online, offline and untyped messages are shown only if their userId matches the stored user.
 * Motion videos get one notification per camera name, which expires after duration days through a
 * shared Timer, and static maps hold per-camera state across service instances.
 */
package com.garlarex.hm.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.CommonUtils;
import com.garlarex.hm.utils.ServerUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "PUSH";

	public static int notificationCount = 0;
	/**
	 * Number of motion notifications per camera name. It goes up with each new video notification,
	 * and the entry is removed when that notification expires or the user deletes it.
	 */
	public static HashMap<String, Integer> cameraCount = new HashMap<String, Integer>();
	/**
	 * Pending expiry task per camera name. A new video for the same camera cancels the earlier
	 * task, so only the latest timeout applies.
	 */
	public static HashMap<String, ExpireNotification> expireTasks = new HashMap<String, ExpireNotification>();
	/**
	 * One static Timer runs every expiry task on its single background thread.
	 */
	public static Timer expiryTimer = new Timer();
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	private static boolean receiverRegistered = false;

	public GCMIntentService() {
		super("000000000000");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Preferences must be initialised before the stored user id, name and password are read
		// below.
		AppPreferences.initPreferences(context.getApplicationContext());
		Log.i(TAG, "Device registered: regId = " + registrationId);
		HMDashBoard.displayMessage(context, "Registered");
		String userId = AppPreferences.getPermaUID();
		String userName = AppPreferences.getPreference("uname_save");
		String userPwd = AppPreferences.getSavedPassword();
		Log.i(TAG, "Device registered: userId = " + userId);
		// Sends the new registration id to the app server together with the stored user id and
		// credentials.
		ServerUtilities.register(context, registrationId, userId, userName,
				userPwd);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		String userName = AppPreferences.getPreference("uname_save");
		String userPwd = AppPreferences.getSavedPassword();
		HMDashBoard.displayMessage(context, "Unregistered");
		// The server is told only when it had recorded this registration.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities
					.unregister(context, registrationId, userName, userPwd);
		} else {
			// This callback results from the call to unregister made on
			// ServerUtilities when the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");

		// These defaults apply only when the intent has no extras. Otherwise each value is
		// replaced by its extra, which may be null.
		String videoUrl = null;
		String cameraName = "";
		String userId = null;
		String message = "Test";
		String header = "";
		String duration = "";
		String messageType = "";
		String macId = ""; // camera Id

		if (intent.getExtras() != null) {
			videoUrl = intent.getExtras().getString("videoUrl");
			userId = intent.getExtras().getString("userId");

			try {
				// The camera name arrives URL-encoded; for example, "Front+Door" or "Front%20Door"
				// decodes to "Front Door". If decoding throws, the raw extra is kept.
				cameraName = URLDecoder.decode(intent.getExtras()
						.getString("cameraName"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("OnMessage", e.getMessage());
				cameraName = intent.getExtras().getString("cameraName");
			} catch (Exception e) {
				Log.e("OnMessage", "FATAL EXPECTION");
				cameraName = intent.getExtras().getString("cameraName");
			}

			message = intent.getExtras().getString("message");
			header = intent.getExtras().getString("header");
			duration = intent.getExtras().getString("duration");
			messageType = intent.getExtras().getString("messageType");
			if (intent.hasExtra("macId")) {
				macId = intent.getExtras().getString("macId");
			}

			// A missing message becomes TEST, and only in that case does a missing type default to
			// motion. A message with text but no type keeps messageType null.
			if (message == null) {
				message = "TEST";
				if (messageType == null)
					messageType = "motion";
			}
			// Defaults to 7 days. The value is later parsed as a whole number of days.
			if (duration == null)
				duration = "7";
		}

		Bundle extras = intent.getExtras();
		// Logs every extra with its value and class, for debugging.
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			Log.d(TAG, String.format("%s %s (%s)", key, value.toString(),
					value.getClass().getName()));

		}

		Log.d(TAG, "Message: " + message);
		Log.d(TAG, "VideoURL: " + videoUrl);
		Log.d(TAG, "Camera Name: " + cameraName);
		Log.d(TAG, "UserID: " + userId);
		Log.d(TAG, "Header: " + header);
		Log.d(TAG, "Duration: " + duration);
		Log.d(TAG, "Message Type: " + messageType);
		Log.d(TAG, "macId: " + macId);

		// Get userId from preferences
		AppPreferences.initPreferences(context.getApplicationContext());
		// Used below to ignore pushes addressed to a different user.
		String loggedInUserId = AppPreferences.getPermaPreference("userId");

		// For geopush, the camera's mac id is looked up in a preference keyed by the camera name,
		// and that camera gets the OVERRIDE_ANOTHER_DEVICE status.
		if (messageType != null && messageType.equalsIgnoreCase("geopush")) {
			AppPreferences.initPreferences(getApplicationContext());
			generateNotification(context, message, header, cameraName, messageType);
			String cameraMacId = AppPreferences.getPreference(cameraName);
			sendFeedbackToDashboard(context, cameraMacId,
					CommonUtils.GeofenceStatus.OVERRIDE_ANOTHER_DEVICE);
		} else if(messageType != null && messageType.equalsIgnoreCase("camera_rename")){
			AppPreferences.initPreferences(getApplicationContext());
			generateNotification(context, message, header, cameraName, messageType);
			sendFeedbackToDashboard(context, macId,
					CommonUtils.GeofenceStatus.CAMERA_RENAME);
			
		} else {
			// Unlike the two branches above, camera_remove also goes on to the user check below.
			if(messageType != null && messageType.equalsIgnoreCase("camera_remove")){
				AppPreferences.initPreferences(getApplicationContext());
				generateNotification(context, message, header, cameraName, messageType);
				sendFeedbackToDashboard(context, macId,
						CommonUtils.GeofenceStatus.CAMERA_REMOVE);
				
			}
			// Check if the userId of this push notification matches with loggedInUserId
			if (loggedInUserId.equals(userId)) {
				
				/*
				 * Generate the video notification if the user has opted to
				 * show a notification when motion is detected on any camera
				 */
				if (videoUrl != null && "motion".equals(messageType)
						&&  HMSettingsActivity.notifyWhenMotionDetected(context)) {
					// A motion push with a video URL is shown only when it is for the logged-in
					// user and the motion setting is on. The notifier is synchronized because it
					// updates the shared static maps.
					generateNewVideoNotification(context, videoUrl, cameraName,
							header, message, duration);
				} else if (messageType == null
						|| messageType.equals("online")
						|| messageType.equals("offline")) {
					// Online, offline and untyped messages end up here. generateNotification still
					// checks the online and offline settings itself.
					generateNotification(context, message, header, cameraName,
							messageType);
				}

			}
		}
	}

	/**
	 * Broadcasts the geofence status of a camera to the dashboard
	 * 
	 * @param macId Camera id
	 * @param status type of the request received
	 */
	private void sendFeedbackToDashboard(Context context, String macId,
			CommonUtils.GeofenceStatus status) {
		Log.e("TAG","mac id: "+macId);

		// send broadcast intent to Dashboard to update status
		Intent geofenceIntent = new Intent();
		// The dashboard's local receiver must match this category and action. The mac and type
		// extras identify the camera and the status enum.
		geofenceIntent
				.addCategory("com.garlarex.hm.app.GEOFENCE_SERVICES");
		geofenceIntent
				.setAction("com.garlarex.hm.app.ACTION_GEOFENCE_MESSAGE");
		geofenceIntent.putExtra("mac", macId);
		geofenceIntent.putExtra("type", status);
		// LocalBroadcastManager delivers the intent only within this app's process.
		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(geofenceIntent);

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// total is the number of messages the GCM server dropped; it is shown on the dashboard.
		String message = "GCM Deleted "
				+ Integer.toString(total);
		HMDashBoard.displayMessage(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		HMDashBoard.displayMessage(context, "Gcm Error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		HMDashBoard.displayMessage(context, "Recoverable Error: "
				+ errorId);
		// The base class's result decides whether the GCM library retries.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message,
			String header, String cameraName, String messageType) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Check if there has already been a notification called for this
		// camera: if so remove it
		int notificationID = 0;
		// The id is 20 plus the hash of the camera name, so a name hashing to 100 gets id 120, and
		// a newer message for that camera replaces the older one. With a null name the id stays 0.
		// The old notification is cancelled even when the new one is filtered out below.
		if (cameraName != null) {
			notificationID = 20 + cameraName.hashCode();
			notificationManager.cancel(notificationID);
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		// Untyped and geopush messages are always shown, and online or offline ones only when the
		// matching setting is on. camera_rename and camera_remove match none of these, so they
		// only clear the earlier notification.
		if (messageType == null
				|| messageType.equals("geopush")
				|| (messageType.equals("online") && HMSettingsActivity
						.notifyWhenCamOnline(context))
				|| (messageType.equals("offline") && HMSettingsActivity
						.notifyWhenCamOffline(context))) {
			// Uses a default title when the push gave no camera name.
			if (cameraName == null)
				cameraName = "HomeMonitor";

			// Plus signs become spaces; for example, "Camera+is+online" shows as "Camera is
			// online".
			message = message.replace('+', ' ');

			// set icon, tab title, and notification bar information
			notificationBuilder.setSmallIcon(R.drawable.notific_icon)
					.setContentTitle(cameraName)
					.setContentText(message)
					.setTicker(header).setWhen(when).setAutoCancel(true);

			Intent finalIntent;
			// Tapping the notification opens the tablet or the phone dashboard, depending on the
			// device.
			if (AndroidUtils.isTablet(context)) {
				finalIntent = new Intent(context, HMDashBoardTablet.class);
			} else {
				finalIntent = new Intent(context, HMDashBoardPhone.class);
			}

			// open the dashboard in its own task, reusing an existing instance
			finalIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// With request code 0 and FLAG_UPDATE_CURRENT, every notification from this method
			// shares one PendingIntent, which is updated in place.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					finalIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.setContentIntent(pendingIntent);
			notificationManager.notify(notificationID,
					notificationBuilder.getNotification());
		}
	}

	/**
	 * Generates a notification when there is motion on the specified camera
	 * 
	 * @param context Context of the app
	 * @param videoUrl URL of the video
	 * @param cameraName Name of the camera
	 * @param header Ticker header for the notification
	 * @param message Message of the notification
	 * @param duration Number of days to display the notification until it expires
	 */
	private static synchronized void generateNewVideoNotification(
			Context context, String videoUrl, String cameraName, String header,
			String message, String duration) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// An absent count starts at 0, so the first video for a camera stores 1 and the second
		// stores 2, until expiry or deletion removes the entry.
		Integer camCount = cameraCount.get(cameraName);
		if (camCount == null)
			camCount = 0;

		camCount++;
		cameraCount.put(cameraName, camCount);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notific_icon)
				.setContentTitle(cameraName).setContentText(message)
				.setWhen(when).setTicker(header).setAutoCancel(true);

		Intent finalIntent;
		if (AndroidUtils.isTablet(context)) {
			finalIntent = new Intent(context, HMDashBoardTablet.class);
		} else {
			finalIntent = new Intent(context, HMDashBoardPhone.class);
		}

		finalIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The camera name's hash is the request code, so each camera gets its own PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				cameraName.hashCode(), finalIntent, 0);

		notificationBuilder.setContentIntent(pendingIntent);

		// When the user dismisses the notification, this broadcast carries the camera name to the
		// receiver, which then drops that camera's count.
		Intent delIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		delIntent.putExtra("cam", cameraName);
		PendingIntent pendintIntent = PendingIntent.getBroadcast(context,
				cameraName.hashCode(), delIntent, 0);
		// once, on the application: this service is destroyed after each message
		if (!receiverRegistered) {
			context.getApplicationContext().registerReceiver(receiver, new IntentFilter(
					NOTIFICATION_DELETED_ACTION));
			receiverRegistered = true;
		}
		notificationBuilder.setDeleteIntent(pendintIntent);

		// Uses the same hash id as the notify call below, so the expiry task cancels exactly this
		// camera's notification, and a newer video replaces the older one.
		int notificationId = cameraName.hashCode();
		Date dueDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dueDate);
		// The due date is now plus duration days, so a duration of 7 cancels the notification a
		// week later. A non-numeric duration throws NumberFormatException at this point.
		cal.add(Calendar.DATE, Integer.parseInt(duration));
		dueDate = cal.getTime();

		// The task keeps the application context rather than the service, which does not live
		// beyond this message.
		ExpireNotification expiry = new ExpireNotification(context
				.getApplicationContext(), notificationId, cameraName);

		/*
		 * Clear out any other call backs associated to the current
		 * notification before adding it
		 */
		if (expireTasks.containsKey(cameraName)) {
			// Cancels the earlier timeout so that an older task cannot remove the newer
			// notification.
			expireTasks.get(cameraName).cancel();
		}

		// The task is recorded in the map right after it is scheduled, so the next video for this
		// camera can cancel it.
		expiryTimer.schedule(expiry, dueDate);
		expireTasks.put(cameraName, expiry);
		notificationManager.notify(cameraName.hashCode(), notificationBuilder.getNotification());

	}

	/**
	 * Timer task that cancels one notification id at its due date and clears that camera's count.
	 */
	private static class ExpireNotification extends TimerTask {
		int notificationId;
		Context context;
		String cameraName;

		public ExpireNotification(Context context, int notid, String camera) {
			this.notificationId = notid;
			this.context = context;
			this.cameraName = camera;
		}

		@Override
		public void run() {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(this.notificationId);
			// Runs on the Timer thread, so it takes the same class lock that the synchronized
			// static notifier holds.
			synchronized (GCMIntentService.class) {
				cameraCount.remove(cameraName);
			}
		}
	}

	/**
	 * A single static receiver, registered once on the application context. When a video
	 * notification is deleted, it removes that camera's count under the class lock.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (GCMIntentService.class) {
				cameraCount.remove(intent.getExtras().getString("cam"));
			}
		}
	};

}
