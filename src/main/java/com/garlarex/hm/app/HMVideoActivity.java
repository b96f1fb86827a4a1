/*
 * Plays one video stream, live or archived, in a VideoView, with a snapshot image and progress
 * HUDs shown while it opens or buffers. onCreate reads the launch extras and sets the stream URI.
 * onResume attaches the prepared listener. onPrepared starts playback and hooks the buffering and
 * info callbacks, and onInfo hides the opening HUD once frames render. Media errors get dialogs or
 * up to five IO restarts. Accounts with an allowed duration above 7 can start and stop on-demand
 * recording through background web-service tasks that share the bStartRec toggle. Pausing always
 * ends the activity.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.NetworkConnectivityListener;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.widget.ProgressHUD;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all five MediaPlayer callbacks itself. The VideoView forwards error and completion
 * events directly, while buffering and info listeners are attached to the player in onPrepared.
 */
@SuppressLint("HandlerLeak")
public class HMVideoActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private static final String TAG = "StreamVideoActivity";
    protected static final String CATEGORY_LIVE = "Live";
    protected static final String CATEGORY_ARCHIVE = "Archive";
    protected static final String CATEGORY_PLAY_LIVE = "Plays Live";
    public static final String ACTION_LIVE = "Live";
    public static final String ACTION_ARCHIVE = "Archive";
    public static final String CATEGORY_SECONDS_PLAYED = "Seconds Played";
    public static final String CATEGORY_PERCENTAGE_PLAYED = "Percentage Played";
    protected static final String CATEGORY_TIMEOUT = "Timeout";

    private static final String ERROR_CODE_WHAT = "What:";
    private static final String ERROR_CODE_EXTRA = " Extra:";
    /**
     * Playback position captured in onPause just after pausing.
     */
    private int position;
    protected VideoView videoView;
    private ProgressDialog progressDialog;
    private String streamerUrl;
    private Handler mHandler;
    protected String macAddress;

    private MediaPlayer mediaPlayer;
    private ProgressHUD openingDialog;
    private ProgressHUD bufferingDialog;
    private ProgressHUD openingProgress;
    private AlertDialog unSpecifiedMediaPlayerErrorDialog = null;
    private AlertDialog errorDialog;
    /**
     * Set to true by the first onResume once the prepared listener is attached, so a later
     * onResume starts playback directly. RestartRun clears it again after reloading the stream.
     */
    private boolean isPlayerPrepared;
    /**
     * Schedules finish() two seconds after playback completes. The back key cancels it so it
     * cannot fire after the user has left.
     */
    private Timer delayActivityKill = new Timer();
    /**
     * Only incremented in onError, so the MAX_RETRY limit of five IO restarts covers the whole
     * life of the activity.
     */
    private int retryCount = 0;
    private final int MAX_RETRY = 5;
    private String mac;
    private NetworkConnectivityListener mReceiver = new NetworkConnectivityListener();

    protected GoogleAnalytics mGAInstance;
    protected Tracker mGATracker;
    protected String mUser;
    private AlertDialog alertDialog;
    private Timer messanger;
    protected long openSuccessTime;
    private Timer removeProgress;
    protected long openStartTime;
    protected boolean loopBreaker = false;
    protected boolean surfaceReady;
    protected boolean windowFocusReady;
    protected int windowFocusCalledNumber;
    protected boolean isLive;
    /**
     * Read from the "allowedVideoDuration" extra. Values above 7 unlock on-demand recording in
     * isPlusAccount.
     */
    private int duration;

    private ImageView iconRec;
    private ImageView btnInfo;
    private ImageView btnRec;
    protected ImageView snapshot;

    private TextView txtTimer;
    private CountDownTimer recTimer;
    /**
     * True when the next record press should start a recording, false while one is running. It is
     * flipped only after the server confirms a start or stop.
     */
    private boolean bStartRec = true;

    /**
     * Consumes every touch event by returning true, so a view it is set on handles no further
     * touch processing.
     */
    private static class NoTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }

    }

    /**
     * Receives the connectivity State in msg.obj from NetworkConnectivityListener, registered with
     * message code 100. It closes the player as soon as the device reports no connection.
     */
    @SuppressLint("HandlerLeak")
    private Handler networkHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            NetworkConnectivityListener.State state = (NetworkConnectivityListener.State) msg.obj;
            if (state == NetworkConnectivityListener.State.NOT_CONNECTED) {
                finish();
            }
        }
    };

    /**
     * Overridable hook for the layout. It runs before any findViewById in onCreate, so the layout
     * must contain every view id looked up afterwards.
     */
    protected void setContentView() {
        setContentView(R.layout.video_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView();

        mGAInstance = GoogleAnalytics.getInstance(this);
        mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

        mHandler = new Handler();

        // The launching intent is expected to carry extras, since mac and duration are read from
        // them without a check.
        mac = getIntent().getExtras().getString("macAddrParam");
        duration = getIntent().getExtras().getInt("allowedVideoDuration");

        initUI();

        findViewById(R.id.video_progressbar).setVisibility(View.GONE);

        // Prepared here but not shown in this activity's code; closeProgressDialog dismisses it
        // only while it is showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.buffering));
        progressDialog.setMessage(getString(R.string.dialog_please_wait));

        videoView = (VideoView) findViewById(R.id.myvideoview);
        snapshot = (ImageView) findViewById(R.id.snapshot);
        surfaceReady = false;

        if (getIntent().getExtras() != null) {
            streamerUrl = (String) getIntent().getExtras().getSerializable(
                    "streamURLParam");
            isLive = getIntent().getBooleanExtra("isLive", false);
            macAddress = getIntent().getStringExtra("macAddrParam");
            
            // The snapshot is read from the app's files directory under a folder named after the
            // app. It acts as a placeholder over the video until playback renders, and is deleted
            // so a later launch does not reuse it.
            File f = new File(getFilesDir().toString()
                    + "/"
                    + getString(R.string.app_name) + "/snapshot.jpg");

            snapshot.setImageURI(Uri.fromFile(f));
            f.delete();

            // With no connection no URI is set, so playback never starts and the dialog's OK
            // button closes the activity.
            if (AndroidUtils.isConnectedToInternet(this)) {
                videoView.setVideoURI(Uri.parse(streamerUrl));
            } else {
                showNoInternetDialog();
            }
        }
        setupMediaController();

        Log.d("Connectivity", "StreamVideo:OnCreate - Beginning stream: "
                + streamerUrl);

        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
    }

    /**
     * Passing false as the second argument leaves out the rewind and fast-forward buttons. For
     * live streams the controller is still attached but made invisible.
     */
    protected void setupMediaController() {
        mediaController = new MediaController(this, false);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        if (isLive) {
            mediaController.setVisibility(View.INVISIBLE);
        }
    }

    private MediaController mediaController;

    /**
     * Reveals the custom player_controller layout; onInfo calls it for every info event the player
     * reports.
     */
    private void showControlPanel() {
        RelativeLayout controller = (RelativeLayout) findViewById(R.id.player_controller);
        controller.setVisibility(View.VISIBLE);
    }

    /**
     * init UI at startup
     */
    private void initUI() {
        txtTimer = (TextView) findViewById(R.id.txt_timer);
        iconRec = (ImageView) findViewById(R.id.icon_rec);
        btnInfo = (ImageView) findViewById(R.id.btn_info);
        // The info dialog's OK listener is empty, so the button only closes the dialog.
        btnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(HMVideoActivity.this)
                        .setTitle(R.string.ondemand_title)
                        .setMessage(R.string.ondemand_msg)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                }).create();
                alertDialog.show();
            }
        });

        btnRec = (ImageView) findViewById(R.id.btn_rec);
        btnRec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The opening HUD doubles as a busy indicator during the network call, and each
                // task's onPostExecute hides it. A start first checks the recording status, while
                // a stop goes straight to the stop request.
                if (isPlusAccount()) {
                    hideOpeningProgress(false);
                    if (bStartRec) {
                        new getOnDemandRecStatusAysncTask(HMVideoActivity.this)
                                .execute(mac);
                    } else {
                        new onDemandRecAysncTask(HMVideoActivity.this, false)
                                .execute(mac);
                    }
                } else {
                    showOkAlertDialog(HMVideoActivity.this,
                            R.string.ondemand_plus_title,
                            R.string.ondemand_plus_msg);
                }
            }
        });
    }

    /**
     * A duration of 7 gives false and 8 gives true.
     */
    private boolean isPlusAccount() {
        return duration > 7;
    }

    /**
     * Switches the timer text and record icon on or off together. Starting also launches a
     * five-minute countdown that shows elapsed time and stops the recording when it ends.
     */
    private void startRecordingAndShow(boolean bStart) {
        txtTimer.setVisibility(bStart ? View.VISIBLE : View.INVISIBLE);
        iconRec.setVisibility(bStart ? View.VISIBLE : View.INVISIBLE);

        if (bStart) {
            btnRec.setImageResource(R.drawable.btn_rec_active);

            AnimationDrawable frameAnimation = (AnimationDrawable) iconRec
                    .getDrawable();
            frameAnimation.start();

            // Runs for 300000 ms (five minutes) with a tick every 1000 ms. time counts ticks, so
            // 65 ticks gives Date(65000), which the UTC "m:ss" format shows as 1:05; UTC keeps the
            // local offset out of that elapsed value.
            recTimer = new CountDownTimer(300000, 1000) {

                int time = 0;
                SimpleDateFormat sdFormat = new SimpleDateFormat("m:ss");
                { sdFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

                @Override
                public void onTick(long millisUntilFinished) {
                    Date date = new Date(time * 1000);
                    txtTimer.setText(sdFormat.format(date));
                    time++;

                }

                @Override
                public void onFinish() {
                    Date date = new Date(time * 1000);
                    txtTimer.setText(sdFormat.format(date));

                    // When the five minutes run out, the same stop request as a manual press is
                    // sent; its success cancels the timer and resets bStartRec.
                    new onDemandRecAysncTask(HMVideoActivity.this, false)
                            .execute(mac);
                }
            }.start();
        } else {

            // On stop, the recTimer is cancelled by the stop task's onPostExecute rather than
            // here.
            AnimationDrawable frameAnimation = (AnimationDrawable) iconRec
                    .getDrawable();
            frameAnimation.stop();

            btnRec.setImageResource(R.drawable.btn_rec_inactive);

        }
    }

    /**
     * Show OK alert dialog for OnDemand recording.
     */
    private void showOkAlertDialog(Context context, int title, int message) {

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create();
        // Dialogs are skipped once the activity is finishing, because showing one on a closing
        // window can fail with a window-token error.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The dialog is kept in errorDialog so its OK handler can dismiss it before finishing.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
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

    /**
     * Dismisses every open dialog and HUD, pauses and saves the position, and stops a recording
     * still in progress. It then always calls finish, so leaving the screen ends the player
     * instead of resuming it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideOpeningProgress(true);

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        closeProgressDialog();
        if (bufferingDialog != null) {
            bufferingDialog.dismiss();
        }
        
        loopBreaker = true;

        mReceiver.stopListening();
        mReceiver.registerHandler(networkHandler, 100);
        videoView.pause();
        position = videoView.getCurrentPosition();

        // bStartRec is false only while a recording is running, so this sends the stop request for
        // it.
        if (!bStartRec) {
            new onDemandRecAysncTask(this, false).execute(mac);
        }

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String screenName;
        if (isLive) {
            screenName = "Live Video View";
        }else {
            screenName = "Archive Video View";
        }
        // isLive is already set in onCreate, so the screen name matches the stream type.
        mGATracker.sendView(screenName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling stops pending tasks, and purge removes them from the timer's queue.
        if (removeProgress != null) {
            removeProgress.cancel();
            removeProgress.purge();
        }
    }

    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posting through mHandler lets this be called from any thread while the dialog is touched on
     * the main thread. The message changes only for live streams and only while the dialog is
     * showing.
     */
    private void postMessageToOpeningDialog(final String msg) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (openingDialog != null && openingDialog.isShowing()) {
                    if (isLive) {
                        openingDialog.setMessage(msg);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The network listener is started before super.onResume so loss of connection is reported
        // while the player is visible.
        mReceiver.startListening(this);
        mReceiver.registerHandler(networkHandler, 100);
        super.onResume();

        // When offline, a dialog is shown but the code below still runs; the OK button closes the
        // activity.
        if (!AndroidUtils.isConnectedToInternet(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_heading);
            builder.setMessage(R.string.error_internet_na);
            builder.setPositiveButton(getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Shows the opening HUD and the snapshot until onInfo reports that rendering has started.
        hideOpeningProgress(false);
        int sleepTimer = 0;
        if (StreamFresherUtility.hasTimedOut(macAddress)) {
            sleepTimer = 0;
        }
        try {
            Thread.sleep(sleepTimer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // On a later resume the stream is started directly and the surface fixed at 640x480. Below
        // API 17 the surface is then sized from the layout again instead.
        if (isPlayerPrepared) {
            videoView.start();
            videoView.getHolder().setFixedSize(640, 480);
            if (AndroidUtils.getSdkVersion() < 17) {
                videoView.getHolder().setSizeFromLayout();
            }
        } else {
            // On the first resume playback waits for onPrepared, which starts the video itself.
            videoView.setOnPreparedListener(this);
            isPlayerPrepared = true;
        }
    }

    private void logGATimings() {

    }

    /**
     * Back on key-down hides the HUD, cancels the delayed finish and closes the activity. Other
     * keys go to the default handling. Any event that is not a key-down is consumed by returning
     * true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                logGATimings();
                hideOpeningProgress(true);
                if (delayActivityKill != null) {
                    delayActivityKill.cancel();
                }
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops references to the views and dialogs so they are not held after the activity is
        // destroyed.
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
        if (removeProgress != null) {
            removeProgress.cancel();
            removeProgress.purge();
        }
    }

    /**
     * Closes the player two seconds after the stream ends. If scheduling fails, for example
     * because the back key already cancelled the timer and Timer then rejects new tasks, it
     * finishes at once.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.mediaPlayer = mp;
        TimerTask finishMyActivity = new TimerTask() {
            public void run() {
                finish();
            }
        };
        try {
            delayActivityKill.schedule(finishMyActivity, 2000);
        } catch (Exception e1) {
            finish();
        }
    }

    /**
     * The buffering and info listeners are set on the MediaPlayer here because it is only
     * available once prepared. Clearing the timed-out flag for this camera lets onResume and
     * onError treat the stream as fresh again.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        this.mediaPlayer = mp;
        mp.setOnBufferingUpdateListener(this);
        mp.setOnInfoListener(this);
   
        StreamFresherUtility.setTimedOut(macAddress, false);
        if (!videoView.isPlaying()) {
            videoView.start();
            // openStartTime records when playback was started from this callback.
            openStartTime = System.currentTimeMillis();
        }
        if (mediaController != null) {
            mediaController.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("Connectivity", "Buffering Update Called");
        this.mediaPlayer = mp;
        loopBreaker = true;
        hideOpeningProgress(true);

        if (bufferingDialog == null) {
            bufferingDialog = ProgressHUD.show(HMVideoActivity.this,
                    getString(R.string.buffering), true, true, null);
        }
        
        if (percent == 100) {
            bufferingDialog.dismiss();
            bufferingDialog = null;
        }
    }

    /**
     * Every branch returns true, marking the error as handled so VideoView shows no error dialog
     * of its own. Error pairs that match no branch, such as server-died with a non-zero extra,
     * only close the progress dialog.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.mediaPlayer = mp;
        if (StreamFresherUtility.isStreamFresh(macAddress)) {
            Log.d("Connectivity", "Error has occured: " + macAddress);
        }

        closeProgressDialog();
        // An unknown error with extra -1 marks the stream as not fresh and closes the activity
        // once the user confirms.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_heading);
            builder.setMessage(R.string.stream_unable_to_play);
            builder.setPositiveButton(
                    getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            StreamFresherUtility.setStreamFreshness(macAddress,
                                    false);

                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && extra == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_heading);
            builder.setMessage(R.string.stream_not_compatible);
            builder.setPositiveButton(
                    getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            StreamFresherUtility.setStreamFreshness(macAddress,
                                    false);
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            // IO errors on a fresh stream are retried. Five such errors restart the stream five
            // times, and the sixth falls through to the dialog below.
            if (extra == MediaPlayer.MEDIA_ERROR_IO && StreamFresherUtility.isStreamFresh(macAddress)
                    && retryCount < MAX_RETRY) {
                restartVideo(mp);
                retryCount++;
            } else {

                if (openingProgress != null) {
                    loopBreaker = true;
                    hideOpeningProgress(true);
                }
                String message;
                Log.e("Connectivity", "StreamVideo-Error MacAddress: "
                        + macAddress);
                // For live streams the camera's stored preference is reset to 0 and its stream
                // marked stale, so the next open starts over.
                if (isLive) {
                    Log.i("Connectivity", "StreamVideo-Resetting MacAddress: "
                            + macAddress);
                    AppPreferences.setPreference(macAddress, 0);
                    StreamFresherUtility.setStreamFreshness(macAddress, false);
                    hideOpeningProgress(true);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Live streams get a session-timeout message if timed out, otherwise a camera-busy
                // message. Archived streams get the same timeout title and archive error in both
                // cases.
                if (StreamFresherUtility.hasTimedOut(macAddress)) {
                    builder.setTitle(isLive ? getString(R.string.session_timeout)
                            : getString(R.string.http_timeout_alert_title));
                    message = isLive ? getString(R.string.session_timeout_message)
                            : getString(R.string.error_get_archives);
                    builder.setMessage(message);
                } else {
                    builder.setTitle(isLive ? getString(R.string.error_camera_busy_header)
                            : getString(R.string.http_timeout_alert_title));
                    message = isLive ? getString(R.string.error_camera_busy_message)
                            : getString(R.string.error_get_archives);
                    builder.setMessage(message);
                }
                builder.setPositiveButton(
                        getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (unSpecifiedMediaPlayerErrorDialog != null) {
                                    unSpecifiedMediaPlayerErrorDialog.dismiss();
                                }
                                finish();
                            }
                        });

                // Kept in a field so the OK handler can dismiss it before finishing.
                unSpecifiedMediaPlayerErrorDialog = builder.create();
                unSpecifiedMediaPlayerErrorDialog.show();
            }
        }
        return true;
    }

    /**
     * Shows the opening HUD, then reloads the stream from a background thread after a one-second
     * delay.
     */
    private void restartVideo(MediaPlayer mp) {
        hideOpeningProgress(false);
        new Thread(new RestartVideo(mp)).start();
    }

    private class RestartVideo implements Runnable {
        private MediaPlayer mediaPlayer;

        public RestartVideo(MediaPlayer mp) {
            mediaPlayer = mp;
        }

        /**
         * The delay runs off the UI thread, and the player reset and reload are handed back to the
         * UI thread through RestartRun.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
                runOnUiThread(new RestartRun());

                if (videoView != null && videoView.isPlaying()) {
                    Log.d("Connectivity", "Error would be reset");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Resets the player and sets the same URI again, clearing isPlayerPrepared so the stream
         * reloads from scratch.
         */
        private class RestartRun implements Runnable {
            @Override
            public void run() {
                try {
                    videoView.destroyDrawingCache();
                    mediaPlayer.reset();
                    videoView.setVideoURI(Uri.parse(streamerUrl));
                    isPlayerPrepared = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed reset is fed back in as an IO error, which either retries again
                    // toward MAX_RETRY or shows the error dialog.
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mediaController != null && mediaController.isShown()) {
            mediaController.hide();
        }
    }

    /* Hide or show opening progress animation/progressdialog */

    protected void hideOpeningProgress(boolean hide) {
        // On the show path, any existing HUD is dismissed before a new one is created, so only one
        // is tracked in openingProgress. The snapshot is shown or hidden along with it.
        if (hide) {
            if (openingProgress != null) {
                openingProgress.dismiss();
            }

        } else {
            if (openingProgress != null) {
                openingProgress.dismiss();
            }
            openingProgress = ProgressHUD.show(HMVideoActivity.this, null,
                    true, true, null);
        }
        int visibility = hide ? ImageView.GONE : ImageView.VISIBLE;
        snapshot.setVisibility(visibility);
    }

    /**
     * Logs every info event and shows the control panel for each of them. When video rendering
     * starts, it waits 200 ms on a separate thread, then hides the opening HUD and snapshot on the
     * UI thread.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        Log.d("Connectivity",
                "what: " + Integer.toString(what) + " extra: "
                        + Integer.toString(extra));

        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(200);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideOpeningProgress(true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        showControlPanel();
        return true;
    }

    /**
     * Asks the web service whether on-demand recording is already running for this camera before
     * starting one.
     */
    private class getOnDemandRecStatusAysncTask extends
            AsyncTask<String, Void, JSONObject> {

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
        protected void onPostExecute(JSONObject result) {
            // With Status "1" and recording not yet running, it starts the recording task and
            // returns, leaving that task to hide the HUD. If recording is already running, it
            // tells the user. A null result, another status or missing JSON keys just hide the
            // HUD.
            Log.d("getOnDemandRecStatusAysncTask", String.valueOf(result));
            try {
                if (result != null && result.getString("Status").equalsIgnoreCase("1")) {
                    if (!result.getString("description").equalsIgnoreCase(
                            "OnDemandRecording already started")) {
                        new onDemandRecAysncTask(HMVideoActivity.this,
                                bStartRec).execute(mac);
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
     * Sends a start or stop request depending on bStart, using the application context for the web
     * call.
     */
    private class onDemandRecAysncTask extends
            AsyncTask<String, Void, JSONObject> {

        private boolean bStart;
        private Context mContext;

        protected onDemandRecAysncTask(Context context, boolean start) {
            mContext = context;
            bStart = start;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return HMWebServiceHelper.startStopOnDemandRecording(
                    mContext.getApplicationContext(), params[0], bStart);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.d("onDemandRecAysncTask", String.valueOf(result));
            try {
                // On Status "1" the recording UI follows the request. A stop also shows the saved
                // message and cancels the countdown, and bStartRec becomes the opposite of bStart,
                // so a successful start makes the next press a stop. A failed start gives no
                // message, while a failed stop shows the save-failed message. The HUD is hidden in
                // every case.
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

                    bStartRec = !bStart;
                } else {

                    if (!bStart) {
                        showOkAlertDialog(mContext,
                                R.string.ondemand_saved_title,
                                R.string.ondemand_saved_failed_msg);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            hideOpeningProgress(true);
        }
    }
}
