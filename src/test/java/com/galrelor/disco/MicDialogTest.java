package com.galrelor.disco;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MicDialogTest {

	private static MicDialog openSlotThree() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicDialog.class).putExtra("Voz3Key", "Voz3");
		return Robolectric.buildActivity(MicDialog.class, intent).setup().get();
	}

	@Test
	public void grantingTheRequestStartsRecordingAtOnce() {
		MicDialog dialog = openSlotThree();
		ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
		shadowOf(dialog.getApplication()).grantPermissions(request.requestedPermissions);
		dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertTrue(dialog.findViewById(R.id.button_stop).isEnabled());
	}

	@Test
	public void buttonsFollowRecordAndStop() {
		MicDialog dialog = openSlotThree();
		View record = dialog.findViewById(R.id.button_record);
		View stop = dialog.findViewById(R.id.button_stop);
		View play = dialog.findViewById(R.id.button_play);
		View close = dialog.findViewById(R.id.button_close);
		assertFalse(stop.isEnabled() || play.isEnabled() || close.isEnabled());

		record.performClick();
		assertFalse(record.isEnabled());
		assertTrue(stop.isEnabled() && close.isEnabled());
		assertFalse(play.isEnabled());

		stop.performClick();
		assertTrue(record.isEnabled() && play.isEnabled());
		assertFalse(stop.isEnabled());
	}
}
