/*
 * Sends HTTP requests to the web service and turns the replies into status codes or raw body text.
 * A static initializer builds one shared parameter set and a thread-safe connection manager, and
 * every request wraps them in a new DefaultHttpClient. The POST entry points check connectivity,
 * build a form-encoded or XML body, and pass it to getResponseString, which adds Basic
 * authentication, runs the request and joins the body lines. getResponse and the status parsers
 * read an integer from the JSON reply, and failures come back as sentinel numbers, error strings
 * or null rather than exceptions.
 */
package com.garlarex.hm.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceHelper {

	private static final String TAG = "WebServiceHelper";
	private static final String LOGIN_RESPONSE = "Status";
	/**
	 * Shared by every client; getResponseString sets the connect and read timeouts on it before
	 * each request, so those values also apply to every later request.
	 */
	private static HttpParams params;

	/**
	 * Pools connections for all clients; it stays null if the static initializer fails before
	 * assigning it.
	 */
	private static ClientConnectionManager ccm;
	/**
	 * LOGIN_BLOCKED and EMAIL_SENDING_FAILED share the value 2, so a code has to be read against
	 * the call that produced it.
	 */
	public static final int LOGIN_BLOCKED = 2;
	public static final int LOGIN_FAILED = 0;
	public static final int LOGIN_SUCCESS = 1;
	public static final int EMAIL_SENDING_FAILED = 2;
	public static final int EMAIL_SENDING_SUCCESS = 1;
	public static final int CAMLIST_RETRIVAL_SUCCEED = -1;
	public static final String CAM_LIST_RESPONSE = "Status";

	/**
	 * Settings replies use a lowercase key, unlike the "Status" key of login and camera-list
	 * replies.
	 */
	public static final String CAM_SETTINGS_RESPONSE = "status";
	public static final int CAM_SETTINGS_SAVED = 1;
	public static final int CAM_SETTINGS_NOT_SAVED = 0;

	private WebServiceHelper() {
	}

	private static final int TIMEOUT_CONNECTION = 45000;
	private static final int TIMEOUT_SOCKET = 45000;
	private static final String NAME_HTTP = "http";
	private static final String NAME_HTTPS = "https";

	static {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream creates an empty key store.
			trustStore.load(null, null);
			SSLSocketFactory sf = new HttpsSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			// Every request built on these parameters uses HTTP 1.1 with UTF-8 as the default
			// content charset.
			params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme(NAME_HTTP, PlainSocketFactory
					.getSocketFactory(), 80));

			registry.register(new Scheme(NAME_HTTPS, PlainSocketFactory
					.getSocketFactory(), 80));
			// An exception here is only printed, which can leave params and ccm null for later
			// requests.
			ccm = new ThreadSafeClientConnManager(params, registry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int doPost(String mUrl, Map<String, String> hm,
			String callType, Context mContext, List<? extends NameValuePair> pairs,
			String uname, String passwd) {
		// Returns -1 when offline or when the request cannot be built, 0 when no status can be
		// read, and otherwise the reply's Status value. getResponse catches transport and parse
		// errors itself, so the catch blocks here handle failures in building the request.
		int response = 0;
		if (!AndroidUtils.isConnectedToInternet(mContext)) {
			return -1;
		} else {
			try {
				HttpPost postMethod = new HttpPost(mUrl);
				// The pairs are form-encoded without a charset argument, whereas
				// doPostForResultString encodes them as UTF-8.
				postMethod.setEntity(new UrlEncodedFormEntity(pairs));
				response = getResponse(postMethod, mContext, uname, passwd);

			} catch (NoHttpResponseException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				response = -1;
			}
		}
		return response;
	}

	/**
	 * Returns the Status field, or 0 (LOGIN_FAILED) when the text is not valid JSON or has no
	 * integer Status.
	 */
	public static int getLoginStatus(String jsonString) {
		int status = 0;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			status = jsonObject.getInt(LOGIN_RESPONSE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * The same lookup, but with -1 as the fallback, and it catches any exception, not only JSON
	 * errors.
	 */
	public static int getCamListStatus(String jsonString) {
		int status = -1;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			status = jsonObject.getInt(CAM_LIST_RESPONSE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public static String doPostForResultString(String mUrl,
			Map<String, String> hm, String callType, Context mContext,
			List<? extends NameValuePair> pairs, String uname, String passwd) {

		// Holds the reply body on success and otherwise one of three error strings the caller must
		// check for: no_internet when offline, this preset timeout string when no HTTP response
		// arrives, and fatal for any other failure.
		String response = "com.garlarex.hm.err.http.timeout";
		if (!AndroidUtils.isConnectedToInternet(mContext)) {
			return "com.garlarex.hm.err.no_internet";
		} else {
			try {
				HttpPost postMethod = new HttpPost(mUrl);
				postMethod.setEntity(new UrlEncodedFormEntity(pairs,
						HTTP.UTF_8));
				response = getResponseString(postMethod, mContext, uname,
						passwd);

			} catch (NoHttpResponseException e) {
			} catch (Exception e) {
				response = "com.garlarex.hm.err.fatal";
			}
			Log.e("TAG",mUrl+" "+ response);
		}
		return response;
	}

	public static String doPostXmlForResultString(String mUrl,
			Map<String, String> hm, String callType, Context mContext,
			List<? extends NameValuePair> pairs, String uname, String passwd) {

		// Returns the same error strings as the form version, but sends the pairs as an XML
		// document.
		String response = "com.garlarex.hm.err.http.timeout";
		if (!AndroidUtils.isConnectedToInternet(mContext)) {
			return "com.garlarex.hm.err.no_internet";
		} else {
			try {
				String xmlString = createXMLStringFromPairs(pairs);
				Log.w("XML", xmlString);
				HttpPost postMethod = new HttpPost(mUrl);
				StringEntity se = new StringEntity(
						xmlString, HTTP.UTF_8);
				se.setContentType("application/xml");
				postMethod.setEntity(se);
				response = getResponseString(postMethod, mContext, uname,
						passwd);
			} catch (NoHttpResponseException e) {
			} catch (Exception e) {
				response = "com.garlarex.hm.err.fatal";
			}
		}
		return response;
	}

	/**
	 * Each pair becomes a param element with an escaped key and value. For example, ("id", "a<b")
	 * gives <key>id</key> and <value>a&lt;b</value>, and an empty list gives only the request
	 * tags. A null name or value is concatenated as the text null.
	 */
	private static String createXMLStringFromPairs(List<? extends NameValuePair> pairs) {
		String xmlString = "<request>\n";
		for (NameValuePair pair : pairs) {
			xmlString += "  " + "<param>" + "\n";
			xmlString += "    " + "<key>" + escapeXml(pair.getName()) + "</key>"
					+ "\n";
			xmlString += "    " + "<value>" + escapeXml(pair.getValue()) + "</value>"
					+ "\n";
			xmlString += "  " + "</param>" + "\n";
		}
		xmlString += "</request>" + "\n";
		return xmlString;
	}

	// escapes markup characters so pair contents cannot alter the request document
	private static String escapeXml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Parses the Status field of the JSON body; any failure, including a missing response, is
	 * printed and yields 0.
	 */
	private static int getResponse(HttpPost postMethod, Context context,
			String uname, String passwd) throws NoHttpResponseException {
		String httpResponse;
		int response = 0;
		try {
			httpResponse = getResponseString(postMethod, context, uname, passwd);
			Log.e(TAG, "response: " + response);
			JSONObject jsonObject = new JSONObject(httpResponse);
			response = jsonObject.getInt(LOGIN_RESPONSE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	private static String getResponseString(HttpPost postMethod,
			Context context, String uname, String passwd)
			throws IOException {
		StringBuffer jsonString = new StringBuffer();
		// With no request there is no body, so it returns null without touching the network.
		if (postMethod == null)
			return null;

		HttpResponse resp;
		DefaultHttpClient mHttpClient;
		try {
			mHttpClient = new DefaultHttpClient(ccm, params);
			// The Basic authorization header goes out with the first request, and only when both a
			// name and a password are given.
			if ((uname != null) && (passwd != null)) {
				postMethod.addHeader(BasicScheme.authenticate(
						new UsernamePasswordCredentials(uname, passwd),
						HTTP.UTF_8, false));
			} else
				Log.e(TAG, "Null User Name & Password");

			HttpConnectionParams.setConnectionTimeout(params,
					TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
			resp = mHttpClient.execute(postMethod);
			InputStream content = resp.getEntity().getContent();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					content));

			jsonString = new StringBuffer();
			String result = "";

			// readLine drops the line breaks, so a multi-line body is joined into a single line.
			while ((result = rd.readLine()) != null) {
				jsonString.append(result);
			}
			return jsonString.toString();
		} catch (HttpResponseException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (SocketException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the body of a GET, or null when offline or on any failure; no credentials are sent.
	 */
	public static String doGet(String mUrl, Context mContext) {
		String httpResponse = null;
		if (!AndroidUtils.isConnectedToInternet(mContext)) {
			return null;
		} else {
			HttpGet getMethod = new HttpGet(mUrl);
			try {
				DefaultHttpClient mHttpClient = new DefaultHttpClient(ccm,
						params);
				HttpResponse resp;
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters,
						TIMEOUT_SOCKET);
				resp = mHttpClient.execute(getMethod);
				InputStream content = resp.getEntity().getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						content));

				StringBuffer jsonString = new StringBuffer();
				String result = "";

				while ((result = rd.readLine()) != null) {
					jsonString.append(result);
				}
				httpResponse = jsonString.toString();

			} catch (HttpResponseException e) {
				Log.e(TAG, e.getMessage());
				return null;
			} catch (SocketException e) {
				Log.e(TAG, e.getMessage());
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return httpResponse;
	}
}
