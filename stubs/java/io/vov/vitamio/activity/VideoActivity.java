// Stand-in for Vitamio's VideoActivity (not served; only launched on pre-Honeycomb/pre-ICS paths): a plain Activity.
package io.vov.vitamio.activity;

import android.app.Activity;

public class VideoActivity extends Activity {
}
