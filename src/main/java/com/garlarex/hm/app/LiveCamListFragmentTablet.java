/*
 * Tablet camera list: it reuses the parent's view setup but swaps in a tablet adapter over the
 * same camera list and user name, and on resume after app start it hides the progress bar and
 * shows both list views; onPageSelected is overridden to do nothing.
 */
package com.garlarex.hm.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlarex.hm.widget.CamListAdapterTablet;

/**
 * Live Cams List Fragment
 * 
 */
public class LiveCamListFragmentTablet extends LiveCamListFragment {

	@Override
	public void onResume() {
		super.onResume();
		if (!appStart && progressBar != null) {
			progressBar.setVisibility(View.GONE);
			cameraListView.setVisibility(View.VISIBLE);
			mPullToRefreshListView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * creation of listadapter
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mCamAdapter = new CamListAdapterTablet(dashboard,
				R.layout.home_tab_list_items, cameraList, username);
		mPullToRefreshListView.setAdapter(mCamAdapter);
		return fragmentLayout;
	}

	@Override
	public void onPageSelected(int position) {
	}

}
