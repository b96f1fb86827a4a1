package com.garlarex.hm.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.garlarex.hm.utils.json.Camera;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds and removes the geofences of the cameras with Location Services. The
 * results go out as local broadcasts, handled by {@link GeofenceReceiver}.
 */
public class GeofenceWrapper implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener,
		LocationClient.OnRemoveGeofencesResultListener {

	private static final String TAG = "GeofenceWrapper";

	private enum REQUEST_TYPE {
		ADD, REMOVE
	}

	private Context mContext;
	private SimpleGeofenceStore mGeofenceStorage;
	private LocationClient mLocationClient;
	private PendingIntent mTransitionPendingIntent;
	private REQUEST_TYPE mRequestType;
	private List<Geofence> mCurrentGeofences;
	private List<String> mGeofencesToRemove;

	public GeofenceWrapper(Context context) {
		mContext = context;
	}

	public void OnCreateWrapper() {
		mGeofenceStorage = new SimpleGeofenceStore(mContext);
		mCurrentGeofences = new ArrayList<Geofence>();
		mLocationClient = new LocationClient(mContext, this, this);

		// Location Services sends the transitions to ReceiveTransitionsIntentService
		Intent intent = new Intent(mContext, ReceiveTransitionsIntentService.class);
		mTransitionPendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** One fence per camera, around its stored location. */
	public void OnRegisterMultipleGeofence(List<Camera> cameras, float radius) {
		for (Camera camera : cameras) {
			mCurrentGeofences.add(new Geofence.Builder().setRequestId(camera.getMac())
					.setCircularRegion(camera.getLatitude(), camera.getLongitude(), radius)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
		}
		mRequestType = REQUEST_TYPE.ADD;
		mLocationClient.connect();
	}

	public void OnRegisterGeofence(Camera camera, float radius) {
		OnRegisterMultipleGeofence(Arrays.asList(camera), radius);
	}

	public void OnRemoveGeofence(List<String> macs) {
		mGeofencesToRemove = macs;
		mRequestType = REQUEST_TYPE.REMOVE;
		mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "connected, request " + mRequestType);
		if (mRequestType == REQUEST_TYPE.ADD) {
			mLocationClient.addGeofences(mCurrentGeofences, mTransitionPendingIntent, this);
		} else if (mRequestType == REQUEST_TYPE.REMOVE) {
			mLocationClient.removeGeofences(mGeofencesToRemove, this);
		}
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		sendResult(GeofenceUtils.ACTION_GEOFENCE_ERROR, connectionResult.getErrorCode(), null);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		sendResult(statusCode == LocationStatusCodes.SUCCESS ? GeofenceUtils.ACTION_GEOFENCES_ADDED
				: GeofenceUtils.ACTION_GEOFENCE_ERROR, statusCode, geofenceRequestIds);
		// the next register request adds only its own fences
		mCurrentGeofences.clear();
		mLocationClient.disconnect();
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		sendResult(statusCode == LocationStatusCodes.SUCCESS ? GeofenceUtils.ACTION_GEOFENCES_REMOVED
				: GeofenceUtils.ACTION_GEOFENCE_ERROR, statusCode, geofenceRequestIds);
		mLocationClient.disconnect();
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
		sendResult(statusCode == LocationStatusCodes.SUCCESS ? GeofenceUtils.ACTION_GEOFENCES_REMOVED
				: GeofenceUtils.ACTION_GEOFENCE_ERROR, statusCode, null);
		mLocationClient.disconnect();
	}

	private void sendResult(String action, int statusCode, String[] geofenceRequestIds) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
		if (statusCode != LocationStatusCodes.SUCCESS)
			broadcastIntent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, LocationServiceErrorMessages.getErrorString(mContext, statusCode));
		broadcastIntent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS_CODE, statusCode);
		if (geofenceRequestIds != null)
			broadcastIntent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_ID, TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER, geofenceRequestIds));
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
	}
}
