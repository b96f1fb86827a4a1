package com.garlarex.hm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.garlarex.hm.security.HMEncryptor;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowLooper;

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

	/**
	 * Waits until the AsyncTasks started so far have ended, and those that their ends start too, so that none is left
	 * waiting on the main looper or running into the next test: a round ends once a marker task has run, and the rounds
	 * end with one in which the main looper had nothing to run.
	 */
	public static void settle() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		boolean ran;
		do {
			final AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			ran = false;
			for (int i = 0; !done.get() || !main.isIdle(); i++) {
				if (i == 200)
					throw new AssertionError("timed out");
				ran |= !main.isIdle();
				main.idle();
				Thread.sleep(50);
			}
		} while (ran);
	}

	/** Starts the vendor-server replacement afresh and saves the demo account's login on this device, as Login does. */
	public static VendorServer loggedIn(Context context) throws Exception {
		VendorServer vendor = VendorServer.start();
		vendor.reset();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		AppPreferences.initPreferences(context);
		AppPreferences.setPreference("uname_save", "demo");
		AppPreferences.setPreference("password_save", HMEncryptor.encrypt("demo123"));
		AppPreferences.setPreference("userId", 101);
		return vendor;
	}
}
