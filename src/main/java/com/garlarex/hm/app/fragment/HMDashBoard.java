package com.garlarex.hm.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.garlarex.hm.app.HMDashBoardPhone;
import com.garlarex.hm.app.HMSettingsActivity;
import com.garlarex.hm.app.HMVLCStreamVideoFragmentTablet;
import com.garlarex.hm.app.LoginActivity;
import com.garlarex.hm.app.R;
import com.garlarex.hm.app.StreamVideoFragmentTablet;
import com.garlarex.hm.db.GeofenceDataSource;
import com.garlarex.hm.geofence.GeofenceReceiver;
import com.garlarex.hm.geofence.GeofenceUtils;
import com.garlarex.hm.geofence.GeofenceWrapper;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.CommonUtils;
import com.garlarex.hm.utils.Constants;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.LocationUtils;
import com.garlarex.hm.utils.ServerUtilities;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.utils.json.Camera;
import com.garlarex.hm.utils.json.CameraList;
import com.garlarex.hm.utils.json.Video;
import com.garlarex.hm.widget.CamListAdapter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The base of the phone and tablet dashboards: the login, the shared camera
 * list, the settings menu, logout, and the broadcasts of push and geofencing.
 */
public class HMDashBoard extends SherlockFragmentActivity implements View.OnClickListener {

	public static final String DISPLAY_MESSAGE_ACTION = "com.garlarex.hm.app.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
	public static final String ACTION_GEOFENCE_MESSAGE = "com.garlarex.hm.app.ACTION_GEOFENCE_MESSAGE";
	public static final String CATEGORY_GEOFENCE_SERVICES = "com.garlarex.hm.app.GEOFENCE_SERVICES";
	protected static final int REQUEST_SETTINGS = 100;

	protected String userName, password, uID;
	protected ActionBar actionBar;
	protected CameraList cameraList;
	protected GoogleAnalytics mGAInstance;
	protected Tracker mGATracker;

