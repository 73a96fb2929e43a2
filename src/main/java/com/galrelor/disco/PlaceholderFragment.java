/*
 * Shows the stored panel settings when the page's view is created and writes the edited page back
 * to Config when onBackPressed is called. onBackPressed is a plain public method, not a Fragment
 * callback, so the owning activity must call it, and only after onCreateView has run, because it
 * reads the view fields set there. Each method opens its own Config, so the page always starts
 * from what was last stored.
 */
package com.galrelor.disco;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.galrelor.disco.misc.Config;

/**
 * Setup page: grid size, player behavior, control buttons position and music panel folder, filled
 * from Config and saved on back.
 */
public class PlaceholderFragment extends Fragment {

	/**
	 * These are set only in onCreateView and stay null before it.
	 */
	private EditText cols;
	private EditText rows;
	private RadioGroup behavior;
	private RadioGroup position;
	private EditText folder;

	public PlaceholderFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		View view = inflater.inflate(R.layout.fragment_panel_setup, container, false);
		cols = (EditText) view.findViewById(R.id.edit_cols);
		rows = (EditText) view.findViewById(R.id.edit_rows);
		behavior = (RadioGroup) view.findViewById(R.id.radio_behavior);
		position = (RadioGroup) view.findViewById(R.id.radio_position);
		folder = (EditText) view.findViewById(R.id.edit_folder);

		Config config = new Config(getActivity());
		cols.setText(String.valueOf(config.getNumCols()));
		rows.setText(String.valueOf(config.getNumRows()));
		switch (config.getPlayerBehavior()) {
			case Config.PLAYER_BEHAVIOR_VERTICAL:
				behavior.check(R.id.radio_vertical);
				break;
			case Config.PLAYER_BEHAVIOR_HORIZONTAL:
				behavior.check(R.id.radio_horizontal);
				break;
			// Any stored behavior other than vertical or horizontal shows as automatic, the value
			// onBackPressed writes back for any other checked button.
			default:
				behavior.check(R.id.radio_automatic);
		}
		position.check(config.getControlButtonsPosition() == Config.CONTROL_BUTTONS_POSITION_IZQUIERDA
				? R.id.radio_izquierda : R.id.radio_inferior);
		folder.setText(config.getMusicPanelFolder());
		return view;
	}

	/**
	 * Saves the page. An empty or zero number keeps the stored value, and an empty folder goes back
	 * to the default folder.
	 */
	public void onBackPressed() {
		Config config = new Config(getActivity());
		config.setNumCols(readNumber(cols, config.getNumCols()));
		config.setNumRows(readNumber(rows, config.getNumRows()));
		switch (behavior.getCheckedRadioButtonId()) {
			case R.id.radio_vertical:
				config.setPlayerBehavior(Config.PLAYER_BEHAVIOR_VERTICAL);
				break;
			case R.id.radio_horizontal:
				config.setPlayerBehavior(Config.PLAYER_BEHAVIOR_HORIZONTAL);
				break;
			default:
				config.setPlayerBehavior(Config.PLAYER_BEHAVIOR_AUTOMATIC);
		}
		config.setControlButtonsPosition(position.getCheckedRadioButtonId() == R.id.radio_izquierda
				? Config.CONTROL_BUTTONS_POSITION_IZQUIERDA : Config.CONTROL_BUTTONS_POSITION_INFERIOR);
		// Trimmed, so a folder of only spaces counts as empty and restores the default.
		String path = folder.getText().toString().trim();
		if (path.isEmpty()) {
			config.setDefaultMusicPanelFolder();
		} else {
			config.setMusicPanelFolder(path);
		}
	}

	/**
	 * The value is kept only when it is above zero: "12" gives 12, while "", "0" and "-3" all give
	 * stored. Text that is not an int, such as "abc", makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private int readNumber(EditText field, int stored) {
		String text = field.getText().toString().trim();
		int value = text.isEmpty() ? 0 : Integer.parseInt(text);
		return value > 0 ? value : stored;
	}
}
