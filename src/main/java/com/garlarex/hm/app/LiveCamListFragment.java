/*
 * Shows the user's cameras in a pull-to-refresh list and loads them from the web service in a
 * background task whenever the fragment resumes, the list is pulled, or a tablet page change calls
 * for it. After a load, each camera gets a live-stream request and snapshot refreshing starts. A
 * timer then repeats a quieter reload every minute while the fragment stays resumed. Pause,
 * destroy and the back key cancel the timer and pending tasks. The shared CameraList is filled in
 * place by each load and read by the adapter, the stream tasks and the geofence dialogs.
 */
package com.garlarex.hm.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.CommonUtils;
import com.garlarex.hm.utils.Constants;
import com.garlarex.hm.utils.GeoLocationListener;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.LocationUtils;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.utils.beans.LiveStreamURIBean;
import com.garlarex.hm.utils.json.Camera;
import com.garlarex.hm.utils.json.CameraList;
import com.garlarex.hm.widget.CamListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for back-key presses on its layout, dashboard page changes, and geofence toggles raised
 * from list rows.
 */
public class LiveCamListFragment extends HMFragment implements View.OnKeyListener,
		HMDashBoardPhone.OnPageSelectedListener, GeoLocationListener {

	public static String TAG = "LiveCamListFragment";
	/**
	 * Created only in CamListExtractorTask.onPostExecute while the fragment is resumed, and set
	 * back to null by onPause, onDestroy and the back key.
	 */
	private Timer silentRefresherTimer;
	private SilentCamListRefreshTask silentRefresherAsyncTask;
	protected CameraList cameraList;
	protected ProgressBar progressBar;
	protected ListView cameraListView;
	protected FrameLayout fragmentLayout;
	/**
	 * The latest full load; startLoader and pull-to-refresh cancel any earlier one before starting
	 * a new one, so one load result is normally expected at a time.
	 */
	private CamListExtractorTask mCamListExtractorTask;
	protected PullToRefreshListView mPullToRefreshListView;
	private AuthorisedDeviceAsynTask mAuthorisedDeviceAsynTask;

	protected ArrayList<Camera> mLiveCamList = new ArrayList<Camera>();
	/**
	 * Together with bManuallyRefresh, decides whether startLiveView requests stream addresses;
	 * both are cleared there after one pass.
	 */
	protected boolean appStart = true;
	private RelativeLayout listRoot;
	protected boolean bManuallyRefresh = false;
	private Typeface ubuntu_m;
	/**
	 * Pending stream requests; each task removes itself in onPostExecute, and the back key cancels
	 * whatever is left.
	 */
	private ArrayList<LiveViewStarterTask> liveViewStarterList = new ArrayList<LiveCamListFragment.LiveViewStarterTask>();
	protected CamListAdapter mCamAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("STARTING_PROCESS", "LiveCamListFragment.onCreate()");
		// Taken before super.onCreate and requires the hosting activity to be an HMDashBoard; the
		// same instance is later passed to the adapter and filled by every load.
		this.cameraList = ((HMDashBoard) getSherlockActivity())
				.getCameraList();

		super.onCreate(savedInstanceState);
		// Registers for page changes so onPageSelected can reload the list.
		this.dashboard.addOnPageSelectedListener(this);
		this.ubuntu_m = Typeface.createFromAsset(
				this.dashboard.getAssets(), "ubuntu_m.ttf");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.fragmentLayout = (FrameLayout) inflater.inflate(
				R.layout.home_tab_list, null);
		this.fragmentLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.progressBar = (ProgressBar) this.fragmentLayout
				.findViewById(R.id.home_progressbar);
		listRoot = (RelativeLayout) fragmentLayout
				.findViewById(R.id.camera_list_root);
		// The adapter reads the same cameraList object that the loads fill, so
		// notifyDataSetChanged is enough to show new data; this fragment is also passed in.
		this.mCamAdapter = new CamListAdapter(this.dashboard,
				R.layout.home_tab_list_items, this.cameraList, this.username,
				this);
		this.mPullToRefreshListView = (PullToRefreshListView) this.fragmentLayout
				.findViewById(R.id.refreshablelistview_myhome);
		this.cameraListView = this.mPullToRefreshListView.getRefreshableView();
		this.mPullToRefreshListView.getLoadingLayoutProxy().setTextTypeface(
				ubuntu_m);
		this.mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Cancels any load still running, then sets bManuallyRefresh so the next
						// startLiveView pass requests streams again.
						if (mCamListExtractorTask != null) {
							mCamListExtractorTask.cancel(true);
						}
						mCamListExtractorTask = new CamListExtractorTask();
						mCamListExtractorTask.execute();
						bManuallyRefresh = true;
					}
				});
		this.mPullToRefreshListView.setAdapter(mCamAdapter);
		// The list stays hidden behind the progress bar until showRefreshabaleList runs after the
		// first load completes.
		cameraListView.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.GONE);
		listRoot.setVisibility(View.GONE);
		cameraListView.setVisibility(View.GONE);

		this.fragmentLayout.setOnKeyListener(this);
		// The dashboard gets the same adapter instance that this list uses.
		this.dashboard.setCamAdapter(mCamAdapter);
		return this.fragmentLayout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Credentials are filled from the dashboard only when still null; getCamListResponse and
		// setAuthorisedDevice depend on them.
		if (this.username == null) {
			this.username = this.dashboard.getUsername();
		}
		if (this.password == null) {
			this.password = this.dashboard.getPassword();
		}
		if (this.userID == null) {
			this.userID = this.dashboard.getUID();
		}
		getSherlockActivity().getSupportActionBar().setTitle(username);
		// Every resume starts a fresh load, so coming back to this screen always reloads the list.
		startLoader();
		this.cameraList.beginRefreshingForSnapshots(getActivity(),
				this.mCamAdapter);

		Log.d("cameralist", this.cameraList.toString());

	}

	@Override
	public void onPause() {
		Log.d("STARTING_PROCESS", "LiveCamListFragment.onPause()");
		super.onPause();
		// Stops the periodic reload; because onPostExecute checks isResumed, a load that finishes
		// after this point will not start a new timer.
		if (silentRefresherTimer != null) {
			silentRefresherTimer.cancel();
			silentRefresherTimer.purge();
			silentRefresherTimer = null;
		}
		if (silentRefresherAsyncTask != null) {
			silentRefresherAsyncTask.cancel(true);
			silentRefresherAsyncTask = null;
		}
		this.cameraList.stopRefreshingForSnapshots();
	}

	@Override
	public void onDestroy() {
		Log.d("STARTING_PROCESS", "LiveCamListFragment.onDestroy()");
		super.onDestroy();
		// Cleanup mirrors onPause but also cancels a load that is still running.
		if (mCamListExtractorTask != null
				&& mCamListExtractorTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCamListExtractorTask.cancel(true);
		}
		if (silentRefresherTimer != null) {
			silentRefresherTimer.cancel();
			silentRefresherTimer.purge();
			silentRefresherTimer = null;
		}
		if (silentRefresherAsyncTask != null) {
			silentRefresherAsyncTask.cancel(true);
			silentRefresherAsyncTask = null;
		}
		this.cameraList.stopRefreshingForSnapshots();
	}

	/**
	 * Full load: fetches the list, asks for streams on the UI thread part-way through, starts
	 * snapshot refreshing, then shows the list, reports errors and schedules the one-minute timer.
	 */
	private class CamListExtractorTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Log.w("ASyncTask", "CamListExtractorTask: started");
			Integer response = null;
			try {
				// Fills cameraList in place; publishProgress hands startLiveView to the UI thread
				// while this thread goes on to getSnapshot.
				response = getCamListResponse(cameraList);
				publishProgress();
				getSnapshot();

			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception in the fetch or snapshot step is reported as _ERROR_FATAL, which
				// handleResult shows as a data error dialog.
				response = HMWebServiceHelper._ERROR_FATAL;
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			startLiveView(cameraList.getCameraList());
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("ASyncTask", "CamListExtractorTask: ended");
			int delay = 60000;
			showRefreshabaleList();
			handleResult(result);
			// The "Geo" preference file's firstLaunch flag defaults to true; on that first
			// completed load, a geofence stop is sent for every camera, then the flag is committed
			// as false so this does not repeat.
			SharedPreferences pref = getActivity().getSharedPreferences("Geo",
					Context.MODE_PRIVATE);
			boolean bFirst = pref.getBoolean("firstLaunch", true);
			if (bFirst && cameraList != null) {

				List<Camera> camList = cameraList.getCameraList();
				for (int i = 0; i < camList.size(); i++) {
					Camera camera = camList.get(i);
					((HMDashBoard) getActivity()).GeofenceUpdateTask(
							getActivity().getApplicationContext(),
							camera.getMac(), "0", "0",
							CommonUtils.GeofenceType.GEOFENCE_STOP, false, true);
				}
				SharedPreferences.Editor prefEdit = pref.edit();
				prefEdit.putBoolean("firstLaunch", false);
				prefEdit.commit();
			}

			AppPreferences.initPreferences(getActivity()
					.getApplicationContext());

			// The authorised-device flow in loginAlert runs only when the enable_notification
			// preference is false.
			if (!AppPreferences.getBooleanPreference("enable_notification")) {
				loginAlert();
			}
			if (mCamAdapter != null) {
				mCamAdapter.notifyDataSetChanged();
			}
			if (mPullToRefreshListView != null) {
				mPullToRefreshListView.onRefreshComplete();
			}
			if (silentRefresherTimer != null) {
				silentRefresherTimer.cancel();
				delay = 60000;
			}
			// No new timer is scheduled when the fragment is not resumed, so a load that finishes
			// late cannot restart background reloads.
			if (!isResumed())
				return;

			silentRefresherTimer = new Timer();
			// The first tick comes after delay (60000 ms), then one every 60000 ms; TimerTask runs
			// on the timer's own thread, so the work is posted to the UI thread, where
			// AsyncTask.execute must be called.
			silentRefresherTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					dashboard.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							doSilentRefresh();
						}
					});
				}
			}, delay, 60000);
		}

	}

	/**
	 * Refreshes live view and snapshot of camera.
	 * 
	 * @param camList
	 *            Cam List of all cameras.
	 */
	private void startLiveView(List<Camera> camList) {

		// Stream addresses are requested only on the first load or after an explicit load. For
		// example, startLoader sets bManuallyRefresh to true, so the pass that follows goes in; a
		// timer reload finds both flags false and returns.
		if (appStart || bManuallyRefresh) {
			for (Camera c : camList) {
				StreamFresherUtility.setStreamIncoming(c.getMac(), true);
				LiveViewStarterTask task = new LiveViewStarterTask();
				liveViewStarterList.add(task);
				task.execute(c);
			}
			// Snapshot refreshing is restarted here only when the pass came from appStart alone;
			// getSnapshot and onResume start it on the other paths.
			if (!bManuallyRefresh) {
				this.cameraList.beginRefreshingForSnapshots(getActivity(),
						this.mCamAdapter);
			}
			// Clearing both flags makes later silent reloads skip stream requests until the next
			// explicit load.
			bManuallyRefresh = false;
			appStart = false;
		} else {
			return;
		}
	}

	private void getSnapshot() {
		this.cameraList.beginRefreshingForSnapshots(getActivity(),
				this.mCamAdapter);
	}

	/**
	 * Each view is null-checked, since a load can finish before or after the layout exists.
	 */
	private void showRefreshabaleList() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		if (cameraListView != null)
			cameraListView.setVisibility(View.VISIBLE);
		if (listRoot != null)
			listRoot.setVisibility(View.VISIBLE);
		if (mPullToRefreshListView != null)
			mPullToRefreshListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void startLoader() {

		// Cancels the previous load so two loads do not write into cameraList at once; the flag
		// set afterwards makes the coming startLiveView request streams.
		if (this.mCamListExtractorTask != null) {
			this.mCamListExtractorTask.cancel(true);
		}
		this.mCamListExtractorTask = new CamListExtractorTask();
		this.mCamListExtractorTask.execute();
		bManuallyRefresh = true;

	}

	/**
	 * Maps a load result code to a dialog. A result of 0 means the camera login failed, and that
	 * dialog logs the user out when OK is pressed. Any other code shows nothing.
	 */
	private void handleResult(int result) {

		Log.d("STARTING_PROCESS", "LiveCamListFragment.handleResult()");
		Log.d("STARTING_PROCESS", "Username: " + this.username);
		Log.d("STARTING_PROCESS", "UiD: " + this.userID);
		Log.d("STARTING_PROCESS", "result: " + Integer.toString(result));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.dashboard);
		switch (result) {
		case HMWebServiceHelper._ERROR_NO_INTERNET:
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
			break;
		case HMWebServiceHelper._ERROR_SERVER_NON_RESPONSIVE:
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_get_cameras));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
			break;
		case HMWebServiceHelper._ERROR_FATAL:
			builder.setTitle(getString(R.string.error_message_header));
			builder.setMessage(getString(R.string.error_json));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
			break;
		case 0:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					dashboard);
			alertDialogBuilder.setTitle(getResources().getString(
					R.string.error_message_header));
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.error_cam_auth_failed));
			alertDialogBuilder.setPositiveButton(
					getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dashboard.logoutAction();

						}

					});

			// create an alert dialog
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
			break;
		}
	}

	/**
	 * Delegates to the web service helper, which receives camList and fills it in place; the
	 * returned code is what handleResult switches on.
	 */
	private Integer getCamListResponse(CameraList camList) {
		return HMWebServiceHelper.getCamList(this.username, this.password,
				Constants.DEVICE_ID, this.dashboard, camList);
	}

	/**
	 * params must hold device id, location and date-time at indexes 0 to 2.
	 */
	private Integer setAuthorisedDevice(String[] params,
			CommonUtils.LoginAlert type) {
		return HMWebServiceHelper.setAuthorisedDevice(this.dashboard,
				params[0], params[1], params[2], type, this.userID);
	}

	/**
	 * Runs after each full load. Right after login, with the device neither checked nor
	 * registered, it shows the limit dialog at 10 or more authorised devices; otherwise it sends a
	 * "send" request and offers to add the device. Without a fresh login, an unchecked and
	 * unregistered device is added silently.
	 */
	private void loginAlert() {
		boolean isJustNowLogin = AppPreferences
				.getBooleanPreference("just_now_login");
		boolean hasCheckedDevice = AppPreferences
				.getBooleanPreference("check_reg_device");
		boolean isNewDevice = AppPreferences
				.getBooleanPreference("reg_device");
		int deviceCount = AppPreferences
				.getIntegerPreference("auth_device_count");

		String devId = Constants.DEVICE_ID;
		Location currentLocation = LocationUtils.getLastKnownLoaction(
				getActivity(), true);
		// Becomes "locality/country name" from the last known location, or, with no location, the
		// locale's country code and display name, e.g. "US/United States".
		String devLocation = "";
		if (currentLocation != null) {
			devLocation += LocationUtils.getLocality(getActivity(),
					currentLocation);
			devLocation += "/"
					+ LocationUtils.getCountryName(getActivity(),
							currentLocation);
		} else {
			devLocation = getResources().getConfiguration().locale.getCountry()
					+ "/"
					+ getResources().getConfiguration().locale
							.getDisplayCountry();
		}
		String dateTime = AndroidUtils.dateTimeFormat(new Date(),
				"yyyy-MM-dd HH:mm:ss");
		String sendAction = "send";
		String addDeviceAction = "adddevice";
		if (isJustNowLogin && !hasCheckedDevice && !isNewDevice) {
			// This threshold of 10 matches the limit named in showDeviceLimitReached's message.
			if (deviceCount >= 10) {
				showDeviceLimitReached(devId, devLocation, dateTime);
			} else {
				this.mAuthorisedDeviceAsynTask = new AuthorisedDeviceAsynTask();
				this.mAuthorisedDeviceAsynTask.execute(devId, devLocation,
						dateTime, sendAction);
				showLoginAlert(devId, devLocation, dateTime, addDeviceAction);
			}
		} else if (!hasCheckedDevice && !isNewDevice) {
			this.mAuthorisedDeviceAsynTask = new AuthorisedDeviceAsynTask();
			this.mAuthorisedDeviceAsynTask.execute(devId, devLocation,
					dateTime, addDeviceAction);
		}
		// Cleared on every call, so the new-device prompt can appear only on the first load after
		// a login.
		AppPreferences.setPreference("just_now_login", false);
	}

	public void showLoginAlert(final String devId, final String devLocation,
			final String dateTime, final String action) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog.setTitle("New device detected");

		// Setting Dialog Message
		alertDialog
				.setMessage("It looks like you're logging in from a new device. Would you like to add this to your list of authorised devices?");

		// Setting Positive "OK" Button
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(
							DialogInterface dialog,
							int which) {
						// Registers the device with the given action and sets check_reg_device, so
						// later loads skip both branches of loginAlert.
						mAuthorisedDeviceAsynTask = new AuthorisedDeviceAsynTask();
						mAuthorisedDeviceAsynTask.execute(devId, devLocation,
								dateTime, action);
						AppPreferences.setPreference("check_reg_device", true);
						dialog.cancel();
					}
				});

		// Setting Negative "Cancel" Button
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	public void showDeviceLimitReached(final String devId,
			final String devLocation, final String dateTime) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog.setTitle("Device limit reached");

		// Setting Dialog Message
		alertDialog
				.setMessage("It looks like you've reached the limit of 10 authorised devices. To add this device, please delete an unused device through the web portal.");

		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Even at the limit, OK still sends a "send" request, which
						// AuthorisedDeviceAsynTask maps to SENDEMAIL.
						mAuthorisedDeviceAsynTask = new AuthorisedDeviceAsynTask();
						mAuthorisedDeviceAsynTask.execute(devId, devLocation,
								dateTime, "send");
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Runs setAuthorisedDevice off the UI thread; expects four strings, the fourth being the
	 * action.
	 */
	private class AuthorisedDeviceAsynTask extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// params[3] picks the alert type: exactly "send" gives SENDEMAIL, and any other value,
			// such as "adddevice", gives ADDDEVICE.
			return setAuthorisedDevice(params, (params[3].equals("send") ? CommonUtils.LoginAlert.SENDEMAIL
					: CommonUtils.LoginAlert.ADDDEVICE));
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The outcome is only logged; a result of 1 counts as success and no preference or
			// dialog changes either way.
			if (result == 1) {
				Log.e("TAG", "Success added to Authorise Device list");
			} else {
				Log.e("TAG", "Failure added to Authorise Device list");
			}
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Back cancels the running load, every pending stream task and the periodic reload; this
		// method returns true for every key it receives.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCamListExtractorTask != null
					&& mCamListExtractorTask.getStatus() == AsyncTask.Status.RUNNING) {
				mCamListExtractorTask.cancel(true);
				mCamListExtractorTask = null;
			}
			if (liveViewStarterList != null && liveViewStarterList.size() > 0) {
				for (LiveViewStarterTask task : liveViewStarterList) {
					task.cancel(true);
				}
			}

			if (silentRefresherTimer != null) {
				silentRefresherTimer.cancel();
				silentRefresherTimer.purge();
				silentRefresherTimer = null;
			}
			if (silentRefresherAsyncTask != null) {
				silentRefresherAsyncTask.cancel(true);
				silentRefresherAsyncTask = null;
			}
		}
		return true;
	}

	/**
	 * Timer-driven reload: fetches into the same cameraList and refreshes the adapter, without the
	 * progress bar, dialogs, snapshot start or post-login checks of the full load.
	 */
	private class SilentCamListRefreshTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer response = null;
			try {
				Log.w("ASyncTask", "SilentCamListRefreshTask: started");
				response = getCamListResponse(cameraList);
				publishProgress();
			} catch (Exception ex) {
				// Errors are folded into _ERROR_FATAL, but onPostExecute ignores the code, so a
				// failed silent reload shows nothing.
				response = HMWebServiceHelper._ERROR_FATAL;
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			startLiveView(cameraList.getCameraList());
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("ASyncTask", "SilentCamListRefreshTask: finished");
			mCamAdapter.notifyDataSetChanged();
		}
	}

	public void doSilentRefresh() {
		// Cancels any silent reload still running so each timer tick starts at most one new task.
		if (silentRefresherAsyncTask != null) {
			silentRefresherAsyncTask.cancel(true);
		}
		silentRefresherAsyncTask = new SilentCamListRefreshTask();
		silentRefresherAsyncTask.execute();
	}

	/**
	 * Requests one camera's live-stream addresses into bean, then stores them on the matching
	 * camera in cameraList.
	 */
	private class LiveViewStarterTask extends
			AsyncTask<Camera, Void, Integer> {
		Camera c;
		LiveStreamURIBean bean = new LiveStreamURIBean();

		@Override
		protected Integer doInBackground(Camera... params) {
			c = params[0];
			Integer result;
			try {
				 // The camera is looked up again by MAC so c refers to the list's own instance.
				 c = cameraList.getCameraByMac(c.getMac());
				StreamFresherUtility.setStreamIncoming(c.getMac(), true);
				result = HMWebServiceHelper.getLiveStreamURL(params[0]
						.getMac(), dashboard, bean);
			} catch (Exception e) {
				result = HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_FAILED;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer res) {
			// The task leaves the pending list whatever the outcome, so the back key only cancels
			// tasks still in flight.
			liveViewStarterList.remove(this);
			if (c != null) {
				// Clears the incoming-stream flag that startLiveView and doInBackground set for
				// this MAC.
				StreamFresherUtility.setStreamIncoming(c.getMac(), false);
				if (res == HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_SUCCSEED) {
					// Looked up by MAC again, so a camera no longer in the list is skipped rather
					// than updated.
					if (cameraList.getCameraByMac(c.getMac()) != null) {
						cameraList.getCameraByMac(c.getMac()).setLiveStream(
								bean.getLiveStreamURI());
						cameraList.getCameraByMac(c.getMac()).setRtspLiveStream(
								bean.getRtspLiveStreamURI());
					}
					AppPreferences.initPreferences(dashboard
							.getApplicationContext());
				} else {
					// On any failure code, both stream addresses are cleared so the camera keeps
					// no old address.
					if (cameraList.getCameraByMac(c.getMac()) != null) {
						cameraList.getCameraByMac(c.getMac()).setLiveStream(null);
						cameraList.getCameraByMac(c.getMac()).setRtspLiveStream(
								null);
					}
				}
			}
		}

	}

	@Override
	public void onPageSelected(int position) {
		// Reloads only on tablets, and only when the selected page's content key differs from
		// mContent.
		if (AndroidUtils.isTablet(getActivity().getBaseContext())) {
			if (!HMDashBoardPhone.CONTENT[position].equalsIgnoreCase(mContent)) {
				refresh();
			}
		}
	}

	@Override
	public void refresh() {
		this.startLoader();
	}

	public void setCameraList(CameraList cameraList) {
		this.cameraList = cameraList;
	}

	@Override
	public void geoLocationClick(int status, boolean isEnable, Camera camera) {
		// Status 1 goes on to the geofence dialogs, 2 and 3 show information dialogs, 0 is only
		// logged, and other values do nothing.
		switch (status) {

		case 0:
			Log.e(TAG, "unknown error message!");
			break;
		case 1:
			geofenceStartStop(isEnable, camera);
			break;
		case 2:
			upgradeToPlusMessage();
			break;
		case 3:
			motionRecordingMesssage();
			break;

		}
	}

	public void geofenceStartStop(final boolean isEnable,
			final Camera camera) {
		// When the dashboard is not ready, the request is undone on the camera: asking to enable
		// sets GEOLOCATION_OFF, and asking to disable sets GEOLOCATION_ON.
		if (!this.dashboard.isSystemReady()) {
			if (isEnable) {

				camera.setGeoLocation(Camera.GEOLOCATION_OFF);
			} else {

				camera.setGeoLocation(Camera.GEOLOCATION_ON);
			}
		} else {

			if (isEnable) {
				locationRecording(isEnable, camera);
			} else {
				switchOffLocationRecording(isEnable, camera);
			}
		}
	}

	/**
	 * Enabling takes two dialogs, this one and confirmLocationRecording; cancelling here sets the
	 * row back to GEOLOCATION_OFF in the adapter.
	 */
	public void locationRecording(final boolean isEnable, final Camera camera) {

		new AlertDialog.Builder(this.dashboard)
				.setCancelable(false)
				.setInverseBackgroundForced(false)
				.setTitle(R.string.geo_recording_title)
				.setMessage(R.string.geo_recording_msg)
				.setPositiveButton(R.string.geo_recording_set,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								confirmLocationRecording(isEnable, camera);

							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mCamAdapter.setGeofence(camera.getMac(), Camera.GEOLOCATION_OFF);

							}

						}).setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	/**
	 * Not cancelable and offers only OK, so once reached, geofencing is always started.
	 */
	public void confirmLocationRecording(final boolean isEnable,
			final Camera camera) {

		new AlertDialog.Builder(this.dashboard)
				.setCancelable(false)
				.setInverseBackgroundForced(false)
				.setTitle("Location Recording Alert")
				.setMessage(
						getResources().getString(R.string.geo_recording_confirm))
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startGeoFenceForCurrentLocation(isEnable,
										camera);

							}

						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Information only; OK just closes the dialog.
	 */
	public void upgradeToPlusMessage() {
		new AlertDialog.Builder(this.dashboard)
				.setCancelable(false)
				.setInverseBackgroundForced(false)
				.setTitle(R.string.plus_geo_title)
				.setMessage(R.string.plus_pakage_msg)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}

						}).show();
	}

	/**
	 * Information only; OK just closes the dialog.
	 */
	public void motionRecordingMesssage() {
		new AlertDialog.Builder(this.dashboard)
				.setCancelable(false)
				.setInverseBackgroundForced(false)
				.setTitle(R.string.motion_recording_title)
				.setMessage(R.string.motion_recording_message)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}

						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Disabling takes a single confirmation; cancelling sets the row back to GEOLOCATION_ON in the
	 * adapter.
	 */
	public void switchOffLocationRecording(final boolean isEnable,
			final Camera camera) {
		new AlertDialog.Builder(this.dashboard)
				.setCancelable(false)
				.setInverseBackgroundForced(false)
				.setTitle(R.string.geo_recording_off_title)
				.setMessage(R.string.geo_recording_off_msg)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startGeoFenceForCurrentLocation(isEnable,
										camera);

							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mCamAdapter.setGeofence(camera.getMac(), Camera.GEOLOCATION_ON);

							}

						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * The final step of both the enable and disable paths; isEnable is passed on unchanged to the
	 * dashboard.
	 */
	public void startGeoFenceForCurrentLocation(final boolean isEnable,
			final Camera camera) {
		Log.e(TAG, "startGeoFenceForCurrentLocation");
		this.dashboard.startGeofencing(isEnable, camera);
	}

}
