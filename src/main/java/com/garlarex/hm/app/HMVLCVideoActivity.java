/*
 * Plays a live camera stream through LibVLC on a full-screen surface and lets plus accounts start
 * and stop on-demand recording on the server. onCreate reads the intent extras, picks the HTTP or
 * RTSP URL by model type, shows a stored snapshot under a loading overlay and builds the player.
 * LibVLC events and video size updates both arrive on MyHandler, which hides the overlay once
 * playback starts, resizes the surface, and shows an error or finishes at the end. Recording runs
 * through two AsyncTasks, with bStartRec and a per-mac SharedPreferences flag tracking whether a
 * recording is running. Pausing stops any recording, releases the player and finishes the
 * activity.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.NetworkConnectivityListener;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.widget.ProgressHUD;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.MediaListPlayer;

/**
 * Implements IVideoPlayer so that LibVLC can call back into this activity through
 * setSurfaceLayout, configureSurface and eventHardwareAccelerationError.
 */
@SuppressLint("HandlerLeak")
public class HMVLCVideoActivity extends Activity implements IVideoPlayer {
	private final static String TAG = HMVLCVideoActivity.class
			.getSimpleName();

	/**
	 * A null value means no player is active; releasePlayer uses it as its guard, and MyHandler
	 * and the surface callbacks check it before touching the player.
	 */
	private LibVLC mLibVLC;
	private MediaListPlayer mMediaListPlayer;

	// display surface
	protected SurfaceView mSurfaceView;
	/**
	 * releasePlayer sets this to null, after which setSize returns early without laying out the
	 * surface.
	 */
	private SurfaceHolder mSurfaceHolder;

	/**
	 * These hold the last reported video size; they are reset to 0 on release and reapplied to the
	 * layout after a configuration change.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	private String streamerUrl;

	private ImageView btnInfo;
	private ImageView btnRec;
	private ImageView iconRec;
	private TextView txtTimer;
	private CountDownTimer recTimer;
	private AlertDialog alertDialog;
	/**
	 * "VGA" selects the HTTP URL extra and lets playback count as started even while the reported
	 * time is 0.
	 */
	private String mModelType;
	private AlertDialog errorDialog;
	private NetworkConnectivityListener mReceiver = new NetworkConnectivityListener();
	private ProgressDialog progressDialog;
	private String mac;
	private int duration;
	/**
	 * True when the next record press should start a recording; after each successful request it
	 * becomes the opposite of that request's start flag.
	 */
	private boolean bStartRec = true;
	private Handler mHandler;
	private ProgressHUD openingProgress;
	protected ImageView snapshot;
	protected String macAddress;
	/**
	 * The what code for size updates; any other message is read as a LibVLC event from the "event"
	 * entry of its data bundle.
	 */
	private static final int VideoSizeChanged = -1;
	/**
	 * Receives LibVLC events once createPlayer registers it, and also the size messages that
	 * setSurfaceLayout posts.
	 */
	private Handler mVLCHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		private WeakReference<HMVLCVideoActivity> mOwner;

		public MyHandler(HMVLCVideoActivity owner) {
			mOwner = new WeakReference<HMVLCVideoActivity>(owner);
		}

