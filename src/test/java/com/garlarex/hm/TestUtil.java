package com.garlarex.hm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** Waits for the app's background work, running the main looper meanwhile. */
public class TestUtil {

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the AsyncTasks started so far have ended, so that none is left waiting on the main looper. */
	public static void settle() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	/** Starts the vendor-server replacement afresh and saves the demo account's login on this device, as Login does. */
	public static VendorServer loggedIn(Context context) throws Exception {
		VendorServer vendor = VendorServer.start();
		vendor.reset();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		AppPreferences.initPreferences(context);
		AppPreferences.setPreference("uname_save", "demo");
		AppPreferences.setPreference("password_save", "demo123");
		AppPreferences.setPreference("userId", 101);
		return vendor;
	}
}
