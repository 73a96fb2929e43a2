/*
 * Keeps the app's settings in a private SharedPreferences file. Each getter falls back to a
 * default, and each setter commits one key at once. The preferences are fetched again on every
 * call rather than cached. AudioControl.Init reads getMusicPanelFolder as the root for its sound
 * and recording paths.
 */
package com.galrelor.disco.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Application Settings
 */
public class Config {
	
	/**
	 * Changing this name makes the getters read a different file, so earlier settings no longer
	 * show.
	 */
	private final String SHARED_PREFS_FILE = "MusicPanelPrefs";

	//Settings keys
	private final String KEY_NUM_COLS                    = "NumCols";
	private final String KEY_NUM_ROWS                    = "NumRows";
    private final String KEY_PLAYER_BEHAVIOR             = "PlayerBehavior";
    private final String KEY_CONTROL_BUTTONS_POSITION    = "ControlButtonsPosition";
    private final String KEY_MUSICPANEL_FOLDER           = "MusicPanelFolder";

	//Default values
	private final int DEF_NUM_COLS                  = 4;
	private final int DEF_NUM_ROWS                  = 4;
	/**
	 * Refers to the public constants below: the player behavior defaults to automatic and the
	 * control buttons to the inferior position.
	 */
	private final int DEF_PLAYER_BEHAVIOR           = PLAYER_BEHAVIOR_AUTOMATIC;
	private final int DEF_CONTROL_BUTTONS_POSITION  = CONTROL_BUTTONS_POSITION_INFERIOR;

    /**
     * Values stored under KEY_PLAYER_BEHAVIOR; the getter returns whatever int was stored, without
     * a range check.
     */
    public static final int PLAYER_BEHAVIOR_AUTOMATIC  = 1;
    public static final int PLAYER_BEHAVIOR_VERTICAL   = 2;
    public static final int PLAYER_BEHAVIOR_HORIZONTAL = 3;

    /**
     * Values stored under KEY_CONTROL_BUTTONS_POSITION.
     */
    public static final int CONTROL_BUTTONS_POSITION_INFERIOR  = 1;
    public static final int CONTROL_BUTTONS_POSITION_IZQUIERDA = 2;

	private Context mContext;


	public Config (Context context) {
		mContext = context;
	}

	/**
	 * Private shared preferences holding the settings
	 */
	private SharedPreferences getSettings() { return mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	}

	public int getNumCols(){ return getSettings().getInt(KEY_NUM_COLS, DEF_NUM_COLS);  }

	public void setNumCols(int cols){
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(KEY_NUM_COLS, cols);
		// commit writes to storage synchronously on the calling thread; the other setters do the
		// same.
		edit.commit();
	}

	public int getNumRows(){ return getSettings().getInt(KEY_NUM_ROWS, DEF_NUM_ROWS); }

	public void setNumRows(int rows){
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(KEY_NUM_ROWS, rows);
		edit.commit();
	}

	public int getPlayerBehavior(){ return getSettings().getInt(KEY_PLAYER_BEHAVIOR, DEF_PLAYER_BEHAVIOR); }

	public void setPlayerBehavior(int playerBehavior){
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(KEY_PLAYER_BEHAVIOR, playerBehavior);
		edit.commit();
	}

    public int getControlButtonsPosition(){ return getSettings().getInt(KEY_CONTROL_BUTTONS_POSITION, DEF_CONTROL_BUTTONS_POSITION); }

    public void setControlButtonsPosition(int controlButtonsPosition){
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putInt(KEY_CONTROL_BUTTONS_POSITION, controlButtonsPosition);
        edit.commit();
    }

    /**
     * The app's internal files folder, returned when no folder has been stored.
     */
    public String getDefaultMusicPanelFolder() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Stores the default path under the key, replacing any folder chosen before.
     */
    public void setDefaultMusicPanelFolder() { setMusicPanelFolder(getDefaultMusicPanelFolder());  }

    /**
     * A stored path is returned as it is, without checking that it still exists.
     */
    public String getMusicPanelFolder() { return getSettings().getString(KEY_MUSICPANEL_FOLDER, getDefaultMusicPanelFolder());  }

    public void setMusicPanelFolder(String musicPanelFolder){
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putString(KEY_MUSICPANEL_FOLDER, musicPanelFolder);
        edit.commit();
    }


}
