/*
 * Drives the PanelSetup activity under Robolectric and reads the saved settings back through a new
 * Config, since settings persist across Config instances. The tests check that back saves every
 * field and finishes, that a recreated activity still saves, and that an empty or zero number and
 * an empty folder fall back.
 */
package com.galrelor.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galrelor.disco.misc.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private static EditText field(PanelSetup setup, int id) {
		return (EditText) setup.findViewById(id);
	}

	@Test
	public void backSavesThePage() {
		// setup takes the activity to resumed. performClick on a radio button checks it.
		PanelSetup setup = Robolectric.buildActivity(PanelSetup.class).setup().get();
		field(setup, R.id.edit_cols).setText("3");
		field(setup, R.id.edit_rows).setText("5");
		setup.findViewById(R.id.radio_vertical).performClick();
		setup.findViewById(R.id.radio_izquierda).performClick();
		field(setup, R.id.edit_folder).setText("/sdcard/beats");
		setup.onBackPressed();

		Config config = new Config(setup);
		assertEquals(3, config.getNumCols());
		assertEquals(5, config.getNumRows());
		assertEquals(Config.PLAYER_BEHAVIOR_VERTICAL, config.getPlayerBehavior());
		assertEquals(Config.CONTROL_BUTTONS_POSITION_IZQUIERDA, config.getControlButtonsPosition());
		assertEquals("/sdcard/beats", config.getMusicPanelFolder());
		// Back both saves and finishes the activity.
		assertTrue(setup.isFinishing());
	}

	@Test
	public void backAfterRecreationSavesTheRestoredPage() {
		// recreate replaces the activity, so this field lookup and the save both use the new
		// instance.
		PanelSetup setup = Robolectric.buildActivity(PanelSetup.class).setup().recreate().get();
		field(setup, R.id.edit_cols).setText("7");
		setup.onBackPressed();
		assertEquals(7, new Config(setup).getNumCols());
	}

	@Test
	public void emptyOrZeroNumberKeepsTheStoredValueAndEmptyFolderGivesTheDefault() {
		// Values are stored before the page opens, so the page shows them, for example "5" for
		// cols.
		Config config = new Config(RuntimeEnvironment.getApplication());
		config.setNumCols(5);
		config.setNumRows(6);
		config.setMusicPanelFolder("/sdcard/beats");
		PanelSetup setup = Robolectric.buildActivity(PanelSetup.class).setup().get();
		assertEquals("5", field(setup, R.id.edit_cols).getText().toString());
		// An empty cols and a zero rows both keep 5 and 6. An empty folder restores the default.
		field(setup, R.id.edit_cols).setText("");
		field(setup, R.id.edit_rows).setText("0");
		field(setup, R.id.edit_folder).setText("");
		setup.onBackPressed();

		assertEquals(5, config.getNumCols());
		assertEquals(6, config.getNumRows());
		assertEquals(config.getDefaultMusicPanelFolder(), config.getMusicPanelFolder());
	}
}
