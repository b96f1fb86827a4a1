/*
 * Login screen that reads a user name and password and rejects blank ones with an alert. When the
 * device is online, it runs a background login. A failed login shows an error; a successful one
 * stores the credentials and opens the phone or tablet dashboard, passing the user id, name and
 * password in a map. Forgotten password opens an activity on phones; on tablets it opens a dialog
 * that checks an email and runs a background recovery request. On tablets a layout listener
 * watches the root height to move two layouts up while the soft keyboard shows, and formatDialog
 * widens dialogs to a fraction of the screen width.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.garlarex.hm.security.HMEncryptor;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.ForgottenPasswordUtils;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.beans.LStatusBean;
import com.garlarex.hm.widget.ProgressHUD;
import com.garlarex.hm.widget.Switch;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button btnForgetPasswd;
	private Switch switchRemPasswd;
	private String username;
	private String password;
	private GoogleAnalytics mGAInstance;
	private Tracker mGATracker;
	/**
	 * Static, so it is shared by every instance and outlives recreation; it makes softKeyboardUp
	 * and softKeyboardDown run once per change instead of on every layout pass.
	 */
	private static boolean keyboardUp = false;
	/**
	 * Progress shown while a password recovery request runs; kept apart from dialog, which belongs
	 * to the login request.
	 */
	private ProgressHUD progressDialog;
	public static final String SCREEN_NAME = "Login";
	public static final String PASSWORD_RECOVERY_SCREEN = "Password Recovery";
	public static final String ACTION_REQUEST_NEW_PASSWORD = "Request new password";
	public static final String CATEGORY_PASSWORD_RECOVERY = "Password Recovery";
	/**
	 * Progress shown during login; dismissed when the result arrives, on pause, and before the
	 * tablet recovery dialog opens.
	 */
	private ProgressHUD dialog;
	/**
	 * Tablet-only top paddings for the two layouts; the keyboard handlers shrink them and later
	 * restore them from these fields.
	 */
	private int layoutPaddingTop1;
	private int layoutPaddingTop2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.setOrientation(this);
		setContentView(R.layout.login);
		Typeface ubuntu_l = Typeface.createFromAsset(getAssets(),
				"ubuntu_l.ttf");
		Typeface ubuntu_r = Typeface.createFromAsset(getAssets(),
				"ubuntu_r.ttf");
		// Reset on every launch; only a successful login sets it back to true.
		AppPreferences.setPreference("just_now_login", false);

		usernameEditText = (EditText) findViewById(R.id.lEd_username);
		usernameEditText.setTypeface(ubuntu_l);
		usernameEditText.setMaxHeight(usernameEditText.getHeight());

		passwordEditText = (EditText) findViewById(R.id.lEd_password);
		passwordEditText.setTypeface(ubuntu_l);
		passwordEditText.setMaxHeight(passwordEditText.getHeight());

		btnForgetPasswd = (Button) findViewById(R.id.lBtn_forgot_passwd);
		if (AndroidUtils.isTablet(this)) {
			btnForgetPasswd.setTypeface(ubuntu_r);
		} else {
			btnForgetPasswd.setTypeface(ubuntu_l);
		}

		switchRemPasswd = (Switch) findViewById(R.id.lSwitch_rem_passwd);
		switchRemPasswd.setTypeface(ubuntu_l);
		switchRemPasswd.setSwitchTypeface(ubuntu_l);
		switchRemPasswd.setMaxHeight(switchRemPasswd.getHeight());

		Button login = (Button) findViewById(R.id.lBtn_login);
		login.setTypeface(ubuntu_l);

		btnForgetPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchForgotPasswordScreen();

			}
		});

		mGAInstance = GoogleAnalytics.getInstance(this);
		mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

		if (AndroidUtils.isTablet(this)) {
			// Resizing the window when the keyboard opens shrinks the root view, and the layout
			// listener below measures that change.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			Button login_tablet = (Button) findViewById(R.id.lBtn_login);
			login_tablet.setMaxHeight(login_tablet.getHeight());
			login_tablet.setTypeface(ubuntu_r);
			
			
			ImageView camImage = (ImageView) findViewById(R.id.imageView2);
			camImage.setMaxHeight(camImage.getHeight());
			camImage.setMaxWidth(camImage.getWidth());
			
			// Example: if pix2dip returns 800 for the screen height, layoutPaddingTop1 is
			// (int)(800 * 0.23) = 184 and layoutPaddingTop2 is 256.
			layoutPaddingTop1 = (int) (AndroidUtils
					.pix2dip(AndroidUtils.getScreenHeight(this), this) * 0.23);
			
			layoutPaddingTop2 = (int) (AndroidUtils
					.pix2dip(AndroidUtils.getScreenHeight(this), this) * 0.32);

			LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout1);
			layout1.setPadding(0, layoutPaddingTop1, 0, 0);

			LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout2);
			layout2.setPadding(0, layoutPaddingTop2, 0, 0);

			// detect the soft keyboard from the root view's height change
			final View activityRootView = findViewById(R.id.activityRoot);
			activityRootView
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								public void onGlobalLayout() {
									// The window root's height minus the activity root's height
									// grows when the keyboard takes space. A difference above 100
									// counts as keyboard up and one below 100 as down; exactly 100
									// changes nothing.
									int heightDiff = activityRootView
											.getRootView().getHeight()
											- activityRootView.getHeight();

									if (heightDiff > 100) {
										if (!keyboardUp) {
											softKeyboardUp(heightDiff);
										}
									}
									if (heightDiff < 100) {
										if (keyboardUp) {
											softKeyboardDown();
										}
									}

								}
							});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs every time the screen becomes visible, so returning to it records another Login
		// view.
		mGATracker.sendView("Login");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void launchForgotPasswordScreen() {
		// Phones get a separate activity; tablets get the dialog built below.
		if (!AndroidUtils.isTablet(this)) {
			AndroidUtils.launchActivity(ForgotPasswordActivity.class, this,
					null);
		} else {
			mGATracker.sendView("Password Recovery");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			alertDialogBuilder.setTitle(getResources().getString(
					R.string.request_new_passwd));
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.request_new_passwd_desc));
			// Cancel and the positive button both set the tracked screen back to Login.
			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							mGATracker.sendView("Login");
						}
					});

			alertDialogBuilder.setPositiveButton("Get new password",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The email field belongs to the forgot_password_tablet view set on
							// the builder, so it is looked up through the dialog.
							EditText emailEditText = (EditText) ((AlertDialog) dialog)
									.findViewById(R.id.fed_email);

							String userEmail = emailEditText.getText()
									.toString();

							// hide keyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									emailEditText.getWindowToken(), 0);
							 // The input dialog closes before the email is checked, so an error
							 // shows in a new dialog on its own.
							 dialog.cancel();
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
									LoginActivity.this);
							AlertDialog errorDialog = null;
							// Three outcomes: a blank email gets the alert that
							// createNullEmailAlert has already shown, a malformed one gets an
							// error dialog, and any other email starts the recovery request; error
							// dialogs are widened to 37% of the screen.
							if (userEmail != null
									&& userEmail
											.equals(getResources().getString(
													R.string.blank))) {
								errorDialog = createNullEmailAlert();

							} else if (!ForgottenPasswordUtils
									.isValidEmail(userEmail)) {
								alertBuilder.setTitle(getResources().getString(
										R.string.error_message_header));
								alertBuilder
										.setMessage(getResources().getString(
												R.string.error_message_email_invalid));
								alertBuilder
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												});
								errorDialog = alertBuilder.create();
								errorDialog.show();
							} else {
								initiatePasswordRecovery(userEmail);
							}
							if (errorDialog != null) {
								formatDialog(errorDialog, 0.37f);	
							}
							// Sent on every path, including while a recovery request is still
							// running.
							mGATracker.sendView("Login");

						}
					});

			alertDialogBuilder
					.setView(getLayoutInflater().inflate(
							R.layout.forgot_password_tablet, null));

			AlertDialog forgotPasswordDialog = alertDialogBuilder.create();
			forgotPasswordDialog.show();
			// The dialog is widened to 42% of the screen width.
			formatDialog(forgotPasswordDialog, 0.42f);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Opens the keyboard so the email can be typed at once.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Builds and shows the alert, then returns it so the caller can resize it.
	 */
	private AlertDialog createNullEmailAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				LoginActivity.this);
		alertBuilder.setTitle(getString(R.string.alert_heading));
		alertBuilder.setMessage(getString(R.string.error_email_null));
		alertBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog errorDialog = alertBuilder.create();
		errorDialog.show();
		return errorDialog;
	}
	

	/**
	 * Display.getSize is called only on SDK 13 or later; older versions fall back to getWidth.
	 */
	@SuppressLint("NewApi")
	private void formatDialog(AlertDialog dialog, float multiplier) {
		// On phones the dialog keeps its default width.
		if (AndroidUtils.isTablet(this)) {
			Display display = getWindowManager().getDefaultDisplay(); 

			int width;
			if(AndroidUtils.getSdkVersion() >= 13) {
			    Point size = new Point();
			    display.getSize(size);
			    width = size.x;
			} else {
			    width = display.getWidth(); // deprecated
			}

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(dialog.getWindow().getAttributes());
		    // Example: a screen width of 1280 and a multiplier of 0.39 give (int)499.2 = 499 px.
		    lp.width = (int) (width * multiplier);
		    dialog.getWindow().setAttributes(lp);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing dismisses the login progress and clears focus from both fields.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		clearFocus();
	}

	/**
	 * Action for login button click event
	 */
	public void loginClicked(View v) {
		// The method reacts only to the login button's id.
		if (v.getId() == R.id.lBtn_login) {
			assignValues();
 AlertDialog errorDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle(getString(R.string.alert_heading));
			builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Both values are trimmed and then compared with the R.string.blank resource. If both
			// match, one combined message shows; otherwise the first blank field is reported; only
			// when neither matches does login start.
			if (username.equals(getResources().getString(R.string.blank)) && password.equals(getResources().getString(R.string.blank)))
			{
				builder.setMessage(getString(R.string.error_username_password_null));
				errorDialog = builder.create();
			}
			else if (username.equals(getResources().getString(R.string.blank)))
			{
				builder.setMessage(getString(R.string.error_username_null));
				errorDialog = builder.create();
			}
			else if (password.equals(getResources().getString(R.string.blank)))
			{
				builder.setMessage(getString(R.string.error_password_null));
				errorDialog = builder.create();
			}
			else
				launchHomeScreen();
			
			if (errorDialog != null) {
				errorDialog.show();
				// Shown first, then widened to 39% of the screen.
				formatDialog(errorDialog,0.39f);	
			}

		}
	}

	private void launchHomeScreen() {
		// Without a connection no task starts; a plain alert is shown instead.
		if (AndroidUtils.isConnectedToInternet(this)) {
			new LoginTask(this).execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LoginActivity.this);
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		}
	}

	/**
	 * Runs the login call off the UI thread. The result is handled in onPostExecute on the UI
	 * thread, which reads and writes the activity's username, password and dialog fields.
	 */
	private class LoginTask extends
			AsyncTask<Void, Void, LStatusBean> {

		private Context context;

		public LoginTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Re-reads the fields so the request uses the text as it is at start.
			assignValues();
			// Cancelling the progress cancels the task; AsyncTask then skips onPostExecute, so no
			// result dialog appears.
			dialog = ProgressHUD.show(context,
					context.getString(R.string.info_message_wait), false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							LoginTask.this.cancel(true);
						}
					});

		}

		@Override
		protected LStatusBean doInBackground(Void... params) {

			// Any exception gives an empty LStatusBean instead of null, so onPostExecute can still
			// read a status from it.
			LStatusBean lStatusBean = null;
			try{
				lStatusBean = HMWebServiceHelper.doLogin(username, password, context);
			}	catch(Exception ex){
				lStatusBean = new LStatusBean();
			}
			return lStatusBean;
		}

		@Override
		protected void onPostExecute(LStatusBean responseBean) {
			super.onPostExecute(responseBean);
			Log.e("TAG",responseBean.toString());
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Statuses other than the three cases below show nothing; the progress has already
			// been dismissed.
			switch (responseBean.getStatus()) {

			case HMWebServiceHelper._LOGIN_FAILED:
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.error_message_header));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.error_invalid_username_password));
				alertDialogBuilder.setPositiveButton(getResources()
						.getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog errorDialog = alertDialogBuilder.create();
				errorDialog.show();
				formatDialog(errorDialog, 0.39f);	
				break;
			case HMWebServiceHelper._LOGIN_SUCCESS:
				String uid = responseBean.getUserid();

				if (switchRemPasswd.isChecked()) {
					AppPreferences.setPreference("uname", username);
					try {
						AppPreferences.setPreference("password",
								HMEncryptor.encrypt(password));
					} catch (Exception e) {
						AppPreferences.setPreference("password",
								password);
					}

				}
				// Saved after every success, whatever the switch says. If encryption throws here,
				// no password_save value is written.
				AppPreferences.setPreference("uname_save",username);
				try {
					AppPreferences.setPreference(
							"password_save", HMEncryptor.encrypt(password));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// parseInt throws NumberFormatException on a non-numeric uid, and that exception
				// is thrown on the UI thread.
				AppPreferences
						.setPreference("userId", Integer.parseInt(uid));
				// To check whether it is the first time user logged in after
				// installing app i.e. after last login.
				AppPreferences
						.setPreference("just_now_login", true);

				// Handed to launchActivity with the user id, name and password for the dashboard.
				Map<String, String> m = new HashMap<String, String>();
				m.put("userId", uid);
				m.put("uname", username);
				m.put("password",password);
				
				mGATracker.sendEvent("User Login", "Login", username, 0L);
				if(AndroidUtils.isTablet(LoginActivity.this))
					AndroidUtils.launchActivity(HMDashBoardTablet.class, LoginActivity.this, m);
				else
					AndroidUtils.launchActivity(HMDashBoardPhone.class, LoginActivity.this, m);
				// Finishing removes login from the back stack, so back from the dashboard does not
				// return here.
				finish();
				break;
			case -1:
				// no answer that could be read: the call failed
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.error_message_header));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.error_server));
				alertDialogBuilder.setPositiveButton(getResources()
						.getString(R.string.OK), null);
				// show() returns the dialog it creates, which is then widened to 39%.
				formatDialog(alertDialogBuilder.show(), 0.39f);
			}
		}
	}

	private void assignValues() {

		// Trimming means leading and trailing spaces never reach the blank checks or the login
		// request.
		username = usernameEditText.getText().toString().trim();
		password = passwordEditText.getText().toString().trim();
	}

	/**
	 * Example: if pix2dip(heightDiff) is 400, padding is 200; with layoutPaddingTop1 of 184, 184 -
	 * 200 < 0, so both layouts get 0. Both always get the same value, even though their normal
	 * paddings differ.
	 */
	private void softKeyboardUp(int heightDiff) {
		keyboardUp = true;

		int padding = AndroidUtils.pix2dip(heightDiff, this) / 2;

		if (layoutPaddingTop1 - padding < 0) {
			padding = 0;
		} else {
			padding = layoutPaddingTop1 - padding;
		}

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout2);

		layout1.setPadding(0, padding, 0, 0);

		layout2.setPadding(0, padding, 0, 0);

	}

	private void softKeyboardDown() {
		// Puts back the paddings saved in onCreate and clears focus from both fields.
		keyboardUp = false;
		clearFocus();
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout2);

		layout1.setPadding(0, layoutPaddingTop1, 0, 0);
		layout2.setPadding(0, layoutPaddingTop2, 0, 0);

	}

	private void clearFocus() {
		usernameEditText.clearFocus();
		passwordEditText.clearFocus();
	}
	
	/**
	 * Offline handling matches launchHomeScreen: an alert is shown and no request is sent.
	 */
	private void initiatePasswordRecovery(String userEmail) {
		if (AndroidUtils.isConnectedToInternet(this)) {
			new PasswordRecoveryTask(LoginActivity.this).execute(userEmail);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LoginActivity.this);
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		}
	}
	
	/**
	 * Sends one recovery request and maps its result code to a success or failure dialog; any
	 * other code shows no dialog.
	 */
	private class PasswordRecoveryTask
			extends
			AsyncTask<String, Void, Integer> {
		private Context context;

		public PasswordRecoveryTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressHUD.show(LoginActivity.this, null, true,
					false, null);
			assignValues();
		}

		@Override
		protected Integer doInBackground(String... username) {

			// The array is named username, but initiatePasswordRecovery passes the email in as
			// element 0.
			return HMWebServiceHelper.doForgotPassword(username[0],
					LoginActivity.this);

		}

		@Override
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);
			// The progress is dismissed before any result dialog is built.
			progressDialog.dismiss();
			AlertDialog dialog = null;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			switch (response) {
			case HMWebServiceHelper._PASSWORD_RECOVERY_MAIL_SENT:
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.info_message_success_header));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.info_message_success));
				alertDialogBuilder.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = alertDialogBuilder.create();
				break;
			case HMWebServiceHelper._PASSWORD_RECOVERY_MAIL_NOT_SENT:
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.error_message_header));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.error_message_validation_fail));
				alertDialogBuilder.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = alertDialogBuilder.create();
				break;

			}
			if (dialog != null) {
				dialog.show();
				formatDialog(dialog, 0.39f);	
			}

		}

	}

}
