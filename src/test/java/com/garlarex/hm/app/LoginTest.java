package com.garlarex.hm.app;

import static com.garlarex.hm.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.security.HMEncryptor;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up, login and password recovery, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void startServer() throws Exception {
		VendorServer.start().reset();
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
	}

	/** Starts the app from its launcher activity and returns the activity the splash opens. */
	private Intent startFromSplash() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity();
	}

	private LoginActivity openLogin() throws Exception {
		Intent intent = startFromSplash();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static String typeAndLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.lEd_username)).setText(user);
		((EditText) login.findViewById(R.id.lEd_password)).setText(password);
		login.findViewById(R.id.lBtn_login).performClick();
		return latestMessage();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static boolean passwordSavedInPlain() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("hm_preferences", Context.MODE_PRIVATE).getAll().containsValue("demo123");
	}

	@Test
	public void splashPausedAndResumedStillOpensLoginOnce() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().resume().get();
		waitFor(splash::isFinishing);
		Thread.sleep(1500);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void blankFieldsShowTheMatchingAlert() throws Exception {
		LoginActivity login = openLogin();
		assertEquals(text(R.string.error_username_password_null), typeAndLogin(login, " ", ""));
		assertEquals(text(R.string.error_username_null), typeAndLogin(login, "", "demo123"));
		assertEquals(text(R.string.error_password_null), typeAndLogin(login, "demo", ""));
	}

	@Test
	public void wrongPasswordShowsTheInvalidLoginAlert() throws Exception {
		LoginActivity login = openLogin();
		typeAndLogin(login, "demo", "wrong");
		waitFor(() -> text(R.string.error_invalid_username_password).equals(latestMessage()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void rightLoginOpensThePhoneDashboard() throws Exception {
		LoginActivity login = openLogin();
		typeAndLogin(login, "demo", "demo123");
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(HMDashBoardPhone.class.getName(), next[0].getComponent().getClassName());
		assertEquals("demo", next[0].getStringExtra("uname"));
		assertEquals("demo123", next[0].getStringExtra("password"));
		assertEquals("101", next[0].getStringExtra("userId"));
		assertTrue(login.isFinishing());
		assertFalse(AppPreferences.contains("password"));
		assertFalse(passwordSavedInPlain());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void rightLoginOnATabletOpensTheTabletDashboard() throws Exception {
		LoginActivity login = openLogin();
		typeAndLogin(login, "demo", "demo123");
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(HMDashBoardTablet.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void rememberedPasswordIsStoredEncryptedAndSkipsLoginNextTime() throws Exception {
		LoginActivity login = openLogin();
		((Switch) login.findViewById(R.id.lSwitch_rem_passwd)).setChecked(true);
		typeAndLogin(login, "demo", "demo123");
		waitFor(() -> login.isFinishing());
		String stored = AppPreferences.getPreference("password");
		assertNotEquals("demo123", stored);
		assertEquals("demo123", HMEncryptor.decrypt(stored));

		Intent next = startFromSplash();
		assertEquals(HMDashBoardPhone.class.getName(), next.getComponent().getClassName());
		assertEquals("demo123", next.getStringExtra("password"));
		assertEquals("101", next.getStringExtra("userId"));
		assertFalse(passwordSavedInPlain());

		// on another install the copied password can't be read
		RuntimeEnvironment.getApplication().getSharedPreferences("hm_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		try {
			HMEncryptor.decrypt(stored);
			fail("decrypted on another install");
		} catch (Exception expected) {
		}
	}

	@Test
	public void forgotPasswordOnAPhone() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.lBtn_forgot_passwd).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
		EditText email = (EditText) forgot.findViewById(R.id.fed_email);
		String[][] cases = { { "", text(R.string.error_email_null) },
				{ "not-an-email", text(R.string.error_message_email_invalid) },
				{ "nobody@example.com", text(R.string.error_message_validation_fail) },
				{ "demo@example.com", text(R.string.info_message_success) } };
		for (String[] c : cases) {
			email.setText(c[0]);
			forgot.findViewById(R.id.fbtn_get_new_passwd).performClick();
			waitFor(() -> c[1].equals(latestMessage()));
		}
	}

	@Test
	@Config(qualifiers = "large-land")
	public void forgotPasswordOnATabletIsADialogOverLogin() throws Exception {
		LoginActivity login = openLogin();
		String[][] cases = { { "", text(R.string.error_email_null) },
				{ "not-an-email", text(R.string.error_message_email_invalid) },
				{ "nobody@example.com", text(R.string.error_message_validation_fail) },
				{ "demo@example.com", text(R.string.info_message_success) } };
		for (String[] c : cases) {
			login.findViewById(R.id.lBtn_forgot_passwd).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text(R.string.request_new_passwd_desc), shadowOf(dialog).getMessage().toString());
			((EditText) dialog.findViewById(R.id.fed_email)).setText(c[0]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> c[1].equals(latestMessage()));
		}
	}

	@Test
	public void noNetworkShowsTheNoInternetAlert() throws Exception {
		LoginActivity login = openLogin();
		goOffline();
		assertEquals(text(R.string.error_internet_na), typeAndLogin(login, "demo", "demo123"));
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		login.findViewById(R.id.lBtn_forgot_passwd).performClick();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) forgot.findViewById(R.id.fed_email)).setText("demo@example.com");
		forgot.findViewById(R.id.fbtn_get_new_passwd).performClick();
		assertEquals(text(R.string.error_internet_na), latestMessage());
	}
}
