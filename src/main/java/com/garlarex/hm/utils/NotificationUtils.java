/*
 * Posts status-bar notifications for camera events and new-video alerts, and tapping either one
 * opens the tablet or phone dashboard. Video alerts keep a per-camera count in cameraCount and
 * schedule one expiry task per camera on the shared expiryTimer. Dismissing an alert fires the
 * broadcast receiver, and a due expiry task runs on the timer thread; both clear that camera's
 * count. The synchronized video method, the receiver and the expiry task all lock
 * NotificationUtils.class around cameraCount.
 */
package com.garlarex.hm.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.garlarex.hm.app.HMDashBoardPhone;
import com.garlarex.hm.app.HMDashBoardTablet;
import com.garlarex.hm.app.HMSettingsActivity;
import com.garlarex.hm.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class NotificationUtils {
	/**
	 * Video alerts posted per camera id since its last dismissal or expiry; within this class it
	 * is changed only while holding the class lock.
	 */
	public static HashMap<String, Integer> cameraCount = new HashMap<String, Integer>();
	/**
	 * The pending expiry task for each camera id, kept so a newer alert can cancel the older task
	 * before scheduling its own.
	 */
	public static HashMap<String, ExpireNotification> expireTasks = new HashMap<String, NotificationUtils.ExpireNotification>();
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	/**
	 * Ensures the receiver is registered on the application context just once.
	 */
	private static boolean receiverRegistered = false;
	public static Timer expiryTimer = new Timer();

	public static void generateNotification(Context context, String message,
			String header, String camName, String mFlag) {

		long when = System.currentTimeMillis();

		// get the notification manager
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id is the camera name's hash plus 20, and any earlier notification with that id is
		// removed first, so a camera keeps one status notification; with no name the id stays 0.
		int serialNumHash = 0;
		if (camName != null) {
			serialNumHash = camName.hashCode() + 20;
			mNotificationManager.cancel(serialNumHash);
		}
		// compose the notification
		Notification notification;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		// && binds tighter than ||, so this posts when there is no flag, when the flag is "online"
		// and online alerts are enabled in settings, or when it is "offline" and offline alerts
		// are enabled. Any other flag posts nothing, although the earlier notification has already
		// been cancelled.
		if (mFlag == null
				|| mFlag.equals("online")
				&& HMSettingsActivity.notifyWhenCamOnline(context)
				|| mFlag.equals("offline")
				&& HMSettingsActivity.notifyWhenCamOffline(context)) {
			String title = "HomeMonitor";
			if(camName!=null)
				title = camName;

			builder.setSmallIcon(R.drawable.notific_icon).setContentTitle(title)
					.setContentText(message).setTicker(header).setWhen(when)
					.setAutoCancel(true);

			Intent notificationIntent;
			if (AndroidUtils.isTablet(context))
				notificationIntent = new Intent(context,
						HMDashBoardTablet.class);
			else
				notificationIntent = new Intent(context,
						HMDashBoardPhone.class);

			// Reuses an existing dashboard instead of stacking another copy, and allows the start
			// from a non-activity context.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			builder.setContentIntent(contentIntent);

			notification = builder.getNotification();
			mNotificationManager.notify(serialNumHash, notification);
		}
	}

	public synchronized static void generateNewVideoNotification(Context context,
			String videoFilePath, String cameraId, String header,
			String camName, String expiryTime) {

		long when = System.currentTimeMillis();

		// get the notification manager
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// compose the notification
		Notification notification;

		// A camera with no entry starts at 0, so its first alert stores 1 and each further alert
		// before dismissal or expiry adds one.
		Integer count = cameraCount.get(cameraId);
		if (count == null)
			count = 0;

		count += 1;
		cameraCount.put(cameraId, count);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.notific_icon)
				.setContentTitle(cameraId).setContentText(camName).setWhen(when)
				.setTicker(header).setAutoCancel(true);


		Intent notificationIntent;
		if (AndroidUtils.isTablet(context))
			notificationIntent = new Intent(context, HMDashBoardTablet.class);
		else
			notificationIntent = new Intent(context, HMDashBoardPhone.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The camera id's hash is both the request code and the notification id. Each camera
		// therefore gets its own PendingIntents, and a new alert for the same camera replaces its
		// previous one.
		int contentIntentUniqueId = cameraId.hashCode();

		PendingIntent contentIntent = PendingIntent.getActivity(context,
				contentIntentUniqueId, notificationIntent, 0);

		builder.setContentIntent(contentIntent);

		Intent delIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		delIntent.putExtra("cam", cameraId);
		PendingIntent pendintIntent = PendingIntent.getBroadcast(context,
				contentIntentUniqueId, delIntent, 0);
		// once, on the application, which outlives the caller
		if (!receiverRegistered) {
			context.getApplicationContext().registerReceiver(receiver, new IntentFilter(
					NOTIFICATION_DELETED_ACTION));
			receiverRegistered = true;
		}
		builder.setDeleteIntent(pendintIntent);

		notification = builder.getNotification();

		int notificationId = cameraId.hashCode();

		Date expireDate = new Date(); // Current Time

		// expiryTime is a whole number of days parsed as an int, so "3" puts the expiry three days
		// from now; a non-numeric string throws NumberFormatException before the notification is
		// posted.
		Calendar cal = Calendar.getInstance();
		cal.setTime(expireDate);
		cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(expiryTime));

		expireDate = cal.getTime();

		ExpireNotification expiry = new ExpireNotification(
				context.getApplicationContext(), notificationId, cameraId);

		// Cancelling the earlier task means only the latest alert's deadline removes the
		// notification; a TimerTask cannot be scheduled twice, so each alert builds a new one.
		if (NotificationUtils.expireTasks.containsKey(cameraId)) {
			expireTasks.get(cameraId).cancel();
		}
		expiryTimer.schedule(expiry, expireDate);
		NotificationUtils.expireTasks.put(cameraId, expiry);

		mNotificationManager.notify(cameraId.hashCode(), notification);
	}

	/**
	 * Runs when the user dismisses a video alert and clears the count for the camera id carried
	 * under "cam".
	 */
	private final static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			String camName = i.getExtras().getString("cam");
			synchronized (NotificationUtils.class) {
				cameraCount.remove(camName);
			}
		}
	};

	/**
	 * Timer job that removes one camera's video notification and forgets its count when the expiry
	 * date is reached.
	 */
	private static class ExpireNotification extends TimerTask {
		int notificationId;
		Context context;
		String cameraName;

		public ExpireNotification(Context context, int id, String name) {
			this.notificationId = id;
			this.context = context;
			this.cameraName = name;
		}

		@Override
		public void run() {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificationId);
			synchronized (NotificationUtils.class) {
				cameraCount.remove(cameraName);
			}
		}

	}
}
