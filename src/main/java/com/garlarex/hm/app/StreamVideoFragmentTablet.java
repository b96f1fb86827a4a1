/*
 * Plays a live or archived camera stream in a tablet fragment through a VideoView, acting both as
 * the MediaPlayer listener for completion, prepare, buffering, error, seek and info events and as
 * the control behind a custom VideoControllerView. A public beginVideo overload records whether
 * the request came from the camera list or an archive list. The private beginVideo then reads the
 * URL, live flag, MAC address and snapshot from the Intent, loads the URI and waits for onPrepared
 * to start playback and build the controller. onInfo, onBufferingUpdate or a pre-17 polling Timer
 * swap the opening spinner for the picture, and errors either schedule a delayed restart or fall
 * into videoStoppedPlaying, the shared teardown. The flags videoPlaying, loopBreaker and
 * isPlayerPrepared are read and written from the UI thread, the Timer thread and restart threads.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.analytics.tracking.android.Log;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.app.fragment.HMVideoFragment;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.NetworkConnectivityListener;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.utils.json.Video;
import com.garlarex.hm.widget.CamListAdapterTablet;
import com.garlarex.hm.widget.ProgressHUD;
import com.garlarex.hm.widget.VideoControllerView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Covers the anonymous Handler subclass held in networkHandler, which as an inner class keeps a
 * reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public class StreamVideoFragmentTablet extends HMVideoFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, VideoControllerView.MediaPlayerControl, MediaPlayer.OnInfoListener {
	private static final String TAG = "StreamVideoActivity";
	private VideoView videoView;
	private String streamerUrl;
	private MediaController mediaController;
	private MediaPlayer mediaPlayer;
	private ProgressHUD bufferingDialog;
	private ProgressDialog progressDialog;
	/**
	 * Mirrors whether the dashboard was asked to show the video full screen; toggleFullScreen
	 * decides its direction from this flag.
	 */
	private boolean fullScreen;
	/**
	 * Wall-clock millisecond stamps, set when playback is started in onPrepared and when the
	 * pre-17 polling task first sees the position pass 300 ms.
	 */
	private long openStartTime;
	private long openSuccessTime;
	private VideoControllerView videoController;
	// for analytics
	protected static final String CATEGORY_LIVE = "Live";
	protected static final String CATEGORY_TIMEOUT = "Timeout";
	protected static final String CATEGORY_PLAY_LIVE = "Plays Live";
	protected static final String CATEGORY_ARCHIVE = "Archive";
	public static final String CATEGORY_SECONDS_PLAYED = "Seconds Played";
	public static final String CATEGORY_PERCENTAGE_PLAYED = "Percentage Played";
	
	public static final String ACTION_ARCHIVE = "Archive";
	public static final String ACTION_LIVE = "Live";

	/**
	 * Kept in a field so its own OK button can dismiss it; onError replaces it each time it gives
	 * up.
	 */
	private AlertDialog unSpecifiedMediaPlayerErrorDialog = null;
	/**
	 * Ends the pre-17 polling loop started in onPrepared. It is set on pause, on buffering, on
	 * give-up, once playback has progressed and in videoStoppedPlaying, and cleared when a video
	 * begins or a restart is posted.
	 */
	private boolean loopBreaker;
	/**
	 * Set true whenever this fragment registers itself as the prepared listener, and false just
	 * before a URI is loaded or reloaded.
	 */
	private boolean isPlayerPrepared;
	/**
	 * Retry budget for I/O errors: a restart is scheduled only while retryCount is below
	 * MAX_RETRY, the count rises by one each time a restart thread wakes, and beginVideo sets it
	 * back to zero.
	 */
	private final int MAX_RETRY = 5;
	private int retryCount = 0;
	/**
	 * Selects the controller type, seek support, analytics screen names, error dialog wording, and
	 * whether give-up resets the camera list.
	 */
	private boolean isLive;
	/**
	 * Key for the StreamFresherUtility freshness and timeout marks and for the AppPreferences
	 * entry cleared on give-up; read from the macAddrParam extra.
	 */
	private String macAddress;
	/**
	 * True from videoStartedPlaying until videoStoppedPlaying; it limits analytics to one view per
	 * start and stop, and decides whether lifecycle callbacks pause, resume or reset.
	 */
	private boolean videoPlaying = false;
	private Handler mHandler;
	/**
	 * The two public beginVideo overloads set either camListAdapter or the archive pair and clear
	 * the other, and videoStoppedPlaying notifies whichever is non-null.
	 */
	private CamListAdapterTablet camListAdapter;
	private Video archiveVideo;
	private SubArchiveListFragmentTablet subArchive;
	/**
	 * Runs the pre-17 polling task; onPrepared cancels the previous one before making a new one,
	 * and videoStoppedPlaying and onDestroy cancel, purge and drop it.
	 */
	private Timer delayedDismiss;
	/**
	 * Together with videoPlaying, decides whether onResume continues the stream or resets to idle.
	 */
	private boolean startPlayingOnLoad;
	private AlertDialog alertDialog;
	private ImageView logo;
	/**
	 * Decoded from the snapshot extra and shown behind the spinner while the stream opens; it
	 * keeps the previous image when a new intent has no snapshot.
	 */
	private Bitmap snapshotImage;

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		super.onCreateView(inInflater, inContainer, inSavedInstanceState);
		logo = (ImageView) viewRoot.findViewById(R.id.video_logo);
		// The logo starts as the idle placeholder; hideOpeningProgress and the start and stop
		// paths toggle it later.
		logo.setVisibility(ImageView.VISIBLE);
		return viewRoot;
	}

	@Override
	protected View setContentView(LayoutInflater inflater) {
		// Inflated with no parent, so the container's layout params are not applied to the root
		// here.
		return inflater.inflate(R.layout.video_view_tablet_fragment, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only an active stream needs handling; otherwise just the spinner and dialogs are cleared
		// below.
		if (videoPlaying) {
			loopBreaker = true;

			// Connectivity listening stops while the fragment is hidden; onResume starts it again
			// only if the stream is to continue.
			mReceiver.stopListening();
			mReceiver.registerHandler(networkHandler, 100);
			if (videoView != null) {
				videoView.pause();
			}

			PowerManager pm = (PowerManager) this.parent
					.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();

			// With the screen off the pause becomes a full stop, so videoPlaying is false and
			// onResume later takes its idle branch instead of resuming.
			if (!isScreenOn) {
				if (videoView != null) {
					videoView.stopPlayback();
				}
				videoStoppedPlaying();
			}

		}
		if (openingProgress != null) {
			openingProgress.setVisibility(View.INVISIBLE);
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		closeProgressDialog();
	}

	public void onStop() {
		super.onStop();
	}

	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void onResume() {
		// Listening restarts before super.onResume, and only for a stream that is active and meant
		// to resume.
		if (videoPlaying && startPlayingOnLoad) {
			mReceiver.startListening(this.parent);
			mReceiver.registerHandler(networkHandler, 100);
		}
		if (videoController != null) {
			videoController.hide();
		}
		super.onResume();

		if (videoPlaying && startPlayingOnLoad) {
			// Resumption goes ahead even without a connection; the dialog only informs the user.
			if (!AndroidUtils.isConnectedToInternet(this.parent)) {
				// No internet
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this.parent);
				builder.setTitle(R.string.alert_heading);
				builder.setMessage(R.string.error_internet_na);
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface inDialog,
									int inWhich) {
								if (inDialog != null) {
									inDialog.dismiss();
								}
							}
						});

				AlertDialog tDialog = builder.create();
				tDialog.show();

			}
			this.videoView.resume();
			videoController.bringToFront();
			videoController.hide();
			if (this.openingProgress != null) {
				this.openingProgress.setVisibility(View.VISIBLE);
				logo.setVisibility(View.INVISIBLE);
			}
			// Registering again as prepared listener sends the reopened stream back through
			// onPrepared, which starts the view and builds a new controller.
			this.videoView.setOnPreparedListener(this);
			this.isPlayerPrepared = true;
		} else {
			// Idle branch: the view is looked up again and reset, and videoStoppedPlaying sends no
			// analytics because videoPlaying is already false here.
			videoView = (VideoView) parent.findViewById(R.id.tablet_video_view);
			videoStoppedPlaying();
			closeProgressDialog();
		}
	}

	private void logGATimings() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the view references and cancelling the Timer leaves the polling task and later
		// calls with null fields, which the null checks elsewhere skip.
		if (videoView != null) {
			videoView.destroyDrawingCache();
			videoView.invalidate();
			if (mediaController != null) {
				mediaController.destroyDrawingCache();
				mediaController.invalidate();
			}
			videoView = null;
			mediaController = null;
			openingProgress = null;
			progressDialog = null;
			streamerUrl = null;
		}
		if (delayedDismiss != null) {
			delayedDismiss.cancel();
			delayedDismiss.purge();
			delayedDismiss = null;
		}

	}

	public void stopVideo() {
		if (!videoPlaying && videoView == null) {
			if (videoView != null) {
				videoView.stopPlayback();
				videoStoppedPlaying();
				hideOpeningProgress(true);
				logo.setVisibility(ImageView.VISIBLE);
				videoView = null;
				mediaController = null;
				streamerUrl = null;
			}
		} else {
			// videoStoppedPlaying below sets loopBreaker back to true, so the polling loop still
			// ends.
			loopBreaker = false;
			mReceiver.stopListening();
			mReceiver.registerHandler(networkHandler, 100);
			videoView.stopPlayback();
			videoView.refreshDrawableState();
			videoView.clearAnimation();
			// Teardown runs before the fields are nulled because it needs videoView to restore the
			// grey idle look and the logo.
			videoStoppedPlaying();
			if (videoView != null) {
				videoView.destroyDrawingCache();
				if (mediaController != null) {
					mediaController.destroyDrawingCache();
					mediaController.invalidate();
				}
				// With the view, URL and videoPlaying cleared, the next beginVideo takes the
				// fresh-start path even for the same URL.
				videoView = null;
				mediaController = null;
				hideOpeningProgress(true);
				logo.setVisibility(ImageView.VISIBLE);
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				closeProgressDialog();
				streamerUrl = null;
			}
		}
	}

	protected void startLoader() {
	}

	@Override
	public void onCompletion(MediaPlayer inMp) {
		// Natural end of a clip or stream goes straight to the shared teardown.
		mediaPlayer = inMp;
		videoStoppedPlaying();
	}

	@Override
	public void onPrepared(MediaPlayer inMp) {

		android.util.Log.d("Connectivity", "On prepared Listener called");
		mediaPlayer = inMp;
		// The info and buffering listeners are attached to the MediaPlayer here, because VideoView
		// only hands the player over in this callback.
		inMp.setOnInfoListener(this);
		inMp.setOnBufferingUpdateListener(this);
		// A successful prepare clears this camera's timed-out mark, which onError reads to pick
		// its dialog text.
		StreamFresherUtility.setTimedOut(macAddress, false);
		
		// Below SDK 17 the rendering-start event handled in onInfo is unavailable, so a Timer
		// thread polls the playback position instead.
		if (AndroidUtils.getSdkVersion() < 17) {
			if (delayedDismiss != null)
				delayedDismiss.cancel();
			delayedDismiss = new Timer();
			delayedDismiss.schedule(new TimerTask() {
				public void run() {
					// deliberately infinite loop so as to keep the loader
					// shown until playback has progressed.

					while (!loopBreaker) {
						try {
							// Example: at 450 ms with the spinner visible, it stamps
							// openSuccessTime, sets loopBreaker and hides the spinner on the UI
							// thread; with the spinner already hidden it only closes the progress
							// dialog.
							if (videoView != null
									&& videoView.getCurrentPosition() > 300) {
								if (openingProgressIsVisible()) {
									openSuccessTime = System
											.currentTimeMillis();
									loopBreaker = true;

									parent.runOnUiThread(new Runnable() {
										public void run() {
											hideOpeningProgress(true);
											logo.setVisibility(ImageView.INVISIBLE);
										}
									});
								}
								closeProgressDialog();

							} else {
								continue;
							}
						} catch (Exception e) {
						}
						break;
					}
				}
			}, 0);
		}
		// Starts only a view that is not already playing, so a repeated prepare does not restart a
		// running stream or reset openStartTime.
		if (!videoView.isPlaying()) {
			videoView.start();
			// A fixed 640 by 480 buffer is requested, then on pre-17 devices sizing is handed back
			// to the layout.
			videoView.getHolder().setFixedSize(640, 480);
			if (AndroidUtils.getSdkVersion() < 17)
				videoView.getHolder().setSizeFromLayout();
			videoStartedPlaying();
			android.util.Log.d("Connectivity", "Starting video");
			openStartTime = System.currentTimeMillis();
		}

		// A new controller is built on every prepare and replaces the one in videoController.
		createMediaController();
		inMp.setOnSeekCompleteListener(this);
		masterRetry++;
	}

	/**
	 * Counts onPrepared calls; beginVideo does not reset it.
	 */
	int masterRetry = 0;

	public void createMediaController() {
		// Live streams get the LIVE controller type; the controller calls back into this
		// fragment's control methods, where live disables seeking.
		VideoControllerView.Type controllerType = VideoControllerView.Type.ARCHIVE;
		if (isLive) {
			controllerType = VideoControllerView.Type.LIVE;
		}
		videoController = new VideoControllerView(parent, controllerType);
		videoController.setPrevNextListeners(new nextListener(),
				new prevListener());
		// Anchored to the VideoView's parent, so videoView must already be set when onPrepared
		// runs.
		videoController.setAnchorView((ViewGroup) videoView
				.getParent());
		videoController.setMediaPlayer(this);
		videoController.bringToFront();
	}

	public void onBufferingUpdate(MediaPlayer inMp, int inPercent) {
		mediaPlayer = inMp;
		// Any buffering report counts as progress: it stops the polling loop and replaces the
		// opening spinner with a buffering HUD.
		loopBreaker = true;
		hideOpeningProgress(true);
		// The HUD is created once and cleared only at 100 percent; for reports of 40 then 100 it
		// is shown once and then dismissed, and a later report below 100 shows a new one.
		if (bufferingDialog == null) {
			bufferingDialog = ProgressHUD.show(getView().getContext(),
					getString(R.string.buffering), true, true, null);
		}
		if (inPercent == 100) {
			bufferingDialog.dismiss();
			bufferingDialog = null;
		}
	}

	/**
	 * Returns true in every branch, so the player treats each error as handled and does not go on
	 * to call onCompletion.
	 */
	public boolean onError(MediaPlayer inMp, int inWhat, int inExtra) {

		mediaPlayer = inMp;
		closeProgressDialog();
		// Unknown error with extra -1 stops playback and reports that the stream cannot be played.
		if (inWhat == MediaPlayer.MEDIA_ERROR_UNKNOWN && inExtra == -1) {
			videoStoppedPlaying();
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setTitle(R.string.alert_heading);
			builder.setMessage(R.string.stream_unable_to_play);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface inDialog,
								int inWhich) {
							if (inDialog != null) {
								inDialog.dismiss();
							}
						}
					});
			AlertDialog tDialog = builder.create();
			tDialog.show();
		} else if (inWhat == MediaPlayer.MEDIA_ERROR_SERVER_DIED && inExtra == 0) {
			videoStoppedPlaying();

			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setTitle(R.string.alert_heading);
			builder.setMessage(R.string.stream_not_compatible);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface inDialog,
								int inWhich) {
							if (inDialog != null) {
								inDialog.dismiss();
							}
						}
					});
			AlertDialog tDialog = builder.create();
			tDialog.show();

			// Lib looses connection to stream...try to recover by trying again.
		} else if (inWhat == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			// Retries only for an I/O extra on a stream still marked fresh and under the budget;
			// with retryCount already 5, the next I/O error takes the give-up branch.
			if (inExtra == MediaPlayer.MEDIA_ERROR_IO
					&& StreamFresherUtility
							.isStreamFresh(macAddress)
					&& retryCount < MAX_RETRY) {
				restartVideo(inMp);
			} else {
				if (openingProgressIsVisible()) {
					loopBreaker = true;
					hideOpeningProgress(true);
				}
				// just give up
				android.util.Log.e("Connectivity", "StreamVideoFragmentTablet-Error MacAddress: "
						+ macAddress);
				// For a live stream, give-up closes the camera's slot in the list, removes its
				// stop button, sets this camera's preference to 0 and marks the stream not fresh.
				if (isLive) {
					android.util.Log.i("Connectivity", "StreamVideoFragmentTablet-Resetting MacAddress: "
							+ macAddress);
					
					camListAdapter.closeCurrentHolderCam();

					camListAdapter.removeStopButton();

					AppPreferences.setPreference(this.macAddress, 0);
					
					StreamFresherUtility.setStreamFreshness(
							macAddress, false);
				}
				videoStoppedPlaying();

				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				// Live streams get timeout or camera-busy text depending on the timed-out mark;
				// archive streams get the same HTTP timeout text either way.
				if (StreamFresherUtility.hasTimedOut(
						macAddress)) {
					builder.setTitle(isLive ? getString(R.string.session_timeout)
							: getString(R.string.http_timeout_alert_title));
					builder.setMessage(isLive ? getString(R.string.session_timeout_message)
							: getString(R.string.error_get_archives));
				} else {
					builder.setTitle(isLive ? getString(R.string.error_camera_busy_header)
							: getString(R.string.http_timeout_alert_title));
					builder.setMessage(isLive ? getString(R.string.error_camera_busy_message)
							: getString(R.string.error_get_archives));
				}
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface inDialog,
									int inWhich) {
								if (unSpecifiedMediaPlayerErrorDialog != null)
									unSpecifiedMediaPlayerErrorDialog.dismiss();
							}
						});

				unSpecifiedMediaPlayerErrorDialog = builder.create();
				unSpecifiedMediaPlayerErrorDialog.show();

			}

		}
		return true;
	}

	private void restartVideo(MediaPlayer inMp) {
		// Passing false shows the spinner and snapshot again while the restart waits.
		hideOpeningProgress(false);
		Thread t = new Thread(new RestartVideo(inMp));
		t.start();
	}

	/**
	 * Waits one second on its own thread, then posts a reset and reload of the same URL to the UI
	 * thread; the retry count and loopBreaker change only after posting, so the posted task may
	 * run first.
	 */
	private class RestartVideo implements Runnable {

		private MediaPlayer inMp;

		public RestartVideo(MediaPlayer inMp) {
			this.inMp = inMp;
		}

		public void run() {

			try {
				Thread.sleep(1000);
				parent.runOnUiThread(new RestartRun());
				// Lets the polling loop of the next pre-17 prepare run.
				loopBreaker = false;
				StreamVideoFragmentTablet.this.retryCount++;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Reported as an unknown error with extra 0, which is not the I/O extra, so
				// onError takes its give-up branch.
				onError(inMp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}

		/**
		 * Reset returns the player to its idle state so the view can load the same URL again, and
		 * isPlayerPrepared false marks the pending load.
		 */
		private class RestartRun implements Runnable {

			public void run() {
				try {
					inMp.reset();
					videoView.setVideoURI(Uri.parse(streamerUrl));
					isPlayerPrepared = false;
				} catch (Exception exc) {
					exc.printStackTrace();
					onError(inMp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}

			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration inConf) {
		super.onConfigurationChanged(inConf);
		// Only the framework MediaController is hidden here; the custom videoController is left as
		// it is.
		if (mediaController != null && mediaController.isShown()) {
			mediaController.hide();
		}
	}

	/**
	 * Forwards touches to the custom controller only while playing; otherwise it returns false and
	 * leaves the touch unconsumed.
	 */
	private class TapListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View inV, MotionEvent inEvent) {
			if (videoPlaying) {
				return videoController.onTouchEvent(inEvent);
			}
			return false;
		}

	}

	@Override
	public void refresh() {
	}

	@SuppressLint("HandlerLeak")
	private Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NetworkConnectivityListener.State tState = (NetworkConnectivityListener.State) msg.obj;
			if (tState == NetworkConnectivityListener.State.NOT_CONNECTED) {
				Log.d("Handle Message Finish.");

				videoStoppedPlaying();
			}
		}
	};

	/**
	 * Started in beginVideo and onResume and stopped in onPause and stopVideo, each time followed
	 * by registering networkHandler again.
	 */
	private NetworkConnectivityListener mReceiver = new NetworkConnectivityListener();

	public void beginVideo(Intent inIntent, Video inArchiveVideo,
			SubArchiveListFragmentTablet inSubArchive) {
		// Archive entry point: clearing the camera adapter means teardown notifies only the
		// archive list.
		archiveVideo = inArchiveVideo;
		subArchive = inSubArchive;
		camListAdapter = null;
		beginVideo(inIntent);
	}

	public void beginVideo(Intent inIntent, CamListAdapterTablet inCamListAdapter) {
		// Live camera entry point: clearing the archive pair means teardown only updates the
		// camera list.
		camListAdapter = inCamListAdapter;
		archiveVideo = null;
		subArchive = null;
		beginVideo(inIntent);
	}

	private void beginVideo(final Intent inIntent) {
		if (videoController != null) {
			videoController.hide();
		}
		// While playing, a request for the URL already showing returns at once with no state
		// touched; a different URL drops the old controller references, and loading the new URI
		// below replaces the old stream in the same view.
		if (videoPlaying) {
			if (streamerUrl != null
					&& streamerUrl.equals((String) inIntent.getExtras()
							.getSerializable("streamURLParam"))) {
				return;
			} else {
				if (videoView != null) {
					videoView.destroyDrawingCache();
					if (mediaController != null) {
						mediaController.destroyDrawingCache();
						mediaController.invalidate();
					}
					mediaController = null;
					progressDialog = null;
					streamerUrl = null;
				}
			}
		} else {
			videoView = (VideoView) parent.findViewById(R.id.tablet_video_view);
			if (videoView != null) {
				videoView.destroyDrawingCache();
			}
		}
		// Per-stream state is reset before loading: retry budget, resume intent and polling flag.
		retryCount = 0;
		startPlayingOnLoad = true;
		loopBreaker = false;
		videoView = (VideoView) parent.findViewById(R.id.tablet_video_view);
		TapListener tapListener = new TapListener();
		videoView.setOnTouchListener(tapListener);
		// Without extras nothing is loaded, but the listeners and connectivity receiver are still
		// registered.
		if (null != inIntent.getExtras()) {
			streamerUrl = (String) inIntent.getExtras().getSerializable(
					"streamURLParam");
			isLive = inIntent.getBooleanExtra("isLive", false);
			macAddress = inIntent.getStringExtra("macAddrParam");
			byte[] snapByteArray = inIntent.getByteArrayExtra("snapshot");
			if (snapByteArray != null) {
				snapshotImage = BitmapFactory.decodeByteArray(snapByteArray, 0,
						snapByteArray.length);
			}

			if (AndroidUtils.isConnectedToInternet(this.parent)) {
				// Internet Available
				parent.runOnUiThread(new Runnable() {
					public void run() {
						android.util.Log.d("Connectivity", "StreamerUrl: " + streamerUrl);
						android.util.Log.d("Connectivity", "macAddress: " + macAddress);
						hideOpeningProgress(false);
						snapshot.setImageBitmap(snapshotImage);
						videoView.setBackgroundColor(Color.TRANSPARENT);
						viewRoot.setBackgroundColor(Color.BLACK);
						videoView.setVideoURI(Uri.parse(streamerUrl));
					}
				});

			} else {
				// No Internet Please try again.
				showNoInternetDialog();
			}
		}
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);

		mReceiver.startListening(this.parent);
		mReceiver.registerHandler(networkHandler, 100);

		// isPlayerPrepared is forced false, so the else branch always runs: this fragment becomes
		// the prepared listener and playback starts in onPrepared.
		isPlayerPrepared = false;
		if (isPlayerPrepared) {
			videoView.start();
		} else {
			videoView.setOnPreparedListener(this);
			isPlayerPrepared = true;
		}

	}

	private void videoStartedPlaying() {
		closeProgressDialog();
		if (videoView != null) {
			videoView.setBackgroundColor(Color.TRANSPARENT);
			viewRoot.setBackgroundColor(Color.BLACK);
			videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			((ImageView) parent.findViewById(R.id.video_logo))
					.setVisibility(ImageView.INVISIBLE);
			// The screen view is sent only while videoPlaying is still false, so repeated calls
			// during one playback report one start.
			if (!videoPlaying) {
				String screenName;
				if (isLive) {
					screenName = "Live Video View";
				} else {
					screenName = "Archive Video View";
				}
				mGATracker.sendView(screenName);
			}
		}
		videoPlaying = true;
	}

	private class prevListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			videoView.seekTo(0);
		}
	}

	private class nextListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			videoView.seekTo(videoView.getDuration());
		}
	}

	private void videoStoppedPlaying() {
		if (videoPlaying) {
			// Live playback returns to Home View, archive playback to Archive Day.
			String screen = "Home View";
			if (isLive) {
				screen = "Home View";
			} else {
				screen = "Archive Day";
			}
			mGATracker.sendView(screen);
		}
		videoPlaying = false;
		// videoPlaying is already false, so this can only leave full screen; when not full screen,
		// fullScreenVideo does nothing because it checks videoPlaying.
		toggleFullScreen();
		if (videoView != null) {
			videoView.stopPlayback();
			// Grey background and a visible logo mark the idle state.
			videoView.setBackgroundColor(Color.rgb(244, 244,
					244));
			viewRoot.setBackgroundColor(Color.rgb(244, 244,
					244));
			videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			((ImageView) parent.findViewById(R.id.video_logo))
					.setVisibility(ImageView.VISIBLE);
			((ImageView) parent.findViewById(R.id.video_logo)).bringToFront();
		}

		if (videoController != null) {
			videoController.hide();
		}
		if (camListAdapter != null) {
			camListAdapter.removeStopButton();
		}
		if (subArchive != null) {
			subArchive.videoEnded();
		}
		// Timer.cancel does not halt a task already running, so setting loopBreaker is what ends
		// the polling loop.
		if (delayedDismiss != null) {
			delayedDismiss.cancel();
			delayedDismiss.purge();
			delayedDismiss = null;
		}
		loopBreaker = true;
	}

	private void removeFullScreenVideo() {
		((HMDashBoard) parent).removeFullScreenVideo();
		fullScreen = false;
	}

	private void fullScreenVideo() {
		// Only a playing video can enter full screen.
		if (videoPlaying) {
			((HMDashBoard) parent).fullScreenVideo();
			fullScreen = true;
		}
	}

	@Override
	public void start() {
		if (videoView != null) {
			videoView.start();
		}
	}

	@Override
	public void pause() {
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	public int getDuration() {
		// Returns 0 once the view has been released.
		int retVal = 0;
		if (videoView != null) {
			retVal = videoView.getDuration();
		}
		return retVal;
	}

	@Override
	public int getCurrentPosition() {
		// Live streams report position 0.
		if (!isLive) {
			return videoView.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekingStarted() {
		// Archive playback pauses while seeking; onSeekComplete starts it again.
		if (!isLive) {
			videoView.pause();
		}
	}

	@Override
	public void seekTo(int pos) {
		if (!isLive) {
			videoView.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		// True only when the view reports playing and this fragment's own flag is set.
		if (videoView != null) {
			if (videoView.isPlaying()) {
				return videoPlaying;
			}
		}
		return false;
	}

	@Override
	public int getBufferPercentage() {
		return videoView.getBufferPercentage();
	}

	@Override
	public boolean canPause() {
		// Pausing is allowed for live and archive alike.
		if (isLive) {
			return true;
		}
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// Only archive playback can seek backward, as far as the view allows.
		if (!isLive) {
			return videoView.canSeekBackward();
		}
		return false;
	}

	@Override
	public boolean canSeekForward() {
		// Forward seeking is reported unavailable for both live and archive.
		if (isLive) {
			return false;
		}
		return false;
	}

	@Override
	public boolean isFullScreen() {
		return fullScreen;
	}

	@Override
	public void toggleFullScreen() {
		if (!isFullScreen()) {
			fullScreenVideo();
		} else {
			removeFullScreenVideo();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Restarts playback after any seek, including the pause from seekingStarted and the prev
		// and next jumps.
		videoView.start();
	}

	public void setStartPlayingOnLoad(boolean inStartPlayingOnLoad) {
		// With false, the next onResume resets to idle even if a stream was playing.
		startPlayingOnLoad = inStartPlayingOnLoad;
	}

	private boolean openingProgressIsVisible() {
		return openingProgress != null
				&& openingProgress.getVisibility() == View.VISIBLE;
	}

	/**
	 * True hides the spinner and snapshot and shows the logo; false shows them over a black
	 * background and hides the logo; with no openingProgress nothing changes, not even the logo.
	 */
	private void hideOpeningProgress(boolean inProgressState) {
		if (openingProgress != null) {
			int hideDisplay = View.INVISIBLE;
			int logoDisplay = View.VISIBLE;
			if (!inProgressState) {
				hideDisplay = View.VISIBLE;
				logoDisplay = View.INVISIBLE;
			}
			openingProgress.setVisibility(hideDisplay);
			snapshot.setVisibility(hideDisplay);
			if (!inProgressState) {
				viewRoot.setBackgroundColor(Color.BLACK);
			}
			if (logo != null) {
				logo.setVisibility(logoDisplay);
			}
		}

	}

	private void setFullscreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void clearVideoView() {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		android.util.Log.d("Connectivity", "what: " + Integer.toString(what) + " extra: "
				+ Integer.toString(extra));
		// On SDK 17 and later, rendering start marks the first frame, and the start step and
		// spinner hiding are posted to the UI thread from a short-lived thread.
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

			new Thread(new Runnable() {

				public void run() {
					try {
						parent.runOnUiThread(new Runnable() {
							public void run() {
								videoStartedPlaying();
								hideOpeningProgress(true);
								logo.setVisibility(ImageView.INVISIBLE);
							}
						});
					} catch (Exception exc) {
						exc.printStackTrace();
					}

				}
			}).start();

		}
		// Returns false for every event, reporting none as handled.
		return false;
	}
}
