// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker): a hit is
// logged with the tracking id and the screen name set on the tracker; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new TreeMap<String, String>(hit);
		if (screenName != null) {
			params.put("screen", screenName);
		}
		Log.i("GoogleAnalytics", trackingId + " " + params);
	}
}
