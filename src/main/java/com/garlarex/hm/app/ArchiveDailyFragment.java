/*
 * Inflates the archive view layout and adds nothing else; unlike ArchiveViewFragment it creates no
 * child panes.
 */
package com.garlarex.hm.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class ArchiveDailyFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.archive_view_fragment, container,
				false);

	}
}
