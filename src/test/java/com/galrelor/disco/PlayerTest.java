/*
 * Runs Player under Robolectric, opened as the splash opens it, and checks its behaviour end to
 * end. The tests cover pads enabled by the presence of a sample file, loop plays and stops, the
 * session recorder, mic pass-through and its error toast, back, reload after setup, and voice
 * clips from MicDialog. ShadowPads writes every SoundPool play and stop into a static list. reset
 * clears that list and the singleton's loop flag before each test, because both outlive a test.
 * Sample files are created under the app's files dir, which these tests take to be the default
 * panel folder.
 */
package com.galrelor.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.galrelor.disco.UI.SoundButton;
import com.galrelor.disco.misc.AudioControl;
import com.galrelor.disco.misc.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs ShadowPads for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PlayerTest.ShadowPads.class)
public class PlayerTest {

	/**
	 * Records what the pads ask of the sound pool; a play's stream id is its place in the record.
	 */
	@Implements(SoundPool.class)
	public static class ShadowPads extends ShadowSoundPool {
		/**
		 * play returns the list size, so the first play of a test gets stream id 1. The loop test
		 * expects "stop 1" for that reason.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			calls.add("play loop " + loop);
			return calls.size();
		}

		@Implementation
		protected void stop(int streamId) {
			calls.add("stop " + streamId);
		}
	}

	@Before
	public void reset() {
		ShadowPads.calls.clear();
		// AudioControl is a singleton, so a loop left on by one test would make the next one's
		// plays loop.
		AudioControl.getInstance().setLoopPressed(false);
	}

	/**
	 * Opens the player as the splash does once its delay is over.
	 */
	private static Player openPlayer() {
		// Three seconds is past the splash delay, which StartTest puts between 2.4 and 2.6
		// seconds. The player is built from the intent the splash started, so it gets the same
		// extras.
		SplashScr splash = Robolectric.buildActivity(SplashScr.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return Robolectric.buildActivity(Player.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	private static void sample(File folder, String name) throws IOException {
		// The path is the panel folder plus "Disco music/sounds". A name starting "01" matches pad
		// 1 and one starting "02" matches pad 2, as the tests show.
		File file = new File(folder, "Disco music/sounds/" + name);
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	private static void sample(String name) throws IOException {
		sample(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static List<SoundButton> pads(Player player) {
		List<SoundButton> pads = new ArrayList<>();
		// Walks rows, then pads within each row, so list index equals pad id, row times cols plus
		// col.
		LinearLayout rows = (LinearLayout) player.findViewById(R.id.pads);
		for (int row = 0; row < rows.getChildCount(); row++) {
			LinearLayout line = (LinearLayout) rows.getChildAt(row);
			for (int col = 0; col < line.getChildCount(); col++) {
				pads.add((SoundButton) line.getChildAt(col));
			}
		}
		return pads;
	}

	private static void press(SoundButton pad) {
		// Only a down event is sent, which is enough to play a pad. The arguments are downTime,
		// eventTime, action, x, y and metaState.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static ShadowActivity.IntentForResult click(Player player, int button) {
		player.findViewById(button).performClick();
		// Returns the activity the click started for a result, or null if none.
		return shadowOf(player).getNextStartedActivityForResult();
	}

	@Test
	public void padWithASamplePlaysAndPadWithoutOneStaysDisabled() throws IOException {
		sample("01-kick.wav");
		List<SoundButton> pads = pads(openPlayer());
		// The default settings give 16 pads. Only pad 1 has a sample.
		assertEquals(16, pads.size());
		assertTrue(pads.get(0).isEnabled());
		assertFalse(pads.get(1).isEnabled());

		// The disabled pad 2 is pressed first to show it adds nothing to the calls.
		press(pads.get(1));
		press(pads.get(0));
		assertEquals(List.of("play loop 0"), ShadowPads.calls);
	}

	@Test
	public void loopPressPlaysLoopingAndTheNextPressStopsThatStream() throws IOException {
		sample("01-kick.wav");
		Player player = openPlayer();
		player.findViewById(R.id.button_loop).performClick();
		SoundButton pad = pads(player).get(0);
		press(pad);
		press(pad);
		// The second press stops stream 1, the id the first looping play returned.
		assertEquals(List.of("play loop -1", "stop 1"), ShadowPads.calls);
	}

	@Test
	public void recordRunsTheRecorderToAFileInMyRecords() {
		Player player = openPlayer();
		player.findViewById(R.id.button_rec).performClick();
		// The private field is read by name. The output must be AudioControl.pathRecord inside
		// Disco music/MyRecords.
		MediaRecorder recorder = ReflectionHelpers.getField(AudioControl.getInstance(), "m_MediaRecorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(AudioControl.pathRecord, shadow.getOutputPath());
		assertTrue(AudioControl.pathRecord, new File(AudioControl.pathRecord).getParent().endsWith("Disco music/MyRecords"));

		player.findViewById(R.id.button_rec).performClick();
		// Stopping returns the recorder to its initial state.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadow.getState());
	}

	/**
	 * Also after a session record, which must leave the speaker to the mic.
	 */
	@Test
	public void micPassesTheCaptureToTheSpeakerUntilTurnedOff() throws InterruptedException {
		Player player = openPlayer();
		player.findViewById(R.id.button_rec).performClick();
		player.findViewById(R.id.button_rec).performClick();
		AtomicInteger written = new AtomicInteger();
		// The listener counts bytes written to any AudioTrack. The loop below waits up to 100
		// times 20 ms, about 2 seconds, for the capture thread to write.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);

		player.findViewById(R.id.button_mic).performClick();
		for (int i = 0; i < 100 && written.get() == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(AudioControl.getInstance().getIsCapturing());
		assertTrue(written.get() > 0);
		AudioTrack speaker = ReflectionHelpers.getField(AudioControl.getInstance(), "m_AudioPlayer");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, speaker.getPlayState());

		player.findViewById(R.id.button_mic).performClick();
		assertFalse(AudioControl.getInstance().getIsCapturing());
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void micFailureShowsItsErrorOnTheScreen() throws InterruptedException {
		Player player = openPlayer();
		// The audio is terminated first so captureStart fails on its own thread. Joining that
		// thread and idling the main looper lets the posted toast appear before the check.
		AudioControl.getInstance().Terminate();
		player.findViewById(R.id.button_mic).performClick();
		ReflectionHelpers.<Thread>getField(AudioControl.getInstance(), "captureThread").join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERROR captureStart"));
	}

	@Test
	public void backShowsTheGoodbyeSplashAndFinishes() {
		Player player = openPlayer();
		player.onBackPressed();
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(SplashScr.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("exit", false));
		assertTrue(player.isFinishing());
	}

	@Test
	public void returnFromSetupShowsTheSavedSettings() throws IOException {
		Player player = openPlayer();
		ShadowActivity.IntentForResult setup = click(player, R.id.button_setup);
		assertEquals(PanelSetup.class.getName(), setup.intent.getComponent().getClassName());

		// The folder holds only 02-snare.wav, so pad 1 is disabled and pad 2 enabled. Config is
		// written directly, as the setup page would save it.
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "panel");
		sample(folder, "02-snare.wav");
		Config config = new Config(player);
		config.setNumRows(2);
		config.setNumCols(3);
		config.setPlayerBehavior(Config.PLAYER_BEHAVIOR_HORIZONTAL);
		config.setControlButtonsPosition(Config.CONTROL_BUTTONS_POSITION_IZQUIERDA);
		config.setMusicPanelFolder(folder.getPath());
		// A cancelled result still reloads: 2 rows of 3 give 6 pads, landscape, and controls first
		// in a horizontal root.
		shadowOf(player).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);

		assertEquals(2, ((LinearLayout) player.findViewById(R.id.pads)).getChildCount());
		List<SoundButton> pads = pads(player);
		assertEquals(6, pads.size());
		assertFalse(pads.get(0).isEnabled());
		assertTrue(pads.get(1).isEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		LinearLayout root = (LinearLayout) player.findViewById(R.id.player_root);
		assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
		assertSame(player.findViewById(R.id.controls), root.getChildAt(0));
	}

	@Test
	public void recordedVoiceClipLoadsIntoPadOne() throws IOException {
		Player player = openPlayer();
		ShadowActivity.IntentForResult request = click(player, R.id.button_voz1);
		// The dialog is built from the intent Player sent for voice slot 1.
		MicDialog dialog = Robolectric.buildActivity(MicDialog.class, request.intent).setup().get();
		dialog.findViewById(R.id.button_record).performClick();
		dialog.findViewById(R.id.button_stop).performClick();
		dialog.findViewById(R.id.button_close).performClick();
		Intent result = shadowOf(dialog).getResultIntent();
		String clip = result.getStringExtra("close1Key");
		assertTrue(clip, new File(clip).getParent().endsWith("Disco music/voices"));

		// Robolectric's recorder writes no file: the host's part.
		new File(clip).createNewFile();
		// Delivers the dialog's code and intent to Player's onActivityResult, which loads the clip
		// into pad 1.
		shadowOf(player).receiveResult(request.intent, shadowOf(dialog).getResultCode(), result);
		SoundButton pad = pads(player).get(0);
		assertEquals(clip, pad.getSoundFilePath());
		assertTrue(pad.isEnabled());
	}

	@Test
	public void defaultVoiceLoadsPadTwoOwnSampleAgain() throws IOException {
		Player player = openPlayer();
		// Pad 2 starts disabled, and its sample appears only after opening, so only the reload
		// from the "base2" result can enable it.
		assertFalse(pads(player).get(1).isEnabled());
		sample("02-snare.wav");
		ShadowActivity.IntentForResult request = click(player, R.id.button_voz2);
		MicDialog dialog = Robolectric.buildActivity(MicDialog.class, request.intent).setup().get();
		dialog.findViewById(R.id.button_default).performClick();
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals("base2", result.getStringExtra("returnVoz2"));

		shadowOf(player).receiveResult(request.intent, shadowOf(dialog).getResultCode(), result);
		assertTrue(pads(player).get(1).isEnabled());
	}
}
