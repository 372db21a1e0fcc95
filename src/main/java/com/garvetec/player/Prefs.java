/*
 * Stores and reads app settings in one private SharedPreferences file named "mulberry", keyed by
 * the string constants declared below. Each typed getter returns the caller's default when the key
 * is absent. Each setter opens an editor, writes one value and saves it with apply(), so a read
 * right after a write in the same process already sees the new value while the disk write finishes
 * in the background.
 */
package com.garvetec.player;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over SharedPreferences with typed getters and centralised keys.
 */
public class Prefs {

    // playback
    public static final String RESUME = "resume";
    /**
     * Keys are plain strings shared with any code reading raw(), so changing a constant's value
     * orphans settings already saved under the old key.
     */
    public static final String SHUFFLE = "shuffle";
    public static final String REPEAT = "repeat";
    public static final String GAPLESS = "gapless";
    public static final String CROSSFADE = "crossfade";
    public static final String PAUSE_ON_DETACH = "pause_detach";
    public static final String RESUME_ON_CONNECT = "resume_connect";
    public static final String MIN_DURATION = "min_duration";

    // effects
    public static final String LOW_POWER = "low_power";
    public static final String FADE_PAUSE = "fade_pause";
    public static final String BASS_SHAPE = "bass_shape";
    public static final String VISUALIZER = "visualizer";
    public static final String WIDGET_ANIM = "widget_anim";

    // theme
    public static final String THEME_MODE = "theme_mode";
    public static final String COLOR_SOURCE = "color_source";
    public static final String CUSTOM_COLOR = "custom_color";

    // lyrics
    public static final String LYRICS_SOURCE = "lyrics_source";
    public static final String ONLINE_LYRICS = "online_lyrics";
    public static final String LYRICS_PLAIN = "lyrics_plain";
    public static final String ONLINE_COVERS = "online_covers";

    // scrobbling
    public static final String SCROBBLER_APPS = "scrobbler_apps";
    public static final String LFM_ENABLED = "lfm_enabled";
    public static final String LFM_SESSION = "lfm_session";
    public static final String LFM_USER = "lfm_user";

    // misc ui state
    public static final String LIB_TAB = "lib_tab";

    /**
     * Android hands back the same object for the same file name within a process, so every Prefs
     * instance sees the same state.
     */
    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getSharedPreferences("mulberry", Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Reading a key that was stored under a different type throws ClassCastException instead of
     * returning def.
     */
    public boolean getBool(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void setBool(String key, boolean val) {
        sp.edit().putBoolean(key, val).apply();
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void setInt(String key, int val) {
        sp.edit().putInt(key, val).apply();
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public void setLong(String key, long val) {
        sp.edit().putLong(key, val).apply();
    }

    public String getStr(String key, String def) {
        return sp.getString(key, def);
    }

    public void setStr(String key, String val) {
        // Passing null as val removes the key, so a later getStr returns its default.
        sp.edit().putString(key, val).apply();
    }

    /**
     * Exposes the underlying preferences for operations the typed helpers lack, such as change
     * listeners or several edits in one commit.
     */
    public SharedPreferences raw() {
        return sp;
    }
}
