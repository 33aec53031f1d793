package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Analytics tracker: it keeps the values set on it and logs each hit, with those
 * values, under the tag "GAv4" instead of sending it.
 */
public class Tracker {
	private final Map<String, String> values = new TreeMap<String, String>();

	Tracker(String trackingId) {
		set("&tid", trackingId);
	}

	private void set(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void setAppInstallerId(String id) {
		set("&aiid", id);
	}

	public void setClientId(String id) {
		set("&cid", id);
	}

	public void setHostname(String hostname) {
		set("&dh", hostname);
	}

	public void setScreenName(String name) {
		set("&cd", name);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new TreeMap<String, String>(values);
		all.putAll(hit);
		Log.i("GAv4", "hit: " + all);
	}
}