	private CamListAdapter camAdapter;
	private HMVLCStreamVideoFragmentTablet vlcVideoFragment;
	private StreamVideoFragmentTablet videoFragment;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("HMDashBoard", "" + intent.getStringExtra(EXTRA_MESSAGE));
		}
	};

	private final BroadcastReceiver mGeofenceMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onGeofenceMessage(intent.getStringExtra("mac"),
					(CommonUtils.GeofenceStatus) intent.getSerializableExtra("type"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPreferences.initPreferences(getApplicationContext());
		parseIntent();
		StreamFresherUtility.initialise();
		mGAInstance = GoogleAnalytics.getInstance(this);
		mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");
		actionBar = getSupportActionBar();
		if (cameraList == null)
			cameraList = new CameraList();
		new GeofenceWrapper(getApplicationContext()).OnCreateWrapper();
		GeofenceMessangerRegister(getApplicationContext());
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		broadcasts.registerReceiver(mHandleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));
		IntentFilter geofenceFilter = new IntentFilter(ACTION_GEOFENCE_MESSAGE);
		geofenceFilter.addCategory(CATEGORY_GEOFENCE_SERVICES);
		broadcasts.registerReceiver(mGeofenceMessageReceiver, geofenceFilter);
		registerForPush();
	}

	/** The login comes in the intent, or from the saved login when a notification opens the dashboard. */
	public void parseIntent() {
		AppPreferences.initPreferences(getApplicationContext());
		Intent intent = getIntent();
		userName = intent.getStringExtra("uname");
		password = intent.getStringExtra("password");
		uID = intent.getStringExtra("userId");
		if (userName == null) {
			userName = AppPreferences.getPreference("uname_save");
			password = AppPreferences.getSavedPassword();
			uID = String.valueOf(AppPreferences.getUID());
		}
	}

	public String getUsername() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getUID() {
		return uID;
	}

	public CameraList getCameraList() {
		if (cameraList == null)
			cameraList = new CameraList();
		return cameraList;
	}

	public void setCamAdapter(CamListAdapter adapter) {
		camAdapter = adapter;
	}

	public void addOnPageSelectedListener(HMDashBoardPhone.OnPageSelectedListener listener) {
	}

	@Override
	public void onClick(View v) {
	}

	public void closeIntroduction(View v) {
	}

	public void setVLCVideoFragment(HMVLCStreamVideoFragmentTablet fragment) {
		vlcVideoFragment = fragment;
	}

	public HMVLCStreamVideoFragmentTablet getVLCVideoFragment() {
		return vlcVideoFragment;
	}

	public void setVideoFragment(StreamVideoFragmentTablet fragment) {
		videoFragment = fragment;
	}

	public StreamVideoFragmentTablet getVideoFragment() {
		return videoFragment;
	}

	public void fullScreenVideo() {
	}

	public void removeFullScreenVideo() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivityForResult(new Intent(this, HMSettingsActivity.class), REQUEST_SETTINGS);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the Facebook sign-in screen's result opens the session that facebookShare waits for
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		if (requestCode == REQUEST_SETTINGS && resultCode == HMSettingsActivity.RESULT_LOGOUT)
			logoutAction();
	}

	/** Stops the snapshot refresh, unregisters from push, forgets the login and returns to Login. */
	public void logoutAction() {
		cameraList.stopRefreshingForSnapshots();
		unregisterFromPush();
		for (String key : new String[] { "uname", "password", "uname_save", "password_save", "just_now_login" })
			AppPreferences.removePreference(key);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/** Tells the dashboard a message of the push service; runs on any thread. */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		broadcasts.unregisterReceiver(mHandleMessageReceiver);
		broadcasts.unregisterReceiver(mGeofenceMessageReceiver);
		if (cameraList != null)
			cameraList.stopRefreshingForSnapshots();
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}

	protected void showAlert(int title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.OK, null).create().show();
	}

	// ---- push ----

	private static final String SENDER_ID = "000000000000";
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/** Registers for push once; an id the server has not seen yet is sent to it. */
	private void registerForPush() {
		final Context context = getApplicationContext();
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		} catch (Exception e) {
			Log.e("HMDashBoard", "no push on this device: " + e.getMessage());
			return;
		}
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			// GCMIntentService.onRegistered sends the new id to the server
			GCMRegistrar.register(context, SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(context)) {
			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (!ServerUtilities.register(context, regId, uID, userName, password))
						GCMRegistrar.unregister(context);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute();
		}
	}

	/** Takes the id off the server while the login is still known, then unregisters from push. */
	private void unregisterFromPush() {
		final Context context = getApplicationContext();
		final String regId = GCMRegistrar.getRegistrationId(context);
		final String uname = userName, pwd = password;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (GCMRegistrar.isRegisteredOnServer(context))
					ServerUtilities.unregister(context, regId, uname, pwd);
				GCMRegistrar.unregister(context);
				return null;
			}
		}.execute();
	}

	// ---- geofencing ----

	private static final float GEOFENCE_RADIUS = 100;
	private static GeofenceReceiver geofenceReceiver;

	/** The messages of GeofenceReceiver (fence errors, transitions) and of push. */
	private void onGeofenceMessage(String mac, CommonUtils.GeofenceStatus status) {
		switch (status) {
		case GENERIC_ERROR:
		case NOT_AVAILABLE:
		case TOO_MANY_GEOFENCES:
		case TOO_MANY_PENDING_INTENTS:
			showAlert(R.string.alert_heading, getString(status == CommonUtils.GeofenceStatus.NOT_AVAILABLE ? R.string.geofence_not_available
					: status == CommonUtils.GeofenceStatus.TOO_MANY_GEOFENCES ? R.string.geofence_to_many
					: status == CommonUtils.GeofenceStatus.TOO_MANY_PENDING_INTENTS ? R.string.geofence_to_many_pending_intent
					: R.string.geofence_error));
			// the fences that failed; with no mac, Location Services dropped all of them
			List<String> macs = new ArrayList<String>();
			if (mac != null)
				macs.addAll(Arrays.asList(mac.split(",")));
			else
				for (Camera stored : getStoredGeofences())
					macs.add(stored.getMac());
			for (String failed : macs)
				stopGeofencing(failed, true);
			break;
		case OVERRIDE_ANOTHER_DEVICE:
			if (mac != null)
				stopGeofencing(mac, false);
			break;
		case CAMERA_REMOVE:
			if (mac != null)
				stopGeofencing(mac, false);
			new CameraListRefreshTask(null).execute();
			break;
		case CAMERA_RENAME:
			new CameraListRefreshTask(mac).execute();
			break;
		case ENTER_GEOFENCE:
		case EXIT_GEOFENCE:
			// the transition service turns recording off inside the fence, on outside
			Camera camera = cameraList.getCameraByMac(mac);
			if (camera != null)
				camera.setRecording(status == CommonUtils.GeofenceStatus.EXIT_GEOFENCE ? Camera.RECORDING_ON : Camera.RECORDING_OFF);
			if (camAdapter != null)
				camAdapter.notifyDataSetChanged();
			break;
		}
	}

	/** Location Services and a location provider are on; otherwise says why. */
	public boolean isSystemReady() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			showAlert(R.string.geo_recording_title, getString(R.string.geofence_not_available));
			return false;
		}
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showAlert(R.string.geo_recording_title, getString(R.string.geofence_location_off));
			return false;
		}
		return true;
	}

	/**
	 * Starts a 100 m fence at the current location (the user is at home, so
	 * recording goes off), or stops it; the server is told either way.
	 */
	public void startGeofencing(boolean enable, Camera camera) {
		String mac = camera.getMac();
		if (!enable) {
			CommonUtils.instance().showProgress(this, getString(R.string.applying));
			stopGeofencing(mac, false);
			GeofenceUpdateTask(this, mac, "0", String.valueOf(camera.getRecording()),
					CommonUtils.GeofenceType.GEOFENCE_STOP, true, false);
			return;
		}
		Location location = LocationUtils.getLastKnownLoaction(this, true);
		if (location == null) {
			showAlert(R.string.geo_recording_title, getString(R.string.geofence_no_location));
			if (camAdapter != null)
				camAdapter.setGeofence(mac, Camera.GEOLOCATION_OFF);
			return;
		}
		CommonUtils.instance().showProgress(this, getString(R.string.applying));

		// read by the transition service, push and the boot receiver
		AppPreferences.setPreference(mac + "latitude", String.valueOf(location.getLatitude()));
		AppPreferences.setPreference(mac + "longitude", String.valueOf(location.getLongitude()));
		AppPreferences.setPreference(camera.getCameraName(), mac);
		camera.setLatitude(location.getLatitude());
		camera.setLongitude(location.getLongitude());
		camera.setGeoIn(true);
		WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		camera.setGeoWifiSSID((wifiInfo == null || wifiInfo.getNetworkId() == -1 || wifiInfo.getSSID() == null) ? "" : wifiInfo.getSSID());
		GeofenceDataSource dataSource = new GeofenceDataSource(getApplicationContext());
		dataSource.open();
		dataSource.addGeofenceCam(camera);
		dataSource.close();

		GeofenceWrapper wrapper = new GeofenceWrapper(getApplicationContext());
		wrapper.OnCreateWrapper();
		wrapper.OnRegisterGeofence(camera, GEOFENCE_RADIUS);
		GeofenceUpdateTask(this, mac, "1", "0", CommonUtils.GeofenceType.GEOFENCE_ENTER, true, false);
	}

	/** Removes the camera's fence and stored row and turns its toggle off; tells the server when asked. */
	private void stopGeofencing(String mac, boolean tellServer) {
		GeofenceWrapper wrapper = new GeofenceWrapper(getApplicationContext());
		wrapper.OnCreateWrapper();
		wrapper.OnRemoveGeofence(Arrays.asList(mac));
		GeofenceDataSource dataSource = new GeofenceDataSource(getApplicationContext());
		dataSource.open();
		dataSource.removeGeofenceCam(mac);
		dataSource.close();
		Camera camera = cameraList.getCameraByMac(mac);
		if (camAdapter != null)
			camAdapter.setGeofence(mac, Camera.GEOLOCATION_OFF);
		else if (camera != null)
			camera.setGeoLocation(Camera.GEOLOCATION_OFF);
		if (tellServer)
			GeofenceUpdateTask(this, mac, "0", camera == null ? "0" : String.valueOf(camera.getRecording()),
					CommonUtils.GeofenceType.GEOFENCE_STOP, false, false);
	}

	private ArrayList<Camera> getStoredGeofences() {
		GeofenceDataSource dataSource = new GeofenceDataSource(getApplicationContext());
		dataSource.open();
		ArrayList<Camera> cameras = dataSource.getAllCamera();
		dataSource.close();
		return cameras;
	}

	public void GeofenceUpdateTask(Context context, String mac, String isLocEnable, String isRecEnable,
			CommonUtils.GeofenceType type, boolean notify, boolean override) {
		new GeofenceUpdater(context, type, notify, override).execute(mac, isLocEnable, isRecEnable);
	}

	/** Sends a camera's geofencing and recording state to the server; notify shows a failure. */
	private class GeofenceUpdater extends AsyncTask<String, Void, JSONObject> {
		private final Context context;
		private final CommonUtils.GeofenceType type;
		private final boolean notify;
		private final boolean override;
		private String mac;

		GeofenceUpdater(Context context, CommonUtils.GeofenceType type, boolean notify, boolean override) {
			this.context = context;
			this.type = type;
			this.notify = notify;
			this.override = override;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			mac = params[0];
			AppPreferences.initPreferences(context.getApplicationContext());
			return HMWebServiceHelper.setGeoLocation(context, String.valueOf(AppPreferences.getUID()), mac,
					Build.SERIAL, params[1], params[2], AppPreferences.getPreferenceDefaultDouble(mac + "latitude"),
					AppPreferences.getPreferenceDefaultDouble(mac + "longitude"), override);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			int status = (result == null) ? HMWebServiceHelper._ERROR_NO_INTERNET : result.optInt("Status");
			Log.d("HMDashBoard", "setGeoLocation " + type + " " + mac + ": " + status);
			if (status == 1 || !notify)
				return;
			showAlert(R.string.alert_heading, getString(status == 2 ? R.string.geofence_other_device
					: status == HMWebServiceHelper._ERROR_NO_INTERNET ? R.string.error_internet_na : R.string.error_server));
			// a fence the server did not take is dropped again
			if (type != CommonUtils.GeofenceType.GEOFENCE_STOP)
				stopGeofencing(mac, false);
		}
	}

	/** Refreshes the shared camera list; a renamed camera's stored name follows. */
	private class CameraListRefreshTask extends AsyncTask<Void, Void, Integer> {
		private final String renamedMac;

		CameraListRefreshTask(String renamedMac) {
			this.renamedMac = renamedMac;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return HMWebServiceHelper.getCamList(userName, password, Constants.DEVICE_ID, HMDashBoard.this, cameraList);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Camera camera = cameraList.getCameraByMac(renamedMac);
			if (camera != null) {
				GeofenceDataSource dataSource = new GeofenceDataSource(getApplicationContext());
				dataSource.open();
				dataSource.updateCameraName(renamedMac, camera.getCameraName());
				dataSource.close();
				AppPreferences.setPreference(camera.getCameraName(), renamedMac);
			}
			if (camAdapter != null)
				camAdapter.notifyDataSetChanged();
		}
	}

	/** One GeofenceReceiver for the results of the wrapper and the transition service. */
	public void GeofenceMessangerRegister(Context context) {
		if (geofenceReceiver != null)
			return;
		geofenceReceiver = new GeofenceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(GeofenceUtils.ACTION_GEOFENCES_ADDED);
		filter.addAction(GeofenceUtils.ACTION_GEOFENCES_REMOVED);
		filter.addAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);
		filter.addAction(GeofenceUtils.ACTION_GEOFENCE_TRANSITION);
		filter.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
		LocalBroadcastManager.getInstance(context).registerReceiver(geofenceReceiver, filter);
	}

	// ---- share ----

	/** Signs in to Facebook, then has the share service post the clip with the user's access token. */
	public void facebookShare(final Video video) {
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened())
					new ShareVideoTask(video).execute(session.getAccessToken());
			}
		});
	}

	private class ShareVideoTask extends AsyncTask<String, Void, Integer> {
		private final Video video;
		private ProgressDialog progressDialog;

		ShareVideoTask(Video video) {
			this.video = video;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(HMDashBoard.this, getString(R.string.info_message_wait),
					getString(R.string.sharing), true);
		}

		@Override
		protected Integer doInBackground(String... accessToken) {
			return HMWebServiceHelper.uploadVideoToShare(accessToken[0], "", video.getId(), video.getCameraname(),
					video.getCreatedDate(), uID, video.getVideoPath(), "facebook", HMDashBoard.this);
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			if (result == HMWebServiceHelper._ERROR_NO_INTERNET)
				showAlert(R.string.alert_heading, getString(R.string.error_internet_na));
			else if (result == HMWebServiceHelper._ERROR_SERVER_NON_RESPONSIVE)
				showAlert(R.string.http_timeout_alert_title, getString(R.string.error_share_video));
			else if (result == 0)
				showAlert(R.string.alert_heading, getString(R.string.error_share_video));
			else
				showAlert(R.string.hm_logo, getString(R.string.share_on));
		}
	}
}
