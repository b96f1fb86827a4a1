/*
 * Wraps the platform VideoView with a surface callback that sizes the surface and reports when it
 * is ready for playback, and hides the view whenever playback is stopped.
 */
package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class HMVideoView extends VideoView {
	/**
	 * Set by the callback and read through isSurfaceReady; it stays false until the third
	 * surfaceChanged and becomes false again once the surface is destroyed.
	 */
	private boolean surfaceReady;


	public HMVideoView(Context context) {
		super(context);
		initialise();
	}

	public HMVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	public HMVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}


	private void initialise() {
		surfaceReady = false;
		this.getHolder().addCallback(new SurfaceCallback());
	} 
	

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}


	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		super.setOnPreparedListener(l);
	}

	/**
	 * @note Hides the video before stopping playback
	 */
	@Override
	public void stopPlayback() {
        setVisibility(View.INVISIBLE);
		super.stopPlayback();
	}

	public boolean isSurfaceReady() {
		return surfaceReady;
	}
	
	private class SurfaceCallback implements SurfaceHolder.Callback {
		/**
		 * Never reset, so after a surface is destroyed and re-created, its first change marks it
		 * ready again.
		 */
		int numChanges;

		/**
		 * @note The surface counts as ready from the third change on.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i("Connectivity", "StreamVideo:surfaceChanged - changes: " + Integer.toString(numChanges));
			Log.i("Connectivity", "StreamVideo:surfaceChanged - width: " + Integer.toString(width) + 
					" height: " + Integer.toString(height));
			if(numChanges >= 2) {

                surfaceReady = true;
			}
			numChanges ++;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			/* Set layout parameters */
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Replaces the view's layout params so it fills its RelativeLayout parent and is
			// centred in it.
			setLayoutParams(params);

			// Fixes the surface buffer at 640 by 480, whatever the view's size on screen.
			holder.setFixedSize(640, 480);

			Log.i("Connectivity", "StreamVideo:surfaceCreated - hidingProgress");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
		}
	}
}
