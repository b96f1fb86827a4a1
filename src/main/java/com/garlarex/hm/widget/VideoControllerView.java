package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlarex.hm.app.R;

import java.util.Locale;

/**
 * Media controller laid over the bottom of the video's parent: play/pause,
 * previous/next and a seek bar with times for archive clips, and full screen.
 * A tap on the video shows it for a few seconds.
 */
public class VideoControllerView extends FrameLayout {

	public enum Type {
		ARCHIVE, LIVE
	}

	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekingStarted();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}

	private static final int DEFAULT_TIMEOUT = 3000;

	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private Type mType;
	private boolean mShowing;
	private boolean mDragging;
	private ImageButton mPauseButton;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ImageButton mFullscreenButton;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private Handler mHandler = new Handler();

	private Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			int pos = setProgress();
			if (!mDragging && mShowing && mPlayer.isPlaying()) {
				mHandler.postDelayed(this, 1000 - (pos % 1000));
			}
		}
	};

	public VideoControllerView(Context context, Type type) {
		super(context);
		mType = type;

		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(getResources().getColor(R.color.translucent_black));
		mPrevButton = addButton(bar, android.R.drawable.ic_media_previous);
		mPauseButton = addButton(bar, android.R.drawable.ic_media_pause);
		mNextButton = addButton(bar, android.R.drawable.ic_media_next);
		mCurrentTime = addTime(bar);
		mProgress = new SeekBar(context);
		mProgress.setMax(1000);
		bar.addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mEndTime = addTime(bar);
		mFullscreenButton = addButton(bar, R.drawable.expand_full_screen);
		addTime(bar).setText(R.string.label_full_screen);
		addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if (type == Type.LIVE) {
			mPrevButton.setVisibility(View.GONE);
			mNextButton.setVisibility(View.GONE);
			mCurrentTime.setVisibility(View.GONE);
			mEndTime.setVisibility(View.GONE);
			mProgress.setVisibility(View.INVISIBLE);
		}

		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				updatePausePlay();
				show(DEFAULT_TIMEOUT);
			}
		});
		mFullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.toggleFullScreen();
				show(DEFAULT_TIMEOUT);
			}
		});
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				show(0);
				mDragging = true;
				mHandler.removeCallbacks(mShowProgress);
				mPlayer.seekingStarted();
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					mCurrentTime.setText(stringForTime((int) ((long) mPlayer.getDuration() * progress / 1000)));
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				mPlayer.seekTo((int) ((long) mPlayer.getDuration() * bar.getProgress() / 1000));
				show(DEFAULT_TIMEOUT);
			}
		});
	}

	private ImageButton addButton(LinearLayout bar, int imageId) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(imageId);
		button.setBackgroundColor(Color.TRANSPARENT);
		bar.addView(button);
		return button;
	}

	private TextView addTime(LinearLayout bar) {
		TextView time = new TextView(getContext());
		time.setTextColor(Color.WHITE);
		time.setPadding(8, 0, 8, 0);
		bar.addView(time);
		return time;
	}

	/** next seeks to the end of the clip, prev to its start. */
	public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
		mNextButton.setOnClickListener(next);
		mPrevButton.setOnClickListener(prev);
	}

	public void setAnchorView(ViewGroup view) {
		mAnchor = view;
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	/** Shows the controller at the bottom of the anchor; hides it after timeout ms (0: stays). */
	public void show(int timeout) {
		if (!mShowing && mAnchor != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mAnchor.addView(this, params);
			mShowing = true;
		}
		updatePausePlay();
		mFullscreenButton.setImageResource(mPlayer.isFullScreen() ? R.drawable.fold_full_screen
				: R.drawable.expand_full_screen);
		mHandler.post(mShowProgress);
		mHandler.removeCallbacks(mFadeOut);
		if (timeout != 0) {
			mHandler.postDelayed(mFadeOut, timeout);
		}
	}

	/** Removes the controller from the anchor; safe when it is not showing. */
	public void hide() {
		mHandler.removeCallbacks(mFadeOut);
		mHandler.removeCallbacks(mShowProgress);
		if (mShowing && mAnchor != null) {
			mAnchor.removeView(this);
		}
		mShowing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		show(DEFAULT_TIMEOUT);
		return true;
	}

	private void updatePausePlay() {
		mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	private int setProgress() {
		if (mPlayer == null || mDragging || mType == Type.LIVE) {
			return 0;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (duration > 0) {
			mProgress.setProgress((int) (1000L * position / duration));
		}
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mEndTime.setText(stringForTime(duration));
		mCurrentTime.setText(stringForTime(position));
		return position;
	}

	private static String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60);
	}
}
