// Starts the app in its host, Robolectric, as Android's launcher would: the vendor-server replacement first,
// then SplashScreenActivity, following each activity started and printing it. Not a test; it asserts nothing.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.garlarex.hm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garlarex.hm.app.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		VendorServer.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		while (activity != null) {
			System.out.println("Reached " + activity.getClass().getSimpleName());
			Intent next = null;
			for (int i = 0; i < 50 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(activity).getNextStartedActivity();
			}
			activity = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
