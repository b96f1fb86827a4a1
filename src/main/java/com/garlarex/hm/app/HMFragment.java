/*
 * Base fragment for the dashboard's content lists. newInstance picks the live or archive subclass.
 * onCreate fills in the user details from the host dashboard, sets up analytics and image loading,
 * and then starts the subclass's loading. The content name survives recreation through the
 * saved-state bundle.
 */
package com.garlarex.hm.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garlarex.hm.app.fragment.HMDashBoard;

public abstract class HMFragment extends SherlockFragment {

	protected static final String KEY_CONTENT = "HMHomeFragment:Content";
	public static final String LIVE = "live";
	public static final String ARCHIVE = "archive";

	public static final String CATEGORY_PLAYS_ARCHIVE = "Plays Archive";

	protected GoogleAnalytics mGAInstance;
	protected Tracker mGATracker;

	protected String username;
	protected String password;
	protected String userID;

	protected Handler mHandler;
	/**
	 * Placeholder kept until newInstance sets a content name or saved state restores one.
	 */
	protected String mContent = "???";
	protected HMDashBoard dashboard;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public static HMFragment newInstance(String content, String userName, String password, String uid) {
		HMFragment fragment = null;
		// Only "live", in any letter case, gives the live list; every other value, including
		// "Archive", gives the archive list.
		if (content.equalsIgnoreCase(LIVE)) {
			fragment = new LiveCamListFragment();
		} else {
			fragment = new ArchiveListFragment();
		}
		fragment.mContent = content;
		fragment.mHandler = new Handler();
		fragment.username = userName;
		fragment.password = password;
		fragment.userID = uid;
		return (fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before the initialise call below, which passes mContent on, so a recreated
		// fragment keeps its page.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		// The host activity must be an HMDashBoard; its user name, password and ID replace those
		// that newInstance set.
		dashboard = ((HMDashBoard) getSherlockActivity());

		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		mGAInstance = GoogleAnalytics.getInstance(dashboard);
		mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

		// initialisation
		initialise(mContent, dashboard.getUsername(), dashboard.getPassword(),
				dashboard.getUID());
		// Called last, so the subclass starts loading with its user details, handler and tracker
		// already in place.
		startLoader();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	public void initialise(String content, String userName, String password, String uid) {
		this.mContent = content;
		this.mHandler = new Handler();
		this.username = userName;
		this.password = password;
		this.userID = uid;
	}

	public void upgradeToPlusMessage(Activity activity, String msg) {
		// Non-cancelable dialog that the user can close only with the OK button.
		new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setInverseBackgroundForced(false)
				.setTitle(msg)
				.setMessage(R.string.plus_pakage_msg)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).show();
	}

	protected abstract void startLoader();

	public abstract void refresh();

}
