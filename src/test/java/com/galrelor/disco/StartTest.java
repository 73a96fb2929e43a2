/*
 * Checks the splash timings and the application's tracker under Robolectric. With frames paused,
 * only runFor moves time, so each test can check the moments just before and after a deadline. The
 * splash opens Player between 2.4 and 2.6 seconds. The exit splash finishes between 1.9 and 2.1
 * seconds and starts nothing.
 */
package com.galrelor.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The splash animations' frames move the clock only when the test does.
	 */
	@Before
	public void pauseFrames() {
		// Frame callbacks then run only as the test advances the clock.
		ShadowChoreographer.setPaused(true);
	}

	private static void runFor(long millis) {
		// Advances the main looper's clock and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void splashOpensThePlayerAfterItsDelayWhenTheAdFailsToLoad() {
		SplashScr splash = Robolectric.buildActivity(SplashScr.class).setup().get();
		runFor(2400);
		// Nothing has been started yet at 2.4 seconds.
		assertNull(shadowOf(splash).getNextStartedActivity());

		runFor(200);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Player.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void goodbyeSplashFinishesAfterTwoSecondsWithoutThePlayer() {
		Intent exit = new Intent(RuntimeEnvironment.getApplication(), SplashScr.class).putExtra("exit", true);
		SplashScr splash = Robolectric.buildActivity(SplashScr.class, exit).setup().get();
		runFor(1900);
		assertFalse(splash.isFinishing());

		runFor(200);
		assertTrue(splash.isFinishing());
		// The exit splash starts no activity.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void applicationKeepsOneTracker() {
		AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
		Tracker tracker = app.getDefaultTracker();
		assertNotNull(tracker);
		// Repeated calls return the same tracker instance.
		assertSame(tracker, app.getDefaultTracker());
	}
}
