package com.garlarex.hm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboards as Login opens them, their menu, settings, logout and Back. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		VendorServer.start().reset();
		// the login as LoginActivity saves it, with "remember password" on
		AppPreferences.initPreferences(context);
		AppPreferences.setPreference("uname", "demo");
		AppPreferences.setPreference("password", "demo123");
		AppPreferences.setPreference("uname_save", "demo");
		AppPreferences.setPreference("password_save", "demo123");
		AppPreferences.setPreference("userId", 101);
	}

	/** The dashboard started with the extras LoginActivity gives it. */
	private <T extends Activity> T open(Class<T> dashboard) {
		Intent intent = new Intent(context, dashboard).putExtra("uname", "demo")
				.putExtra("password", "demo123").putExtra("userId", "101");
		return Robolectric.buildActivity(dashboard, intent).setup().get();
	}

	private String title(HMDashBoardPhone phone) {
		return ((TextView) phone.getSupportActionBar().getCustomView()
				.findViewById(R.id.txt_action_bar_title)).getText().toString();
	}

	private HMSettingsActivity openSettings(HMDashBoard dashboard) {
		shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
		Intent started = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		assertEquals(HMSettingsActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(HMSettingsActivity.class, started).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		TestUtil.settle();
	}

	@Test
	public void phoneShowsLiveAndArchiveTabsOverThePager() {
		HMDashBoardPhone phone = open(HMDashBoardPhone.class);
		ViewPager pager = (ViewPager) phone.findViewById(R.id.pager);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) phone.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		assertEquals("LIVE", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("ARCHIVE", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("demo", title(phone));

		tabs.getChildAt(1).performClick();
		shadowOf(phone.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertEquals(context.getString(R.string.title_archive), title(phone));

		tabs.getChildAt(0).performClick();
		shadowOf(phone.getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("demo", title(phone));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletHomeAndArchiveTabsShowTheirPanes() {
		HMDashBoardTablet tablet = open(HMDashBoardTablet.class);
		FragmentManager fm = tablet.getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.home_list_tablet) instanceof LiveCamListFragmentTablet);
		assertTrue(fm.findFragmentById(R.id.stream_view_tablet) instanceof HMVLCStreamVideoFragmentTablet);

		tablet.getSupportActionBar().getTabAt(1).select();
		shadowOf(tablet.getMainLooper()).idle();
		assertTrue(fm.findFragmentById(R.id.archive_list_tablet) instanceof ArchiveListFragmentTablet);
		assertTrue(fm.findFragmentById(R.id.sub_view_archive_list) instanceof SubArchiveListFragmentTablet);
		assertTrue(fm.findFragmentById(R.id.stream_view_tablet) instanceof StreamVideoFragmentTablet);
		assertNull(fm.findFragmentById(R.id.home_list_tablet));

		tablet.getSupportActionBar().getTabAt(0).select();
		shadowOf(tablet.getMainLooper()).idle();
		assertTrue(fm.findFragmentById(R.id.home_list_tablet) instanceof LiveCamListFragmentTablet);
		assertTrue(fm.findFragmentById(R.id.stream_view_tablet) instanceof HMVLCStreamVideoFragmentTablet);
		assertNull(fm.findFragmentById(R.id.archive_list_tablet));
	}

	@Test
	public void settingsNamesThisDevice() {
		HMSettingsActivity settings = openSettings(open(HMDashBoardPhone.class));
		settings.findViewById(R.id.layout_geofence).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		HMCamName name = Robolectric.buildActivity(HMCamName.class, started).setup().get();
		EditText field = (EditText) name.findViewById(R.id.et_name);
		View ok = ((ViewGroup) field.getParent()).getChildAt(2); // after the current name, shown once, and the field
		field.setText("");
		ok.performClick();
		assertEquals(context.getString(R.string.name_error), ShadowToast.getTextOfLatestToast());
		assertFalse(name.isFinishing());

		field.setText("Kitchen tablet");
		ok.performClick();
		assertTrue(name.isFinishing());
		assertEquals("Kitchen tablet", PreferenceManager.getDefaultSharedPreferences(context).getString("name_it", null));
		HMCamName again = Robolectric.buildActivity(HMCamName.class, started).setup().get();
		assertEquals("Kitchen tablet", ((EditText) again.findViewById(R.id.et_name)).getText().toString());
	}

	@Test
	public void settingsAboutShowsTheVersion() {
		HMSettingsActivity settings = openSettings(open(HMDashBoardPhone.class));
		settings.findViewById(R.id.layout_about).performClick();
		assertEquals("Version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutClearsTheLoginAndOpensLogin() {
		HMDashBoardPhone phone = open(HMDashBoardPhone.class);
		HMSettingsActivity settings = openSettings(phone);
		settings.findViewById(R.id.layout_logout).performClick();
		assertTrue(settings.isFinishing());
		shadowOf(phone).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());

		for (String key : new String[] { "uname", "password", "uname_save", "password_save" })
			assertFalse(key, AppPreferences.contains(key));
		Intent login = shadowOf(phone).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(phone.isFinishing());
	}

	@Test
	public void backExitsOrOpensLoginWhenThePasswordWasNotRemembered() {
		HMDashBoardPhone remembered = open(HMDashBoardPhone.class);
		remembered.onBackPressed();
		assertTrue(remembered.isFinishing());
		assertNull(shadowOf(remembered).getNextStartedActivity());

		AppPreferences.removePreference("uname");
		AppPreferences.removePreference("password");
		HMDashBoardPhone notRemembered = open(HMDashBoardPhone.class);
		notRemembered.onBackPressed();
		assertTrue(notRemembered.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(notRemembered).getNextStartedActivity().getComponent().getClassName());
	}
}
