/*
 * Builds a settings screen with three clickable rows (geofence, about, logout) and reports the
 * chosen row to the host activity. The fragment registers itself as the click listener for each
 * row and turns the row's view id into a CommonUtils.SettingType value. The host is stored in
 * onAttach and must implement OnHeadlineSelectedListener, so attaching must happen before any
 * click is handled.
 */
package com.garlarex.hm.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garlarex.hm.utils.CommonUtils;

/**
 * Settings screen fragment that forwards the selected option to its host
 * activity.
 *
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Implementing class must implement this interface in order get notified
	 * regarding user action from setting screen. Action may be Logout, geofence
	 * and About
	 * 
	 */
	public interface OnHeadlineSelectedListener {
		public void onItemSelected(CommonUtils.SettingType setting);
	}

	/**
	 * Host activity stored by onAttach; it stays null until the fragment is attached, and onClick
	 * calls it without a null check.
	 */
	OnHeadlineSelectedListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("Setting ", "onCreateView");
		View view = inflater.inflate(R.layout.setting, container, false);
		RelativeLayout geofenceLayout = (RelativeLayout) view
				.findViewById(R.id.layout_geofence);
		geofenceLayout.setOnClickListener(this);
		RelativeLayout aboutLayout = (RelativeLayout) view
				.findViewById(R.id.layout_about);
		aboutLayout.setOnClickListener(this);
		RelativeLayout logOutLayout = (RelativeLayout) view
				.findViewById(R.id.layout_logout);
		logOutLayout.setOnClickListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time for a host without the interface, and it is rethrown
			// with the activity's name so the cause is clear.
			mCallback = (OnHeadlineSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_logout:
			mCallback.onItemSelected(CommonUtils.SettingType.LOGOUT);
			break;
		case R.id.layout_geofence:
			mCallback.onItemSelected(CommonUtils.SettingType.GEOFENCE);
			break;
		case R.id.layout_about:
			mCallback.onItemSelected(CommonUtils.SettingType.ABOUT);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}

	}

}
