/*
 * Hosts a PlaceholderFragment in R.id.container and an interstitial ad. onCreate adds the fragment
 * on first creation or looks up the restored one, then starts loading an ad. Back starts a new ad
 * load, shows an ad only if one is already loaded, runs the activity's own back handling and then
 * forwards to the fragment.
 */
package com.galrelor.disco;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PanelSetup extends ActionBarActivity {

	private PlaceholderFragment fragmentPageSetup;

	/**
	 * The fragment is made with the activity and then replaced by the restored instance when the
	 * activity is recreated.
	 */
	public PanelSetup() {
		this.fragmentPageSetup = new PlaceholderFragment();
	}

	private InterstitialAd interstitialAd;
	private static final String MY_FULL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("panel", "setup");
		setContentView(R.layout.activity_panel_setup);
		// Adds the fragment only on first creation. On recreation the fragment manager restores
		// it, so adding it again would duplicate it, and Back must reach the restored one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragmentPageSetup).commit();
		} else {
			fragmentPageSetup = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(MY_FULL_ID);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("294D17B3EDAA4053C5EE980AA2DE83E8")
				.addTestDevice("691B40AF65B0E0A7C2467D41038259A3")
				.addTestDevice("EC5F7D7A15DD951A0AB3A244AE087060")
				.addTestDevice("B0F2D73213FEE0D7C96CBB8F87E93D65")
				.addTestDevice("076D85651E86AA0CEC3149D5C9AFAA83")
				.addTestDevice("30AF185CB6C942CB7C64D309D75CA4CA").build();
		interstitialAd.loadAd(adRequest);
	}


	/**
	 * Shows the ad only if one has finished loading; otherwise it does nothing.
	 */
	public void showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	public void onBackPressed() {

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("294D17B3EDAA4053C5EE980AA2DE83E8")
				.addTestDevice("691B40AF65B0E0A7C2467D41038259A3")
				.addTestDevice("EC5F7D7A15DD951A0AB3A244AE087060")
				.addTestDevice("B0F2D73213FEE0D7C96CBB8F87E93D65")
				.addTestDevice("076D85651E86AA0CEC3149D5C9AFAA83")
				.addTestDevice("30AF185CB6C942CB7C64D309D75CA4CA").build();
		interstitialAd.loadAd(adRequest);
		// The load begun just above has not completed at this point, so only an ad loaded earlier,
		// such as the one from onCreate, can be shown here.
		showInterstitial();

		super.onBackPressed();
		// The fragment's own back handling runs after the activity's.
		fragmentPageSetup.onBackPressed();
	}

}
