// A stand-in for a device's shown surface: Robolectric's SurfaceView has no frame and no canvas, which the tablet's
// video pane (HMVLCStreamVideoFragmentTablet) reads and draws on. A test takes it with @Config(shadows = ShadowShownSurfaceView.class).
package com.garlarex.hm.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A surface as a device has it once shown: a frame and a canvas. */
@Implements(SurfaceView.class)
public class ShadowShownSurfaceView extends ShadowSurfaceView {
	private final SurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, 640, 480);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas();
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
