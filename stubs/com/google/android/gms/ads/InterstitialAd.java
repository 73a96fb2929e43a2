/*
 * Unlike the real class, ad unit ID and request are ignored; loads never succeed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad service's interstitial. There is no ad network here: an ad never loads, and
 * each load tells the listener set at that later time that it failed, posted to the main thread.
 */
public class InterstitialAd {

	private static final int ERROR_NO_AD_NETWORK = 2;

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(ERROR_NO_AD_NETWORK);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * Nothing is ever loaded, so there is nothing to show.
	 */
	public void show() {
	}
}
