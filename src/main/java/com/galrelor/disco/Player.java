/*
 * Runs the main pad screen, rebuilding it from Config in loadPanel on creation, after the setup
 * screen returns and after the mic permission is granted. loadPanel sets orientation and control
 * bar placement, restarts the shared AudioControl singleton with one slot per pad, and fills the
 * grid with SoundButtons. The loop, rec and mic handlers pass each toggle's checked state to that
 * singleton. The voice buttons open MicDialog for a result, which reloads pads 1 to 3. onDestroy
 * terminates the audio, so any later use must go through loadPanel again.
 */
package com.galrelor.disco;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.galrelor.disco.UI.SoundButton;
import com.galrelor.disco.misc.AudioControl;
import com.galrelor.disco.misc.Config;

import java.io.IOException;

/**
 * Main screen: the pads and the control buttons (loop, record, mic, voice slots, setup), laid out
 * from Config.
 */
public class Player extends Activity {

	private static final int REQUEST_SETUP = 1;
	private static final int REQUEST_PERMISSION_MIC_STORAGE = 2;

	/**
	 * The singleton outlives this activity, so its loop flag carries over between panel reloads.
	 * pads is indexed by pad id.
	 */
	private AudioControl audioControl;
	private SoundButton[] pads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		audioControl = AudioControl.getInstance();
		loadPanel();
		// Only the mic grant is checked, but storage is requested with it.
		// onRequestPermissionsResult reads grantResults[0], which is the mic because it is listed
		// first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_PERMISSION_MIC_STORAGE);
		}
	}

	/**
	 * Applies the saved settings and builds rows x cols pads, numbered row by row, each loading its
	 * own sample. The audio starts afresh, so record and mic are off.
	 */
	private void loadPanel() {
		Config config = new Config(this);
		switch (config.getPlayerBehavior()) {
			case Config.PLAYER_BEHAVIOR_VERTICAL:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Config.PLAYER_BEHAVIOR_HORIZONTAL:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// With left, the root runs horizontally with the controls as a column before the pads.
		// Otherwise the root runs vertically with the controls as a row after them.
		boolean left = config.getControlButtonsPosition() == Config.CONTROL_BUTTONS_POSITION_IZQUIERDA;
		LinearLayout root = (LinearLayout) findViewById(R.id.player_root);
		LinearLayout controls = (LinearLayout) findViewById(R.id.controls);
		root.setOrientation(left ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		controls.setOrientation(left ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		// The controls are removed first because addView throws IllegalStateException for a view
		// that still has a parent, and re-adding is what moves them to index 0 or 1.
		root.removeView(controls);
		root.addView(controls, left ? 0 : 1);

		int rows = config.getNumRows();
		int cols = config.getNumCols();
		// Terminate comes before Init so a reload releases the previous engine first. Init gets
		// one slot per pad, for example 16 for 4 rows of 4. An IOException is only printed, and
		// the grid is still built.
		audioControl.Terminate();
		try {
			audioControl.Init(this, rows * cols, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		((ToggleButton) findViewById(R.id.button_loop)).setChecked(audioControl.isLoopPressed());
		((ToggleButton) findViewById(R.id.button_rec)).setChecked(false);
		((ToggleButton) findViewById(R.id.button_mic)).setChecked(false);

		LinearLayout padsView = (LinearLayout) findViewById(R.id.pads);
		// Rows from an earlier load are dropped, so a smaller grid leaves no stale pads.
		padsView.removeAllViews();
		pads = new SoundButton[rows * cols];
		for (int row = 0; row < rows; row++) {
			LinearLayout line = new LinearLayout(this);
			// A height of 0 with weight 1 makes all rows share the height equally. The pads below
			// do the same with width inside a row.
			padsView.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			for (int col = 0; col < cols; col++) {
				// Pads are numbered row by row: with 3 columns, row 1 column 2 is id 5 and is
				// labelled "6".
				int id = row * cols + col;
				pads[id] = new SoundButton(this);
				pads[id].setId(id);
				pads[id].setText(String.valueOf(id + 1));
				pads[id].LoadSound();
				pads[id].setEnabled(true);
				line.addView(pads[id], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
		}
	}

	public void onLoopClick(View view) {
		audioControl.setLoopPressed(((ToggleButton) view).isChecked());
	}

	public void onRecClick(View view) {
		if (((ToggleButton) view).isChecked()) {
			audioControl.recordStart();
		} else {
			audioControl.recordStop();
		}
	}

	public void onMicClick(View view) {
		if (((ToggleButton) view).isChecked()) {
			audioControl.captureStart();
		} else {
			audioControl.captureStop();
		}
	}

	/**
	 * The button's tag is the voice slot, 1 to 3.
	 */
	public void onVoiceClick(View view) {
		// The tag is read as a String. A tag of "2" sends the extra key "Voz2Key" with the value
		// "Voz2".
		String slot = (String) view.getTag();
		Intent intent = new Intent(this, MicDialog.class);
		intent.putExtra("Voz" + slot + "Key", "Voz" + slot);
		startActivityForResult(intent, MicDialog.REQUEST_CODE);
	}

	public void onSetupClick(View view) {
		startActivityForResult(new Intent(this, PanelSetup.class), REQUEST_SETUP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Setup triggers a reload whatever its result code, so a cancelled setup still applies
		// what was saved.
		if (requestCode == REQUEST_SETUP) {
			loadPanel();
		} else if (requestCode == MicDialog.REQUEST_CODE && resultCode == RESULT_OK) {
			// Voice slot N is pad N: a recorded clip replaces its sample, and the base marker loads
			// the pad's own sample again.
			for (int slot = 1; slot <= 3 && slot <= pads.length; slot++) {
				// The loop stops at the pad count, so a 1x2 grid handles only slots 1 and 2. A
				// clip under "closeNKey" wins over the "baseN" marker under "returnVozN". The pad
				// is re-enabled even when neither extra is present.
				String clip = data.getStringExtra("close" + slot + "Key");
				if (clip != null) {
					pads[slot - 1].LoadSound(clip);
				} else if (("base" + slot).equals(data.getStringExtra("returnVoz" + slot))) {
					pads[slot - 1].LoadSound();
				}
				pads[slot - 1].setEnabled(true);
			}
		}
	}

	/**
	 * The mic is opened when the audio starts, so a grant starts the audio again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// This reloads only on a mic grant; a denial keeps the current panel.
		if (requestCode == REQUEST_PERMISSION_MIC_STORAGE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadPanel();
		}
	}

	/**
	 * Back shows the goodbye splash.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, SplashScr.class);
		// With the exit extra, the splash finishes on its own without opening the player. finish
		// keeps back from returning to this screen.
		intent.putExtra("exit", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The audio is released before the activity is torn down.
		audioControl.Terminate();
		super.onDestroy();
	}
}
