/*
 * getInstance returns fresh objects, no singleton.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service (no analytics service here): it makes trackers that send
 * nothing.
 */
public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
