package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (no ad network here). Test devices are accepted and
 * unused.
 */
public class AdRequest {

	public static class Builder {

		/**
		 * Ignores the id, whereas the Mobile Ads builder records it to serve that device test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
