package com.garlarex.hm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.stubs.PushEndpoints;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.json.CameraList;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.util.Map;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push: registration with the vendor server, and messages as the GCM client hands them to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private VendorServer vendor;

	@Before
	public void setUp() throws Exception {
		vendor = TestUtil.loggedIn(app);
	}

	/** The next intent started for GCMIntentService, or null. */
	private Intent nextGcmIntent() {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				return started;
		return null;
	}

	/** Hands an intent to GCMIntentService as the client does: the service started with it handles it. */
	private void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/** A message from the push service (extras as name, value pairs), through the client's receiver; the service handles what it was started with in order. */
	private void push(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		new GCMBroadcastReceiver().onReceive(app, message);
		for (Intent started; (started = nextGcmIntent()) != null;)
			deliver(started);
	}

	private Map<String, String> registeredIds() {
		return PushEndpoints.pushIds(vendor.account("demo"));
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
	}

	@Test
	public void openingTheDashboardRegistersOnceAndLogoutUnregisters() throws Exception {
		HMDashBoardPhone phone = Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();
		deliver(nextGcmIntent());
		String regId = GCMRegistrar.getRegistrationId(app);
		assertEquals("phone-1", registeredIds().get(regId));
		assertEquals(regId, AppPreferences.getPreference("regId"));

		Robolectric.buildActivity(HMDashBoardPhone.class).setup();
		assertNull(nextGcmIntent());
		assertEquals(1, vendor.requests("/mobileApp/registerPush.php").size());

		phone.logoutAction();
		TestUtil.waitFor(() -> registeredIds().isEmpty() && !GCMRegistrar.isRegisteredOnServer(app));
		Intent[] unregistration = { null };
		TestUtil.waitFor(() -> (unregistration[0] = nextGcmIntent()) != null);
		deliver(unregistration[0]);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void anIdTheServerRefusedIsSentAgainOnTheNextOpen() throws Exception {
		vendor.account("demo").fields.put("password", "changed-elsewhere");
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-refused"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		vendor.account("demo").fields.put("password", "demo123");
		Robolectric.buildActivity(HMDashBoardPhone.class).setup();
		TestUtil.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(registeredIds().containsKey("APA91-refused"));
		assertNull(nextGcmIntent());
	}

	@Test
	public void motionForTheLoggedInUserNotifiesUntilItExpires() {
		push("messageType", "motion", "userId", "101", "cameraName", "Front%20door", "message", "Motion detected",
				"header", "Motion", "duration", "2", "videoUrl", "https://monitor.vendor.example/clip.mp4");
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Front door", shadowOf(shown).getContentTitle().toString());
		assertEquals("Motion detected", shadowOf(shown).getContentText().toString());
		long inTwoDays = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L;
		TimerTask expiry = GCMIntentService.expireTasks.get("Front door");
		assertEquals(inTwoDays, expiry.scheduledExecutionTime(), 60000);

		push("messageType", "motion", "userId", "202", "cameraName", "Back%20yard", "message", "Motion detected",
				"header", "Motion", "duration", "2", "videoUrl", "https://monitor.vendor.example/clip.mp4");
		assertEquals(1, notifications.size());

		expiry.run();
		assertEquals(0, notifications.size());
	}

	@Test
	public void motionWithoutADurationNotifiesForSevenDays() {
		push("messageType", "motion", "userId", "101", "cameraName", "Porch", "message", "Motion detected",
				"header", "Motion", "videoUrl", "https://monitor.vendor.example/clip.mp4");
		assertEquals(1, notifications.size());
		TimerTask expiry = GCMIntentService.expireTasks.get("Porch");
		assertEquals(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L, expiry.scheduledExecutionTime(), 60000);
	}

	@Test
	public void onlineAndOfflineNotifyAsTheSettingsAllow() {
		push("messageType", "online", "userId", "101", "cameraName", "Porch", "message", "Camera+is+online", "header", "Online");
		assertEquals(1, notifications.size());
		assertEquals("Camera is online", shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString());

		HMSettingsActivity settings = Robolectric.buildActivity(HMSettingsActivity.class).setup().get();
		settings.findViewById(R.id.cb_notify_offline).performClick();
		push("messageType", "offline", "userId", "101", "cameraName", "Garage", "message", "Camera+is+offline", "header", "Offline");
		assertEquals(1, notifications.size());
	}

	@Test
	public void geopushAndCameraChangesTellTheOpenDashboard() throws Exception {
		String front = "001A2B3C4D01", garden = "001A2B3C4D02", garage = "001A2B3C4D03";
		VendorServer.Account demo = vendor.account("demo");
		demo.camera(front).put("isGeoLocation", "1");
		app.getSharedPreferences("Geo", Context.MODE_PRIVATE).edit().putBoolean("firstLaunch", false).commit();
		AppPreferences.setPreference("Front Door", front); // as turning the fence on saved it
		HMDashBoardPhone phone = Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();
		CameraList cameras = phone.getCameraList();
		TestUtil.waitFor(() -> cameras.getCameraByMac(front) != null && cameras.getCameraByMac(front).isGeoLocation() == 1);

		push("messageType", "geopush", "cameraName", "Front%20Door", "message", "Another+phone+records+by+location", "header", "Location");
		assertEquals(1, notifications.size());
		TestUtil.waitFor(() -> cameras.getCameraByMac(front).isGeoLocation() == 0);

		demo.camera(garden).put("CameraName", "Back garden");
		push("messageType", "camera_rename", "userId", "101", "macId", garden, "cameraName", "Back%20garden", "message", "Renamed", "header", "Renamed");
		TestUtil.waitFor(() -> cameras.getCameraByMac(garden) != null
				&& "Back garden".equals(cameras.getCameraByMac(garden).getCameraName()));

		demo.cameras.remove(demo.camera(garage));
		push("messageType", "camera_remove", "userId", "101", "macId", garage, "cameraName", "Garage", "message", "Removed", "header", "Removed");
		TestUtil.waitFor(() -> cameras.getCameraByMac(garage) == null);
	}

	@Test
	public void tappingANotificationOpensTheDashboardWithTheSavedLogin() {
		push("messageType", "online", "userId", "101", "cameraName", "Porch", "message", "Camera+is+online", "header", "Online");
		Intent tapped = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(HMDashBoardPhone.class.getName(), tapped.getComponent().getClassName());

		HMDashBoardPhone phone = Robolectric.buildActivity(HMDashBoardPhone.class, tapped).setup().get();
		assertFalse(phone.isFinishing());
		assertEquals("demo", phone.getUsername());
		assertEquals("demo123", phone.getPassword());
		assertEquals("101", phone.getUID());
	}
}
