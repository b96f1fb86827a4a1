/*
 * Lets a user ask for a password-recovery mail for an email address. onCreate builds a custom
 * action bar title and makes the activity the listener for its one button. onClick reads the email
 * field and shows an alert for blank or badly formed input. Valid input leads to a connectivity
 * check and then PasswordRecoveryTask, which shows a progress HUD, sends the shared mEmailId
 * through the web service helper off the UI thread, and shows a success or failure alert chosen by
 * the returned status. Analytics records a screen view on each start and an event only when the
 * mail was sent.
 */
package com.garlarex.hm.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.ForgottenPasswordUtils;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.widget.ProgressHUD;

public class ForgotPasswordActivity extends SherlockActivity implements View.OnClickListener {

	private EditText mEDEmail;
	private Button mBtnGetNewPassword;
	/**
	 * Created in the task's onPreExecute and dismissed in its onPostExecute, so it stays null
	 * until the first request.
	 */
	private ProgressHUD mProgressDialog;
	/**
	 * Last text read from the email field by assignValues. onClick validates it, the background
	 * task sends it, and the success event uses it as its label.
	 */
	private String mEmailId;
	private GoogleAnalytics mGAInstance;
	private Tracker mGATracker;
	/**
	 * The screen name is sent on each onStart. The category and action below label the event sent
	 * after a successful request.
	 */
	public static final String PASSWORD_RECOVERY_SCREEN = "Password Recovery";
	public static final String CATEGORY_PASSWORD_RECOVERY = "Password Recovery";
	public static final String ACTION_REQUEST_NEW_PASSWORD = "Request new password";
	private LinearLayout rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		// This must be looked up before setPaddingToActionBar runs, because that method reads and
		// changes this view's padding.
		rootView = (LinearLayout) findViewById(R.id.root_view);
		// Pushes the content down by the action bar height so the overlaying bar does not cover
		// it.
		setPaddingToActionBar();
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false); // Remove app icon from action bar
		/* Remove default background of action bar */
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		/* Enables Custom view on action bar */
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This custom title view replaces the default title hidden above. Its back arrow is hidden
		// because this screen offers no back navigation in the bar.
		View v = inflator.inflate(R.layout.titleview, null);
		v.findViewById(R.id.back_navigator).setVisibility(View.GONE);
		v.setClickable(false);// to disable click effect
		// to display Ubuntu-L font
		Typeface ubuntu_l = Typeface.createFromAsset(getAssets(), "ubuntu_l.ttf");
		TextView tv = (TextView) v.findViewById(R.id.txt_action_bar_title);
		tv.setTypeface(ubuntu_l, Typeface.BOLD);
		tv.setText(getResources().getString(R.string.title_forgot_password));
		actionbar.setCustomView(v);
		mEDEmail = (EditText) findViewById(R.id.fed_email);
		/* setting font into email field */
		mEDEmail.setTypeface(ubuntu_l);
		mBtnGetNewPassword = (Button) findViewById(R.id.fbtn_get_new_passwd);
		/* setting font into Get new password Button */
		mBtnGetNewPassword.setTypeface(ubuntu_l);
		// Only this button is registered, so onClick does not check which view was tapped.
		mBtnGetNewPassword.setOnClickListener(this);
		mGAInstance = GoogleAnalytics.getInstance(this);
		// onStart and onPostExecute both use this tracker, so it must be created here before
		// either of them runs.
		mGATracker = mGAInstance.getTracker("UA-00000000-0");
	}

	@Override
	protected void onStart() {
		super.onStart();
		/* This code snippet tracks the screen hits */
		mGATracker.sendView(PASSWORD_RECOVERY_SCREEN);
	}

	@Override
	public void onClick(View v) {
		// Refreshes mEmailId from the field before it is validated.
		assignValues();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// This OK button only closes the alert. The same builder is then given a title and message
		// by whichever error branch applies.
		alertDialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// validates emailId entered and shows alert if emailId is invalid
		if (mEmailId.equals(getResources().getString(R.string.blank))) {
			alertDialogBuilder.setTitle(getString(R.string.alert_heading));
			alertDialogBuilder.setMessage(getString(R.string.error_email_null));
			alertDialogBuilder.create().show();
		} else if (!isValidEmail(mEmailId)) {
			alertDialogBuilder.setTitle(getResources().getString(R.string.error_message_header));
			alertDialogBuilder.setMessage(getResources().getString(R.string.error_message_email_invalid));
			alertDialogBuilder.create().show();
		} else {
			// Reached only by input that passed both checks.
			initiatePasswordRecovery();
		}
	}

	/* This method validates the EmailId */
	private boolean isValidEmail(String emailId) {
		// Delegates the format rule to the shared utility, so this screen accepts exactly what
		// that utility accepts.
		return ForgottenPasswordUtils.isValidEmail(emailId);
	}

	/* This method initiates the process of password recovery */
	private void initiatePasswordRecovery() {
		// checks the internet connection
		if (AndroidUtils.isConnectedToInternet(this)) {
			new PasswordRecoveryTask(this).execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			// A null listener means that tapping OK just dismisses the alert.
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		}
	}

	/* This method reads the entered email id from the edit text */
	private void assignValues() {
		if (mEDEmail != null) {
			// getText().toString() returns an empty string, not null, for an empty field.
			mEmailId = mEDEmail.getText().toString();
		}
	}

	/* Task to send password recovery request */
	private class PasswordRecoveryTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * The activity passed in by initiatePasswordRecovery; the result alerts are built on it.
		 */
		private Context context;

		public PasswordRecoveryTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the network call, so the HUD is visible while the
			// request runs.
			mProgressDialog = ProgressHUD.show(ForgotPasswordActivity.this, null,
					true, false, null);
			// Reads the field again on the UI thread so that doInBackground uses the current text
			// without touching the EditText from the worker thread.
			assignValues();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on a worker thread. The integer returned here is passed to onPostExecute to
			// choose the alert.
			return HMWebServiceHelper.doForgotPassword(mEmailId, ForgotPasswordActivity.this);
		}

		@Override
		protected void onPostExecute(final Integer status) {
			super.onPostExecute(status);
			// The HUD is dismissed first so that the result alert is not shown underneath it.
			mProgressDialog.dismiss();
			AlertDialog.Builder alertDialogBuilder = null;
			AlertDialog alertDialog = null;
			// switches according to the status value
			switch (status) {
			case HMWebServiceHelper._PASSWORD_RECOVERY_MAIL_NOT_SENT:
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(getResources().getString(R.string.error_message_header));
				alertDialogBuilder.setMessage(getResources().getString(R.string.error_message_validation_fail));
				alertDialogBuilder.setPositiveButton("ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});
				alertDialog = alertDialogBuilder.create();
				break;
			case HMWebServiceHelper._PASSWORD_RECOVERY_MAIL_SENT:
				// Sends the email address as the event label, only for a sent mail.
				mGATracker.sendEvent(CATEGORY_PASSWORD_RECOVERY, ACTION_REQUEST_NEW_PASSWORD, mEmailId, null );
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(getResources().getString(R.string.info_message_success_header));
				alertDialogBuilder.setMessage(getResources().getString(R.string.info_message_success));
				alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				alertDialog = alertDialogBuilder.create();
				break;

			}
			// displays the alert box
			if (alertDialog != null) {
				alertDialog.show();
			}
		}
	}
	
	/* This method sets the top padding of the root view to the action bar height */
	private void setPaddingToActionBar() {
		// Only the top padding is replaced, not added to. With a bar height of 56 px and other
		// paddings of 8, the result is left 8, top 56, right 8, bottom 8.
		int actionBarHeight = AndroidUtils.getActionBarHeight(ForgotPasswordActivity.this);
		rootView.setPadding(rootView.getPaddingLeft(), actionBarHeight, rootView
				.getPaddingRight(), rootView.getPaddingBottom());
	}

}
