package com.garlarex.hm.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Fragment shown when user click on Set Name of a Camera. User is given ability
 * to set a new name of the camera
 * 
 * 
 */
public class NameDeviceFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is filled in before it is returned, so the field already holds the saved name
		// when shown.
		View view = inflater.inflate(R.layout.camera_name_screen, container,
				false);
		initUi(view);
		return view;
	}

	/**
	 * Initially set the label and the current name in name field
	 * 
	 * @param v
	 */
	public void initUi(View v) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// set label text for the current name
		((TextView) v.findViewById(R.id.txt_current_name))
				.setText(getResources().getString(R.string.current_name));

		// A missing key yields the empty string, and only a non-empty saved name replaces the
		// field's layout text.
		String currentName = sharedPref.getString("name_it", "");
		if (currentName != null && currentName.length() > 0) {
			((EditText) v.findViewById(R.id.et_name)).setText(currentName);
		}
	}

	/**
	 * User can submit new name to be set on screen.
	 * 
	 * @param v
	 */
	public void submitName(View v) {

		String newName = ((EditText) v.findViewById(R.id.et_name)).getText()
				.toString();
		// Empty input shows a long error toast and nothing is saved.
		if (newName == null || newName.length() <= 0) {
			Toast t = Toast
					.makeText(
							getActivity(),
							getResources().getString(R.string.name_error),
							Toast.LENGTH_LONG);
			t.show();
		} else {
			setName(newName);
		}

	}

	/**
	 * Writes new name in preference file.
	 * 
	 * @param name
	 */
	private void setName(String name) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		// This is the same key initUi reads, so the saved name appears the next time the screen
		// opens.
		prefEditor.putString("name_it", name);
		// commit() writes synchronously before returning.
		prefEditor.commit();
	}
}
