/*
 * Hosts the tablet archive screen as three panes: the day list, the video stream and the
 * sub-archive list. It hands the video and sub-archive panes to the activity before adding all
 * three, so the day list can fetch its sub-archive pane in onCreate. Full-screen mode saves the
 * side panes' layout weights and sets them to zero, and leaving full screen puts the saved weights
 * back. The top padding follows the action bar height, or is zero in full screen.
 */
package com.garlarex.hm.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.garlarex.hm.utils.AndroidUtils;

public class ArchiveViewFragment extends SherlockFragment implements
		HMVideoContainerFragment {

	private ArchiveListFragmentTablet archiveList;
	private StreamVideoFragmentTablet videoFragment;
	private SubArchiveListFragmentTablet subArchiveList;
	private View rootView;
	private float weightSubArchive;
	private float weightArchive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.archive_view_fragment, container,
				false);
		setPaddingToActionBar();
		archiveList = new ArchiveListFragmentTablet();
		videoFragment = new StreamVideoFragmentTablet();
		subArchiveList = new SubArchiveListFragmentTablet();

		((HMDashBoardTablet) getSherlockActivity())
				.setVideoFragment(videoFragment);
		((HMDashBoardTablet) getSherlockActivity())
				.setSubArchive(subArchiveList);

		// Any fragment already in a pane container is removed first, so recreating the view does
		// not stack a second copy.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		if (getFragmentManager().findFragmentById(R.id.archive_list_tablet) != null) {
			ft.remove(getFragmentManager().findFragmentById(
					R.id.archive_list_tablet));
		}

		if (getFragmentManager().findFragmentById(R.id.stream_view_tablet) != null) {
			ft.remove(getFragmentManager().findFragmentById(
					R.id.stream_view_tablet));
		}

		if (getFragmentManager().findFragmentById(
				R.id.sub_view_archive_list) != null) {
			ft.remove(getFragmentManager().findFragmentById(
					R.id.sub_view_archive_list));
		}

		ft.add(R.id.archive_list_tablet, archiveList);
		ft.add(R.id.stream_view_tablet, videoFragment);
		ft.add(R.id.sub_view_archive_list, subArchiveList);
		ft.commit();
		return rootView;
	}

	/**
	 * The panes are removed only when this fragment is detached or being removed; state loss is
	 * allowed because this can run after state has been saved.
	 */
	@Override
	public void onDestroyView() {
		// the panes live in the activity's fragment manager: they go with this view
		// when the tab leaves, and with the activity when it is destroyed
		if (isDetached() || isRemoving())
			getFragmentManager().beginTransaction().remove(archiveList)
					.remove(videoFragment).remove(subArchiveList).commitAllowingStateLoss();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void fullScreenVideoFragment() {
		// The saved weights are what removeFullScreenVideoFragment restores, so it should run only
		// after this method; before that, the saved weights are zero.
		LinearLayout.LayoutParams subParam = (LinearLayout.LayoutParams) ((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.sub_view_archive_list).getLayoutParams();
		weightSubArchive = subParam.weight;
		subParam.weight = 0.0f;
		((HMDashBoardTablet) getSherlockActivity()).findViewById(
				R.id.sub_view_archive_list).setLayoutParams(subParam);

		LinearLayout.LayoutParams archiveParam = (LinearLayout.LayoutParams) ((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.archive_list_tablet).getLayoutParams();
		weightArchive = archiveParam.weight;
		archiveParam.weight = 0.0f;
		((HMDashBoardTablet) getSherlockActivity()).findViewById(
				R.id.archive_list_tablet).setLayoutParams(archiveParam);
		setPaddingNoActionBar();
	}

	@Override
	public void removeFullScreenVideoFragment() {
		LinearLayout.LayoutParams subParam = (LinearLayout.LayoutParams) ((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.sub_view_archive_list).getLayoutParams();
		subParam.weight = weightSubArchive;
		((HMDashBoardTablet) getSherlockActivity()).findViewById(
				R.id.sub_view_archive_list).setLayoutParams(subParam);

		LinearLayout.LayoutParams archiveParam = (LinearLayout.LayoutParams) ((HMDashBoardTablet) getSherlockActivity())
				.findViewById(R.id.archive_list_tablet).getLayoutParams();
		archiveParam.weight = weightArchive;
		((HMDashBoardTablet) getSherlockActivity()).findViewById(
				R.id.archive_list_tablet).setLayoutParams(archiveParam);
		setPaddingToActionBar();
	}

	private void setPaddingNoActionBar() {
		rootView.setPadding(0,0,0,0);
	}

	private void setPaddingToActionBar() {
		// Top padding equals the action bar height so the content starts below it; the other sides
		// keep their current padding.
		int paddingTop = AndroidUtils.getActionBarHeight(getSherlockActivity());
		rootView.setPadding(rootView.getPaddingLeft(),
				paddingTop,
				rootView.getPaddingRight(),
				rootView.getPaddingBottom());
	}
}
