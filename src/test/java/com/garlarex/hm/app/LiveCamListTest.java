package com.garlarex.hm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.stubs.ShadowShownSurfaceView;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The live camera list, on the phone's Live tab and the tablet's Home, against the vendor-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LiveCamListTest {

	private VendorServer vendor;
	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		vendor = TestUtil.loggedIn(context);
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
	}

	/** Opens a dashboard; the server answers once it is set up. */
	private Activity open(Class<? extends Activity> dashboard) {
		synchronized (vendor) {
			return Robolectric.buildActivity(dashboard).setup().get();
		}
	}

	private ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.refreshablelistview_myhome)).getRefreshableView();
	}

	/** The row the list shows for a camera name, or null. */
	private View row(Activity activity, String name) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.li_livecam_camname);
			if (title != null && name.equals(title.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	private View waitForRow(final Activity activity, final String name) throws Exception {
		TestUtil.waitFor(() -> row(activity, name) != null);
		return row(activity, name);
	}

	private Map<String, String> camera(String name) {
		for (Map<String, String> camera : vendor.account("demo").cameras)
			if (camera.get("CameraName").equals(name))
				return camera;
		return null;
	}

	private LiveCamListFragment live(HMDashBoardPhone dashboard) {
		return (LiveCamListFragment) dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	/** Waits until the loads have ended and the row shows its snapshot. */
	private View settledRow(Activity activity, String name) throws Exception {
		TestUtil.waitFor(() -> {
			TestUtil.settle();
			return row(activity, name) != null && ((ImageView) row(activity, name).findViewById(R.id.li_livecam_snapshot)).getDrawable() != null;
		});
		return row(activity, name);
	}

	private void click(View row, int button) {
		row.findViewById(button).performClick();
	}

	/** A shown alert with this title and message (any message if null), or null. */
	private AlertDialog alert(String title, String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
					&& (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))))
				return (AlertDialog) dialog;
		return null;
	}

	private AlertDialog waitForAlert(final String title, final String message) throws Exception {
		TestUtil.waitFor(() -> alert(title, message) != null);
		return alert(title, message);
	}

	private AlertDialog waitForAlert(int title, int message) throws Exception {
		return waitForAlert(context.getString(title), context.getString(message));
	}

	@Test
	public void liveTabShowsASpinnerThenOneRowPerCamera() throws Exception {
		Activity dashboard = open(HMDashBoardPhone.class);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.home_progressbar).getVisibility());
		assertEquals(View.GONE, list(dashboard).getVisibility());
		View front = waitForRow(dashboard, "Front Door");
		TestUtil.waitFor(() -> ((ImageView) row(dashboard, "Front Door").findViewById(R.id.li_livecam_snapshot)).getDrawable() != null);
		assertEquals(View.GONE, dashboard.findViewById(R.id.home_progressbar).getVisibility());
		assertEquals(4, list(dashboard).getAdapter().getCount() - list(dashboard).getHeaderViewsCount() - list(dashboard).getFooterViewsCount());
		assertTrue(front.findViewById(R.id.btn_connection).isSelected());
		assertTrue(front.findViewById(R.id.btn_motion_recording).isSelected());
		assertTrue(front.findViewById(R.id.btn_notification).isSelected());
		assertEquals(View.VISIBLE, front.findViewById(R.id.btn_geofence).getVisibility());
		View garden = row(dashboard, "Garden");
		assertFalse(garden.findViewById(R.id.btn_motion_recording).isSelected());
		assertFalse(garden.findViewById(R.id.btn_notification).isSelected());
		View garage = row(dashboard, "Garage");
		assertEquals(View.VISIBLE, garage.findViewById(R.id.video_attention_msg_layout).getVisibility());
		assertEquals(context.getString(R.string.hm_msg_video_attention_header),
				((TextView) garage.findViewById(R.id.hm_msg_video_attention_header)).getText().toString());
		assertEquals(context.getString(R.string.hm_msg_cam_setup_incomplete_header),
				((TextView) row(dashboard, "Nursery").findViewById(R.id.hm_msg_video_attention_header)).getText().toString());
		assertEquals(View.GONE, row(dashboard, "Nursery").findViewById(R.id.cam_setting_buttons_layout).getVisibility());
	}

	@Test
	public void togglesAreSavedAndTheNextListShowsThem() throws Exception {
		Activity dashboard = open(HMDashBoardPhone.class);
		click(waitForRow(dashboard, "Garden"), R.id.btn_motion_recording);
		TestUtil.waitFor(() -> "1".equals(camera("Garden").get("recording")));
		click(row(dashboard, "Garden"), R.id.btn_notification);
		TestUtil.waitFor(() -> "1".equals(camera("Garden").get("enableNotification")));
		click(row(dashboard, "Garden"), R.id.btn_connection);
		TestUtil.waitFor(() -> "1".equals(camera("Garden").get("privacy")));
		assertEquals(null, alert(context.getString(R.string.alert_heading), context.getString(R.string.error_server)));

		Activity next = open(HMDashBoardPhone.class);
		View garden = waitForRow(next, "Garden");
		assertFalse(garden.findViewById(R.id.btn_connection).isSelected());
		assertTrue(garden.findViewById(R.id.btn_motion_recording).isSelected());
		assertTrue(garden.findViewById(R.id.btn_notification).isSelected());
		assertFalse(garden.findViewById(R.id.btn_motion_recording).isEnabled());
	}

	@Test
	public void aServerIssueDisablesTheRowUntilItClears() throws Exception {
		HMDashBoardPhone dashboard = (HMDashBoardPhone) open(HMDashBoardPhone.class);
		waitForRow(dashboard, "Garden");
		camera("Garden").put("serverIssue", "1");
		live(dashboard).doSilentRefresh();
		TestUtil.waitFor(() -> !row(dashboard, "Garden").findViewById(R.id.btn_connection).isEnabled());
		assertFalse(row(dashboard, "Garden").findViewById(R.id.btn_motion_recording).isEnabled());
		camera("Garden").put("serverIssue", "0");
		live(dashboard).doSilentRefresh();
		TestUtil.waitFor(() -> row(dashboard, "Garden").findViewById(R.id.btn_connection).isEnabled());
		assertTrue(row(dashboard, "Garden").findViewById(R.id.btn_geofence).isEnabled());
		assertTrue(row(dashboard, "Garden").findViewById(R.id.btn_motion_recording).isEnabled());
	}

	@Test
	public void playingKeepsTheSnapshotOutOfSharedStorage() throws Exception {
		Activity dashboard = open(HMDashBoardPhone.class);
		click(settledRow(dashboard, "Front Door"), R.id.li_livecam_video_play);
		TestUtil.waitFor(() -> shadowOf(dashboard).getNextStartedActivity() != null);
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		assertFalse(new File(dcim, context.getString(R.string.app_name) + "/snapshot.jpg").exists());
	}

	@Test
	public void aSettingTheServerRefusesGoesBackWithAnAlert() throws Exception {
		Activity dashboard = open(HMDashBoardPhone.class);
		View front = waitForRow(dashboard, "Front Door");
		vendor.account("demo").fields.put("password", "changed"); // the server now refuses the app's saves
		click(front, R.id.btn_motion_recording);
		assertFalse(front.findViewById(R.id.btn_motion_recording).isSelected());
		waitForAlert(R.string.alert_heading, R.string.error_server);
		assertTrue(row(dashboard, "Front Door").findViewById(R.id.btn_motion_recording).isSelected());
		assertTrue(row(dashboard, "Front Door").findViewById(R.id.btn_notification).isEnabled());
	}

	@Test
	public void pullToRefreshAndTheSilentRefreshShowServerChanges() throws Exception {
		HMDashBoardPhone dashboard = (HMDashBoardPhone) open(HMDashBoardPhone.class);
		waitForRow(dashboard, "Garden");
		camera("Garden").put("CameraName", "Back Garden");
		PullToRefreshListView ptr = (PullToRefreshListView) dashboard.findViewById(R.id.refreshablelistview_myhome);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 900; y += 30)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 900, 0));
		waitForRow(dashboard, "Back Garden");
		int[] snapshots = { -1 }; // until the snapshots the pull fetches are in
		TestUtil.waitFor(() -> snapshots[0] == (snapshots[0] = vendor.requests("/mobileApp/getImg.php").size()) && snapshots[0] >= 8);

		Map<String, String> added = new HashMap<String, String>(camera("Garage"));
		added.put("CameraName", "Porch");
		added.put("cameraid", "205");
		added.put("mac", "001A2B3C4D05");
		vendor.account("demo").cameras.add(added);
		live(dashboard).doSilentRefresh(); // what the 60-second timer runs
		waitForRow(dashboard, "Porch");
	}

	@Test
	public void aNewCameraAtTheTopShowsNoOtherCamerasSnapshot() throws Exception {
		HMDashBoardPhone dashboard = (HMDashBoardPhone) open(HMDashBoardPhone.class);
		for (String name : new String[] { "Front Door", "Garden", "Garage", "Nursery" })
			settledRow(dashboard, name);
		Map<String, String> added = new HashMap<String, String>(camera("Garden"));
		added.put("CameraName", "Porch");
		added.put("cameraid", "205");
		added.put("mac", "001A2B3C4D05");
		vendor.account("demo").cameras.add(0, added);
		live(dashboard).doSilentRefresh(); // it fetches no snapshots
		assertEquals(null, ((ImageView) waitForRow(dashboard, "Porch").findViewById(R.id.li_livecam_snapshot)).getDrawable());
	}

	@Test
	@Config(qualifiers = "large-land", shadows = ShadowShownSurfaceView.class)
	public void switchingOffACameraLeavesAnotherCamerasVideoPlaying() throws Exception {
		Activity dashboard = open(HMDashBoardTablet.class);
		click(settledRow(dashboard, "Garden"), R.id.li_livecam_video_play);
		View controller = dashboard.findViewById(R.id.vlc_controller);
		TestUtil.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			return controller.getVisibility() == View.VISIBLE;
		});
		click(row(dashboard, "Front Door"), R.id.btn_connection);
		assertEquals(View.VISIBLE, controller.getVisibility());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletHomeShowsTheRowsAndSavesConnection() throws Exception {
		Activity dashboard = open(HMDashBoardTablet.class);
		View garden = waitForRow(dashboard, "Garden");
		assertEquals(View.GONE, garden.findViewById(R.id.btn_geofence).getVisibility());
		click(garden, R.id.btn_connection);
		TestUtil.waitFor(() -> "1".equals(camera("Garden").get("privacy")));
		assertFalse(row(dashboard, "Garden").findViewById(R.id.btn_connection).isSelected());
		assertFalse(row(dashboard, "Garden").findViewById(R.id.li_livecam_video_play).isEnabled());
	}

	@Test
	public void newDevicePromptOkAddsTheDevice() throws Exception {
		AppPreferences.setPreference("just_now_login", true);
		open(HMDashBoardPhone.class);
		AlertDialog prompt = waitForAlert("New device detected", null);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> vendor.account("demo").devices.size() == 2);
		assertEquals("phone-1", vendor.account("demo").devices.get(1).get("deviceId"));
	}

	@Test
	public void atTenDevicesTheLimitAlertShowsAndNothingIsAdded() throws Exception {
		for (int i = 2; i <= 10; i++) {
			Map<String, String> device = new HashMap<String, String>();
			device.put("deviceId", "device-" + i);
			vendor.account("demo").devices.add(device);
		}
		AppPreferences.setPreference("just_now_login", true);
		open(HMDashBoardPhone.class);
		AlertDialog limit = waitForAlert("Device limit reached", null);
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> vendor.requests("/mobileApp/setAuthorisedDevice.php").size() == 1);
		assertEquals("sendEmail", vendor.requests("/mobileApp/setAuthorisedDevice.php").get(0).param("action"));
		assertEquals(10, vendor.account("demo").devices.size());
	}

	@Test
	public void badCredentialsShowTheAuthAlertThenLogOutToLogin() throws Exception {
		vendor.account("demo").fields.put("password", "changed");
		Activity dashboard = open(HMDashBoardPhone.class);
		waitForAlert(R.string.error_message_header, R.string.error_cam_auth_failed)
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void noNetworkShowsTheNoInternetAlert() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open(HMDashBoardTablet.class);
		waitForAlert(R.string.alert_heading, R.string.error_internet_na);
	}
}
