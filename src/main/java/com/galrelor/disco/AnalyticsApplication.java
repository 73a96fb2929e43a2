package com.galrelor.disco;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * 
	 * @return tracker
	 */
	public synchronized Tracker getDefaultTracker() {
		// Built lazily on first call. The method is synchronized so that concurrent callers share
		// one tracker rather than each creating their own.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.analytics_tracker);
		}
		return mTracker;
	}
}
