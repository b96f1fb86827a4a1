/*
 * Wraps each mobile-app endpoint of the monitoring server as a static call: it builds a form
 * parameter list, posts it through WebServiceHelper, and turns the response text into an int
 * status code, a bean, a JSONObject or a bitmap. The int constants below are the shared vocabulary
 * of outcomes that callers compare against. Most methods read the saved user name and password
 * from AppPreferences, and call initPreferences with the application context before reading them.
 * No state is kept between calls; callers pass in a CameraList, a list or a LiveStreamURIBean to
 * be filled in place.
 */
package com.garlarex.hm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garlarex.hm.utils.beans.CSStatusBean;
import com.garlarex.hm.utils.beans.LStatusBean;
import com.garlarex.hm.utils.beans.LiveStreamURIBean;
import com.garlarex.hm.utils.json.Archive;
import com.garlarex.hm.utils.json.ArchiveList;
import com.garlarex.hm.utils.json.CamListStatus;
import com.garlarex.hm.utils.json.CameraList;

import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class HMWebServiceHelper {

	public static final int _LOGIN_FAILED = 0;
	public static final int _LOGIN_SUCCESS = 1;

	/**
	 * Only the success code is defined for the camera list; getCamList can also return the
	 * server's own status value 0.
	 */
	public static final int _CAM_LIST_RETRIEVAL_SUCCSEED = 1;

	public final static int _CAM_SETTINGS_NOT_SAVED = 0;
	public final static int _CAM_SETTINGS_SAVED = 1;
	public final static int _CAM_SETTINGS_SCHEDULE = 2;

	public static final int _PASSWORD_CHANGED = 0;

	public static final int _PASSWORD_RECOVERY_MAIL_NOT_SENT = 0;
	public static final int _PASSWORD_RECOVERY_MAIL_SENT = 1;

	public static final int _ARCHIVE_LIST_RETRIEVAL_FAILED = 0;
	public static final int _ARCHIVE_LIST_RETRIEVAL_SUCCSEED = 1;

	public static final int _LIVE_STREAM_RETRIEVAL_FAILED = 0;
	public static final int _LIVE_STREAM_RETRIEVAL_SUCCSEED = 1;

	/**
	 * Negative codes report failures shared by several methods and stay apart from the
	 * non-negative per-call outcome codes above.
	 */
	public static final int _ERROR_NO_INTERNET = -1;
	public static final int _ERROR_SERVER_NON_RESPONSIVE = -2;
	public static final int _ERROR_FATAL = -3;
	public static final int _ERROR_UNKNOWN = -4;

	public static final String TAG = "HMWebServiceHelper";

	public static final String PARAM_PASSWD = "password";
	public static final String PARAM_UNAME = "uname";
	public static final String PARAM_UID = "userId";
	/**
	 * Substring looked for in the raw camera-list reply to tell a status-only answer from a camera
	 * list.
	 */
	public final static String _CAM_LIST_RESPONSE = "Status";

	public HMWebServiceHelper() {

	}

	/**
	 * Login user to default server
	 * 
	 * @param uname
	 * @param passwd
	 * @param context
	 * @return login status bean, empty if the response could not be parsed
	 */
	public static LStatusBean doLogin(String uname, String passwd,
			Context context) {

		/* Adding login params */
		List<NameValuePair> details = new ArrayList<NameValuePair>();

		Log.e("LOG Details", "UN : " + uname);

		// Most requests in this class carry this magicKey form field next to their own parameters.
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		// Unlike the later calls, login posts the credentials passed in, not the ones saved in
		// AppPreferences.
		String strResponse = WebServiceHelper.doPostForResultString(
				"https://monitor.vendor.example/mobileApp/login.php", null, null,
				context, details, uname, passwd);

		Log.e("LOG response", strResponse);

		LStatusBean results;

		// A blank or whitespace-only reply, or malformed JSON, yields a default LStatusBean
		// instead of an exception, so callers test the bean's fields to detect failure.
		if (strResponse.trim().length() != 0) {

			try {
				results = new Gson().fromJson(strResponse, LStatusBean.class);
			} catch (JsonSyntaxException e) {
				results = new LStatusBean();
			}
		} else {
			results = new LStatusBean();
		}

		return results;
	}

	/**
	 * Fetch list of camera associated with a user account
	 * 
	 * @param uname
	 * @param passwd
	 * @param deviceId
	 * @param context
	 * @param camList
	 * @return
	 */
	public static int getCamList(String uname, String passwd, String deviceId,
			Context context, CameraList camList) {

		/* Adding Params */
		List<NameValuePair> details = new ArrayList<NameValuePair>();

		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		details.add(new BasicNameValuePair("deviceId", deviceId));
		String jsonRes = WebServiceHelper.doPostForResultString(
				"https://monitor.vendor.example/mobileApp/cameraList.php", null, null,
				context, details, uname, passwd);

		// WebServiceHelper reports a missing connection by returning this marker string instead of
		// a server reply.
		if (jsonRes.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			return _ERROR_NO_INTERNET;
		} else {
			// A reply containing "Status" is a status object; a status of 0 is returned as is, and
			// any other status value falls through to camera-list parsing. For example
			// {"Status":0} returns 0. This parse is outside the try below, so a malformed status
			// reply throws to the caller.
			if (jsonRes.contains(_CAM_LIST_RESPONSE)) {
				CamListStatus status = new Gson().fromJson(jsonRes,
						CamListStatus.class);
				if (status.getStatus() == 0) {
					return status.getStatus();
				}
			} else if (jsonRes.equals("com.garlarex.hm.err.http.timeout")
					|| jsonRes.trim().length() == 0) {
				return _ERROR_SERVER_NON_RESPONSIVE;
			}

			/* Resetting camList */
			try {
				// A non-null camList is refilled in place through createFromJsonString, which is
				// how the caller receives the cameras.
				if (camList != null) {
					camList.createFromJsonString(jsonRes, context);
				} else {
					camList = new CameraList(jsonRes, context);
				}
				return _CAM_LIST_RETRIEVAL_SUCCSEED;

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return _ERROR_FATAL;
			}
		}
	}

	/**
	 * Save camera settings to server
	 * 
	 * @param camName
	 * @param settingType
	 * @param settingValue
	 * @param macId
	 * @param mContext
	 * @return
	 */
	public static int saveCameraSetting(String camName, String settingType,
			String settingValue, String macId, Context mContext) {

		// Preferences must be initialised before the stored user id is read.
		AppPreferences.initPreferences(mContext.getApplicationContext());
		int uid = AppPreferences.getIntegerPreference(PARAM_UID);

		List<NameValuePair> details = new ArrayList<NameValuePair>();

		details.add(new BasicNameValuePair("cid", camName));

		// The setting name itself becomes the form key, so this one endpoint serves every setting:
		// settingType "a" with settingValue "1" posts a=1.
		details.add(new BasicNameValuePair(settingType, settingValue));
		details.add(new BasicNameValuePair("mac", macId));
		details.add(new BasicNameValuePair(PARAM_UID, String.valueOf(uid)));

		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		details.add(new BasicNameValuePair("deviceType", "android"));

		// Saved credentials are stored under "uname_save" and through getSavedPassword.
		String uName_save = AppPreferences.getPreference("uname_save");
		String pwd_save = AppPreferences.getSavedPassword();
		String jsonRes = WebServiceHelper.doPostForResultString(
				"https://monitor.vendor.example/mobileApp/savecamsettings.php",
				null, null, mContext, details, uName_save, pwd_save);
		Log.i("HMWebServiceHelper", jsonRes);
		if (jsonRes.trim().length() != 0) {

			try {
				CSStatusBean status = new Gson().fromJson(jsonRes,
						CSStatusBean.class);

				// Status 1 maps to saved (1), 2 to schedule (2), and every other value to not
				// saved (0).
				if (status.getStatus() == 1) {
					return _CAM_SETTINGS_SAVED;
				} else if (status.getStatus() == 2) {
					return _CAM_SETTINGS_SCHEDULE;
				} else {
					return _CAM_SETTINGS_NOT_SAVED;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return _ERROR_FATAL;
			}

		} else {
			// Only a blank reply reaches here; there is no separate no-internet or timeout check
			// in this method.
			return _ERROR_SERVER_NON_RESPONSIVE;
		}
	}

	/**
	 * Fetch list of videos archived at the HM server
	 * 
	 * @param uid
	 * @param context
	 * @param alist
	 * @return
	 */
	public static int getArchiveList(String uid, Context context,
			List<Archive> alist) {

		/* Adding Params */
		List<NameValuePair> details = new ArrayList<NameValuePair>();

		details.add(new BasicNameValuePair("userId", uid));

		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences.getPreference("uname_save");
		String pwd_save = AppPreferences.getSavedPassword();
		String jsonRes = WebServiceHelper.doPostForResultString(
				"https://monitor.vendor.example/mobileApp/videoArchive.php",
				null, null, context, details, uName_save, pwd_save);

		if (jsonRes.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			return _ERROR_NO_INTERNET;
		}

		// A blank reply or the timeout marker means the server gave no usable answer.
		if (jsonRes.trim().equals("")
				|| jsonRes.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
			return _ERROR_SERVER_NON_RESPONSIVE;
		} else {

			// The raw reply is a quoted string of keyed records, so it is rewritten into
			// {"archiveList":[...]} before Gson can map it to ArchiveList.
			jsonRes = performTaming(jsonRes);

			try {
				/*
				 * To Load ArchieveList
				 */
				ArchiveList al = new Gson().fromJson(jsonRes, ArchiveList.class);
				List<Archive> archieveList = al.getList();
				// Entries are appended, so anything already in alist is kept; a caller that reuses
				// the list should clear it first.
				alist.addAll(archieveList);

				return _ARCHIVE_LIST_RETRIEVAL_SUCCSEED;

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return _ERROR_FATAL;
			}
		}
	}

	/**
	 * Turns a quoted object of keyed flat records into an array of those records. Example:
	 * "{"k1":{"a":"b"},"k2":{"c":"d"}}" becomes {"archiveList":[{"a":"b"},{"c":"d"}]}. Records
	 * must not contain braces, since "}" is the record separator. An input that is empty after the
	 * quotes are stripped gives {"archiveList":[]}.
	 */
	private static String performTaming(String jsonRes) {

		/*
		 * B'coz of the extra "" surrounding the jsonres, JSONReader fails We
		 * need to remove the surrounding "" quotes
		 */
		StringBuffer sbuf = new StringBuffer(jsonRes);
		// The first and last characters are removed whatever they are; an input shorter than two
		// characters throws StringIndexOutOfBoundsException.
		sbuf.deleteCharAt(0);
		sbuf.deleteCharAt(sbuf.length() - 1);

		String holder = sbuf.toString();

		// StringTokenizer skips empty tokens, so the closing "}}" produces no empty trailing
		// record; the example splits into {"k1":{"a":"b" and ,"k2":{"c":"d".
		StringTokenizer st = new StringTokenizer(holder, "}");
		String[] records = new String[st.countTokens()];

		for (int i = 0; i < records.length; i++) {
			// countTokens already fixed the array size, so this check always succeeds while
			// filling it.
			if (st.hasMoreElements()) {
				records[i] = st.nextToken();
			}
		}

		StringBuffer[] fields = new StringBuffer[records.length];

		for (int j = 0; j < records.length; j++) {
			fields[j] = new StringBuffer(records[j]);

			// Every record after the first starts with the comma that separated it from the
			// previous one.
			if (fields[j].charAt(0) == ',') {
				fields[j].deleteCharAt(0);
			}

			// The first ":" token is the record key (with the outer "{" on the first record) and
			// is dropped; the rest are rejoined with ":" so colons inside values survive, though a
			// run such as "::" collapses to one.
			StringTokenizer fieldTokens = new StringTokenizer(fields[j].toString(), ":");

			fields[j] = new StringBuffer();

			if (fieldTokens.hasMoreElements()) {
				fieldTokens.nextToken(); // not required key value
			}

			while (fieldTokens.hasMoreElements()) {
				fields[j].append(":" + fieldTokens.nextToken());
			}

			// Removes the ":" added before the first kept token, so {"k1":{"a":"b" ends up as
			// {"a":"b" and gets its "}" back; a record with no ":" leaves the buffer empty and
			// this throws.
			fields[j].deleteCharAt(0);
			fields[j].append("}");
		}

		StringBuffer filtered = new StringBuffer();

		// Records are rejoined with commas to form the array body.
		for (StringBuffer s : fields) {
			if (filtered.length() > 0) {
				filtered.append(",");
			}
			filtered.append(s.toString());
		}

		final String JSONSTR = "{\"archiveList\":[";
		final String JSONEND = "]}";
		holder = JSONSTR + filtered.toString() + JSONEND;
		return holder;
	}

	/**
	 * Retrieve URL at which the live stream is available for consumption
	 * 
	 * @param mac
	 * @param context
	 * @param lsr
	 * @return
	 */
	public static int getLiveStreamURL(String mac, Context context,
			LiveStreamURIBean lsr) {

		/* Adding Params */
		List<NameValuePair> details = new ArrayList<NameValuePair>();

		details.add(new BasicNameValuePair("mac", mac));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));

		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences.getPreference("uname_save");
		String pwd_save = AppPreferences.getSavedPassword();
		String jsonRes = WebServiceHelper.doPostForResultString(
				"https://monitor.vendor.example/mobileApp/getLiveview.php", null, null,
				context, details, uName_save, pwd_save);

		// Only the no-internet marker and a blank reply are checked before parsing; any other text
		// goes to Gson.
		if (jsonRes.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			return _ERROR_NO_INTERNET;
		} else if (jsonRes.trim().equals("")) {
			return _ERROR_SERVER_NON_RESPONSIVE;
		} else {
			try {

				LiveStreamURIBean resLSR = new Gson().fromJson(jsonRes,
						LiveStreamURIBean.class);
				// Success depends only on the HTTP stream URI; the RTSP URI is copied even when it
				// is null.
				if (resLSR.getLiveStreamURI() != null) {
					Log.i("Connectivity",
							"HMWebServiceHelper:getLiveStreamUrl - url: "
							+ resLSR.getLiveStreamURI());

					/* Setting the Live stream URI */
					lsr.setLiveStreamURI(resLSR.getLiveStreamURI());

					lsr.setRtspLiveStreamURL(resLSR.getRtspLiveStreamURI());
					return _LIVE_STREAM_RETRIEVAL_SUCCSEED;
				} else {
					// A parsed reply without a live stream URI leaves lsr unchanged and returns 0.
					return _LIVE_STREAM_RETRIEVAL_FAILED;
				}

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return _ERROR_FATAL;
			}

		}
	}

	/**
	 * Method for forgot password. Returns a success message if the email is
	 * present in HMDB otherwise returns failure message.
	 * 
	 * @param mEmailId
	 *            .
	 * 
	 */
	public static int doForgotPassword(String mEmailId, Context context) {
		List<NameValuePair> details = new ArrayList<NameValuePair>();
		details.add(new BasicNameValuePair("email", mEmailId));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));

		int result;
		try {
			// doPost returns an int code directly and is called without credentials, since the
			// user is not logged in here.
			result = WebServiceHelper.doPost(
					"https://monitor.vendor.example/mobileApp/forgotpassword.php", null, null, context,
					details, null, null);

			switch (result) {

			// A result of -1 from doPost is reported as _ERROR_NO_INTERNET.
			case -1:
				return _ERROR_NO_INTERNET;

			case WebServiceHelper.EMAIL_SENDING_SUCCESS:
				return _PASSWORD_RECOVERY_MAIL_SENT;

			case WebServiceHelper.EMAIL_SENDING_FAILED:
				return _PASSWORD_RECOVERY_MAIL_NOT_SENT;

			// Any other code from doPost becomes _ERROR_UNKNOWN (-4).
			default:
				return _ERROR_UNKNOWN;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return _PASSWORD_RECOVERY_MAIL_NOT_SENT;
		}
	}

	/**
	 * Method for downloading bitmap image from a web url
	 * 
	 * @param url
	 *            absolute url at which the image is available for downloading
	 * 
	 */

	@SuppressWarnings("deprecation")
	public static Drawable loadImageFromWebOperations(String url) {

		Drawable d = null;
		try {
			// A content object that is not an InputStream throws ClassCastException, which the
			// catch below turns into a null result.
			InputStream is = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(is, "src name");
			is.close();

		} catch (Exception e) {
			/* Ignore return null */
		}
		// Null on any failure, including a bad URL, a network error or undecodable data.
		return d;

	}

	/**
	 * method to load snapshot bitmap from the given snapshot url
	 * 
	 * @param snapShotURL
	 *            that has to be consumed
	 * @param context
	 * @return
	 */
	public static Bitmap loadSnapshot(Context context, String snapShotURL) {

		InputStream is = null;
		Bitmap bImage = null;

		/* Adding Params */
		List<NameValuePair> details = new ArrayList<NameValuePair>();
		HttpClient mHttpClient;

		try {
			// The key is URL-encoded here before the form entity is built.
			details.add(new BasicNameValuePair("magicKey",
					URLEncoder.encode("YOUR_MAGIC_KEY", "UTF-8")));

			AppPreferences.initPreferences(context.getApplicationContext());
			String uName_save = AppPreferences
					.getPreference("uname_save");
			String pwd_save = AppPreferences
					.getSavedPassword();
			HttpPost postMethod = null;

			postMethod = new HttpPost(snapShotURL);

			postMethod.setEntity(new UrlEncodedFormEntity(details, "utf-8"));

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

			trustStore.load(null, null);

			SSLSocketFactory sf = new HttpsSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			HttpParams httpParams = new BasicHttpParams();

			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

			// The schemes registered here are the ones the connection manager uses for this
			// request.
			SchemeRegistry registry = new SchemeRegistry();

			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https",
					PlainSocketFactory.getSocketFactory(), 80));

			// A new connection manager is created for every snapshot and shut down after decoding.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					httpParams, registry);

			mHttpClient = new DefaultHttpClient(ccm, httpParams);

			// A Basic Authorization header is added up front only when both saved values exist;
			// otherwise the request goes without one and the failure is only logged.
			if (uName_save != null && pwd_save != null) {
				postMethod.addHeader(BasicScheme.authenticate(
						new UsernamePasswordCredentials(uName_save, pwd_save),
						"UTF-8", false));
			} else {
				Log.e("HMWebServiceHelper", "Null User Name & Password");
			}

			// Both timeouts are 45000 ms (45 s) and are set on the same params object the client
			// was built with.
			HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
			HttpConnectionParams.setSoTimeout(httpParams, 45000);

			/* Performing HttpPost */
			HttpResponse httpResponse;

			httpResponse = mHttpClient.execute(postMethod);

			// Get hold of the response entity
			HttpEntity entity = httpResponse.getEntity();
			is = entity.getContent();

			BitmapFactory.Options options = new BitmapFactory.Options();

			// A sample size of 2 decodes at half width and height, a quarter of the pixels: a
			// 640x480 snapshot comes back as 320x240.
			options.inSampleSize = 2;
			// decodeStream returns null when the body is not an image, so the method can return
			// null without any exception.
			bImage = BitmapFactory.decodeStream(is, null, options);
			ccm.shutdown();

		} catch (HttpResponseException e) {
			Log.e("HMWebServiceHelper", e.getMessage());
			e.printStackTrace();
		} catch (SocketException e) {
			Log.e("HMWebServiceHelper", e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("HMWebServiceHelper", e.toString());

		}
		return bImage;
	}

	/**
	 * Sends a video share request and returns 1 for success, 0 when the server reports an unknown
	 * error, or one of the negative error codes.
	 */
	public static int uploadVideoToShare(String accessToken,
			String tokenSecret, String videoId, String title,
			String description, String uid, String videoName, String shareType,
			Context context) {

		String jsonRes = "";
		List<NameValuePair> details = new ArrayList<NameValuePair>();
		// Each value is URL-encoded before it is added. A failure here, such as a null argument,
		// skips the remaining fields, and the request still goes out with those already added.
		try {
			details.add(new BasicNameValuePair("title", URLEncoder.encode(
					title, "UTF-8")));
			details.add(new BasicNameValuePair("description", URLEncoder.encode(
					description, "UTF-8")));
			details.add(new BasicNameValuePair("token", URLEncoder.encode(
					accessToken, "UTF-8")));
			details.add(new BasicNameValuePair("videoId", URLEncoder.encode(
					videoId, "UTF-8")));
			details.add(new BasicNameValuePair("userId", URLEncoder.encode(uid,
					"UTF-8")));
			details.add(new BasicNameValuePair("videoName", URLEncoder.encode(
					videoName, "UTF-8")));
			details.add(new BasicNameValuePair("serverType", URLEncoder.encode(
					shareType, "UTF-8")));
			details.add(new BasicNameValuePair("tokensecret", URLEncoder.encode(
					tokenSecret, "UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The share endpoint can be overridden by the hm.share.url system property; otherwise the
		// built-in address is used.
		final String SHARE = System.getProperty("hm.share.url", "http://203.0.113.10:8080/encoder/service/share");
		// The XML variant of the post helper is used, with no credentials.
		jsonRes = WebServiceHelper.doPostXmlForResultString(SHARE, null, null,
				context, details, null, null);

		Log.e("RESULT", jsonRes);
		
		if (jsonRes.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			return _ERROR_NO_INTERNET;
		}

		// A blank reply means the server did not answer.
		if (jsonRes.trim().equals("")) {
			return _ERROR_SERVER_NON_RESPONSIVE;
		} else {

			try {
				/* Server reports an unknown error */
				if (jsonRes.contains("UnknownError")) {
					return 0;
				} else {
					return 1;
				}

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return _ERROR_FATAL;
			}

		}

	}

	/**
	 * Reads the "name_it" value from the default shared preferences and returns null when it is
	 * unset.
	 */
	private static String getCameraName(Context context) {
		/* Check for camera name here */
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("name_it", null);
	}

	/**
	 * Registers geolocation and recording flags for a camera and returns the parsed reply, or null
	 * when the request or the JSON parsing throws. The device field is always "1", override is
	 * sent as "1" or "0", and the device name comes from getCameraName.
	 */
	public static JSONObject setGeoLocation(Context context, String uid,
			String mac, String regId, String isset,
			String isenable, String lat, String longi, boolean override) {

		List<NameValuePair> details = new ArrayList<NameValuePair>();
		
		JSONObject jsonObj = null ;
		details.add(new BasicNameValuePair(PARAM_UID, uid));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		details.add(new BasicNameValuePair("mac", mac));
		details.add(new BasicNameValuePair("regId", regId));
		details.add(new BasicNameValuePair("device", "1"));
		details.add(new BasicNameValuePair("isGeolocation", isset));
		details.add(new BasicNameValuePair("isRecording", isenable));
		details.add(new BasicNameValuePair("latitude", lat));
		details.add(new BasicNameValuePair("longitude", longi));
		details.add(new BasicNameValuePair("deviceName", getCameraName(context)));
		details.add(new BasicNameValuePair("override", override?"1":"0"));
		
		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences
				.getPreference("uname_save");
		String pwd_save = AppPreferences
				.getSavedPassword();


		try {
			Log.e("GeoSet", "Request: " + details.toString());
			String strResponse = WebServiceHelper.doPostForResultString(
					"https://monitor.vendor.example/mobileApp/setGeoLocation.php", null, null,
					context, details, uName_save, pwd_save);

			Log.e("GeoSet", "Response: " + strResponse);
			// A non-JSON reply, such as the no-internet marker, throws here and leaves the result
			// null.
			jsonObj = new JSONObject(strResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	/**
	 * Posts to the same endpoint as setGeoLocation, but also sends androidRegId and takes the
	 * device name from the caller instead of preferences. Returns null on any failure.
	 */
	public static JSONObject updateGeoLocation(Context context,String name, String uid,
			String mac, String regId, String androidRegId,
			String isGeolocation, String isRecording, String lat, String lon,
			boolean override) {

		List<NameValuePair> details = new ArrayList<NameValuePair>();

		JSONObject jsonObj = null;
		details.add(new BasicNameValuePair(PARAM_UID, uid));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		details.add(new BasicNameValuePair("mac", mac));
		details.add(new BasicNameValuePair("regId", regId));
		details.add(new BasicNameValuePair("androidRegId", androidRegId));
		details.add(new BasicNameValuePair("device", "1"));
		details.add(new BasicNameValuePair("isGeolocation", isGeolocation));
		details.add(new BasicNameValuePair("isRecording", isRecording));
		details.add(new BasicNameValuePair("latitude", lat));
		details.add(new BasicNameValuePair("longitude", lon));
		details.add(new BasicNameValuePair("deviceName", name));
		details.add(new BasicNameValuePair("override", override?"1":"0"));

		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences
				.getPreference("uname_save");
		String pwd_save = AppPreferences
				.getSavedPassword();

		try {
			Log.e("GeoSet", "Request: " + details.toString());
			String strResponse = WebServiceHelper.doPostForResultString(
					"https://monitor.vendor.example/mobileApp/setGeoLocation.php", null, null,
					context, details, uName_save, pwd_save);

			Log.e("GeoSet", "Response: " + strResponse);
			jsonObj = new JSONObject(strResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}
	
	
	/**
	 * Sends action "1" when onDemandRecording is true and "0" otherwise, and returns the parsed
	 * reply or null on any failure.
	 */
	public static JSONObject startStopOnDemandRecording(Context context,
			String mac, boolean onDemandRecording) {

		List<NameValuePair> details = new ArrayList<NameValuePair>();
		
		JSONObject jsonObj = null ;
		details.add(new BasicNameValuePair("mac", mac));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		details.add(new BasicNameValuePair("action",
				onDemandRecording?"1":"0"));
		
		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences
				.getPreference("uname_save");
		String pwd_save = AppPreferences
				.getSavedPassword();


		try {
			Log.e("Rec", "Request: " + details.toString());
			String strResponse = WebServiceHelper.doPostForResultString(
					"https://monitor.vendor.example/mobileApp/setOnDemandRecording.php", null, null,
					context, details, uName_save, pwd_save);

			jsonObj = new JSONObject(strResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}
	
	/**
	 * Requests the on-demand recording status for one camera; the reply is parsed into a
	 * JSONObject, and null is returned when the request or parsing fails.
	 */
	public static JSONObject getOnDemandRecordingStatus(Context context,
			String mac) {

		List<NameValuePair> details = new ArrayList<NameValuePair>();
		
		JSONObject jsonObj = null ;
		details.add(new BasicNameValuePair("mac", mac));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		
		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences
				.getPreference("uname_save");
		String pwd_save = AppPreferences
				.getSavedPassword();


		try {
			Log.e("Rec", "Request: " + details.toString());
			String strResponse = WebServiceHelper.doPostForResultString(
					"https://monitor.vendor.example/mobileApp/getOnDemandRecordingStatus.php", null, null,
					context, details, uName_save, pwd_save);

			jsonObj = new JSONObject(strResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}
	
	

	/**
	 * @param context
	 * @param strTelID
	 * @param strTelNumber
	 * @param strCurrentDate
	 * @param loginAlert
	 * @param mUname
	 * @return
	 */
	public static int setAuthorisedDevice(Context context, String strTelID,
			String strTelNumber, String strCurrentDate, CommonUtils.LoginAlert loginAlert,
			String mUname) {
		List<NameValuePair> details = new ArrayList<NameValuePair>();

		details.add(new BasicNameValuePair("deviceId", strTelID));
		// The device type is built from the build brand and model, for example
		// "Android/<brand>/<model>".
		details.add(new BasicNameValuePair("deviceType", "Android/"
				+ Build.BRAND + "/" + Build.MODEL));
		details.add(new BasicNameValuePair("deviceLocation", strTelNumber));
		details.add(new BasicNameValuePair("datetime", strCurrentDate));
		// Only LoginAlert.ADDDEVICE sends "addDevice"; any other value, including null, sends
		// "sendEmail".
		details.add(new BasicNameValuePair("action",
				(loginAlert == CommonUtils.LoginAlert.ADDDEVICE) ? "addDevice" : "sendEmail"));
		// The userId field carries the mUname value passed in.
		details.add(new BasicNameValuePair("userId", mUname));
		details.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));

		AppPreferences.initPreferences(context.getApplicationContext());
		String uName_save = AppPreferences
				.getPreference("uname_save");
		String pwd_save = AppPreferences
				.getSavedPassword();
		JSONObject jsonObj = null;
		
		String strResponse = null;
		
		try {
			Log.e("Rec", "https://monitor.vendor.example/mobileApp/setAuthorisedDevice.php Request: " + details.toString());
			strResponse = WebServiceHelper.doPostForResultString(
					"https://monitor.vendor.example/mobileApp/setAuthorisedDevice.php", null, null,
					context, details, uName_save, pwd_save);
			
			jsonObj = new JSONObject(strResponse);

			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Outcomes: -2 when the reply has no "Status" key, -1 when its value cannot be read as an
		// int, otherwise that value. For example {"Status":1} gives 1 and {"ok":true} gives -2;
		// the -1 case cannot be told apart from the exception path above.
		int status = -2;
		
		if (jsonObj.has("Status")) {
			status = -1;
			try {
				status = jsonObj.getInt("Status");
			} catch (JSONException e) {

			}

		}

		return status;
	}
}
