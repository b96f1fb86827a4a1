package com.garlarex.hm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for connectivity changes and tells the registered handlers; each
 * message carries the new State in msg.obj.
 */
public class NetworkConnectivityListener {
	private static final String TAG = "NetworkConnectivityListener";

	public enum State {
		UNKNOWN, CONNECTED, NOT_CONNECTED
	}

	private Context mContext;
	private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private State mState = State.UNKNOWN;
	private boolean mListening;
	private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || !mListening) {
				return;
			}
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			mState = noConnectivity ? State.NOT_CONNECTED : State.CONNECTED;
			Log.d(TAG, "onReceive(): state=" + mState);

			for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
				Message message = Message.obtain(entry.getKey(), entry.getValue(), mState);
				entry.getKey().sendMessage(message);
			}
		}
	}

	/** Starts listening; calling it again while listening does nothing. */
	public synchronized void startListening(Context context) {
		if (!mListening) {
			mContext = context;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mReceiver, filter);
			mListening = true;
		}
	}

	/** Stops listening; does nothing when not listening. */
	public synchronized void stopListening() {
		if (mListening) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mListening = false;
		}
	}

	public void registerHandler(Handler target, int what) {
		mHandlers.put(target, what);
	}
}
