/*
 * Base screen for video fragments. onCreateView asks the overridable setContentView hook for a
 * root layout, stores the hosting activity, sets up the inherited analytics tracker and handler,
 * and hides the progress bar and snapshot views. Later calls such as showNoInternetDialog use the
 * activity stored here, so they need onCreateView to have run first. The loader, refresh and
 * full-screen hooks do nothing in this class.
 */
package com.garlarex.hm.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.garlarex.hm.app.HMFragment;
import com.garlarex.hm.app.R;

public class HMVideoFragment extends HMFragment {
	protected  RelativeLayout viewRoot;
	protected Activity parent;
	protected AlertDialog errorDialog;
	protected ProgressBar openingProgress;
	protected ImageView snapshot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast needs the hook to return a RelativeLayout that contains the progress bar and
		// snapshot ids looked up below.
		viewRoot = (RelativeLayout)setContentView(inflater);
		// showNoInternetDialog uses this activity as the dialog's context.
		parent = getSherlockActivity();
		mGAInstance = GoogleAnalytics.getInstance(parent);
		mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");
		// The Handler is bound to the looper of the thread running onCreateView, which is the main
		// thread.
		mHandler = new Handler();

		openingProgress = (ProgressBar)viewRoot.findViewById(R.id.video_tablet_fragment_progressbar);
		// Both views start hidden and stay hidden until other code changes their visibility.
		openingProgress.setVisibility(View.GONE);
		snapshot = (ImageView)viewRoot.findViewById(R.id.snapshot);
		snapshot.setVisibility(View.GONE);
		return viewRoot;
	}
	/**
	 * Returns null here, so a subclass must override it before onCreateView can work.
	 */
	protected View setContentView(LayoutInflater inflater) {	
		return null;
	}	
	/**
	 * Each call builds a new dialog and replaces errorDialog, so the OK listener dismisses the
	 * most recently shown one.
	 */
	protected void showNoInternetDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(errorDialog != null) errorDialog.dismiss();
				
			}
		});
		builder.setTitle(getString(R.string.alert_heading));
		builder.setMessage(getString(R.string.error_internet_na));
		errorDialog = builder.create();
		errorDialog.show();
	}
	@Override
	protected void startLoader() {

	}
	/**
	 * No-op in this class, like the two hooks beside it.
	 */
	public void fullScreenVideoFragment(){
	}
	public void removeFullScreenVideoFragment(){
	};
	@Override
	public void refresh() {

	}


}
