/*
 * Plays one video stream, live or archived, whose URL comes in the launching intent, and finishes
 * the activity when playback ends, the network drops, the user presses back, or the activity
 * pauses. onCreate and onNewIntent load the URI, and onResume registers the prepared listener.
 * onPrepared then starts playback and two timer tasks: one posts loading messages every 15 seconds
 * and then shows a timeout alert, and one polls until the position advances and then hides the
 * snapshot and progress bar. The volatile loopBreaker flag is shared by these tasks and onError
 * and stops the message loop. onError turns error codes into alert dialogs, or, for I/O errors on
 * a fresh stream, reloads the URI through RestartVideo up to MAX_RETRY times.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.NetworkConnectivityListener;
import com.garlarex.hm.utils.NetworkConnectivityListener.State;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.widget.ProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for all four MediaPlayer callbacks, which are registered at different
 * times: error and completion in onCreate, prepared in onResume, and buffering inside onPrepared.
 */
@SuppressLint("HandlerLeak")
public class StreamVideo extends Activity implements OnCompletionListener,
		OnPreparedListener, OnBufferingUpdateListener, OnErrorListener {

	private static final String ERROR_CODE_WHAT = "What:";
	private static final String ERROR_CODE_EXTRA = " Extra:";
	private static final String TAG = "StreamVideoActivity";

	/**
	 * Created on the first buffering update that finds it null, and dismissed and cleared at 100
	 * percent, so a later drop below 100 creates a new one.
	 */
	private ProgressHUD bufferingDialog;

	private VideoView videoView;
	private String streamerUrl;
	private MediaController mediaController;
	private Handler mHandler;
	private ProgressDialog progressDialog;
	/**
	 * Dismissed and cleared on pause, on window focus gain, on the first buffering update and on
	 * back; postMessageToOpeningDialog only updates it while it is showing on a live stream.
	 */
	private ProgressHUD openingDialog;

	private MediaPlayer mediaPlayer;
	/**
	 * Kept in a field so its own OK handler can dismiss it before finishing.
	 */
	private AlertDialog unSpecifiedMediaPlayerErrorDialog = null;
	private ProgressBar openingProgress;
	/**
	 * Hides the media controller and picks the live or archive wording in dialogs and the
	 * analytics screen name.
	 */
	private boolean isLive;
	/**
	 * Runs the delayed finish scheduled by onCompletion; it is cancelled on back and in onDestroy.
	 */
	private Timer delayActivityKill = new Timer();
	private AlertDialog alertDialog;

	private String macAddress;
	private String cameraName;

	/**
	 * Retry budget for I/O errors; retryCount goes back to 0 on every successful prepare, so the
	 * limit counts consecutive failed reloads.
	 */
	private final int MAX_RETRY = 5;
	private int retryCount = 0;
	/**
	 * Created lazily in onPrepared; its single thread runs the loading-message loop.
	 */
	private Timer messanger;
	private ImageView snapshot;
	/**
	 * Set true by the first onResume after it registers the prepared listener, so later resumes
	 * start playback and seek instead; RestartRun sets it back to false after reloading the URI.
	 */
	private boolean isPlayerPrepared;
	/**
	 * Receives connectivity State objects from mReceiver under id 100 and finishes the activity on
	 * NOT_CONNECTED.
	 */
	private Handler networkHandler;
	private NetworkConnectivityListener mReceiver = new NetworkConnectivityListener();

	private long openStartTime;
	private long openSuccessTime;
	/**
	 * Playback position in milliseconds, saved in onPause and used once for the seek in onResume.
	 */
	private int position;
	private boolean notificationVideo= false;

	/**
	 * Counts how many times onPrepared has run.
	 */
	int masterRetry = 0;
	private Timer delayedDismiss = new Timer();
	/**
	 * Volatile because timer threads and the UI thread both read and write it; once true, the
	 * message loop exits after its current 15 second sleep.
	 */
	private volatile boolean loopBreaker = false;
	private AlertDialog errorDialog;

	private String mUser;

	private static final String SCREEN_NAME = "Login";
	public static final String CATEGORY_PERCENTAGE_PLAYED = "Percentage Played";
	public static final String CATEGORY_SECONDS_PLAYED = "Seconds Played";
	public static final String ACTION_LIVE = "Live";
	public static final String ACTION_ARCHIVE = "Archive";
	protected static final String CATEGORY_PLAY_LIVE = "Plays Live";
	protected static final String CATEGORY_LIVE = "Live";
	protected static final String CATEGORY_ARCHIVE = "Archive";
	protected static final String CATEGORY_TIMEOUT = "Timeout";
	private Tracker mGATracker;
	private GoogleAnalytics mGAInstance;

	/**
	 * The Handler is built while the activity is being constructed, so it binds to that thread's
	 * looper and handleMessage runs there.
	 */
	public StreamVideo() {
		networkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final State netstate = (State) msg.obj;
				if (netstate == State.NOT_CONNECTED) {
					StreamVideo.this.finish();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle info) {
		super.onCreate(info);
		// requestWindowFeature must be called before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_view);
		mGAInstance = GoogleAnalytics.getInstance(this);
		mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");
		mHandler = new Handler();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.buffering));
		progressDialog.setMessage(getString(R.string.dialog_please_wait));
		videoView = (VideoView) findViewById(R.id.myvideoview);
		openingProgress = (ProgressBar) findViewById(R.id.video_progressbar);
		snapshot = (ImageView) findViewById(R.id.snapshot);

		if(getIntent().getExtras() == null)
			Log.d("PUSH", "No Intent extras");
		if (getIntent().getExtras() != null) {
			// The URL is read with getSerializable and cast to String, while the other extras use
			// typed getters; a missing isLive extra means archive playback.
			streamerUrl = (String) getIntent().getExtras().getSerializable(
					"streamURLParam");
			isLive = getIntent().getBooleanExtra("isLive", false);
			macAddress = getIntent().getStringExtra("macAddrParam");
			cameraName = getIntent().getStringExtra("cam");
			// The optional snapshot bytes become a placeholder image over the video until
			// hideOpeningProgress(true) hides it.
			byte[] bytes = getIntent().getByteArrayExtra("snapshot");
			if (bytes != null) {
				snapshot.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length));
			}
			
			// The URI is only set while connected; otherwise the dialog's OK button ends the
			// activity.
			if (AndroidUtils.isConnectedToInternet(StreamVideo.this))
				videoView.setVideoURI(Uri.parse(streamerUrl));
			else
				showNoInternetDialog();
		}

		// Passing false leaves out the fast-forward and rewind buttons.
		mediaController = new MediaController(this, false);
		mediaController.setAnchorView(videoView);

		videoView.setMediaController(mediaController);

		if (isLive) {
			mediaController.setVisibility(View.GONE);
		}

		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reads the same extras as onCreate and reloads the URI for the new stream, replacing the
		// one already loaded in the view.
		streamerUrl = (String) intent.getExtras().getSerializable(
				"streamURLParam");
		isLive = intent.getBooleanExtra("isLive", false);
		macAddress = intent.getStringExtra("macAddrParam");
		cameraName = intent.getStringExtra("cam");
		byte[] bytes = intent.getByteArrayExtra("snapshot");
		if (bytes != null) {
			snapshot.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length));
		}
		if (AndroidUtils.isConnectedToInternet(StreamVideo.this))
			videoView.setVideoURI(Uri.parse(streamerUrl));

		else
			showNoInternetDialog();
	}

	/**
	 * Stored in errorDialog so the OK handler can dismiss it before calling finish.
	 */
	private void showNoInternetDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(StreamVideo.this);
		adb.setPositiveButton(getString(R.string.OK),
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errorDialog != null)
							errorDialog.dismiss();
						finish();
					}
				});
		adb.setTitle(getString(R.string.alert_heading));
		adb.setMessage(getString(R.string.error_internet_na));
		errorDialog = adb.create();
		errorDialog.show();
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		String screenName;
		// The screen name sent to Google Analytics on every start depends only on isLive.
		if(isLive){
			screenName = "Live Video View";
		}else{
			screenName = "Archive Video View";
		}
		mGATracker.sendView(screenName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed before finish so none stays attached to a closing window.
		if (openingDialog != null && openingDialog.isShowing()) {
			openingDialog.dismiss();
			openingDialog = null;
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		closeProgressDialog();
		mReceiver.stopListening();
		mReceiver.registerHandler(networkHandler, 100);
		videoView.pause();
		// Saves the position after pausing; because finish follows, any pause, including going to
		// the background, ends the player.
		position = videoView.getCurrentPosition();
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Can be called repeatedly; it dismisses the dialog only while it is showing.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && openingDialog != null && openingDialog.isShowing()) {
			openingDialog.dismiss();
			openingDialog = null;
		}
	}

	/**
	 * Posts through mHandler, created on the UI thread in onCreate, so the timer thread can call
	 * this without touching views directly.
	 */
	private void postMessageToOpeningDialog(final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (openingDialog != null && openingDialog.isShowing()
						&& isLive) {
					openingDialog.setMessage(message);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Connectivity listening starts before super.onResume and mirrors the stopListening call
		// in onPause.
		mReceiver.startListening(this);
		mReceiver.registerHandler(networkHandler, 100);
		super.onResume();
		
		// If the device is offline on resume, the alert's OK button finishes the activity.
		if (!AndroidUtils.isConnectedToInternet(StreamVideo.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StreamVideo.this);
			builder.setTitle(R.string.alert_heading);
			builder.setMessage(R.string.error_internet_na);
			builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null)
						dialog.dismiss();
               finish();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
		// The first resume only registers onPrepared; later ones restart playback and seek to the
		// saved position, which is then cleared so it is used only once.
		if (isPlayerPrepared) {
			videoView.start();
			if (position > 0)
				videoView.seekTo(position);
			position = 0;
		} else {
			videoView.setOnPreparedListener(this);
			isPlayerPrepared = true;
		}
	}

	private void logGATimings() {
		try {
			int duration = videoView.getDuration();
			int current = videoView.getCurrentPosition();

			// Converts to float first so integer division does not truncate; for example, a
			// current position of 30000 ms out of a duration of 120000 ms gives 25 percent and 30
			// seconds. Any exception is swallowed.
			long percentagePlayed = (long) (((float) current / (float) duration) * 100.0f);
			long secondsPlayed = current / 1000;
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back key-down, cancels the pending completion finish and closes the activity,
		// consuming the event; other keys get the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				logGATimings();
				if ((openingDialog != null) && openingDialog.isShowing()) {
					openingDialog.dismiss();
				}
				if (delayActivityKill != null) {
					delayActivityKill.cancel();
				}
				finish();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		// Timers are cancelled and purged before views are nulled; the polling task checks
		// videoView for null and stops when it finds it null.
		if (delayActivityKill != null) {
			delayActivityKill.cancel();
		}
		if (delayedDismiss != null) {
			delayedDismiss.cancel();
			delayedDismiss.purge();
			delayedDismiss = null;
		}
		if (messanger != null) {
			messanger.cancel();
			messanger.purge();
			messanger = null;
		}
		if (videoView != null) {
			videoView.destroyDrawingCache();
			videoView.invalidate();

			if (mediaController != null) {
				mediaController.destroyDrawingCache();
				mediaController.invalidate();
			}
			videoView = null;
			mediaController = null;
			openingDialog = null;
			progressDialog = null;
			streamerUrl = null;
		}
	}
	

	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaPlayer = mp;
		// Finishes two seconds after completion, unless this is a notification video whose
		// duration reads 0. In that case it reports SERVER_DIED with extra 0 on the UI thread so
		// onError shows the video-not-processed dialog.
		TimerTask finishMyActivity = new TimerTask() {
			@Override
			public void run() {
				if(notificationVideo && videoView.getDuration()==0){
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
						}
					});
				}else{
					finish();
				}
			}
		};

		// Timer.schedule throws IllegalStateException once the timer is cancelled, for example
		// after the back key, so the fallback finishes at once.
		try {
			delayActivityKill.schedule(finishMyActivity, 2000);
		} catch (Exception e) {
			finish();

		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A successful prepare resets the I/O retry budget.
		retryCount = 0;
		mediaPlayer = mp;
		mp.setOnBufferingUpdateListener(this);
		// loopBreaker is cleared only when a new message timer is created here.
		if (messanger == null) {
			messanger = new Timer();
			loopBreaker = false;
		}
		// Runs on the messanger thread with counter going from 0 to 8, sleeping 15 seconds after
		// each step, for at most 135 seconds. The first, second and third messages appear at 15,
		// 30 and 45 seconds, and the timeout alert appears at 60 seconds. Steps 0 and 5 to 8 only
		// wait. The loop stops early when loopBreaker is true, or returns on any exception such as
		// an interrupt.
		messanger.schedule(new TimerTask() {

			int counter = 0;

			@Override
			public void run() {
				do {
					try {
						switch (counter) {
						case 1:
							postMessageToOpeningDialog(getString(R.string.loading_msg_first));
							break;
						case 2:
							postMessageToOpeningDialog(getString(R.string.loading_msg_second));
							break;
						case 3:
							postMessageToOpeningDialog(getString(R.string.loading_msg_third));
							break;
						case 4:
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isFinishing())
										return;
									AlertDialog.Builder builderSingle = new AlertDialog.Builder(
											StreamVideo.this);
									builderSingle
											.setTitle(getString(R.string.http_timeout_alert_title));
									builderSingle
											.setMessage((isLive) ? getString(R.string.error_play_live_stream)
													: getString(R.string.error_get_archives));
									builderSingle
											.setPositiveButton(
													getString(R.string.OK),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (dialog != null)
																dialog.dismiss();
															finish();
														}
													});
									builderSingle.create().show();
								}
							});
						}
						Thread.sleep(15000);
					} catch (Exception e) {
						return;
					}
				} while (++counter <= 8 && loopBreaker == false);
			}
		}, 0);
		// Polls every 200 ms until the position passes 0. At that point, if the progress bar is
		// still visible, it records openSuccessTime, stops the message loop and hides the bar and
		// snapshot on the UI thread. It stops when videoView is null or on any exception.
		delayedDismiss.schedule(new TimerTask() {

			@Override
			public void run() {
				loopBreaker = false;
				// Poll until playback has actually started
				while (loopBreaker == false) {
					try {
						if (videoView != null) {
							int current = videoView.getCurrentPosition();
							if (current > 0) {
								if (openingProgressIsVisible()) {
									openSuccessTime = System
											.currentTimeMillis();
									loopBreaker = true;
									runOnUiThread(new Runnable() {
										public void run() {
											hideOpeningProgress(true);
										}
									});
								}
								closeProgressDialog();
								break;
							}
						} else {
							break;
						}
						Thread.sleep(200);
					} catch (Exception e) {
						break;
					}
				}
			}
		}, 0);

		// Starts playback only if the player is not already playing, and records openStartTime for
		// that start.
		if (!videoView.isPlaying()) {
			videoView.start();
			videoView.getHolder().setFixedSize(640, 480);
			videoView.getHolder().setSizeFromLayout();
			openStartTime = System.currentTimeMillis();
		}
		mediaController.show();
		masterRetry++;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The first buffering update dismisses the opening dialog and shows the buffering HUD; for
		// example, 40 percent keeps the HUD showing and 100 percent dismisses it.
		mediaPlayer = mp;

		if ((openingDialog != null) && openingDialog.isShowing()) {
			openingDialog.dismiss();
			openingDialog = null;
		}

		if (bufferingDialog == null) {
			bufferingDialog = ProgressHUD.show(StreamVideo.this,
					getString(R.string.buffering), true, true, null);
		}

		if (percent == 100) {
			bufferingDialog.dismiss();
			bufferingDialog = null;
		}
	}

	/**
	 * Returns true in every case, which tells VideoView the error is handled, so it shows no
	 * built-in error dialog and does not call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		this.mediaPlayer = mediaPlayer;

		if (StreamFresherUtility.isStreamFresh(macAddress))
			Log.d("Connectivity", "Error has occured: " + macAddress);

		closeProgressDialog();
		// UNKNOWN with extra -1 marks the stream as not fresh and finishes once the user confirms.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					StreamVideo.this);
			builder.setTitle(R.string.alert_heading);
			builder.setMessage(R.string.stream_unable_to_play);
			builder.setPositiveButton(getString(R.string.OK),
					new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null)
								dialog.dismiss();
							StreamFresherUtility.setStreamFreshness(macAddress,
									false);
							finish();
						}
					});
			builder.create().show();
		} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && extra == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					StreamVideo.this);
			builder.setTitle(R.string.alert_heading);
			builder.setMessage(R.string.stream_not_compatible);
			if(notificationVideo){
				builder.setTitle(getString(R.string.video_not_processed_title));
				builder.setMessage(getString(R.string.video_not_processed_message));
			}
			builder.setPositiveButton(getString(R.string.OK),
					new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null)
								dialog.dismiss();
							StreamFresherUtility.setStreamFreshness(macAddress,
									false);
							finish();
						}
					});
			builder.create().show();
		} else {
			// An I/O error on a fresh stream triggers a reload while retryCount is below
			// MAX_RETRY; with retryCount starting at 0, errors one to five each restart and the
			// sixth shows the dialog. Any other what value shows nothing.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				if (extra == MediaPlayer.MEDIA_ERROR_IO
						&& StreamFresherUtility.isStreamFresh(macAddress)
						&& retryCount < MAX_RETRY) {
					restartVideo(mediaPlayer);
					retryCount++;
				} else {
					// Stops the loading-message loop and removes the opening visuals before the
					// dialog appears.
					if (openingProgressIsVisible()) {
						loopBreaker = true;
						hideOpeningProgress(true);
					}
					Log.e("Connectivity", "StreamVideo-Error MacAddress: "
							+ macAddress);
					// For live streams, resets the stored preference for this MAC address to 0 and
					// marks the stream not fresh.
					if (isLive) {
						Log.i("Connectivity", "StreamVideo-Resetting MacAddress: "
								+ macAddress);
						AppPreferences.setPreference(macAddress, 0);
						StreamFresherUtility.setStreamFreshness(macAddress,
								false);
						hideOpeningProgress(true);
					}
					final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
							StreamVideo.this);
					// The wording depends on whether StreamFresherUtility reports a timeout and on
					// isLive; the notification-video text replaces it only when there is no
					// timeout.
					if (StreamFresherUtility.hasTimedOut(macAddress)) {
						builderSingle
								.setTitle((isLive) ? getString(R.string.session_timeout)
										: getString(R.string.http_timeout_alert_title));
						builderSingle
								.setMessage((isLive) ? getString(R.string.session_timeout_message)
										: getString(R.string.error_get_archives));
					} else {
						builderSingle
								.setTitle((isLive) ? getString(R.string.error_camera_busy_header)
										: getString(R.string.http_timeout_alert_title));
						builderSingle
								.setMessage((isLive) ? getString(R.string.error_camera_busy_message)
										: getString(R.string.error_get_archives));
						if(notificationVideo){
							builderSingle.setTitle(getString(R.string.video_not_processed_title));
							builderSingle.setMessage(getString(R.string.video_not_processed_message));
						}
					}
					builderSingle.setPositiveButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (unSpecifiedMediaPlayerErrorDialog != null)
										unSpecifiedMediaPlayerErrorDialog
												.dismiss();
									finish();
								}
							});
					unSpecifiedMediaPlayerErrorDialog = builderSingle.create();
					unSpecifiedMediaPlayerErrorDialog.show();
				}
			}

		}

		return true;
	}

	/**
	 * Shows the progress bar and snapshot again, then reloads on a worker thread so the one second
	 * wait does not block the UI thread.
	 */
	private void restartVideo(MediaPlayer mp) {
		hideOpeningProgress(false);
		new Thread(new RestartVideo(mp)).start();
	}

	/**
	 * Holds the player that failed; after sleeping one second it posts RestartRun to the UI
	 * thread.
	 */
	private class RestartVideo implements Runnable {
		private MediaPlayer mediaPlayer;

		public RestartVideo(MediaPlayer mp) {
			this.mediaPlayer = mp;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(1000);

				runOnUiThread(new RestartRun());
				if (videoView.isPlaying()) {
					Log.d("Connectivity", "Error would be reset");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * On the UI thread, resets the failed player and sets the URI again so VideoView prepares
		 * a new one and onPrepared fires. Any exception is reported back as an I/O error, which
		 * retries again while budget remains.
		 */
		private class RestartRun implements Runnable {
			@Override
			public void run() {
				try {
					if (videoView != null) {
						videoView.destroyDrawingCache();
					}
					if (mediaPlayer != null) {
						mediaPlayer.reset();
					}
					if (videoView != null) {
						videoView.setVideoURI(Uri.parse(streamerUrl));
					}
					isPlayerPrepared = false;
				} catch (Exception e) {
					e.printStackTrace();
					onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hides the controller when the configuration changes, if it is on screen.
		if (mediaController.isShown())
			mediaController.hide();

	}

	private void releaseMediaPlayer() {
	}

	/**
	 * The progress bar's visibility acts as the still-opening flag for the poller and onError.
	 */
	protected boolean openingProgressIsVisible() {
		return (openingProgress != null)
				&& (openingProgress.getVisibility() == View.VISIBLE);
	}

	/**
	 * true hides both the progress bar and the snapshot; false, used before a retry, shows both
	 * again.
	 */
	protected void hideOpeningProgress(boolean hide) {
		if (openingProgress != null) {
			openingProgress.setVisibility((hide) ? View.GONE : View.VISIBLE);
			snapshot.setVisibility((hide) ? View.GONE : View.VISIBLE);
		}
	}
}
