/*
 * Unlike the Mobile Ads AdListener, this has no onAdOpened or onAdClicked callbacks.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (no ad network here): the callbacks the app overrides.
 */
public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}
}
