/*
 * Tablet home screen that builds a camera list pane and a VLC video pane, using the user name,
 * password and uid taken from the hosting dashboard activity. onCreateView inflates the layout,
 * creates the panes, gives the video pane to the activity, and places both panes in their
 * containers, replacing any fragments already there. fullScreenVideoFragment and
 * removeFullScreenVideoFragment collapse and restore the list container by changing its layout
 * weight. homeListWeight carries the old weight from the first call to the second. The two calls
 * also toggle the top padding that holds content below the action bar.
 */
package com.garlarex.hm.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.utils.AndroidUtils;

/**
 * Home Screen View
 * 
 */
public class HomeViewFragment extends SherlockFragment implements
		HMVideoContainerFragment {
	/**
	 * The list pane, created anew on every onCreateView and removed with the video pane in
	 * onDestroyView.
	 */
	private LiveCamListFragmentTablet camListFragment;
	private StreamVideoFragmentTablet videoFragment;
	/**
	 * The pane actually added to the stream container; the dashboard activity is also given a
	 * reference to it.
	 */
	private HMVLCStreamVideoFragmentTablet vlcVideoFragment;
	private View rootView;
	/**
	 * Weight saved by fullScreenVideoFragment; if removeFullScreenVideoFragment runs first, the
	 * list gets the field's default weight of 0.
	 */
	private float homeListWeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.home_view_fragment, container,
				false);
		// Top padding becomes the action bar height; left, right and bottom padding keep their
		// inflated values.
		setPaddingToActionBar();
		// The hosting activity must be an HMDashBoard, or this cast throws ClassCastException.
		HMDashBoard parent = (HMDashBoard) getSherlockActivity();
		String userName = parent.getUsername();
		String password = parent.getPassword();
		String uid = parent.getUID();
		// create list and video fragments
		camListFragment = new LiveCamListFragmentTablet();
		videoFragment = new StreamVideoFragmentTablet();
		vlcVideoFragment = new HMVLCStreamVideoFragmentTablet();
		camListFragment.initialise("", userName, password, uid);
		
		
		vlcVideoFragment.initialise("", userName, password, uid);
		parent.setVLCVideoFragment(vlcVideoFragment);
		
		// Any fragments left in either container are removed in the same transaction that adds the
		// new panes, so each container ends up with exactly one pane.
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// remove list fragment if there is one
		if (getFragmentManager().findFragmentById(R.id.home_list_tablet) != null)
			transaction.remove(getFragmentManager().findFragmentById(
					R.id.home_list_tablet));
		// remove stream view fragment if there is one
		if (getFragmentManager()
				.findFragmentById(R.id.stream_view_tablet) != null)
			transaction.remove(getFragmentManager().findFragmentById(
					R.id.stream_view_tablet));
		transaction.add(R.id.home_list_tablet, camListFragment);
		transaction.add(R.id.stream_view_tablet, vlcVideoFragment);
		// The commit is scheduled, not run at once, so the panes attach after this method returns.
		transaction.commit();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// the panes live in the activity's fragment manager: they go with this view
		// when the tab leaves, and with the activity when it is destroyed
		if (isDetached() || isRemoving())
			getFragmentManager().beginTransaction().remove(camListFragment)
					.remove(vlcVideoFragment).commitAllowingStateLoss();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public LiveCamListFragmentTablet getCamListFragment() {
		return camListFragment;
	}

	public HMVLCStreamVideoFragmentTablet getVLCVideoFragment() {
		return vlcVideoFragment;
	}

	/**
	 * A weight of 0 gives the list container no share of the LinearLayout's spare space, leaving
	 * it to the video pane; the activity must be an HMDashBoardTablet.
	 */
	@Override
	public void fullScreenVideoFragment() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.home_list_tablet).getLayoutParams();
		// The weight is saved before it is zeroed so the restore call can put it back.
		homeListWeight = params.weight;
		params.weight = 0;
		((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.home_list_tablet).setLayoutParams(params);
		setPaddingNoActionBar();

	}

	@Override
	public void removeFullScreenVideoFragment() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.home_list_tablet).getLayoutParams();
		params.weight = homeListWeight;
		((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.home_list_tablet).setLayoutParams(params);
		setPaddingToActionBar();

	}

	private void setPaddingNoActionBar() {
		// All four paddings are cleared, including the top padding set for the action bar.
		rootView.setPadding(0, 0, 0, 0);

	}

	private void setPaddingToActionBar() {
		int paddingToActionBar = AndroidUtils
				.getActionBarHeight(getSherlockActivity());
		rootView.setPadding(rootView.getPaddingLeft(), paddingToActionBar,
				rootView.getPaddingRight(), rootView.getPaddingBottom());

	}
}
