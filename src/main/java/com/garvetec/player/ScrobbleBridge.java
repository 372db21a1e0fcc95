/*
 * Tells two scrobbler apps about playback changes by sending each package its own explicit
 * broadcast, and reports which scrobbler apps are installed. send() checks the song and the
 * SCROBBLER_APPS setting (on by default), then builds one intent per receiver using that
 * receiver's own extra names. Each broadcast sits in its own try block, so a failure for one still
 * lets the other go out. The int state constants go directly into the first receiver's "state"
 * extra and are folded into a playing/not-playing boolean for the second.
 */
package com.garvetec.player;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the play state to installed scrobbler apps through their explicit interop intents.
 */
public final class ScrobbleBridge {

    // Simple Last.fm Scrobbler receiver
    public static final String SLS_ACTION = "com.adam.aslfms.notify.playstatechanged";
    public static final String SLS_PKG = "com.adam.aslfms";
    // Scrobble Droid receiver
    public static final String SD_ACTION = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS";
    public static final String SD_PKG = "net.jjc1138.android.scrobbler";

    /**
     * These values are sent unchanged in the "state" extra, so their numbers must stay fixed.
     */
    public static final int START = 0;
    public static final int RESUME = 1;
    public static final int PAUSE = 2;
    public static final int COMPLETE = 3;

    private ScrobbleBridge() {
    }

    public static boolean enabled() {
        return App.I.prefs.getBool(Prefs.SCROBBLER_APPS, true);
    }

    public static void send(Context c, Song s, int state) {
        if (s == null || !enabled()) return;
        // skip streams that carry no artist metadata
        if (s.isStream() && s.displayArtist().length() == 0) return;
        try {
            Intent i = new Intent(SLS_ACTION);
            i.setPackage(SLS_PKG);
            i.putExtra("state", state);
            i.putExtra("app-name", "Mulberry");
            i.putExtra("app-package", c.getPackageName());
            i.putExtra("artist", s.displayArtist());
            i.putExtra("album", s.album == null ? "" : s.album);
            i.putExtra("track", s.displayTitle());
            // Duration is held in milliseconds and sent in whole seconds with a floor of 1, so 500
            // ms gives 0 and is raised to 1.
            i.putExtra("duration", (int) Math.max(1, s.duration / 1000));
            // Only positive track numbers are sent, and the modulo drops the thousands, so 2005
            // becomes 5.
            if (s.track > 0) i.putExtra("track-number", s.track % 1000);
            c.sendBroadcast(i);
        } catch (Throwable ignored) {
        }
        try {
            Intent i = new Intent(SD_ACTION);
            i.setPackage(SD_PKG);
            i.putExtra("playing", state == START || state == RESUME);
            i.putExtra("artist", s.displayArtist());
            i.putExtra("track", s.displayTitle());
            i.putExtra("album", s.album == null ? "" : s.album);
            i.putExtra("secs", (int) Math.max(1, s.duration / 1000));
            c.sendBroadcast(i);
        } catch (Throwable ignored) {
        }
    }

    public static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Comma-joined list of scrobbler apps installed on the device ("none found" if none).
     */
    public static String detected(Context c) {
        StringBuilder b = new StringBuilder();
        if (installed(c, "com.arn.scrobble")) b.append("Pano Scrobbler");
        if (installed(c, SLS_PKG)) {
            if (b.length() > 0) b.append(", ");
            b.append("Simple Last.fm Scrobbler");
        }
        if (installed(c, SD_PKG)) {
            if (b.length() > 0) b.append(", ");
            b.append("Scrobble Droid");
        }
        return b.length() == 0 ? "none found" : b.toString();
    }
}