		/**
		 * Set on the first event that counts as playback, so the overlay is hidden and the control
		 * panel shown only once.
		 */
		private boolean bStart = false;
		/**
		 * Counts Playing and TimeChanged events; at end of stream a count of 0 or 1 is treated as
		 * a failure to play and shown as an error instead of quietly finishing.
		 */
		private int nTimeChanged = 0;
		@Override
		public void handleMessage(Message msg) {
			HMVLCVideoActivity activity = mOwner.get();

			// SamplePlayer events
			if (msg.what == VideoSizeChanged) {
				activity.setSize(msg.arg1, msg.arg2);
				return;
			}

			/* Libvlc events */
			Bundle b = msg.getData();
			switch (b.getInt("event")) {
			case EventHandler.MediaPlayerPlaying:
				Log.d(TAG, "MediaPlayerPlaying");
				// falls through to the time check below
			case EventHandler.MediaPlayerTimeChanged:
				if (activity.mLibVLC != null) {
					Log.d(TAG, "MediaPlayerTimeChanged. Time:" +
							activity.mLibVLC.getTime());
					nTimeChanged++;
					// For non-VGA models a reported time of 0 keeps the overlay up; the first
					// event whose time is above 0 hides it.
					if (activity.mModelType.equalsIgnoreCase("VGA")
							|| activity.mLibVLC.getTime() > 0) {
						if (!bStart) {
							activity.hideOpeningProgress(true);
							activity.showControlPanel();
							bStart = true;
						}

					}
				}
				break;
			case EventHandler.MediaPlayerPaused:
				Log.d(TAG, "MediaPlayerPaused");
				break;
			case EventHandler.MediaPlayerStopped:
				Log.d(TAG, "MediaPlayerStopped");
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.d(TAG, "MediaPlayerEndReached");
				// The player is released before the dialog or finish, so no further events reach
				// this handler.
				activity.releasePlayer();
				if ((nTimeChanged <= 1)) {
					activity.showAlertDialog(R.string.stream_error,
							R.string.error_live_stream_phone);
				} else {
					activity.finish();
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				Log.d(TAG, "MediaPlayerEncounteredError");
				activity.showAlertDialog(R.string.stream_error,
						R.string.error_play_live_stream);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setup UI
		setContentView(R.layout.video_view_vlc);
		mHandler = new Handler();
		// The mac value keys the "OnDemand" preferences and is the id sent to the recording web
		// service.
		mac = getIntent().getExtras().getString("macAddrParam");
		duration = getIntent().getExtras().getInt("allowedVideoDuration");
		initUI();

		SharedPreferences pref = getSharedPreferences("OnDemand", MODE_PRIVATE);
		// A flag still set from an earlier session means a recording may be running, so a stop
		// request (start = false) is sent at startup.
		boolean onDemandRec = pref.getBoolean(mac, false);
		if (onDemandRec) {
			new onDemandRecAysncTask(HMVLCVideoActivity.this, false)
					.execute(mac);
		}

		if (getIntent().getExtras() != null) {
			mModelType = getIntent().getExtras().getString("modelType");
			if (mModelType.equalsIgnoreCase("VGA")) {
				streamerUrl = (String) getIntent().getExtras().getSerializable(
						"streamURLParam");
			} else {
				streamerUrl = (String) getIntent().getExtras().getSerializable(
						"rtspStreamURLParam");
			}
			// The snapshot stays visible as a placeholder until hideOpeningProgress(true) hides
			// it; the file is deleted once it has been handed to the view.
			File file = new File(getFilesDir().toString()
					+ "/"
					+ getString(R.string.app_name)
					+ "/snapshot.jpg");
			snapshot.setImageURI(Uri.fromFile(file));
			file.delete();

			// Without a connection the player is not built and a dialog is shown whose OK button
			// finishes the activity.
			if (AndroidUtils.isConnectedToInternet(HMVLCVideoActivity.this)) {
				createPlayer(streamerUrl);
			} else {
				showNoInternetDialog();
			}
		}

		Log.d("Connectivity", "StreamVideo:OnCreate - Beginning stream: "
				+ streamerUrl);
	}

	private void initUI() {
		snapshot = (ImageView) findViewById(R.id.snapshot);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.buffering));
		progressDialog.setMessage(getString(R.string.dialog_please_wait));

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		// The callback attaches the player to the surface whenever it changes and detaches it when
		// it is destroyed.
		mSurfaceHolder.addCallback(new SurfaceCallBack());

		txtTimer = (TextView) findViewById(R.id.txt_timer);
		iconRec = (ImageView) findViewById(R.id.icon_rec);
		btnInfo = (ImageView) findViewById(R.id.btn_info);
		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						HMVLCVideoActivity.this)
						.setTitle(R.string.ondemand_title)
						.setMessage(R.string.ondemand_msg)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();

