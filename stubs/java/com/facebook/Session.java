// Stand-in for the Facebook SDK's sign-in session (not served): signing in opens the session at once and hands back an access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private final String accessToken = "stand-in-" + UUID.randomUUID();
	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession == null || !activeSession.isOpened()) {
			activeSession = new Session();
			activeSession.state = SessionState.OPENED;
		}
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	/** The sign-in screen's result; this stand-in signs in at once, so there is none to take. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
