package com.garlarex.hm.app;

import static com.garlarex.hm.TestUtil.waitFor;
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.stubs.ShadowShownSurfaceView;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** Live video from the camera list, on the phone's players and the tablet's pane, with on-demand recording. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LiveVideoTest {

	private VendorServer vendor;
	private final Context context = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		vendor = TestUtil.loggedIn(context);
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
		TimeZone.setDefault(zone);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The camera's row once its snapshot shows, or null. */
	private static View row(Activity dashboard, String name) {
		ListView list = ((PullToRefreshListView) dashboard.findViewById(R.id.refreshablelistview_myhome)).getRefreshableView();
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.li_livecam_camname);
			if (title != null && name.equals(title.getText().toString())
					&& ((ImageView) row.findViewById(R.id.li_livecam_snapshot)).getDrawable() != null)
				return row;
		}
		return null;
	}

	/** Taps Play on the camera's row. */
	private static void tapPlay(Activity dashboard, String name) throws Exception {
		// the list is laid out once the background loads that rewrite it have ended
		waitFor(() -> {
			TestUtil.settle();
			return row(dashboard, name) != null;
		});
		row(dashboard, name).findViewById(R.id.li_livecam_video_play).performClick();
	}

	/** Taps Play on the phone's row: the player the dashboard starts. */
	private static Intent started(Activity dashboard, String name) throws Exception {
		tapPlay(dashboard, name);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(dashboard).getNextStartedActivity()) != null);
		return started[0];
	}

	@SuppressWarnings("unchecked")
	private static Activity play(Activity dashboard, String name) throws Exception {
		Intent intent = started(dashboard, name);
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** Waits while libVLC opens the stream and reports its time, until the player shows its controls. */
	private static void waitForVLC(View controller) throws Exception {
		waitFor(() -> {
			idleFor(300);
			return controller.getVisibility() == View.VISIBLE;
		});
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private Map<String, String> camera(String name) {
		for (Map<String, String> camera : vendor.account("demo").cameras)
			if (camera.get("CameraName").equals(name))
				return camera;
		return null;
	}

	private static final String STATUS = "/mobileApp/getOnDemandRecordingStatus.php", SET = "/mobileApp/setOnDemandRecording.php";

	/** Taps REC on a Plus account: the progress it shows. */
	private static Dialog tapRec(View rec) {
		rec.performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** REC's progress goes when the server refuses a request, and REC starts or stops as the last answer left it. */
	private void recordWhenTheServerRefuses(View rec) throws Exception {
		vendor.account("demo").fields.put("password", "changed"); // on another phone: the status is refused
		Dialog progress = tapRec(rec);
		waitFor(() -> vendor.requests(STATUS).size() == 1);
		TestUtil.settle();
		assertFalse(progress.isShowing());
		vendor.account("demo").fields.put("password", "demo123");

		progress = tapRec(rec);
		while (vendor.requests(STATUS).size() < 2)
			Thread.sleep(50);
		camera("Garden").put("onDemand", "1"); // another phone starts first: the start is refused
		waitFor(() -> vendor.requests(SET).size() == 1);
		TestUtil.settle();
		assertFalse(progress.isShowing());
		camera("Garden").put("onDemand", "0"); // and stops
		tapRec(rec);
		waitFor(() -> "1".equals(camera("Garden").get("onDemand"))); // a start, not a stop
		assertEquals(3, vendor.requests(STATUS).size());

		camera("Garden").put("onDemand", "0"); // stopped on another phone
		progress = tapRec(rec);
		waitFor(() -> context.getString(R.string.ondemand_saved_failed_msg).equals(alertMessage()));
		assertFalse(progress.isShowing());
	}

	private String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : null;
	}

	@Test
	public void playOpensThePlayerOfTheCamerasModelWhichBuffersThenPlaysUntilBack() throws Exception {
		Activity dashboard = Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();

		HMVideoActivity vga = (HMVideoActivity) play(dashboard, "Front Door");
		assertTrue(((ImageView) vga.findViewById(R.id.snapshot)).getDrawable() != null); // the row's, until the stream plays
		VideoView video = (VideoView) vga.findViewById(R.id.myvideoview);
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals("https://monitor.camvendor.example/live/001A2B3C4D01/stream.m3u8", shadowVideo.getVideoURIString());
		Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering.isShowing());
		Field controller = HMVideoActivity.class.getDeclaredField("mediaController"); // attached by a device's VideoView once open
		controller.setAccessible(true);
		((MediaController) controller.get(vga)).setMediaPlayer(video);
		MediaPlayer stream = new MediaPlayer();
		shadowVideo.getOnPreparedListener().onPrepared(stream);
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		shadowOf(stream).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		waitFor(() -> !buffering.isShowing());
		assertEquals(View.GONE, vga.findViewById(R.id.snapshot).getVisibility());
		assertEquals(View.VISIBLE, vga.findViewById(R.id.player_controller).getVisibility());
		assertFalse(vga.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
		pressBack(vga);
		assertTrue(vga.isFinishing());

		HMVLCVideoActivity hd = (HMVLCVideoActivity) play(dashboard, "Garden");
		assertTrue(((ImageView) hd.findViewById(R.id.snapshot)).getDrawable() != null);
		waitForVLC(hd.findViewById(R.id.vlc_controller)); // its buffering HUD closes once libVLC's time runs
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, hd.findViewById(R.id.snapshot).getVisibility());
		pressBack(hd);
		assertTrue(hd.isFinishing());
	}

	@Test
	public void recordStartsOnDemandRecordingWithItsTimerAndAgainStopsIt() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the timer counts from 0:00 in any zone
		vendor.account("demo").fields.put("allowedVideoDuration", "30"); // Plus
		HMVLCVideoActivity player = (HMVLCVideoActivity) play(Robolectric.buildActivity(HMDashBoardPhone.class).setup().get(), "Garden");
		waitForVLC(player.findViewById(R.id.vlc_controller));
		TextView timer = (TextView) player.findViewById(R.id.txt_timer);

		player.findViewById(R.id.btn_rec).performClick();
		waitFor(() -> timer.getVisibility() == View.VISIBLE);
		assertEquals("1", camera("Garden").get("onDemand"));
		assertEquals("0:00", timer.getText().toString());
		idleFor(1000);
		assertEquals("0:01", timer.getText().toString());

		player.findViewById(R.id.btn_rec).performClick();
		waitFor(() -> context.getString(R.string.ondemand_saved_msg).equals(alertMessage()));
		assertEquals("0", camera("Garden").get("onDemand"));
		assertEquals(View.INVISIBLE, timer.getVisibility());
	}

	@Test
	public void recordShowsInUseWhileAnotherDeviceRecordsAndTheUpgradeMessageToAFreeAccount() throws Exception {
		vendor.account("demo").fields.put("allowedVideoDuration", "30"); // Plus
		HMWebServiceHelper.startStopOnDemandRecording(context, camera("Garden").get("mac"), true); // another phone
		HMVLCVideoActivity plus = (HMVLCVideoActivity) play(Robolectric.buildActivity(HMDashBoardPhone.class).setup().get(), "Garden");
		plus.findViewById(R.id.btn_rec).performClick();
		waitFor(() -> context.getString(R.string.ondemand_using_msg).equals(alertMessage()));
		assertEquals(View.INVISIBLE, plus.findViewById(R.id.txt_timer).getVisibility());
		assertEquals(1, vendor.requests(SET).size());
		pressBack(plus);

		vendor.account("demo").fields.put("allowedVideoDuration", "7"); // free
		Activity dashboard = Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();
		for (String name : new String[] { "Garden", "Front Door" }) {
			Activity player = play(dashboard, name);
			player.findViewById(R.id.btn_rec).performClick();
			assertEquals(context.getString(R.string.ondemand_plus_msg), alertMessage());
			pressBack(player);
		}
		assertEquals(1, vendor.requests(STATUS).size());
	}

	@Test
	public void recordHidesItsProgressAndKeepsItsStateWhenTheServerRefuses() throws Exception {
		vendor.account("demo").fields.put("allowedVideoDuration", "30"); // Plus
		HMVLCVideoActivity player = (HMVLCVideoActivity) play(Robolectric.buildActivity(HMDashBoardPhone.class).setup().get(), "Garden");
		waitForVLC(player.findViewById(R.id.vlc_controller));
		recordWhenTheServerRefuses(player.findViewById(R.id.btn_rec));
	}

	@Test
	public void theOlderPhonesPlayerLeavesTheVolumeKeysToTheSystem() throws Exception {
		Intent frontDoor = started(Robolectric.buildActivity(HMDashBoardPhone.class).setup().get(), "Front Door");
		StreamVideo player = Robolectric.buildActivity(StreamVideo.class, frontDoor).setup().get(); // before Android 4.2
		assertFalse(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		pressBack(player);
		assertTrue(player.isFinishing());
	}

	@Test
	public void aLostNetworkClosesThePlayerAndAStreamThatFailsShowsItsError() throws Exception {
		Activity dashboard = Robolectric.buildActivity(HMDashBoardPhone.class).setup().get();
		HMVideoActivity vga = (HMVideoActivity) play(dashboard, "Front Door");
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vga.isFinishing());

		Intent garden = started(dashboard, "Garden");
		garden.putExtra("rtspStreamURLParam", "rtsp://monitor.camvendor.example:9/live/001A2B3C4D02"); // nothing serves it
		HMVLCVideoActivity hd = Robolectric.buildActivity(HMVLCVideoActivity.class, garden).setup().get();
		waitFor(() -> context.getString(R.string.error_play_live_stream).equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hd.isFinishing());
	}

	@Test
	@Config(qualifiers = "large-land", shadows = ShadowShownSurfaceView.class)
	public void tabletPlaysTheTappedCameraInThePaneWithFullScreenUntilTappedAgain() throws Exception {
		HMDashBoardTablet dashboard = Robolectric.buildActivity(HMDashBoardTablet.class).setup().get();
		View list = dashboard.findViewById(R.id.home_list_tablet);
		View controller = dashboard.findViewById(R.id.vlc_controller);
		tapPlay(dashboard, "Garden");
		waitForVLC(controller);
		assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.video_logo).getVisibility());
		controller.findViewById(R.id.btn_rec).performClick(); // a free account
		assertEquals(context.getString(R.string.ondemand_plus_msg), alertMessage());
		assertEquals(0, vendor.requests(STATUS).size());

		controller.findViewById(R.id.btn_fullscreen).performClick();
		idleFor(1000); // the action bar's animation
		assertEquals(0f, ((LinearLayout.LayoutParams) list.getLayoutParams()).weight, 0f);
		assertFalse(dashboard.getSupportActionBar().isShowing());
		controller.findViewById(R.id.btn_fullscreen).performClick();
		idleFor(1000);
		assertEquals(0.35f, ((LinearLayout.LayoutParams) list.getLayoutParams()).weight, 0.001f);
		assertTrue(dashboard.getSupportActionBar().isShowing());

		tapPlay(dashboard, "Garden");
		assertEquals(View.GONE, controller.getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.video_logo).getVisibility());
	}

	@Test
	@Config(qualifiers = "large-land", shadows = ShadowShownSurfaceView.class)
	public void tabletRecordHidesItsProgressAndKeepsItsStateWhenTheServerRefuses() throws Exception {
		vendor.account("demo").fields.put("allowedVideoDuration", "30"); // Plus
		HMDashBoardTablet dashboard = Robolectric.buildActivity(HMDashBoardTablet.class).setup().get();
		View controller = dashboard.findViewById(R.id.vlc_controller);
		tapPlay(dashboard, "Garden");
		waitForVLC(controller);
		recordWhenTheServerRefuses(controller.findViewById(R.id.btn_rec));
	}

	@Test
	@Config(qualifiers = "large-land", shadows = ShadowShownSurfaceView.class)
	public void tabletPlaysACameraWhoseSnapshotNeverLoaded() throws Exception {
		HMDashBoardTablet dashboard = Robolectric.buildActivity(HMDashBoardTablet.class).setup().get();
		TestUtil.settle();
		Intent garden = new Intent().putExtra("macAddrParam", "001A2B3C4D02").putExtra("modelType", "HD").putExtra("isLive", true)
				.putExtra("rtspStreamURLParam", "rtsp://monitor.camvendor.example/live/001A2B3C4D02"); // as the list gives it, no "snapshot"
		dashboard.getVLCVideoFragment().beginVideo(garden, null);
		waitForVLC(dashboard.findViewById(R.id.vlc_controller));
	}
}