				alertDialog.show();
			}
		});
		btnRec = (ImageView) findViewById(R.id.btn_rec);
		btnRec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Non-plus accounts get an upsell dialog. For plus accounts a spinner is shown;
				// starting first asks the server for the current status, while stopping sends the
				// stop request directly.
				if (isPlusAccount()) {
					hideOpeningProgress(false);
					if (bStartRec) {
						new getOnDemandRecStatusAysncTask(HMVLCVideoActivity.this)
								.execute(mac);
					} else {
						new onDemandRecAysncTask(HMVLCVideoActivity.this, false)
								.execute(mac);
					}
				} else {
					showOkAlertDialog(HMVLCVideoActivity.this,
							R.string.ondemand_plus_title,
							R.string.ondemand_plus_msg);
				}
			}
		});
	}

	private boolean isPlusAccount() {
		// For example, an allowed duration of 7 is not plus, while 8 is.
		return duration > 7;
	}

	/**
	 * Switches the recording indicator on or off. When starting, a 300000 ms timer ticking once a
	 * second shows elapsed time and sends a stop request when it runs out.
	 */
	private void startRecordingAndShow(boolean bStart) {
		txtTimer.setVisibility(bStart ? View.VISIBLE : View.INVISIBLE);
		iconRec.setVisibility(bStart ? View.VISIBLE : View.INVISIBLE);
		if (bStart) {
			btnRec.setImageResource(R.drawable.btn_rec_active);
			AnimationDrawable frameAnimation = (AnimationDrawable) iconRec
					.getDrawable();
			frameAnimation.start();
			// For example, after 65 ticks time is 65, and Date(65000) formatted as "m:ss" in UTC
			// shows 1:05; UTC keeps the device's zone offset out of the display.
			recTimer = new CountDownTimer(300000, 1000) {
				private int time = 0;
				private SimpleDateFormat sdFormat = new SimpleDateFormat(
						"m:ss");
				{ sdFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

				@Override
				public void onTick(long millisUntilFinished) {
					Date date = new Date(time * 1000);
					txtTimer.setText(sdFormat.format(date));
					time++;
				}

				@Override
				public void onFinish() {
					// Shows the final elapsed time, then stops the recording, which also cancels
					// this timer and clears the indicator once the request succeeds.
					Date date = new Date(time * 1000);
					txtTimer.setText(sdFormat.format(date));
					new onDemandRecAysncTask(HMVLCVideoActivity.this, false)
							.execute(mac);
				}
			}.start();
		} else {
			AnimationDrawable frameAnimation = (AnimationDrawable) iconRec
					.getDrawable();
			frameAnimation.stop();
			btnRec.setImageResource(R.drawable.btn_rec_inactive);
		}
	}

	private void showOkAlertDialog(Context context, int title, int message) {
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		// A finishing activity is skipped because the dialog could not be attached to its window.
		if (!isFinishing()) {
			alert.show();
		}
	}

	private void createPlayer(String url) {
		// Any previous player is released first, so its handler is unregistered before a new one
		// is added.
		releasePlayer();
		try {
			mLibVLC = LibVLC.getInstance();
			// Turns off hardware decoding and sets OpenSL ES audio output, time stretching and
			// verbose logging before the restart below applies them.
			mLibVLC.setHardwareAcceleration(LibVLC.HW_ACCELERATION_DISABLED);
			mLibVLC.setSubtitlesEncoding("");
			mLibVLC.setAout(LibVLC.AOUT_OPENSLES);
			mLibVLC.setTimeStretching(true);
			mLibVLC.setVerboseMode(true);
			mMediaListPlayer = new MediaListPlayer(mLibVLC);

			if (LibVlcUtil.isGingerbreadOrLater()) {
				mLibVLC.setVout(2);
			} else {
				mLibVLC.setVout(LibVLC.VOUT_ANDROID_SURFACE);
			}

			// Restarting is what applies the settings made above to the LibVLC instance.
			LibVLC.restart(this);

			EventHandler.getInstance().addHandler(mVLCHandler);
			mSurfaceHolder.setKeepScreenOn(true);

			// The list is cleared so the single stream URL is at index 0, which playIndex then
			// starts.
			MediaList list = mMediaListPlayer.getMediaList();
			list.clear();
			list.add(new Media(mLibVLC, LibVLC.PathToURI(url)));
			mMediaListPlayer.playIndex(0);
		} catch (Exception e) {
			Log.d("CreatePlayer", "Error creating player!");
			Handler finishHandler = new Handler();
			Runnable runnable = new Runnable() {
				public void run() {
					finish();
				}
			};
			finishHandler.postDelayed(runnable, 10000);
		}

	}

	private void releasePlayer() {
		if (mLibVLC == null)
			return;
		// The handler is unregistered before stopping, so events from the stopping player are not
		// delivered.
		EventHandler.getInstance().removeHandler(mVLCHandler);
		mLibVLC.stop();
		mLibVLC.detachSurface();
		mSurfaceHolder = null;
		mLibVLC = null;

		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	/**
	 * The dialog is kept in errorDialog so its OK button can dismiss it before finishing.
	 */
	private void showNoInternetDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errorDialog != null) {
							errorDialog.dismiss();
						}
						finish();
					}
				});

		builder.setTitle(getString(R.string.alert_heading));
		builder.setMessage(getString(R.string.error_internet_na));
		errorDialog = builder.create();
		errorDialog.show();
	}

	@Override
	protected void onResume() {
		// While resumed, the connectivity listener posts states to networkHandler, which finishes
		// on NOT_CONNECTED.
		mReceiver.startListening(this);
		mReceiver.registerHandler(networkHandler, 100);
		super.onResume();
		if (!AndroidUtils.isConnectedToInternet(this)) {
			showNoInternetDialog();
		}
		int sleepTimer = 0;

		if (StreamFresherUtility.hasTimedOut(macAddress)) {
			sleepTimer = 0;
		}

		try {
			Thread.sleep(sleepTimer);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Each resume shows the loading overlay and snapshot again until MyHandler sees playback
		// start.
		hideOpeningProgress(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stop progress
		hideOpeningProgress(true);

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		closeProgressDialog();
		mReceiver.stopListening();
		mReceiver.registerHandler(networkHandler, 100);
		// bStartRec false means a recording is running, so a stop request is sent.
		if (!this.bStartRec) {
			new onDemandRecAysncTask(HMVLCVideoActivity.this, false)
					.execute(mac);
		}
		releasePlayer();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSurfaceView != null) {
			mSurfaceView.destroyDrawingCache();
			mSurfaceView.invalidate();
			mSurfaceView = null;
			progressDialog = null;
			streamerUrl = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the layout for the new orientation using the stored video size.
		setSize(mVideoWidth, mVideoHeight);
	}

	@SuppressLint("HandlerLeak")
	private Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message object carries the listener's connection State.
			NetworkConnectivityListener.State state = (NetworkConnectivityListener.State) msg.obj;
			if (state == NetworkConnectivityListener.State.NOT_CONNECTED) {
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showControlPanel() {
		RelativeLayout controllerView = (RelativeLayout) findViewById(R.id.vlc_controller);
		controllerView.setVisibility(View.VISIBLE);
	}

	/**
	 * true dismisses the HUD and hides the snapshot; false replaces any existing HUD with a new
	 * one and shows the snapshot.
	 */
	protected void hideOpeningProgress(boolean isHide) {
		if (isHide) {
			if (openingProgress != null) {
				openingProgress.dismiss();
				openingProgress = null;
			}
		} else {
			if (openingProgress != null)
				openingProgress.dismiss();
			openingProgress = ProgressHUD.show(HMVLCVideoActivity.this, null, true, true, null);
		}

		snapshot.setVisibility(isHide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows an error whose OK button finishes the activity; the opening HUD is dismissed first so
	 * it does not sit over the dialog.
	 */
	public void showAlertDialog(int rTitle, int rMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(rTitle);
		builder.setMessage(rMsg);

		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						finish();
					}
				});

		if (openingProgress != null) {
			openingProgress.dismiss();
		}

		builder.create().show();
	}

	@Override
	public void setSurfaceLayout(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		// Posts the size to mVLCHandler so setSize runs on the main thread that created the
		// activity's handler.
		Message msg = Message.obtain(mVLCHandler, VideoSizeChanged, width,
				height);
		msg.sendToTarget();
	}

	@Override
	public int configureSurface(Surface surface, int width, int height,
			int hal) {
		Log.d(TAG, "configureSurface: width = " + width + ", height = "
				+ height);
		// Returns -1 on ICS or later or for a null surface, 0 for a zero-area size, and 1 after
		// applying the format and size to the holder.
		int result = -1;
		if (LibVlcUtil.isICSOrLater() || surface == null) {
			result = -1;
		} else if (width * height == 0) {
			result = 0;
		} else {
			// A hal of 0 leaves the holder's pixel format unchanged.
			if (hal != 0)
				mSurfaceHolder.setFormat(hal);
			mSurfaceHolder.setFixedSize(width, height);
			result = 1;
		}
		return result;
	}

	public class SurfaceCallBack implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The surface is reattached on every change so the player draws to the current one.
			if (mLibVLC != null)
				mLibVLC.attachSurface(holder.getSurface(),
						HMVLCVideoActivity.this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder sHolder) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder sHolder) {
			if (mLibVLC != null)
				mLibVLC.detachSurface();
		}
	}

	/**
	 * Stores the video size and fits the surface view to the screen, keeping the video's aspect
	 * ratio.
	 */
	private void setSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		// Sizes whose product is 1 or less, such as 0x0 or 1x1, are stored but not laid out.
		if (mVideoWidth * mVideoHeight <= 1 || mSurfaceHolder == null
				|| mSurfaceView == null)
			return;

		// Get screen width and height
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();
		// getWindow().getDecorView() doesn't always take orientation into
		// consideration
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Swaps width and height when their order disagrees with the configured orientation.
		if (w > h && isPortrait || w < h && !isPortrait) {
			int temp = w;
			w = h;
			h = temp;
		}

		// compute the aspect ratio
		float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		float screenAR = (float) w / (float) h;
		Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Example: 640x480 video (AR 1.333) on a 1280x720 screen (AR 1.778) keeps h = 720 and sets
		// w = 960; on a 720x1280 portrait screen (AR 0.5625) it keeps w = 720 and sets h = 540.
		if (screenAR < videoAR) {
			if (Build.MODEL.equalsIgnoreCase("Nexus 4")
					&& !mModelType.equalsIgnoreCase("VGA")) {
				h = (int) (w / videoAR) + 150;
			} else {
				h = (int) (w / videoAR);
			}
		} else {
			w = (int) (h * videoAR);
		}

		// force surface buffer size
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		mSurfaceView.setLayoutParams(lp);
		mSurfaceView.invalidate();

	}

	@Override
	public void eventHardwareAccelerationError() {
		Log.e(TAG, "Error with hardware acceleration");
		// On a hardware acceleration error the player is released.
		releasePlayer();
	}

	/**
	 * Asks the server for the recording status. If the result has Status "1" and any description
	 * other than "OnDemandRecording already started", a start request is sent; "already started"
	 * shows an in-use dialog, and every other result just hides the spinner.
	 */
	private class getOnDemandRecStatusAysncTask extends
			AsyncTask<String, Void, JSONObject> {
		private Context mContext;

		protected getOnDemandRecStatusAysncTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return HMWebServiceHelper.getOnDemandRecordingStatus(
					mContext.getApplicationContext(), params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null && result.getString("Status").equalsIgnoreCase("1")) {
					if (!result.getString("description").equalsIgnoreCase(
							"OnDemandRecording already started")) {
						new onDemandRecAysncTask(HMVLCVideoActivity.this,
								bStartRec).execute(mac);
						// Returning here leaves the spinner for the start task to dismiss.
						return;
					} else {
						showOkAlertDialog(mContext, R.string.ondemand_title,
								R.string.ondemand_using_msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			hideOpeningProgress(true);
		}

	}

	/**
	 * Sends a start (bStart true) or stop (bStart false) request for the mac passed to execute.
	 */
	private class onDemandRecAysncTask extends
			AsyncTask<String, Void, JSONObject> {
		private Context mContext;
		private String macId;
		private boolean bStart;

		protected onDemandRecAysncTask(Context context, boolean start) {
			this.mContext = context;
			this.bStart = start;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			macId = params[0];
			return HMWebServiceHelper.startStopOnDemandRecording(
					mContext.getApplicationContext(), macId, bStart);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			Log.d("onDemandRecAysncTask", String.valueOf(result));
			try {
				// On Status "1" the indicator is updated, a stop also shows the saved dialog and
				// cancels the timer, the flag is stored under the mac for onCreate to find, and
				// bStartRec flips.
				if (result != null && result.getString("Status").equalsIgnoreCase("1")) {
					startRecordingAndShow(bStart);
					if (!bStart) {
						showOkAlertDialog(mContext,
								R.string.ondemand_saved_title,
								R.string.ondemand_saved_msg);
						if (recTimer != null) {
							recTimer.cancel();
						}
					}
					SharedPreferences.Editor prefEdit = getSharedPreferences(
							"OnDemand", MODE_PRIVATE).edit();
					prefEdit.putBoolean(macId, bStart);
					prefEdit.commit();
					// After a successful start this is false, so the next press or a pause sends a
					// stop.
					bStartRec = !bStart;
				}else{
					// A failed stop shows the failure dialog; a failed start just hides the
					// spinner below.
					if (!bStart) {
						showOkAlertDialog(mContext,R.string.ondemand_saved_title, R.string.ondemand_saved_failed_msg);
						hideOpeningProgress(true);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			hideOpeningProgress(true);
		}
	}
}
