package com.garlarex.hm.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.app.HMDashBoardPhone;
import com.garlarex.hm.app.R;
import com.garlarex.hm.db.GeofenceDataSource;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.json.Camera;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Location-based recording: the Live list's Geofence toggle, transitions, errors, reboot and first launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GeofenceTest {

	private static final String FRONT = "001A2B3C4D01";
	private static final String GEO = "/mobileApp/setGeoLocation.php";

	private VendorServer vendor;
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		vendor = TestUtil.loggedIn(context);
		AppPreferences.setPreference("reg_device", true);
		context.getSharedPreferences("Geo", Context.MODE_PRIVATE).edit().putBoolean("firstLaunch", false).commit();
		// Location Services keeps fences across tests: start with none
		new LocationClient(context, null, null).removeGeofences(Arrays.asList(FRONT), null);
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
	}

	private void atHome() {
		Location home = new Location(LocationManager.GPS_PROVIDER);
		home.setLatitude(51.5);
		home.setLongitude(-0.12);
		home.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(home);
	}

	private Activity open() {
		synchronized (vendor) {
			return Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();
		}
	}

	/** The Geofence toggle of a camera's row, once the list shows it. */
	private View geofence(Activity activity, String name) throws Exception {
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.refreshablelistview_myhome)).getRefreshableView();
		View[] found = new View[1];
		TestUtil.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView title = (TextView) list.getChildAt(i).findViewById(R.id.li_livecam_camname);
				if (title != null && name.equals(title.getText().toString()))
					found[0] = list.getChildAt(i).findViewById(R.id.btn_geofence);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a shown alert with this title, checks its message, and presses its positive button. */
	private void answer(String title, String message) throws Exception {
		TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (message != null)
			assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(context.getMainLooper()).idle();
	}

	private Map<String, String> server(String mac) {
		return vendor.account("demo").camera(mac);
	}

	/** Geofence on Front Door: explanation, confirmation, then the server has it. */
	private Activity enableFence() throws Exception {
		atHome();
		Activity dashboard = open();
		geofence(dashboard, "Front Door").performClick();
		answer(context.getString(R.string.geo_recording_title), context.getString(R.string.geo_recording_msg));
		answer("Location Recording Alert", context.getString(R.string.geo_recording_confirm));
		TestUtil.waitFor(() -> "1".equals(server(FRONT).get("isGeoLocation")));
		return dashboard;
	}

	private Camera stored(String mac) {
		GeofenceDataSource dataSource = new GeofenceDataSource(context);
		dataSource.open();
		Camera camera = dataSource.getCamera(mac);
		dataSource.close();
		return camera;
	}

	/** Location Services reports to the fence's PendingIntent; the transition service handles what it started. */
	private ReceiveTransitionsIntentService runTransitionService() {
		Intent started;
		do
			started = shadowOf(context).getNextStartedService();
		while (!ReceiveTransitionsIntentService.class.getName().equals(started.getComponent().getClassName()));
		return Robolectric.buildService(ReceiveTransitionsIntentService.class, started).create().startCommand(0, 1).get();
	}

	private boolean notified(String title) {
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return true;
		return false;
	}

	@Test
	public void geofenceToggleRegistersTheFenceHereAndTellsTheServer() throws Exception {
		Activity dashboard = enableFence();
		assertEquals("0", server(FRONT).get("recording"));
		List<VendorServer.Request> sent = vendor.requests(GEO);
		assertEquals("51.5", sent.get(sent.size() - 1).param("latitude"));
		Camera stored = stored(FRONT);
		assertTrue(stored.getGeoIn());
		assertEquals("demo", stored.getAccount());
		assertEquals(-0.12, stored.getLongitude(), 0.0001);
		assertEquals(FRONT, AppPreferences.getPreference("Front Door"));
		assertTrue(geofence(dashboard, "Front Door").isSelected());
		assertEquals(1, LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT));
		runTransitionService();
		// the transition's own server update ends before the fence is turned off
		TestUtil.waitFor(() -> !stored(FRONT).getGeoIn());

		geofence(dashboard, "Front Door").performClick();
		answer(context.getString(R.string.geo_recording_off_title), context.getString(R.string.geo_recording_off_msg));
		TestUtil.waitFor(() -> "0".equals(server(FRONT).get("isGeoLocation")));
		assertNull(stored(FRONT));
		assertEquals(0, LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT));
		assertFalse(geofence(dashboard, "Front Door").isSelected());
	}

	@Test
	public void geofenceToggleGoesBackWithMotionOffNoLocationLocationOffOrAnotherOwner() throws Exception {
		Activity dashboard = open();
		geofence(dashboard, "Garden").performClick();
		answer(context.getString(R.string.motion_recording_title), context.getString(R.string.motion_recording_message));
		assertFalse(geofence(dashboard, "Garden").isSelected());

		geofence(dashboard, "Front Door").performClick();
		answer(context.getString(R.string.geo_recording_title), null);
		answer("Location Recording Alert", null);
		answer(context.getString(R.string.geo_recording_title), context.getString(R.string.geofence_no_location));
		assertFalse(geofence(dashboard, "Front Door").isSelected());

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		geofence(dashboard, "Front Door").performClick();
		answer(context.getString(R.string.geo_recording_title), context.getString(R.string.geofence_location_off));
		assertFalse(geofence(dashboard, "Front Door").isSelected());
		assertTrue(vendor.requests(GEO).isEmpty());

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		atHome();
		vendor.account("demo").fields.put("geoDevice." + FRONT, "other-phone");
		geofence(dashboard, "Front Door").performClick();
		answer(context.getString(R.string.geo_recording_title), null);
		answer("Location Recording Alert", null);
		answer(context.getString(R.string.alert_heading), context.getString(R.string.geofence_other_device));
		assertFalse(geofence(dashboard, "Front Door").isSelected());
		assertNull(stored(FRONT));
		assertEquals("0", server(FRONT).get("isGeoLocation"));
	}

	@Test
	public void leavingTurnsRecordingOnAndComingBackTurnsItOff() throws Exception {
		enableFence();
		LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT);
		runTransitionService();
		TestUtil.waitFor(() -> notified("See you soon demo"));
		assertEquals("1", server(FRONT).get("recording"));
		TestUtil.waitFor(() -> !stored(FRONT).getGeoIn());

		LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, FRONT);
		runTransitionService();
		TestUtil.waitFor(() -> notified("Welcome back demo"));
		assertEquals("0", server(FRONT).get("recording"));
		TestUtil.waitFor(() -> stored(FRONT).getGeoIn());
	}

	@Test
	public void theTransitionServiceStopsOnlyOnceTheServerHasTheChange() throws Exception {
		enableFence();
		LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT);
		ReceiveTransitionsIntentService service;
		synchronized (vendor) {
			service = runTransitionService();
			Thread.sleep(1000);
			assertFalse(shadowOf(service).isStoppedBySelf());
		}
		TestUtil.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(notified("See you soon demo"));
		assertFalse(stored(FRONT).getGeoIn());
	}

	@Test
	public void leavingWhileOnTheHomeWifiChangesNothing() throws Exception {
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("home");
		ReflectionHelpers.callInstanceMethod(home, "setNetworkId", ReflectionHelpers.ClassParameter.from(int.class, 3));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
		enableFence();
		int sent = vendor.requests(GEO).size();
		LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT);
		ReceiveTransitionsIntentService service = runTransitionService();
		TestUtil.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(sent, vendor.requests(GEO).size());
		assertTrue(stored(FRONT).getGeoIn());
	}

	@Test
	public void aLocationServicesErrorNotifiesAlertsAndTurnsTheToggleOff() throws Exception {
		Activity dashboard = enableFence();
		LocationClient.deliverError(context, LocationStatusCodes.GEOFENCE_NOT_AVAILABLE);
		runTransitionService();
		TestUtil.waitFor(() -> notified("Location monitoring OFF"));
		answer(context.getString(R.string.alert_heading), context.getString(R.string.geofence_not_available));
		assertFalse(geofence(dashboard, "Front Door").isSelected());
		assertNull(stored(FRONT));
		TestUtil.waitFor(() -> "0".equals(server(FRONT).get("isGeoLocation")));
	}

	@Test
	public void afterBootTheStoredFencesAreRegisteredAgain() throws Exception {
		GeofenceDataSource dataSource = new GeofenceDataSource(context);
		dataSource.open();
		dataSource.addGeofenceCam(new Camera(FRONT, "201", "Front Door", 0, 1, 1, 1, -0.12, 51.5, "demo", 1, ""));
		dataSource.close();
		assertEquals(0, LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT));
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(context.getMainLooper()).idle();
		assertEquals(1, LocationClient.deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, FRONT));
	}

	@Test
	public void theFirstLaunchStopsGeofencingForEveryCamera() throws Exception {
		context.getSharedPreferences("Geo", Context.MODE_PRIVATE).edit().clear().commit();
		server(FRONT).put("isGeoLocation", "1");
		open();
		TestUtil.waitFor(() -> vendor.requests(GEO).size() == 4);
		for (VendorServer.Request request : vendor.requests(GEO)) {
			assertEquals("0", request.param("isGeolocation"));
			assertEquals("1", request.param("override"));
		}
		assertEquals("0", server(FRONT).get("isGeoLocation"));
		assertFalse(context.getSharedPreferences("Geo", Context.MODE_PRIVATE).getBoolean("firstLaunch", true));
	}
}
