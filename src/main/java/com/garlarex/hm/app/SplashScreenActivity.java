/*
 * Shows a splash layout and then routes the user after one second, or sooner on a touch. Without
 * both a stored username and password it opens the login screen. Otherwise it opens the tablet or
 * phone dashboard and passes the credentials and the user id. onResume, onTouchEvent,
 * onBackPressed and onDestroy all share one Timer and TimerTask, and the return value of
 * task.cancel() makes sure the launch happens at most once.
 */
package com.garlarex.hm.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.garlarex.hm.security.HMEncryptor;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.StreamFresherUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {
	
	private Timer timer;
	private TimerTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.setOrientation(SplashScreenActivity.this);
		setContentView(R.layout.splashscreen);
		StreamFresherUtility.initialise();
	}

	@Override
	protected void onResume() { 
		super.onResume();
		if(timer == null)
			timer = new Timer();
		// Cancelling the earlier task keeps repeated resumes from leaving two launches pending.
		if(task != null)
			task.cancel();
		task = new TimerTask(){
			public void run(){
				// Runs on the Timer's own thread, not the UI thread.
				startApp();
			}
		};
		timer.schedule(task, 1000L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task != null){
			task.cancel();
			task = null;
		}
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	protected boolean isCredentialsProvided() {
		AppPreferences.initPreferences(getApplicationContext());
		if(AppPreferences.contains("uname") && AppPreferences.contains("password"))
			return true;
		return false;
	}

	protected void startApp() {
		if((!isCredentialsProvided())){
			AndroidUtils.launchActivity(LoginActivity.class, SplashScreenActivity.this, null);
		}
		else{
			Map<String, String>	values = new HashMap<String, String>();
			String uName = AppPreferences.getPreference("uname");
			String encPassword = AppPreferences.getPreference("password");
			String password = null;
			try {
				password = HMEncryptor.decrypt(encPassword);
			} catch (Exception e) {
				// If decryption throws, the stored value is passed on unchanged as the password.
				password = encPassword;
			}
			// save the user name and the still encrypted password into shared preference
			AppPreferences.setPreference("uname_save", uName);
			AppPreferences.setPreference("password_save", encPassword);
			
			int uId = AppPreferences.getUID();
			values.put("uname", uName);
			values.put("password", password);
			values.put("userId", uId+"");
			if (AndroidUtils.isTablet(this)) {
				AndroidUtils.launchActivity(HMDashBoardTablet.class, SplashScreenActivity.this, values);
			} else {
				AndroidUtils.launchActivity(HMDashBoardPhone.class, SplashScreenActivity.this, values);
			}
		}

		// Finishing in both branches takes the splash screen off the back stack.
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// cancel() returns true only if the task had not yet run and was not cancelled before. So
		// a touch after the timer fires, or a second touch, does not launch again.
		if(event.getAction() == MotionEvent.ACTION_DOWN && task.cancel()){
			startApp();
		}
		return true;
	}
	
	@Override
	public void onBackPressed(){
		// Stops the pending launch so that leaving with back does not open the next screen.
		task.cancel();
		super.onBackPressed();
	}
}
