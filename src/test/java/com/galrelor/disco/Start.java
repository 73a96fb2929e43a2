/*
 * Copies any given samples into the configured panel folder, resolves this app's launcher activity
 * and builds it. It then advances the main looper five seconds and, if that activity started
 * another, builds that one from the started intent. It follows only one hop. It then walks the
 * window's view tree and prints the screen's class, its pad labels, the enabled pad labels and the
 * text of every other text view.
 */
package com.galrelor.disco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelor.disco.UI.SoundButton;
import com.galrelor.disco.misc.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, with Robolectric as the host: it starts the manifest's launcher activity as
 * Android does, lets the splash's timers run out, and prints the screen then showing. Files in the
 * folder given by -Dsamples are first put in the player's sound folder, as a user puts them on the
 * device. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without -Dsamples nothing is copied. Files.copy throws FileAlreadyExistsException if a
		// sample of the same name is already in the folder.
		String samples = System.getProperty("samples");
		if (samples != null) {
			// Builds the player's sound folder from the configured panel folder and the app's two
			// default path strings.
			File sounds = new File(new Config(app).getMusicPanelFolder() + File.separator
					+ app.getString(R.string.default_music_path) + File.separator
					+ app.getString(R.string.default_sound_files_path));
			sounds.mkdirs();
			for (File sample : new File(samples).listFiles()) {
				Files.copy(sample.toPath(), new File(sounds, sample.getName()).toPath());
			}
		}
		// setPackage limits resolution to this app's own launcher entry.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		Activity showing = launch(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name, intent);
		// Five seconds covers the splash delay, so the splash has started the player by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(showing).getNextStartedActivity();
		// If nothing was started, the first activity is what gets printed.
		if (next != null) {
			showing = launch(next.getComponent().getClassName(), next);
		}
		System.out.println("Showing: " + showing.getClass().getSimpleName());
		List<String> pads = new ArrayList<>();
		List<String> enabled = new ArrayList<>();
		List<String> controls = new ArrayList<>();
		collect(showing.getWindow().getDecorView(), pads, enabled, controls);
		System.out.println("Pads: " + pads.size() + ", enabled: " + enabled.size() + " " + enabled);
		System.out.println("Controls: " + controls);
	}

	private static Activity launch(String className, Intent intent) throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the named class is not an Activity.
		return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
	}

	private static void collect(View view, List<String> pads, List<String> enabled, List<String> controls) {
		// SoundButton is tested before TextView, so a pad lands only in pads and enabled.
		if (view instanceof SoundButton) {
			pads.add(((SoundButton) view).getText().toString());
			if (view.isEnabled()) {
				enabled.add(((SoundButton) view).getText().toString());
			}
		} else if (view instanceof TextView) {
			// Any other TextView, buttons included, counts as a control.
			controls.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			// The walk is depth first, so each list keeps the order of the view tree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), pads, enabled, controls);
			}
		}
	}
}
