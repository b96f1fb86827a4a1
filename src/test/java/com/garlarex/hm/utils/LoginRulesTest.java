package com.garlarex.hm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garlarex.hm.security.HMEncryptor;
import com.garlarex.hm.stubs.VendorServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules that start-up and login rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesAreReadAcrossTypes() {
		AppPreferences.initPreferences(context);
		AppPreferences.setPreference("userId", 101);
		assertEquals("101", AppPreferences.getPermaUID());
		assertEquals(101, AppPreferences.getUID());
		AppPreferences.setPreference("count", "7");
		assertEquals(7, AppPreferences.getIntegerPreference("count"));
		assertEquals(null, AppPreferences.getPreference("missing"));
		assertEquals("", AppPreferences.getPreferenceDefaultEmpty("missing"));
		assertEquals("0.0", AppPreferences.getPreferenceDefaultDouble("missing"));
		assertFalse(AppPreferences.getBooleanPreference("missing"));
	}

	@Test
	public void encryptorRoundTripsAndRefusesTextItDidNotMake() throws Exception {
		AppPreferences.initPreferences(context);
		String sealed = HMEncryptor.encrypt("demo123");
		assertFalse(sealed.contains("demo123"));
		assertEquals("demo123", HMEncryptor.decrypt(sealed));
		for (String plain : new String[] { "demo123", "c2VjcmV0cGFzc3dvcmQxMjM0NTY=" }) {
			try {
				HMEncryptor.decrypt(plain);
				fail("decrypted " + plain);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void webServiceHelperSendsCredentialsAndReportsStatus() throws Exception {
		VendorServer vendor = VendorServer.start();
		vendor.reset();
		String url = "https://monitor.vendor.example/mobileApp/login.php";
		String answer = WebServiceHelper.doPostForResultString(url, null, null, context,
				Arrays.asList(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY")), "demo", "demo123");
		assertTrue(answer, answer.contains("\"userId\""));
		assertEquals("YOUR_MAGIC_KEY", vendor.requests("/mobileApp/login.php").get(0).param("magicKey"));
		assertEquals(0, WebServiceHelper.doPost(url, null, null, context,
				Arrays.asList(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY")), "demo", "wrong"));
		assertEquals("", WebServiceHelper.doPostForResultString("https://monitor.vendor.example/mobileApp/none.php",
				null, null, context, Arrays.asList(new BasicNameValuePair("a", "b")), "demo", "demo123"));
		// nothing answers on that port: a failure, not an empty answer
		assertEquals("com.garlarex.hm.err.fatal", WebServiceHelper.doPostForResultString("http://monitor.vendor.example:81/none.php",
				null, null, context, Arrays.asList(new BasicNameValuePair("a", "b")), "demo", "demo123"));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("com.garlarex.hm.err.no_internet", WebServiceHelper.doPostForResultString(url, null, null, context,
				Arrays.asList(new BasicNameValuePair("a", "b")), "demo", "demo123"));
		assertEquals(-1, WebServiceHelper.doPost(url, null, null, context, Arrays.asList(new BasicNameValuePair("a", "b")), "demo", "demo123"));
	}
}
