// Stand-in for the Google Analytics v2 tracker (not served): sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	Tracker() {
	}

	public void sendView(String screenName) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
