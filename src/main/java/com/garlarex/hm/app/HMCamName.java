/*
 * Shows and edits a name stored under the key name_it in the default shared preferences. initUi
 * fills the edit field with the saved name when there is one. submitName shows a toast for empty
 * text, or else saves the name and closes the screen.
 */
package com.garlarex.hm.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class HMCamName extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_name_screen);
        initUi();
	}
	
	public void initUi() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		TextView current_name = (TextView)findViewById(R.id.txt_current_name);
		current_name.setText(getResources().getString(R.string.current_name));
		// An empty default means the field keeps its layout text when no name has been saved yet.
		String it_name = sharedPref.getString("name_it", "");
		if(it_name != null && it_name.length() > 0) {
			EditText et_name = (EditText)findViewById(R.id.et_name);
			et_name.setText(it_name);
		}
	}
	
	/**
	 * Takes a View parameter, which is the signature a layout click handler needs.
	 */
	public void submitName(View v) {
		EditText et_name = (EditText)findViewById(R.id.et_name);
		String name_txt = et_name.getText().toString();
		// getText().toString() gives an empty string, not null, so the length check is what
		// rejects empty input.
		if(name_txt != null && name_txt.length() > 0)
			setName(name_txt);
		else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.name_error), Toast.LENGTH_LONG).show();
	}
	
	private void setName(String txt) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString("name_it", txt);
		// commit writes synchronously, so the name is stored before finish closes the activity.
		prefEditor.commit();
		finish();
	}
}
