package com.garlarex.hm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.Session;
import com.garlarex.hm.TestUtil;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The video archive on the phone's Archive page and the tablet's Archive tab, against the vendor-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ArchiveTest {

	private static final int DAYS = R.id.refreshablelistview_archive, CLIPS = R.id.refreshablelistview_subarchive;
	private VendorServer vendor;
	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		vendor = TestUtil.loggedIn(context);
		AppPreferences.setPreference("reg_device", true);
		vendor.account("demo").cameras.clear(); // the Live list refills its cameras in the background, racing the layout
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
	}

	/** A day's label in the list, e.g. "5 Mar" */
	private static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH));
	}

	private AbsListView list(Activity activity, int id) {
		AbsListView list = (AbsListView) ((PullToRefreshBase<?>) activity.findViewById(id)).getRefreshableView();
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		return list;
	}

	/** The shown row whose text view shows the text, or null. */
	private View row(Activity activity, int list, int textId, String text) {
		AbsListView view = list(activity, list);
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView t = (TextView) view.getChildAt(i).findViewById(textId);
			if (t != null && view.isShown() && text.equals(t.getText().toString()))
				return view.getChildAt(i);
		}
		return null;
	}

	private View waitForRow(Activity activity, int list, int textId, String text) throws Exception {
		TestUtil.waitFor(() -> row(activity, list, textId, text) != null);
		return row(activity, list, textId, text);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void tap(Activity activity, int list, View row) {
		AbsListView view = list(activity, list);
		int position = view.getPositionForView(row);
		view.performItemClick(row, position, view.getItemIdAtPosition(position));
	}

	private void longPress(Activity activity, int list, View row) {
		AbsListView view = list(activity, list);
		int position = view.getPositionForView(row);
		view.getOnItemLongClickListener().onItemLongClick(view, row, position, view.getItemIdAtPosition(position));
	}

	private void pull(Activity activity, int id) {
		View ptr = activity.findViewById(id);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 900; y += 30)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	/** The titles of the shown menu dialog's items. */
	private List<String> menu(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		List<String> titles = new ArrayList<String>();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		return titles;
	}

	private void choose(String title, String item) {
		int index = menu(title).indexOf(item);
		assertTrue(item, index >= 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
	}

	private AlertDialog waitForAlert(String message) throws Exception {
		TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Map<String, String> clip(String id) {
		return vendor.account("demo").clip(id);
	}

	/** The phone dashboard on its Archive page, today's clips shown when asked. */
	private HMDashBoardPhone phone(boolean openToday) throws Exception {
		HMDashBoardPhone dashboard = Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();
		((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(1);
		View today = waitForRow(dashboard, DAYS, R.id.archive_list_item_date, day(0));
		if (openToday) {
			tap(dashboard, DAYS, today);
			waitForRow(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10");
		}
		return dashboard;
	}

	private String title(Activity dashboard) {
		return text(dashboard.getWindow().getDecorView(), R.id.txt_action_bar_title);
	}

	@Test
	public void phoneShowsTheDaysThenADaysClipsThenBackTheDays() throws Exception {
		HMDashBoardPhone dashboard = phone(false);
		AbsListView days = list(dashboard, DAYS);
		assertEquals(7, days.getAdapter().getCount() - 2); // the list's header and footer
		assertEquals("2", text(row(dashboard, DAYS, R.id.archive_list_item_date, day(0)), R.id.archive_list_item_count));
		assertEquals("0", text(row(dashboard, DAYS, R.id.archive_list_item_date, day(2)), R.id.archive_list_item_count));
		View yesterday = row(dashboard, DAYS, R.id.archive_list_item_date, day(1));
		assertEquals(LocalDate.now().minusDays(1).getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH),
				text(yesterday, R.id.archive_list_item_day));
		tap(dashboard, DAYS, row(dashboard, DAYS, R.id.archive_list_item_date, day(2))); // no clips: nothing opens
		assertEquals("Archive", title(dashboard));

		tap(dashboard, DAYS, yesterday);
		View clip = waitForRow(dashboard, CLIPS, R.id.sub_archive_list_item_header, "21:16:02");
		assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)), title(dashboard));
		assertEquals("Front Door", text(clip, R.id.sub_archive_list_item_summary));
		assertEquals("01:02:05", text(clip, R.id.sub_archive_list_item_time));
		assertEquals(context.getResources().getColor(R.color.played_gray),
				((TextView) clip.findViewById(R.id.sub_archive_list_item_header)).getCurrentTextColor());
		assertEquals(View.VISIBLE, clip.findViewById(R.id.sub_archive_list_item_img).getVisibility()); // favourite
		TestUtil.waitFor(() -> ((android.widget.ImageView) row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "21:16:02")
				.findViewById(R.id.sub_archive_list_item_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		dashboard.onBackPressed();
		assertEquals("Archive", title(dashboard));
		assertFalse(list(dashboard, CLIPS).isShown());
		assertTrue(row(dashboard, DAYS, R.id.archive_list_item_date, day(1)).isShown());
	}

	@Test
	public void phoneTapOnAClipPlaysItInStreamVideoAndMarksItPlayed() throws Exception {
		HMDashBoardPhone dashboard = phone(true);
		View clip = row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10");
		assertFalse(context.getResources().getColor(R.color.played_gray)
				== ((TextView) clip.findViewById(R.id.sub_archive_list_item_header)).getCurrentTextColor());
		tap(dashboard, CLIPS, clip);
		Intent play = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(StreamVideo.class.getName(), play.getComponent().getClassName());
		assertEquals("http://monitor.camvendor.example/archive/stream.php?videoId=501&rand=k3x9", play.getStringExtra("streamURLParam"));
		TestUtil.waitFor(() -> "1".equals(clip("501").get("beenPlayed")) && context.getResources().getColor(R.color.played_gray)
				== ((TextView) row(dashboard, CLIPS, R.id.sub_archive_list_item_time, "00:00:42").findViewById(R.id.sub_archive_list_item_header)).getCurrentTextColor());
	}

	@Test
	public void phoneOptionsFavouriteThenUnfavourite() throws Exception {
		HMDashBoardPhone dashboard = phone(true);
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10"));
		assertEquals(List.of("Favourite", "Share", "Delete"), menu("Options")); // no Save clip on the free tier
		choose("Options", "Favourite");
		waitForAlert("Clip added to favourites.");
		assertEquals("1", clip("501").get("isFavourite"));
		assertEquals(View.VISIBLE, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10").findViewById(R.id.sub_archive_list_item_img).getVisibility());
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10"));
		choose("Options", "Favourite");
		waitForAlert("Clip removed from favourites.");
		assertEquals("0", clip("501").get("isFavourite"));
	}

	@Test
	public void phoneSaveClipIsForPlusAccountsOnly() throws Exception {
		vendor.account("demo").fields.put("allowedVideoDuration", "30");
		HMDashBoardPhone dashboard = phone(true);
		assertEquals(30, list(dashboard, DAYS).getAdapter().getCount() - 2);
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10"));
		choose("Options", "Save clip");
		waitForAlert("Clip saved.");
		assertEquals("1", clip("501").get("permanent"));
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10"));
		choose("Options", "Save clip"); // a saved clip: asks first, then un-saves
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForAlert("Clip removed from saved clips.");
		assertEquals("0", clip("501").get("permanent"));

		// Plus ends while the menu is open: the refreshed clip says free tier, so Save brings the upgrade message
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "07:05:33"));
		vendor.account("demo").fields.put("allowedVideoDuration", "7");
		pull(dashboard, CLIPS);
		TestUtil.waitFor(() -> vendor.requests("/mobileApp/archiveList.php").size() == 2);
		TestUtil.waitFor(() -> !((PullToRefreshBase<?>) dashboard.findViewById(CLIPS)).isRefreshing());
		choose("Options", "Save clip");
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save clips", shadowOf(upgrade).getTitle());
		assertEquals("This feature is available with a Plus subscription.", shadowOf(upgrade).getMessage());
		assertEquals("0", clip("502").get("permanent"));
	}

	@Test
	public void phoneDeleteAfterConfirmRemovesTheClipAndDropsTheDaysCount() throws Exception {
		HMDashBoardPhone dashboard = phone(true);
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10"));
		choose("Options", "Delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this clip?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10") == null
				&& row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "07:05:33") != null);
		assertNull(clip("501"));
		dashboard.onBackPressed();
		assertEquals("1", text(row(dashboard, DAYS, R.id.archive_list_item_date, day(0)), R.id.archive_list_item_count));
	}

	@Test
	public void phoneShareToFacebookPostsTheClipWithTheUsersToken() throws Exception {
		HMDashBoardPhone dashboard = phone(true);
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.sub_archive_list_item_header, "18:42:10"));
		choose("Options", "Share");
		choose("Share To...", "Facebook");
		waitForAlert("Clip shared to Facebook.");
		VendorServer.Request share = vendor.requests("/encoder/service/share").get(0);
		assertEquals(Session.getActiveSession().getAccessToken(), share.param("token"));
		assertEquals("501", share.param("videoId"));
		assertEquals("501_k3x9.mp4", share.param("videoName"));
		assertEquals("Front Door", share.param("title"));
	}

	@Test
	public void phonePullToRefreshShowsNewClipsAndErrorsShowTheirAlerts() throws Exception {
		pullToRefreshAndAlerts(phone(false));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletPullToRefreshShowsNewClipsAndErrorsShowTheirAlerts() throws Exception {
		pullToRefreshAndAlerts(tablet(false));
	}

	private void pullToRefreshAndAlerts(Activity dashboard) throws Exception {
		Map<String, String> added = new LinkedHashMap<String, String>(clip("504"));
		added.put("id", "505");
		added.put("daysAgo", "2");
		vendor.account("demo").clips.add(added);
		pull(dashboard, DAYS);
		TestUtil.waitFor(() -> "1".equals(text(row(dashboard, DAYS, R.id.archive_list_item_date, day(2)), R.id.archive_list_item_count)));

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		pull(dashboard, DAYS);
		waitForAlert("No internet connection. Please check your connection and try again.");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		vendor.account("demo").fields.put("password", "changed");
		pull(dashboard, DAYS);
		assertEquals("Error", shadowOf(waitForAlert("Unexpected response from the server.")).getTitle());
	}

	/** The tablet dashboard on its Archive tab, today's clips shown. */
	private HMDashBoardTablet tablet(boolean openToday) throws Exception {
		HMDashBoardTablet dashboard = Robolectric.buildActivity(HMDashBoardTablet.class).setup().get();
		dashboard.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View today = waitForRow(dashboard, DAYS, R.id.archive_list_item_date, day(0));
		if (openToday) {
			tap(dashboard, DAYS, today);
			waitForRow(dashboard, CLIPS, R.id.tv_item_time, "18:42:10");
		}
		return dashboard;
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletClosesOnItsArchiveTab() throws Exception {
		ActivityController<HMDashBoardTablet> controller = Robolectric.buildActivity(HMDashBoardTablet.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		waitForRow(controller.get(), DAYS, R.id.archive_list_item_date, day(0));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the dashboard's onPause reads it
		task.topActivity = new ComponentName(context, HMDashBoardTablet.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		controller.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletShowsADaysTilesPlaysOneInThePaneAndGoesBack() throws Exception {
		HMDashBoardTablet dashboard = tablet(false);
		tap(dashboard, DAYS, row(dashboard, DAYS, R.id.archive_list_item_date, day(1)));
		int gray = context.getResources().getColor(R.color.played_gray);
		assertEquals(gray, ((TextView) waitForRow(dashboard, CLIPS, R.id.tv_item_time, "21:16:02").findViewById(R.id.tv_item_time)).getCurrentTextColor());
		dashboard.onBackPressed();
		tap(dashboard, DAYS, row(dashboard, DAYS, R.id.archive_list_item_date, day(0)));
		View tile = waitForRow(dashboard, CLIPS, R.id.tv_item_time, "18:42:10");
		assertFalse(gray == ((TextView) tile.findViewById(R.id.tv_item_time)).getCurrentTextColor()); // not played
		assertEquals("FRONT DOOR", text(tile, R.id.tv_item_name));
		assertEquals("00:00:42", text(tile, R.id.tv_duration));
		tap(dashboard, CLIPS, tile);
		TestUtil.waitFor(() -> "1".equals(clip("501").get("beenPlayed")));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.stream_view_tablet).getVisibility());
		assertEquals(0.13f, ((LinearLayout.LayoutParams) dashboard.findViewById(R.id.archive_list_tablet).getLayoutParams()).weight, 0.001);
		dashboard.onBackPressed(); // stops the clip
		dashboard.onBackPressed(); // closes the day
		assertEquals(View.GONE, dashboard.findViewById(R.id.sub_view_archive_list).getVisibility());
		tap(dashboard, DAYS, row(dashboard, DAYS, R.id.archive_list_item_date, day(0))); // the same clip plays again
		tap(dashboard, CLIPS, waitForRow(dashboard, CLIPS, R.id.tv_item_time, "18:42:10"));
		TestUtil.waitFor(() -> vendor.requests("/mobileApp/updateBeenPlayed.php").size() == 2);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletOptionsFavouriteShareAndDelete() throws Exception {
		HMDashBoardTablet dashboard = tablet(true);
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.tv_item_time, "18:42:10"));
		assertEquals(List.of("Favourite", "Share", "Delete"), menu("Options"));
		choose("Options", "Favourite");
		waitForAlert("Clip added to favourites.");
		assertEquals("1", clip("501").get("isFavourite"));
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.tv_item_time, "18:42:10"));
		choose("Options", "Share");
		choose("Share To...", "Facebook");
		waitForAlert("Clip shared to Facebook.");
		longPress(dashboard, CLIPS, row(dashboard, CLIPS, R.id.tv_item_time, "18:42:10"));
		choose("Options", "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> row(dashboard, CLIPS, R.id.tv_item_time, "18:42:10") == null
				&& "1".equals(text(row(dashboard, DAYS, R.id.archive_list_item_date, day(0)), R.id.archive_list_item_count)));
		assertNull(clip("501"));
	}
}
