/*
 * The Application: one shared instance (I) holding the settings, the library and the current
 * colour palette, plus the executors every part uses. IO runs short blocking work (files, network,
 * MediaStore); HEAVY is a thread of its own, because a Spectrum decode holds it for seconds. MAIN
 * posts to the UI thread. lowPowerFlag and visualizerFlag mirror the "low_power" and "visualizer"
 * settings so hot paths (frame loops, the decoder) read them without touching SharedPreferences;
 * a change listener keeps them in step, and it runs before the settings toggles' own callbacks.
 */
package com.garvetec.player;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {

    public static App I;
    public static final ExecutorService IO = Executors.newFixedThreadPool(4);
    public static final ExecutorService HEAVY = Executors.newSingleThreadExecutor();
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static volatile boolean lowPowerFlag;
    public static volatile boolean visualizerFlag = true;

    public Prefs prefs;
    public Library library;
    public volatile Palette palette;
    public boolean lowRam;

    /** Held here because SharedPreferences keeps its listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener flagListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) { readFlags(); }
            };

    @Override public void onCreate() {
        super.onCreate();
        I = this;
        prefs = new Prefs(this);
        lowRam = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
        // Low-power mode is turned on automatically for a low-RAM phone until the user decides.
        if (lowRam && !prefs.contains(Prefs.LOW_POWER)) prefs.setBool(Prefs.LOW_POWER, true);
        readFlags();
        prefs.raw().registerOnSharedPreferenceChangeListener(flagListener);
        library = new Library(this);
        palette = Palette.build(this, null);
        NotificationChannel ch = new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    private void readFlags() {
        lowPowerFlag = prefs.getBool(Prefs.LOW_POWER, false);
        visualizerFlag = prefs.getBool(Prefs.VISUALIZER, true);
    }

    public static boolean lowPower() { return lowPowerFlag; }

    /** Posts r to the UI thread. */
    public static void ui(Runnable r) { MAIN.post(r); }
}
