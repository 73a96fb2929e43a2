/*
 * Runs MicDialog for a voice slot under Robolectric and checks five things: a permission grant
 * starts recording, the buttons follow record and stop, a take whose prepare fails can be retried,
 * a clip that cannot be played keeps the dialog open, and leaving while recording releases the
 * recorder. ShadowRecorder replaces MediaRecorder's shadow for every test here. Its static flag is
 * set by a test before a click and cleared by the first prepare that reads it.
 */
package com.galrelor.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Registers ShadowRecorder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicDialogTest.ShadowRecorder.class)
public class MicDialogTest {

	/**
	 * A recorder whose prepare can fail once, as a device's does when it cannot open the file.
	 */
	@Implements(MediaRecorder.class)
	public static class ShadowRecorder extends ShadowMediaRecorder {
		/**
		 * It is static, so a value left set would carry into the next test run in the same JVM.
		 * prepare clears it on first use.
		 */
		static boolean failPrepare;

		@Implementation
		@Override
		protected void prepare() {
			if (failPrepare) {
				failPrepare = false;
				// The overriding prepare declares no checked exception, so the generic helper
				// throws the IOException unchecked. MicDialog then gets from MediaRecorder.prepare
				// the checked IOException it declares, as on a device.
				ShadowRecorder.<RuntimeException>fail(new IOException("cannot open file"));
			}
			super.prepare();
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void fail(Throwable e) throws T {
			// The cast is erased at runtime and never fails, so e is thrown as it is.
			throw (T) e;
		}
	}

	/**
	 * Sends the same extra Player sends for slot 3. setup() takes the dialog through create, start
	 * and resume.
	 */
	private static MicDialog openSlotThree() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicDialog.class).putExtra("Voz3Key", "Voz3");
		return Robolectric.buildActivity(MicDialog.class, intent).setup().get();
	}

	@Test
	public void grantingTheRequestStartsRecordingAtOnce() {
		MicDialog dialog = openSlotThree();
		// The dialog's own permission request is read back, granted in the shadow application so
		// later checks pass, and answered by calling the handler directly.
		ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
		shadowOf(dialog.getApplication()).grantPermissions(request.requestedPermissions);
		dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// An enabled stop shows that recording began right after the grant.
		assertTrue(dialog.findViewById(R.id.button_stop).isEnabled());
	}

	@Test
	public void buttonsFollowRecordAndStop() {
		MicDialog dialog = openSlotThree();
		View record = dialog.findViewById(R.id.button_record);
		View stop = dialog.findViewById(R.id.button_stop);
		View play = dialog.findViewById(R.id.button_play);
		View close = dialog.findViewById(R.id.button_close);
		// Before any take only record is usable.
		assertFalse(stop.isEnabled() || play.isEnabled() || close.isEnabled());

		record.performClick();
		assertFalse(record.isEnabled());
		assertTrue(stop.isEnabled() && close.isEnabled());
		assertFalse(play.isEnabled());

		stop.performClick();
		assertTrue(record.isEnabled() && play.isEnabled());
		assertFalse(stop.isEnabled());
	}

	@Test
	public void failedTakeLeavesRecordReadyForANewOne() {
		MicDialog dialog = openSlotThree();
		View record = dialog.findViewById(R.id.button_record);
		// The flag is set just before the click, so only this first take fails.
		ShadowRecorder.failPrepare = true;
		record.performClick();
		assertTrue(record.isEnabled());
		// After the failure, record is enabled again and carries no animation.
		assertNull(record.getAnimation());

		record.performClick();
		// The private field is read by name, so renaming mediaRecorder in MicDialog breaks this
		// test.
		MediaRecorder recorder = ReflectionHelpers.getField(dialog, "mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(dialog.currentRecordFilePath, shadowOf(recorder).getOutputPath());
	}

	@Test
	public void takeThatCannotBePlayedLeavesTheDialogOpen() {
		// ASSERT makes any call in a wrong player state fail the test instead of being ignored.
		// The listener applies to every MediaPlayer created afterwards, so it is set before the
		// dialog opens.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		MicDialog dialog = openSlotThree();
		dialog.findViewById(R.id.button_record).performClick();
		dialog.findViewById(R.id.button_stop).performClick();
		// setDataSource on the take's path now throws IOException, as it would for a file that is
		// not a clip.
		ShadowMediaPlayer.addException(DataSource.toDataSource(dialog.currentRecordFilePath), new IOException("not a clip"));
		dialog.findViewById(R.id.button_play).performClick();
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void leavingWhileRecordingFreesTheMicrophone() {
		ActivityController<MicDialog> controller = Robolectric.buildActivity(MicDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), MicDialog.class).putExtra("Voz1Key", "Voz1")).setup();
		controller.get().findViewById(R.id.button_record).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "mediaRecorder");
		// The dialog is closed mid-take through the whole lifecycle, and the recorder must end in
		// the released state.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}
}
