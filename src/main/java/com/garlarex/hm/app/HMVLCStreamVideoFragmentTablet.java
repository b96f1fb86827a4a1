/*
 * Plays a camera's live stream through LibVLC onto a SurfaceView inside a tablet dashboard
 * fragment, and drives on-demand recording for that camera. beginVideo reads the intent extras,
 * prepares the surface and calls createPlayer. createPlayer configures LibVLC, attaches the
 * surface and hands the URL to playUrl. LibVLC events and size reports come back through
 * mVLCHandler: the first frame reveals the controller bar, while an early end or an error stops
 * playback with an alert. The record button queries the web service, starts or stops a recording,
 * keeps the per-camera state in the "OnDemand" preferences and runs a five-minute counter. The
 * flags videoPlaying and bStartRec and the surface fields are shared by all of these paths.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.app.fragment.HMVideoFragment;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.NetworkConnectivityListener;
import com.garlarex.hm.widget.CamListAdapterTablet;
import com.garlarex.hm.widget.ProgressHUD;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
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

public class HMVLCStreamVideoFragmentTablet extends HMVideoFragment implements IVideoPlayer {
	/**
	 * Set true only in playUrl, right after playback is requested, and false in
	 * videoStoppedPlaying. onPause, onResume, beginVideo and fullScreenVideo branch on it.
	 */
	private boolean videoPlaying = false;

	private static final String TAG = "HMVLCStreamVideoActivity";

	/**
	 * Makes sure the fragment's bounds are captured only on the first beginVideo that looks up the
	 * surface.
	 */
	private boolean appStart = true;

	private SurfaceView mSurfaceView;

	private SurfaceHolder mSurfaceHolder;

	private LibVLC mLibVLC;

	private MediaListPlayer mMediaListPlayer;

	private int mVideoHeight;

	private int mVideoWidth;

	private String streamerUrl;

	private boolean startPlayingOnLoad;

	private NetworkConnectivityListener mReceiver = new NetworkConnectivityListener();

	/**
	 * Surface frame size captured on the first start; setSize uses it as the bounds when not in
	 * fullscreen.
	 */
	private int gFragmentWidth;

	private int gFragmentHeight;

	private boolean isLive;

	/**
	 * Both hold the "macAddrParam" extra; mac keys the recording requests and preferences, while
	 * macAddress is only logged.
	 */
	private String mac;
	private String macAddress;

	private CamListAdapterTablet camListAdapter;

	/**
	 * The "allowedVideoDuration" extra; isPlusAccount compares it against 7.
	 */
	private int duration;

	/**
	 * Decoded from the "snapshot" extra; its dimensions size the surface before LibVLC reports the
	 * real video size.
	 */
	private Bitmap snapshotImage;

	private RelativeLayout controllerLayout;

	private boolean fullScreen = false;

	private TextView txtTimer;
	private ImageView btnRec;
	private ImageView iconRec;
	private ImageView btnInfo;

	/**
	 * Five-minute counter that runs while a recording is active; it is cancelled when a stop
	 * succeeds.
	 */
	private CountDownTimer recTimer;

	/**
	 * True when the next tap on the record button should start a recording. It is flipped only
	 * after the server confirms a start or stop.
	 */
	private boolean bStartRec = true;

	int masterRetry = 0;

	public static final String ACTION_LIVE = "Live";
	protected static final String CATEGORY_LIVE = "Live";
	protected static final String CATEGORY_PLAY_LIVE = "Plays Live";
	protected static final String CATEGORY_ARCHIVE = "Archive";

	private ImageView logo;

	private Handler mHandler;

	private ProgressHUD progressHUD;
	
	private AlertDialog alertDialog;
	
    public static final String CATEGORY_PERCENTAGE_PLAYED = "Percentage Played";
    public static final String CATEGORY_SECONDS_PLAYED = "Seconds Played";
    protected static final String CATEGORY_TIMEOUT = "Timeout";
    
    private ProgressDialog progressDialog;
    
    private String mModelType;
    
    /**
     * Only cancelled and purged here; videoStoppedPlaying and onDestroy drop it.
     */
    private Timer delayedDismiss;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		logo = (ImageView)viewRoot.findViewById(R.id.video_logo);
		// The logo stays up until MyHandler sees the first played frame and hides it.
		logo.setVisibility(View.VISIBLE);
		initUI(viewRoot);
		return viewRoot;
	}
	
	/**
	 * Wires the controller bar's buttons: fullscreen toggle, recording info and record/stop.
	 */
	private void initUI(View rootView) {
		controllerLayout = (RelativeLayout)rootView.findViewById(R.id.vlc_controller);
		txtTimer = (TextView)controllerLayout.findViewById(R.id.txt_timer);
		iconRec = (ImageView)controllerLayout.findViewById(R.id.icon_rec);
		
		ImageView btnFullscreen = (ImageView)controllerLayout.findViewById(R.id.btn_fullscreen);
		btnFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView btn = (ImageView)v;
				if (!fullScreen) {
					controllerLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.translucent_black));
					btn.setImageResource(R.drawable.fold_full_screen);
					fullScreenVideo();
				} else {
					controllerLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.black));
					btn.setImageResource(R.drawable.expand_full_screen);
					removeFullScreenVideo();
				}
				// Re-runs the fit calculation because setSize switches its bounds between the
				// fragment size and the decor view size depending on fullScreen.
				if (snapshotImage != null)
					setSize(snapshotImage.getWidth(), snapshotImage.getHeight());
			}
		});
		
		btnInfo = (ImageView)controllerLayout.findViewById(R.id.btn_info);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						        parent).setTitle(R.string.ondemand_title).setMessage(R.string.ondemand_msg).
						        setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

						            public void onClick(DialogInterface dialog, int which) {

						  }}).create();
				alertDialog.show();
			}
		});
		
		btnRec = (ImageView)controllerLayout.findViewById(R.id.btn_rec);
		btnRec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlusAccount()) {
					// Shows the progress HUD and snapshot while the request runs; the async task's
					// onPostExecute hides them again.
					hideOpeningProgress(false);
					// Before starting, the status is queried so that a recording already running
					// for this camera is not started a second time. Stopping goes straight to the
					// stop request.
					if (bStartRec) {
						new getOnDemandRecStatusAysncTask(parent).execute(mac);
					} else {
						new onDemandRecAysncTask(parent, false).execute(mac);
					}
				} else {
					showOkAlertDialog(parent, R.string.ondemand_plus_title, R.string.ondemand_plus_msg);
				}
			}
		});
	}

	private boolean isPlusAccount() {
		// Any allowed duration above 7 counts as a plus account, e.g. 8 passes and 7 does not.
		return duration > 7;
	}
	
	/**
	 * Asks the web service for the recording status of the camera whose id arrives as params[0],
	 * then decides whether to start.
	 */
	private class getOnDemandRecStatusAysncTask extends AsyncTask<String, Void, JSONObject> {
		private Context mContext;
		protected getOnDemandRecStatusAysncTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			return HMWebServiceHelper.getOnDemandRecordingStatus(
					mContext.getApplicationContext(), params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject jObject) {
			Log.d("getOnDemandRecStatusAysncTask", String.valueOf(jObject));
			try {
				// Only Status "1" with a description other than "OnDemandRecording already
				// started" chains into the start request. The early return leaves the HUD up until
				// that task finishes. A null result or any other status falls through silently.
				if (jObject != null && jObject.getString("Status").equalsIgnoreCase("1")) {
					if (!jObject.getString("description").equalsIgnoreCase("OnDemandRecording already started")) {
						new onDemandRecAysncTask(parent, bStartRec).execute(mac);
						return;
					} else {
						showOkAlertDialog(mContext, R.string.ondemand_title, R.string.ondemand_using_msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Hiding the progress shows the logo, and the next line hides it again. The net effect
			// is that the HUD is dismissed and the snapshot and logo are cleared off the video.
			hideOpeningProgress(true);
			logo.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Sends a start (bStart true) or stop request for one camera and updates the button, the
	 * counter and the saved state from the reply.
	 */
	private class onDemandRecAysncTask extends AsyncTask<String, Void, JSONObject> {

		private boolean bStart;
		private Context mContext;
		protected onDemandRecAysncTask(Context context, boolean startRec) {
			bStart = startRec;
			mContext = context;
		}
		
		private String macId;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// Kept for onPostExecute, where it is the preferences key.
			macId = params[0];
			return HMWebServiceHelper.startStopOnDemandRecording(
					mContext.getApplicationContext(), macId, bStart);
		}

		@Override
		protected void onPostExecute(JSONObject jObject) {
			try {
				// Status "1" is success. The saved flag lets beginVideo send a stop for a
				// recording left running, and bStartRec becomes the opposite action, so after a
				// start the next tap stops.
				if (jObject != null && jObject.getString("Status").equalsIgnoreCase("1")) {
					startRecordingAndShow(bStart);
					if (!bStart) {
						showOkAlertDialog(mContext, R.string.ondemand_saved_title, R.string.ondemand_saved_msg);
						if (recTimer != null)
							recTimer.cancel();
				    	else
				    		Log.d("stop rec", "timer is null");
					}
					
					SharedPreferences settings = mContext.getSharedPreferences("OnDemand", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEdit = settings.edit();
					prefEdit.putBoolean(macId, bStart);
					prefEdit.commit();
					bStartRec = !bStart;
				} else {
					// A failed stop shows the failure message and returns with bStartRec still
					// false, so the next tap retries the stop. A failed start only clears the
					// progress.
					if (!bStart) {
						showOkAlertDialog(mContext, R.string.ondemand_saved_title, R.string.ondemand_saved_failed_msg);
						hideOpeningProgress(true);
						logo.setVisibility(View.INVISIBLE);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			hideOpeningProgress(true);
			logo.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Expects iconRec to hold an AnimationDrawable; the cast fails otherwise.
	 */
	private void startRecordingAndShow(boolean bStart) {
		txtTimer.setVisibility(bStart ? View.VISIBLE : View.INVISIBLE);
		iconRec.setVisibility(!bStart ? View.INVISIBLE : View.VISIBLE);
		
		if (bStart) {
			btnRec.setImageResource(R.drawable.btn_rec_active);
			
			AnimationDrawable frameAnimation = (AnimationDrawable)iconRec.getDrawable();
			frameAnimation.start();
			
			// Runs 5 * 60 * 1000 = 300000 ms with a tick every 1000 ms, so a recording lasts at
			// most five minutes.
			recTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
				private int time = 0;
				// Formatting in UTC makes a Date built from elapsed seconds read as minutes and
				// seconds, e.g. time 75 gives Date(75000), shown as "1:15". With the local zone,
				// its offset would be added.
				private SimpleDateFormat sdFormat = new SimpleDateFormat("m:ss");
				{ sdFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

				@Override
				public void onFinish() {
					// When the five minutes run out, the final count is shown and a stop request
					// is sent automatically.
					Date date = new Date(time * 1000);
					txtTimer.setText(sdFormat.format(date));
					new onDemandRecAysncTask(parent, false).execute(mac);
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// Shows the count before incrementing it, so the first tick displays 0:00.
					Date date = new Date(time * 1000);
					txtTimer.setText(sdFormat.format(date));
					time++;
				}
			};
			recTimer.start();
		} else {
			AnimationDrawable frameAnimation = (AnimationDrawable)iconRec.getDrawable();
			frameAnimation.stop();
			btnRec.setImageResource(R.drawable.btn_rec_inactive);
		}
	}

	private void showOkAlertDialog(Context context, int title, int msgId) {
		AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(msgId)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
		alert.show();
	}

	/**
	 * Receives NetworkConnectivityListener states in msg.obj. On NOT_CONNECTED it resets the UI
	 * and flags; it does not stop LibVLC itself.
	 */
	@SuppressLint("HandlerLeak")
	private Handler networkHandler = new Handler() {
		public void handleMessage(Message msg) {
			NetworkConnectivityListener.State state = (NetworkConnectivityListener.State)msg.obj;
			if (state == NetworkConnectivityListener.State.NOT_CONNECTED) {
				Log.d(TAG, "Handle Message Finish.");
				videoStoppedPlaying();
			}
		}
	};

	@Override
	protected View setContentView(LayoutInflater inflater) {
		// Supplies the tablet layout for the base class to use as the root. It is inflated with no
		// parent, so nothing is attached here.
		View rootView = inflater.inflate(R.layout.video_view_vlc_tablet_fragment, null);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// While playing, a running recording is stopped, the controls are hidden and LibVLC is
		// stopped. With the screen on, videoPlaying stays true so onResume rebuilds the player
		// from streamerUrl. With the screen off, playback is marked stopped and onResume only
		// resets the UI.
		if (videoPlaying) {
			mReceiver.stopListening();
			mReceiver.registerHandler(networkHandler, 100);
			PowerManager pm = (PowerManager)parent.getSystemService(Context.POWER_SERVICE);
			boolean bScreenOn = pm.isScreenOn();
			if (!bStartRec) {
				new onDemandRecAysncTask(parent, false).execute(mac);
			}
			controllerLayout.setVisibility(View.GONE);
			if (mLibVLC != null)
				mLibVLC.stop();
			if (!bScreenOn) {
				videoStoppedPlaying();
			}
		}

		// Dismisses the HUD and dialogs so they do not outlive the paused window.
		if (openingProgress != null && progressHUD != null)
			progressHUD.dismiss();
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		closeProgressDialog();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void closeProgressDialog() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		// The network listener is restarted only if playback was still marked active when paused.
		if (videoPlaying) {
			mReceiver.startListening(parent);
			mReceiver.registerHandler(networkHandler, 100);
		}
		super.onResume();
		

		if (!videoPlaying) {
			videoStoppedPlaying();
			closeProgressDialog();
		} else {
			// Offline only produces a warning; the player is still recreated below with the saved
			// URL.
			if (!AndroidUtils.isConnectedToInternet(parent)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setTitle(R.string.alert_heading);
				builder.setMessage(R.string.error_internet_na);

				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null)
							dialog.dismiss();
					}
				});

				builder.create().show();
			}
			
			// The snapshot and HUD cover the surface until MyHandler sees the first frame.
			snapshot.setVisibility(View.VISIBLE);
			createPlayer(streamerUrl);
			if (openingProgress != null) {
				progressHUD = ProgressHUD.show(getActivity(), null, true, true, null);
				logo.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases LibVLC and drops the surface references so a later beginVideo starts from a
		// fresh lookup.
		mReceiver.stopListening();
		releasePlayer();

		if (mSurfaceView != null) {
			mSurfaceView.destroyDrawingCache();
			mSurfaceView.invalidate();
			mSurfaceView = null;
			mSurfaceHolder = null;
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
		// Returns without touching the player when nothing is playing and no surface is held.
		if (!videoPlaying && mSurfaceView == null) {
			if (mSurfaceView != null) {
				videoStoppedPlaying();
				hideOpeningProgress(true);
				logo.setVisibility(View.VISIBLE);
				mSurfaceView = null;
				streamerUrl = null;
			}

			return;
		}

		mReceiver.stopListening();
		mReceiver.registerHandler(networkHandler, 100);

		// LibVLC is stopped first, then the surface's listeners and the controller are cleared.
		// videoStoppedPlaying then resets the flags and colours.
		if (mLibVLC != null)
			mLibVLC.stop();
		mSurfaceView.refreshDrawableState();
		mSurfaceView.clearAnimation();
		mSurfaceView.setOnClickListener(null);
		
		controllerLayout.setVisibility(View.GONE);

		videoStoppedPlaying();

		// The surface is painted black and dropped, so the next beginVideo takes its not-playing
		// branch and looks the view up again.
		if (mSurfaceView != null) {
			mSurfaceView.destroyDrawingCache();
			clearSurfaceView();
			mSurfaceView = null;
			hideOpeningProgress(true);
			logo.setVisibility(View.VISIBLE);
			if (alertDialog != null && alertDialog.isShowing())
				alertDialog.dismiss();
			closeProgressDialog();
			streamerUrl = null;
		}
	}

	/**
	 * Requires mSurfaceHolder to be set; it paints one black frame over whatever was last
	 * rendered.
	 */
	private void clearSurfaceView() {
		Log.d(TAG, "Clear surface view.");

		mSurfaceView.destroyDrawingCache();

		Canvas canvas = mSurfaceHolder.lockCanvas();
		canvas.drawColor(Color.BLACK);
		mSurfaceHolder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The adapter is kept so that playback can remove its stop button and ask it to refresh a
	 * failed live URL.
	 */
	public void beginVideo(Intent intent, CamListAdapterTablet adapter) {
		camListAdapter = adapter;
		beginVideo(intent);
	}
	
	private void beginVideo(Intent intent) {
		mac = intent.getExtras().getString("macAddrParam");

		duration = intent.getExtras().getInt("allowedVideoDuration");
		
		// A recording still flagged for this camera in preferences is stopped before the new
		// stream starts.
		SharedPreferences settings = parent.getSharedPreferences("OnDemand", Context.MODE_PRIVATE);
		boolean bStart = settings.getBoolean(mac, false); 
		if (bStart) {
			new onDemandRecAysncTask(parent, false).execute(mac);
		}
		
		// If the same URL is already playing, the call returns. A different URL drops the old one,
		// and createPlayer later releases the old player.
		if (videoPlaying) {
			String thisURL = (String)intent.getExtras().getSerializable("streamURLParam");

			if (streamerUrl != null && streamerUrl.equals(thisURL)) {
				return;
			}

			if (mSurfaceView != null) {
				clearVideoView();
				progressDialog = null;
				streamerUrl = null;
			}
		} else {
			mSurfaceView = (SurfaceView)parent.findViewById(R.id.tablet_video_view);
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(new SurfaceCallBack());
			
			if (appStart) {
				// Captured once, because later the surface's size is changed by setSize.
				gFragmentWidth = mSurfaceHolder.getSurfaceFrame().width();
				gFragmentHeight = mSurfaceHolder.getSurfaceFrame().height();
				appStart = false;
			}
			
			clearSurfaceView();
		}

		if (intent.getExtras() != null) {
			mModelType = intent.getExtras().getString("modelType");
			// Only the "VGA" model type uses "streamURLParam"; every other type plays
			// "rtspStreamURLParam". MyHandler checks the same type again.
			if (mModelType.equalsIgnoreCase("VGA")) {
				streamerUrl = (String)intent.getExtras().getSerializable("streamURLParam");
			} else {
				streamerUrl = (String)intent.getExtras().getSerializable("rtspStreamURLParam");
			}

			isLive = intent.getBooleanExtra("isLive", false);
			macAddress = intent.getStringExtra("macAddrParam");
			
			final byte[] snapshotBytes = intent.getByteArrayExtra("snapshot");
			if (snapshotBytes != null)
				snapshotImage = BitmapFactory.decodeByteArray(snapshotBytes, 0, snapshotBytes.length);

			// Online, the HUD and the snapshot (or a black image) are shown, the surface is made
			// transparent and the player is created on the UI thread. Offline, only the
			// no-internet dialog appears.
			if (AndroidUtils.isConnectedToInternet(parent)) {
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("Connectivity", "StreamerUrl: " + streamerUrl);
						Log.d("Connectivity", "macAddress: " + macAddress);
						hideOpeningProgress(false);
						if (snapshotBytes != null)
							snapshot.setImageBitmap(snapshotImage);
						else
							snapshot.setImageResource(R.drawable.black);

						mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
						viewRoot.setBackgroundColor(Color.BLACK);
						createPlayer(streamerUrl);
					}
				});
			} else {
				showNoInternetDialog();
			}
		}

		// The network listener runs even when no player was created.
		mReceiver.startListening(parent);
		mReceiver.registerHandler(networkHandler, 100);
	}

	/**
	 * Resets only the UI and flags: not playing, light grey background, surface back to
	 * MATCH_PARENT, logo on top, adapter stop button removed. Callers stop LibVLC themselves.
	 */
	private void videoStoppedPlaying() {
		videoPlaying = false;

		if (mSurfaceView != null) {
			mSurfaceView.setBackgroundColor(Color.rgb(244, 244, 244));
			viewRoot.setBackgroundColor(Color.rgb(244, 244, 244));

			mSurfaceView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			mSurfaceView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

			parent.findViewById(R.id.video_logo).setVisibility(View.VISIBLE);
			parent.findViewById(R.id.video_logo).bringToFront();
		}

		if (camListAdapter != null)
			camListAdapter.removeStopButton();
		
		if (delayedDismiss != null) {
			delayedDismiss.cancel();
			delayedDismiss.purge();
			delayedDismiss = null;
		}
	}

	private void removeFullScreenVideo() {
		((HMDashBoard)parent).removeFullScreenVideo();
		fullScreen = false;
	}

	private void fullScreenVideo() {
		// Fullscreen is entered only while playback is flagged active.
		if (videoPlaying) {
			((HMDashBoard)parent).fullScreenVideo();
			fullScreen = true;
		}
	}

	private boolean openingProgressIsVisible() {
		return (openingProgress != null && openingProgress.getVisibility() == View.VISIBLE);
	}

	/**
	 * Does nothing without openingProgress. With hide false, the HUD, snapshot and transparent
	 * root are shown and the logo is hidden. With hide true, the HUD is dismissed, the snapshot is
	 * hidden and the logo is shown. Any existing HUD is dismissed first so only one is up at a
	 * time.
	 */
	private void hideOpeningProgress(boolean hide) {
		if (openingProgress != null) {
			int showSnapshot = (hide) ? View.INVISIBLE : View.VISIBLE;
			int showlogo = (hide) ? View.VISIBLE : View.INVISIBLE;
			
			if (progressHUD != null)
				progressHUD.dismiss();
			if (!hide)
				progressHUD = ProgressHUD.show(getActivity(), null, true, true, null);
			snapshot.setVisibility(showSnapshot);
			if (!hide)
				viewRoot.setBackgroundColor(Color.TRANSPARENT);
			if (logo != null)
				logo.setVisibility(showlogo);
		}
	}

	private void setFullscreen(boolean fullscreen) {
		fullScreen = fullscreen;
	}

	public void clearVideoView() {
		if (mSurfaceView != null)
			mSurfaceView.destroyDrawingCache();
	}

	// ===========================================================
	// Video methods
	// ===========================================================

	private void createPlayer(String pathToMedia) {
		// Releases any previous player first, so at most one surface attachment and one
		// event-handler registration exist at a time.
		releasePlayer();
		try {
			mLibVLC = LibVLC.getInstance();
			// Decoding is kept in software and audio goes out through OpenSL ES.
			mLibVLC.setHardwareAcceleration(LibVLC.HW_ACCELERATION_DISABLED);
			mLibVLC.setSubtitlesEncoding("");
			mLibVLC.setAout(LibVLC.AOUT_OPENSLES);
			mLibVLC.setTimeStretching(true);
			mLibVLC.setVerboseMode(true);

			mMediaListPlayer = new MediaListPlayer(mLibVLC);

			// The video output is chosen by platform level.
			if (LibVlcUtil.isGingerbreadOrLater()) {
				mLibVLC.setVout(2);
			} else {
				mLibVLC.setVout(LibVLC.VOUT_ANDROID_SURFACE);
			}

			// The shared instance is restarted after configuration and before the event handler
			// and surface are attached.
			LibVLC.restart(getActivity());
			EventHandler em = EventHandler.getInstance();
			em.addHandler(mVLCHandler);

			// Passing this as the IVideoPlayer routes setSurfaceLayout and configureSurface
			// callbacks back to this fragment.
			mLibVLC.attachSurface(mSurfaceHolder.getSurface(), this);
			mSurfaceHolder.setKeepScreenOn(true);
			// Sizes the view from the snapshot until LibVLC reports the stream's real dimensions.
			if (snapshotImage != null)
				setSize(snapshotImage.getWidth(), snapshotImage.getHeight());

			playUrl(pathToMedia);
		} catch (Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
	}

	private void playUrl(String pathToMedia) {
		// Without a player, createPlayer builds one and calls back into this method once mLibVLC
		// is set.
		if (mLibVLC == null) {
			createPlayer(pathToMedia);
		} else {
			/*
			 * Replace the playlist with the single stream and start it.
			 */
			MediaList ml = mMediaListPlayer.getMediaList();
			ml.clear();
			ml.add(new Media(mLibVLC, LibVLC.PathToURI(pathToMedia)));
			mMediaListPlayer.playIndex(0);

			// Marked as playing as soon as playback is requested, before any frame arrives.
			videoPlaying = true;
		}
	}

	private void releasePlayer() {
		// Unregisters the event handler, stops and detaches LibVLC and zeroes the stored video
		// size.
		if (mLibVLC != null) {
			EventHandler em = EventHandler.getInstance();
			em.removeHandler(mVLCHandler);
			mLibVLC.stop();
			mLibVLC.detachSurface();
			mLibVLC = null;
			mVideoWidth = 0;
			mVideoHeight = 0;
		}
	}

	public void setSurfaceLayout(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		// LibVLC reports the size here; posting it to mVLCHandler moves setSize onto that
		// handler's looper instead of the caller's thread.
		Message msg = Message.obtain(mVLCHandler, VideoSizeChanged, width, height);

		msg.sendToTarget();
	}

	public int configureSurface(Surface surface, int width, int height, int hal) {
		Log.d(TAG, "configureSurface: width = " + width + ", height = " + height);

		// Returns -1 on ICS or later or with no surface, 0 when width or height is zero (e.g. 640
		// by 0), and 1 after applying the format when hal is nonzero and fixing the buffer size.
		int result = -1;
		if (LibVlcUtil.isICSOrLater() || surface == null) {
			result = -1;
		}
		else if (width * height == 0) {
			result = 0;
		} else {
			if (hal != 0) {
				mSurfaceHolder.setFormat(hal);
			}
			mSurfaceHolder.setFixedSize(width, height);
			result = 1;
		}

		return result;
	}

	public void eventHardwareAccelerationError() {
		Log.e(TAG, "Error with hardware acceleration");
		// A hardware acceleration error tears the player down; nothing recreates it here.
		releasePlayer();
	}

	/**
	 * Message code for size changes; MyHandler checks it before reading any event bundle.
	 */
	private static final int VideoSizeChanged = -1;

	private void setSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		// Skips empty or one-pixel sizes and runs only while the surface exists; the stored size
		// is updated either way.
		if(mVideoWidth * mVideoHeight <= 1 || mSurfaceHolder == null || mSurfaceView == null)
			return;

		// get screen size
		int w = 0;
		int h = 0;

		// In fullscreen the bounds are the whole decor view, otherwise the fragment size captured
		// on the first start.
		if (!fullScreen) {
			w = gFragmentWidth;
			h = gFragmentHeight;
		} else {
			w = getActivity().getWindow().getDecorView().getWidth();
			h = getActivity().getWindow().getDecorView().getHeight();
		}


		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Swaps the bounds so their longer side matches the device orientation.
		if (w > h && isPortrait || w < h && !isPortrait) {
			int i = w;
			w = h;
			h = i;
		}

		float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		float screenAR = (float) w / (float) h;

		// Fits inside the bounds by aspect ratio. For example, 1000 by 600 bounds with a 640 by
		// 480 video give screenAR 1.67 and videoAR 1.33, so w becomes 600 * 1.33 = 800 and h stays
		// 600.
		if (screenAR < videoAR)
			h = (int) (w / videoAR);
		else
			w = (int) (h * videoAR);

		// The buffer keeps the video's own size while the view's layout size scales it to the
		// fitted box.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		mSurfaceView.setLayoutParams(lp);
		mSurfaceView.invalidate();
	}

	/*************
	 * Surface
	 *************/
	public class SurfaceCallBack implements SurfaceHolder.Callback
	{
		public void surfaceChanged(SurfaceHolder sHolder, int format, int width, int height) {
		}

		public void surfaceCreated(SurfaceHolder sHolder) {
		}

		public void surfaceDestroyed(SurfaceHolder sHolder) {
			// Detaches when the surface is destroyed, so LibVLC is not left holding it.
			if (mLibVLC != null)
				mLibVLC.detachSurface();
		}

	}

	/*********************
	 * MediaPlayer Events
	 *********************/
	private Handler mVLCHandler = new MyHandler(this);

	/**
	 * Holds the fragment weakly so pending messages do not keep it alive. bStart records whether
	 * the first-frame reveal has happened, and nTimeChanged counts playing and time events; both
	 * reset on MediaPlayerStopped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<HMVLCStreamVideoFragmentTablet> mOwner;
		private boolean bStart = false;
		private int nTimeChanged = 0;

		public MyHandler(HMVLCStreamVideoFragmentTablet owner) {
			mOwner = new WeakReference<HMVLCStreamVideoFragmentTablet>(owner);
		}

        @Override
        public void handleMessage(Message msg) {
        	HMVLCStreamVideoFragmentTablet player = mOwner.get();

            // Video size change posted from setSurfaceLayout
            if (msg.what == VideoSizeChanged) {
            	player.setSize(msg.arg1, msg.arg2);
            	return;
            }

            /* Libvlc events */
    		Bundle b = msg.getData();
    		// LibVLC event messages carry their code in the "event" entry of the data bundle.
    		switch (b.getInt("event")) {
    		case EventHandler.MediaPlayerEndReached:
    			Log.d(TAG, "MediaPlayerEndReached");
    			// An end after at most one time event is treated as a failed live stream: the
    			// adapter refreshes its URL and an alert is shown. Playback is stopped in every
    			// case.
    			if (nTimeChanged <= 1) {
    				player.camListAdapter.refreshLiveStreamURL();
    				player.showAlertDialog(R.string.stream_error, R.string.error_live_stream);
    			}
    			player.stopVideo();
    			break;
    		case EventHandler.MediaPlayerPaused:
    			Log.d(TAG, "MediaPlayerPaused");
    			break;
    		case EventHandler.MediaPlayerStopped:
				bStart = false;
				nTimeChanged = 0;
    			Log.d(TAG, "MediaPlayerStopped");
    			break;
    		case EventHandler.MediaPlayerEncounteredError:
    			Log.d(TAG, "MediaPlayerEncounteredError");
    			player.showAlertDialog(R.string.stream_error, R.string.error_play_live_stream);
    			break;
    		case EventHandler.MediaPlayerPlaying:
    			Log.d(TAG, "MediaPlayerPlaying");
    			// playing is handled like a time change
    		case EventHandler.MediaPlayerTimeChanged:
    			if (player.mLibVLC != null) {
    				Log.d(TAG, "MediaPlayerTimeChanged. Time:" + player.mLibVLC.getTime());
    				nTimeChanged++;
    				// Reveals only once per playback. VGA models reveal on the first event, while
    				// others wait until getTime() is above 0; e.g. an RTSP stream still at time 0
    				// keeps the HUD.
    				if (!(player.mModelType.equalsIgnoreCase("VGA") || player.mLibVLC.getTime() > 0) || bStart)
                    	break;
    				
    				// Dismisses the HUD, hides the snapshot and logo, and shows the controller
    				// bar.
    				player.hideOpeningProgress(true);
    				player.logo.setVisibility(View.INVISIBLE);
    				bStart = true;
    				
    				player.controllerLayout.setVisibility(View.VISIBLE);
    			}
                break;
    		}        	
       }

    };
    
	public void showAlertDialog(int rTitle, int rMsg) {
	  	 // Android built in builder for a alert dialog
	    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
	     
	    // set the title of the dialog
	    builder.setTitle(rTitle);
	     
	    // our dialog will have a message to notify the
	    // user and one button (ok button) to automatically
	    // close the dialog
	    builder.setMessage(rMsg);
	     
	    // Set the OK button resource and its event
	    builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int i) {
	            if(dialogInterface != null)
	                dialogInterface.dismiss();
	        }
	    });
	    
	    // Removes the progress HUD before the alert so the HUD does not stay up over the dialog.
	    if(progressHUD != null)
			progressHUD.dismiss();
	    builder.create().show();	     
	}


}
