// Stand-in for Google Play Services' LocationClient (not served): connects at once, keeps geofences in a static registry, answers with status codes, and fires transitions only through deliverTransition() and errors through deliverError().
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationClient implements GooglePlayServicesClient {
	/** Extras of the intents this stand-in sends (what the static readers read). */
	public static final String EXTRA_ERROR_CODE = "gms_error_code";
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";

	private static final String TAG = "LocationClient";
	private static final int MAX_GEOFENCES = 100;
	private static final int MAX_PENDING_INTENTS = 5;

	/** Registered fences by request id (process-wide, like the system service). */
	private static final Map<String, Registered> sRegistry = new LinkedHashMap<String, Registered>();

	private final Context mContext;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private volatile boolean mConnected;

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mCallbacks = connectionCallbacks;
	}

	/** Connects at once; onConnected(null) follows on the main looper. */
	@Override
	public void connect() {
		if (mConnected) {
			return;
		}
		mConnected = true;
		mMain.post(new Runnable() {
			@Override
			public void run() {
				if (mConnected && mCallbacks != null) {
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	/** The newest last known location of the Android LocationManager's providers, or null. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(false)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "No permission for " + provider);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Unknown provider " + provider);
			}
		}
		return best;
	}

	/** Registers the fences (replacing ones with the same id); the result follows on the main looper. */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener) {
		final String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = geofences.get(i).getRequestId();
		}
		int status;
		synchronized (sRegistry) {
			Map<String, Registered> next = new LinkedHashMap<String, Registered>(sRegistry);
			for (Geofence fence : geofences) {
				next.put(fence.getRequestId(), new Registered(fence, pendingIntent));
			}
			Set<PendingIntent> intents = new HashSet<PendingIntent>();
			for (Registered r : next.values()) {
				intents.add(r.pendingIntent);
			}
			if (next.size() > MAX_GEOFENCES) {
				status = LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
			} else if (intents.size() > MAX_PENDING_INTENTS) {
				status = LocationStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS;
			} else {
				sRegistry.clear();
				sRegistry.putAll(next);
				status = LocationStatusCodes.SUCCESS;
			}
		}
		final int result = status;
		if (listener != null) {
			mMain.post(new Runnable() {
				@Override
				public void run() {
					listener.onAddGeofencesResult(result, ids);
				}
			});
		}
	}

	public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
		final String[] ids = geofenceRequestIds.toArray(new String[geofenceRequestIds.size()]);
		synchronized (sRegistry) {
			for (String id : ids) {
				sRegistry.remove(id);
			}
		}
		if (listener != null) {
			mMain.post(new Runnable() {
				@Override
				public void run() {
					listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids);
				}
			});
		}
	}

	public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
		synchronized (sRegistry) {
			for (Iterator<Registered> it = sRegistry.values().iterator(); it.hasNext();) {
				if (it.next().pendingIntent.equals(pendingIntent)) {
					it.remove();
				}
			}
		}
		if (listener != null) {
			mMain.post(new Runnable() {
				@Override
				public void run() {
					listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
				}
			});
		}
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	/** The fences named in the intent (the registered ones where still known); never null. */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> fences = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null) {
			return fences;
		}
		synchronized (sRegistry) {
			for (String id : ids) {
				Registered r = sRegistry.get(id);
				fences.add(r != null ? r.fence : new StandInGeofence(id, 0, 0, 0, 0, Geofence.NEVER_EXPIRE));
			}
		}
		return fences;
	}

	/**
	 * Simulates Location Services reporting a transition (test and start-command helper): for the given
	 * registered request ids that asked for this transition type, sends each fence's PendingIntent once,
	 * filled in with EXTRA_TRANSITION and EXTRA_GEOFENCE_IDS. The PendingIntent must be mutable
	 * (no FLAG_IMMUTABLE) for the fill-in to arrive. Returns the number of intents sent.
	 */
	public static int deliverTransition(Context context, int transition, String... requestIds) {
		Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<PendingIntent, ArrayList<String>>();
		synchronized (sRegistry) {
			for (String id : requestIds) {
				Registered r = sRegistry.get(id);
				if (r == null) {
					Log.w(TAG, "No geofence registered with id " + id);
					continue;
				}
				if (r.fence instanceof StandInGeofence && (((StandInGeofence) r.fence).transitionTypes & transition) == 0) {
					Log.w(TAG, "Geofence " + id + " did not ask for transition " + transition);
					continue;
				}
				ArrayList<String> ids = byIntent.get(r.pendingIntent);
				if (ids == null) {
					ids = new ArrayList<String>();
					byIntent.put(r.pendingIntent, ids);
				}
				ids.add(id);
			}
		}
		int sent = 0;
		for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
			Intent fillIn = new Intent();
			fillIn.putExtra(EXTRA_TRANSITION, transition);
			fillIn.putExtra(EXTRA_GEOFENCE_IDS, entry.getValue().toArray(new String[entry.getValue().size()]));
			try {
				entry.getKey().send(context, 0, fillIn);
				sent++;
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "Geofence PendingIntent was cancelled", e);
			}
		}
		return sent;
	}

	/**
	 * Simulates Location Services reporting an error, e.g. location turned off (test helper): sends each
	 * registered PendingIntent once with EXTRA_ERROR_CODE. GEOFENCE_NOT_AVAILABLE drops all fences, as the
	 * service does. Returns the number of intents sent.
	 */
	public static int deliverError(Context context, int errorCode) {
		Set<PendingIntent> intents = new LinkedHashSet<PendingIntent>();
		synchronized (sRegistry) {
			for (Registered r : sRegistry.values()) {
				intents.add(r.pendingIntent);
			}
			if (errorCode == LocationStatusCodes.GEOFENCE_NOT_AVAILABLE) {
				sRegistry.clear();
			}
		}
		int sent = 0;
		for (PendingIntent pendingIntent : intents) {
			try {
				pendingIntent.send(context, 0, new Intent().putExtra(EXTRA_ERROR_CODE, errorCode));
				sent++;
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "Geofence PendingIntent was cancelled", e);
			}
		}
		return sent;
	}

	private static final class Registered {
		final Geofence fence;
		final PendingIntent pendingIntent;

		Registered(Geofence fence, PendingIntent pendingIntent) {
			this.fence = fence;
			this.pendingIntent = pendingIntent;
		}
	}
}
