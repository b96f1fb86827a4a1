/*
 * Phone dashboard activity that shows a two-page swipeable pager ("Live" and "Archive") under a
 * tab indicator, with a custom action-bar header holding a back arrow and a title. Page changes
 * flow from the indicator into performCallbacks, which notifies registered listeners, and then
 * into a switch that rewrites the header and sends an analytics screen view. The back arrow,
 * upIsEnabled and subArchiveFlag form shared header state. addOnBackNavigationListener turns it on
 * for a day view inside the archive, and onClick or a back press turns it off again. onCreate must
 * finish before any other member touches the header views.
 */
package com.garlarex.hm.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Log;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.pager.IconPagerAdapter;
import com.garlarex.hm.pager.TabPageIndicator;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;

import io.vov.vitamio.activity.VideoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HMDashBoardPhone extends HMDashBoard {

	/**
	 * Entry order fixes the page indices: index 0 is "Live" and index 1 is "Archive", and both the
	 * adapter and the page-change switch rely on this.
	 */
	public static final String[] CONTENT = new String[] { "Live", "Archive" };
	/**
	 * Indexed in parallel with CONTENT, so both arrays must keep the same length and order.
	 */
	private static final int[] ICONS = new int[] {
			R.drawable.tab_icon_home_inactive,
			R.drawable.tab_icon_archive_inactive };

	private ViewPager mPager;
	private FragmentPagerAdapter mAdapter;
	private Resources resources;
	/**
	 * Created in the constructor so the list already exists when the first listener registers.
	 */
	private ArrayList<OnPageSelectedListener> mListeners;

	private ImageView mBackIc;
	private RelativeLayout mBackNavigatorHolder;
	private OnBackNavigationListener mBackNavigationListener;
	/**
	 * 1 while an archive day is open on the archive page, 0 otherwise; it decides what the header
	 * shows when the user swipes back to page 1.
	 */
	private int subArchiveFlag = 0;
	/**
	 * True whenever the back arrow is shown; onBackPressed uses it to choose between closing the
	 * day view and leaving the activity.
	 */
	private boolean upIsEnabled = false;
	private TextView mTitleView;
	/**
	 * Last title passed to setCustomTitle, restored on page 1 while subArchiveFlag is 1.
	 */
	private String dTitle;
	private TabPageIndicator mIndicator;
	private BackPressListener mBackPressListener;
	private ActionBar mActionBar;

	public HMDashBoardPhone() {
		mListeners = new ArrayList<OnPageSelectedListener>();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		// player returned because the camera was busy
		if (requestCode == 1 && resultCode == -7) {

			// reset the stored value for the camera's mac address
			String mac = dataIntent.getStringExtra("extra_mac");
			// A missing extra only logs a warning; the busy-camera dialog is still shown.
			if (mac != null) {
				Log.i("Resetting MacAddress HMDashBoardPhone: " + mac);
				AppPreferences.setPreference(mac, 0);
			} else
				Log.w("Can't reset Mac Address, Null mac HMDashBoardPhone");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_camera_busy_header);
			builder.setMessage(R.string.error_camera_busy_message);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		android.util.Log.d("STARTING_PROCESS", "HMDashBoardPhone.onPause()");

		// The top activity of the current task shows whether the pause comes from opening a player
		// screen; only other transitions are reported as the app going to the background.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		String classActivity = componentInfo.getClassName();

		if (!classActivity.contains(StreamVideo.class.getName())
				&& !classActivity.contains(VideoActivity.class.getName()))
			mGATracker.sendView("Background");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any failure while building the layout, header or pager finishes the activity instead of
		// leaving it half set up.
		try {
			android.util.Log.d("STARTING_PROCESS",
					"HMDashBoardPhone.onCreate()");

			// Set the layout.
			setContentView(R.layout.simple_tabs);

			// get the google analytics instance
			mGAInstance = GoogleAnalytics.getInstance(this);
			mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

			resources = getResources();
			mActionBar = getSupportActionBar();

			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setBackgroundDrawable(resources
					.getDrawable(R.color.bg_actionbar));
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);

			// inflate the header view
			LayoutInflater headerInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBackNavigatorHolder = (RelativeLayout) headerInflator
					.inflate(R.layout.titleview, null);

			mBackIc = (ImageView) mBackNavigatorHolder
					.findViewById(R.id.back_navigator);
			// The arrow starts hidden; addOnBackNavigationListener shows it when a day view is
			// opened.
			mBackIc.setVisibility(View.GONE);
			mBackIc.setClickable(true);

			Typeface ubuntu_l = Typeface.createFromAsset(getAssets(),
					"ubuntu_l.ttf");

			mTitleView = (TextView) mBackNavigatorHolder
					.findViewById(R.id.txt_action_bar_title);
			mTitleView.setTextColor(getResources().getColor(R.color.solid_white));
			mTitleView.setTypeface(ubuntu_l, Typeface.BOLD);
			// The header first shows the user name, matching page 0.
			mTitleView.setText(userName);
			mTitleView.setClickable(true);

			// set custom view to actionbar.
			mActionBar.setCustomView(mBackNavigatorHolder);
			// The adapter builds one fragment per CONTENT entry, and the indicator is bound to the
			// pager so tabs and pages stay in step.
			mAdapter = new HMStoreAdapter(getSupportFragmentManager());

			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);

			mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mPager);
			mIndicator
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							// Listeners are told first, then the introduction is closed, and only
							// then is the header updated for the new page.
							performCallbacks(position);
							closeIntroduction(null);
							switch (position) {
							case 0:
								mBackIc.setVisibility(View.GONE);
								upIsEnabled = false;
								mTitleView.setText(userName);
								mGATracker.sendView("Home View");
								break;
							case 1:
								// Example: the user opens a day in the archive (subArchiveFlag
								// becomes 1), swipes to Live and then back; this branch brings
								// back the arrow and the day title and reports "Archive Day"
								// instead of "Archive".
								if (subArchiveFlag == 0) {
									mBackIc.setVisibility(View.GONE);
									upIsEnabled = false;
									mTitleView.setText(getResources().getString(
											R.string.title_archive));
									mGATracker.sendView("Archive");
								} else {
									mBackIc.setVisibility(View.VISIBLE);
									upIsEnabled = true;
									// A day view whose title is not set yet shows an empty title
									// instead of null.
									mTitleView.setText((dTitle != null) ? dTitle : "");
									mGATracker.sendView("Archive Day");
								}
								break;
							}
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Stores the title as well as showing it, so the page-change handler can restore it after a
	 * swipe.
	 */
	public void setCustomTitle(String title) {
		this.dTitle = title;
		mTitleView.setText(dTitle);
	}

	/**
	 * Pager adapter that maps a page index to the fragment, title and icon for that index.
	 */
	class HMStoreAdapter extends FragmentPagerAdapter implements
			IconPagerAdapter {

		public HMStoreAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index inside CONTENT. "Live" matches HMFragment.LIVE ignoring
			// case and gives the live list, while "Archive" gives the archive list.
			return HMFragment.newInstance(
					CONTENT[position % CONTENT.length], userName, password, uID);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-cased with a fixed locale, so "Live" always becomes "LIVE" whatever the device
			// language.
			return CONTENT[position % CONTENT.length].toUpperCase(Locale.US);
		}

		@Override
		public int getIconResId(int index) {
			// Expects an index from 0 to ICONS.length - 1.
			return ICONS[index];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

	}

	/**
	 * Action bar on back navigation listener.
	 */
	interface OnBackNavigationListener {
		void onBackNavigation();
	}

	/**
	 * Marks the header as one level below the archive list: it shows the arrow, enables back
	 * handling, sets subArchiveFlag and routes arrow taps to onClick. Only one listener is held,
	 * so a new call replaces the previous one.
	 */
	public void addOnBackNavigationListener(
			OnBackNavigationListener mBackNavigationListener) {
		mBackIc.setVisibility(View.VISIBLE);
		upIsEnabled = true;
		subArchiveFlag = 1;
		this.mBackNavigationListener = mBackNavigationListener;
		mBackIc.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mBackNavigationListener != null) {
			mBackNavigationListener.onBackNavigation();
		}
		mBackIc.setVisibility(View.GONE);
		upIsEnabled = false;
		subArchiveFlag = 0;
		mTitleView.setText(getResources().getString(R.string.title_archive));
	}

	/**
	 * interface to handle the viewpager page change.
	 */
	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	/**
	 * method to add a listener for view pager page selection changes.
	 */
	@Override
	public void addOnPageSelectedListener(OnPageSelectedListener pagerListener) {
		// Kept in order of registration; adding the same listener twice makes it receive each page
		// change twice.
		mListeners.add(pagerListener);
	}

	/**
	 * call backs to all listeners when ever view pager page selection will
	 * change.
	 */
	public void performCallbacks(int pageNumber) {
		for (OnPageSelectedListener listener : mListeners) {
			listener.onPageSelected(pageNumber);
		}
	}

	interface BackPressListener {
		/* callbacks whenever a back key is pressed */
		void onBackPressed();
	}

	public void setOnBackPressedListener(BackPressListener backPressListener) {
		this.mBackPressListener = backPressListener;
	}

	@Override
	public void onBackPressed() {
		// While a day view is open, back closes it: the back-press listener runs first, then
		// onClick resets the header, and the activity stays open.
		if (upIsEnabled) {
			if (mBackPressListener != null) {
				mBackPressListener.onBackPressed();
			}
			onClick(null);
		} else {
			super.onBackPressed();

			// Redirects to login only when both "uname" and "password" are absent from stored
			// preferences, after the normal back handling has run.
			if (!AppPreferences.contains("uname")
					&& !AppPreferences.contains("password")) {
				/* redirect to login page */
				AndroidUtils.launchActivity(LoginActivity.class, HMDashBoardPhone.this, null);
				finish();
			}
		}
	}
}
