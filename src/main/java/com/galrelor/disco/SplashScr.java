/*
 * Splash screen that plays two entry animations and then takes one of two paths. If the "exit"
 * extra is true, it finishes after 2 seconds. Otherwise it loads an interstitial ad and opens
 * Player, either after the ad is shown and closed, or 2.5 seconds after the load fails. The ad is
 * shown 2.5 seconds after it loads, and Back is ignored throughout.
 */
package com.galrelor.disco;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class SplashScr extends Activity {

	private InterstitialAd interstitialAd;
	private static final String MY_FULL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash2);
		StartAnimations();
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// With "exit" set, the splash closes after 2000 ms without loading an ad or opening
			// Player.
			if (extras.getBoolean("exit")) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);

			} else {
				openAd();
			}

		} else {
			openAd();
		}
		Log.d("splash", "create");
	}

	public void openAd() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("294D17B3EDAA4053C5EE980AA2DE83E8")
				.addTestDevice("691B40AF65B0E0A7C2467D41038259A3")
				.addTestDevice("EC5F7D7A15DD951A0AB3A244AE087060")
				.addTestDevice("B0F2D73213FEE0D7C96CBB8F87E93D65")
				.addTestDevice("076D85651E86AA0CEC3149D5C9AFAA83")
				.addTestDevice("30AF185CB6C942CB7C64D309D75CA4CA").build();

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(MY_FULL_ID);
		interstitialAd.loadAd(adRequest);

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				startDrumActivity();
			}

			@Override
			public void onAdClosed() {
				Log.d("splash", "ad close");
				Intent drumIntent = new Intent(SplashScr.this, Player.class);
				startActivity(drumIntent);
				finish();
			}

			@Override
			public void onAdLoaded() {

				// The ad is shown 2500 ms after loading; if it is somehow not loaded, Player opens
				// after the delay instead.
				if (interstitialAd.isLoaded()) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							interstitialAd.show();
						}
					}, 2500);

				} else {
					startDrumActivity();
				}
			}
		});
	}

	/**
	 * Opens Player after 2500 ms and finishes the splash.
	 */
	private void startDrumActivity() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent drumIntent = new Intent(getApplicationContext(),
						Player.class);
				startActivity(drumIntent);
				finish();
			}
		}, 2500);
	}

	/**
	 * Fades the layout in and moves the logo; reset and clearAnimation make each animation start
	 * from its beginning.
	 */
	private void StartAnimations() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
		anim.reset();
		LinearLayout l = (LinearLayout) findViewById(R.id.lin_lay);
		l.clearAnimation();
		l.startAnimation(anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.translate);
		anim.reset();
		ImageView iv = (ImageView) findViewById(R.id.logo);
		iv.clearAnimation();
		iv.startAnimation(anim);
		Log.d("splash", "play anim");
	}
	/**
	 * Back is ignored, so the splash leaves only through the timers and ad callbacks.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

}
