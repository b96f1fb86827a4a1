// Stand-in for the old (2013-14) libVLC player (a native renderer, not served): renders nothing, but checks that the stream's host can be reached and reports Playing, TimeChanged every 300 ms, EndReached, EncounteredError and Stopped through EventHandler.
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class LibVLC {
	public static final int HW_ACCELERATION_DISABLED = 0;
	public static final int AOUT_OPENSLES = 2;
	public static final int VOUT_ANDROID_SURFACE = 0;

	private static final String TAG = "LibVLC";
	private static final int TICK_MS = 300;
	/** While playing, the source is checked again every this many ticks (~3 s); unreachable means EndReached. */
	private static final int CHECK_EVERY_TICKS = 10;
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int VIDEO_WIDTH = 640;
	private static final int VIDEO_HEIGHT = 480;

	private static LibVLC sInstance;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private int mGeneration;
	private String mLocation;
	private boolean mStarted;
	private boolean mPlaying;
	private long mPlayingSince;
	private IVideoPlayer mVideoPlayer;
	private boolean mLayoutSent;

	private LibVLC() {
	}

	public static synchronized LibVLC getInstance() {
		if (sInstance == null) {
			sInstance = new LibVLC();
		}
		return sInstance;
	}

	public static void restart(Context context) {
		getInstance();
	}

	/** Leaves URLs (anything with "://") unchanged and makes a file:// URI of a path. */
	public static String PathToURI(String path) {
		if (path == null || path.contains("://")) {
			return path;
		}
		return Uri.fromFile(new File(path)).toString();
	}

	public void setHardwareAcceleration(int mode) {
	}

	public void setSubtitlesEncoding(String encoding) {
	}

	public void setAout(int aout) {
	}

	public void setTimeStretching(boolean timeStretching) {
	}

	public void setVerboseMode(boolean verbose) {
	}

	public void setVout(int vout) {
	}

	/** Milliseconds since Playing was reported, 0 when not playing. */
	public synchronized long getTime() {
		return mPlaying ? SystemClock.uptimeMillis() - mPlayingSince : 0;
	}

	/** Stops the current media; reports Stopped when one had been started (also after an error or its end). */
	public void stop() {
		boolean started;
		synchronized (this) {
			mGeneration++;
			started = mStarted;
			mStarted = false;
			mPlaying = false;
		}
		if (started) {
			EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
		}
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
		synchronized (this) {
			mVideoPlayer = player;
			mLayoutSent = false;
		}
		sendLayout();
	}

	public synchronized void detachSurface() {
		mVideoPlayer = null;
	}

	/** Opens the location: checks it in the background, then reports Playing or EncounteredError on the main looper. */
	void play(final String location) {
		stop();
		final int generation;
		synchronized (this) {
			generation = mGeneration;
			mLocation = location;
			mStarted = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean reachable = canOpen(location);
				mMain.post(new Runnable() {
					@Override
					public void run() {
						opened(generation, reachable);
					}
				});
			}
		}, "libvlc-open").start();
	}

	private void opened(int generation, boolean reachable) {
		synchronized (this) {
			if (generation != mGeneration) {
				return;
			}
			mPlaying = reachable;
			mPlayingSince = SystemClock.uptimeMillis();
		}
		if (!reachable) {
			Log.w(TAG, "Cannot open " + mLocation);
			EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
			return;
		}
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		sendLayout();
		scheduleTick(generation, 1);
	}

	private void scheduleTick(final int generation, final int tick) {
		mMain.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String location;
				synchronized (LibVLC.this) {
					if (generation != mGeneration || !mPlaying) {
						return;
					}
					location = mLocation;
				}
				EventHandler.getInstance().callback(EventHandler.MediaPlayerTimeChanged);
				if (tick % CHECK_EVERY_TICKS == 0) {
					checkStillReachable(generation, location);
				}
				scheduleTick(generation, tick + 1);
			}
		}, TICK_MS);
	}

	private void checkStillReachable(final int generation, final String location) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (canOpen(location)) {
					return;
				}
				mMain.post(new Runnable() {
					@Override
					public void run() {
						synchronized (LibVLC.this) {
							if (generation != mGeneration || !mPlaying) {
								return;
							}
							mPlaying = false;
						}
						EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached);
					}
				});
			}
		}, "libvlc-check").start();
	}

	/** Tells the attached video view the (fixed) video size once playing. */
	private void sendLayout() {
		IVideoPlayer player;
		synchronized (this) {
			if (!mPlaying || mLayoutSent || mVideoPlayer == null) {
				return;
			}
			mLayoutSent = true;
			player = mVideoPlayer;
		}
		player.setSurfaceLayout(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
	}

	/** A file must exist; a network URL's host:port must accept a TCP connection. */
	private static boolean canOpen(String location) {
		if (location == null || location.trim().length() == 0) {
			return false;
		}
		Uri uri = Uri.parse(location.trim());
		String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase(Locale.US);
		if (scheme.equals("file")) {
			String path = uri.getPath();
			return path != null && new File(path).exists();
		}
		String host = uri.getHost();
		int port = uri.getPort() >= 0 ? uri.getPort() : defaultPort(scheme);
		if (host == null || port < 0) {
			return false;
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	private static int defaultPort(String scheme) {
		if (scheme.equals("http")) {
			return 80;
		} else if (scheme.equals("https")) {
			return 443;
		} else if (scheme.equals("rtsp")) {
			return 554;
		} else if (scheme.equals("rtmp")) {
			return 1935;
		} else if (scheme.equals("mms")) {
			return 1755;
		}
		return -1;
	}
}
