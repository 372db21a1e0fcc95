/*
 * Builds a scrolling settings screen whose rows are bound to stored preferences, grouped into
 * titled cards, and rebuilds the whole list whenever a value changes. refresh() empties the single
 * column and re-adds every section, reading current values from the shared Prefs so each subtitle
 * shows saved state, then restores the previous scroll offset. Rows come from baseRow and are
 * specialised by info, button, choice and toggle. Picker dialogs write a key, run an optional
 * follow-up callback, then call refresh. repaint rebuilds the global palette and either recreates
 * the activity or recolours live views in place, and the cache helpers measure and delete the
 * lyrics and covers directories.
 */
package com.garvetec.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/** The settings page. */
public class SettingsPage extends ScrollView {

    /**
     * Hosting activity, used as the Context for every view and to reach the playback service
     * through svc; svc can be null, so every use here checks it first.
     */
    final MainActivity activity;
    /**
     * Captured once from App.I at construction; every read and write on this page goes through
     * this instance.
     */
    final Prefs prefs = App.I.prefs;
    /**
     * A ScrollView takes a single child, so every header and card goes into this column; refresh
     * empties and refills it.
     */
    final LinearLayout box;

    public SettingsPage(MainActivity a) {
        super(a);
        activity = a;
        setClipToPadding(false);
        box = Ui.col(a);
        // The large bottom padding leaves room below the last card; setBottomPad later replaces
        // only this bottom value.
        box.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 140));
        addView(box);
        // box must already be assigned here because refresh writes into it.
        refresh();
    }

    /**
     * Keeps the current left, top and right padding and replaces only the bottom, in raw pixels
     * rather than dp.
     */
    void setBottomPad(int px) {
        box.setPadding(box.getPaddingLeft(), box.getPaddingTop(), box.getPaddingRight(), px);
    }

    /**
     * Rebuilds every row from scratch, so any change to a pref becomes visible only after this
     * runs again.
     */
    void refresh() {
        // Saved before the views are removed, because emptying the column shrinks the content and
        // the scroll position would otherwise be lost.
        final int y = getScrollY();
        box.removeAllViews();

        TextView h = Ui.title(activity, "Settings");
        h.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 14), 0, Ui.dp(activity, 6));
        box.addView(h);

        // ---- Appearance ----
        section("Appearance");
        LinearLayout ap = card();
        // Read once and used twice: for the row's label and to decide whether the custom colour
        // row is shown.
        String cs = prefs.getStr("color_source", "system");
        // This value/label table is repeated in pickColorSource, so the two must be edited
        // together; from API 31 the "system" value is described as wallpaper colours.
        choice(ap, R.drawable.ic_palette, "Colours",
                label(cs, new String[][]{{"system", Build.VERSION.SDK_INT >= 31 ? "Wallpaper (Material You)" : "Default"},
                        {"album", "From album art"}, {"custom", "Custom colour"}}),
                new Runnable() { public void run() { pickColorSource(); } });
        // Shown only while the source is "custom"; because pick refreshes after saving, switching
        // source adds or removes this row.
        if ("custom".equals(cs)) {
            choice(ap, R.drawable.ic_tune, "Custom colour", "Tap to change",
                    new Runnable() { public void run() { pickCustomColor(); } });
        }
        // After a new theme is saved, repaint runs first and then pick's own refresh, so the page
        // is rebuilt even when the palette keeps its light or dark mode.
        choice(ap, R.drawable.ic_visibility, "Theme",
                label(prefs.getStr("theme_mode", "system"), new String[][]{{"system", "Follow system"}, {"dark", "Dark"}, {"light", "Light"}}),
                new Runnable() { public void run() { pick("Theme", new String[][]{{"system", "Follow system"}, {"dark", "Dark"}, {"light", "Light"}}, "theme_mode", new Runnable() { public void run() { repaint(); } }); } });
        // Both this toggle and the bass shape toggle call updateBassShape after flipping, so the
        // activity re-reads either pref from the same entry point.
        toggle(ap, R.drawable.ic_graphic_eq, "Visualizer", "Spectrum bars around the cover (decoded ahead, no microphone needed)", "visualizer", true,
                new Runnable() { public void run() { activity.updateBassShape(); } });
        toggle(ap, R.drawable.ic_auto_awesome, "Floating bass shape", "A shape at the bottom-left that morphs, spins and pulses with the beat", "bass_shape", false,
                new Runnable() { public void run() { activity.updateBassShape(); } });
        // No follow-up callback is passed, so choosing a rate only stores "widget_anim".
        choice(ap, R.drawable.ic_auto_awesome, "Widget animation",
                label(prefs.getStr("widget_anim", "balanced"), new String[][]{{"smooth", "Smooth — 30 fps, a little more battery"},
                        {"balanced", "Balanced — 15 fps"}, {"saver", "Battery saver — 3 fps"}}),
                new Runnable() { public void run() { pick("Widget animation", new String[][]{{"smooth", "Smooth — 30 fps, a little more battery"},
                        {"balanced", "Balanced — 15 fps"}, {"saver", "Battery saver — 3 fps"}}, "widget_anim", null); } });
        // The subtitle prefix depends on App.I.lowRam, but the stored default used by the switch
        // stays false either way.
        toggle(ap, R.drawable.ic_trending_up, "Low-power mode",
                (App.I.lowRam ? "Turned on automatically for this phone. " : "") +
                        "Fewer animations, no visualizer, 30 fps — for slow phones", "low_power", false,
                new Runnable() { public void run() { activity.updateBassShape(); } });

        // ---- Playback ----
        section("Playback");
        LinearLayout pl = card();
        // Crossfade length in whole seconds, 0 meaning off; for example 1 gives "1 second — …" and
        // 5 gives "5 seconds — …".
        int xf = prefs.getInt("crossfade", 0);
        choice(pl, R.drawable.ic_tune, "Crossfade",
                xf == 0 ? "Off" : xf + " second" + (xf == 1 ? "" : "s") + " — songs blend into each other",
                new Runnable() { public void run() {
                    // Fixed choices; the loop preselects the step equal to xf, and a stored value
                    // outside this list (such as 7) leaves index 0, "Off", highlighted.
                    final int[] steps = {0, 1, 2, 3, 4, 5, 6, 8, 10, 12};
                    String[] labels = new String[steps.length];
                    int at = 0;
                    for (int i = 0; i < steps.length; i++) { labels[i] = steps[i] == 0 ? "Off" : steps[i] + " seconds"; if (steps[i] == xf) at = i; }
                    Ui.show(Ui.dialog(activity).setTitle("Crossfade").setSingleChoiceItems(labels, at, new DialogInterface.OnClickListener() {
                        // Saves, tells the service if it is bound, then refreshes so this subtitle
                        // and the gapless subtitle, which both depend on xf, are redrawn.
                        public void onClick(DialogInterface d, int w) { prefs.setInt("crossfade", steps[w]); d.dismiss(); if (activity.svc != null) activity.svc.playbackSettingsChanged(); refresh(); } }));
                } });
        toggle(pl, R.drawable.ic_graphic_eq, "Fade on play / pause", "A short, smooth volume fade instead of a hard stop", "fade_pause", true, null);
        // Which subtitle appears depends on xf as read at refresh time.
        toggle(pl, R.drawable.ic_queue_music, "Gapless playback", xf > 0 ? "Crossfade is on, so it takes over between songs" :
                "Starts the next song with no silence in between", "gapless", true, new Runnable() { public void run() {
            if (activity.svc != null) activity.svc.playbackSettingsChanged();
        } });
        toggle(pl, R.drawable.ic_history, "Remember position", "Resume the last song where you left off", "resume", true, null);
        toggle(pl, R.drawable.ic_stop_fill, "Pause when headphones disconnect", null, "pause_detach", true, null);
        // Threshold in seconds with a default of 20; 0 means nothing is hidden.
        int md = prefs.getInt("min_duration", 20);
        choice(pl, R.drawable.ic_music_note, "Hide short clips",
                md == 0 ? "Show everything" : "Shorter than " + md + " s",
                new Runnable() { public void run() {
                    AlertDialog.Builder b = Ui.dialog(activity).setTitle("Hide short clips");
                    final String[] opts = {"Show everything", "10 seconds", "20 seconds", "30 seconds", "1 minute"};
                    // Parallel to opts by index, so the tapped position w selects both the label
                    // and the stored number.
                    final int[] vals = {0, 10, 20, 30, 60};
                    // A plain item list marks no current choice; after saving, the library is
                    // refreshed so clips are filtered against the new threshold.
                    Ui.show(b.setItems(opts, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { prefs.setInt("min_duration", vals[w]); App.I.library.refresh(); refresh(); } }));
                } });

        // ---- Lyrics & covers ----
        section("Lyrics & covers");
        LinearLayout lc = card();
        // After a new source is saved, lyrics for the current song are reloaded with false passed
        // to reloadLyrics, but only when the service is bound.
        choice(lc, R.drawable.ic_lyrics, "Lyrics source",
                label(prefs.getStr("lyrics_source", "auto"), new String[][]{{"auto", "Auto — synced first, local last"}, {"lrclib", "LRCLIB"}, {"netease", "NetEase"}, {"local", "Local .lrc / embedded"}}),
                new Runnable() { public void run() { pick("Lyrics source", new String[][]{{"auto", "Auto — synced first, local last"}, {"lrclib", "LRCLIB"}, {"netease", "NetEase"}, {"local", "Local .lrc / embedded"}}, "lyrics_source",
                        new Runnable() { public void run() { if (activity.svc != null) activity.svc.reloadLyrics(false); } }); } });
        toggle(lc, R.drawable.ic_text_snippet, "Plain lyrics", "Show lyrics as text without timing", "lyrics_plain", false, null);
        toggle(lc, R.drawable.ic_cloud_download, "Fetch lyrics online", "LRCLIB and NetEase", "online_lyrics", true, null);
        toggle(lc, R.drawable.ic_image, "Fetch missing covers", "iTunes, Deezer and Last.fm", "online_covers", true, null);
        // The size is computed on every refresh by walking both cache directories; the action
        // deletes both and refreshes so the shown size updates.
        button(lc, R.drawable.ic_delete, "Clear lyrics & cover cache", cacheSize(),
                new Runnable() { public void run() { del(new File(activity.getCacheDir(), "lyrics")); del(new File(activity.getCacheDir(), "covers")); MainActivity.toast("Cache cleared"); refresh(); } });

        // ---- Last.fm ----
        section("Last.fm");
        LinearLayout lf = card();
        // The sign-in state chooses between the two branches; the pending count is read again for
        // each use rather than stored.
        if (LastFm.loggedIn()) {
            info(lf, R.drawable.ic_person, "Signed in as " + prefs.getStr("lfm_user", ""),
                    LastFm.pending() > 0 ? LastFm.pending() + " scrobbles waiting to be sent" : "All scrobbles sent");
            toggle(lf, R.drawable.ic_scrobble, "Scrobble", "Send “now playing” and scrobbles (after half the song or 4 minutes)", "lfm_enabled", true, null);
            // Added only when scrobbles are waiting at refresh time; tapping it does not refresh,
            // so the row stays until the next rebuild.
            if (LastFm.pending() > 0) button(lf, R.drawable.ic_upload, "Send waiting scrobbles now", null,
                    new Runnable() { public void run() { LastFm.flush(); MainActivity.toast("Sending…"); } });
            // Refreshing after logout swaps this card to the signed-out branch.
            button(lf, R.drawable.ic_close, "Sign out", null, new Runnable() { public void run() { LastFm.logout(); refresh(); } });
        } else {
            info(lf, R.drawable.ic_scrobble, "Not signed in", "Sign in to scrobble directly from Mulberry");
            button(lf, R.drawable.ic_person, "Sign in to Last.fm", null, new Runnable() { public void run() { login(); } });
        }
        // The detected list is appended to the subtitle at refresh time.
        toggle(lf, R.drawable.ic_radio, "Tell scrobbler apps",
                "Pano Scrobbler reads the media session automatically; Simple Last.fm Scrobbler and Scrobble Droid get broadcasts. Found: " + ScrobbleBridge.detected(activity),
                "scrobbler_apps", true, null);

        // ---- Permissions ----
        section("Permissions & background");
        LinearLayout ps = card();
        // Permission and battery statuses are computed while the page is built, so they change
        // only when refresh runs again.
        button(ps, R.drawable.ic_library_music, "Music access",
                activity.hasAudioPermission() ? "Allowed" : "Not allowed — tap to allow",
                new Runnable() { public void run() { activity.openAppSettingsOrAsk(); } });
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions get no
        // row; the request uses code 1.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean ok = activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            button(ps, R.drawable.ic_info, "Notifications",
                    ok ? "Allowed (player controls)" : "Off — tap to allow (needed for the player notification)",
                    new Runnable() { public void run() {
                        activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, MainActivity.REQ_PERMS); } });
        }
        PowerManager pm = (PowerManager) activity.getSystemService(MainActivity.POWER_SERVICE);
        // A missing PowerManager is treated as not exempt.
        boolean exempt = pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        button(ps, R.drawable.ic_trending_up, "Background playback",
                exempt ? "Unrestricted — won't be stopped to save battery"
                                : "Battery optimised — tap so long sessions aren't cut off",
                new Runnable() { public void run() { activity.requestBatteryExemption(); } });
        // From API 30 the all-files state comes from isExternalStorageManager; below that the
        // READ_EXTERNAL_STORAGE grant decides.
        button(ps, R.drawable.ic_folder_open, "All files access",
                (Build.VERSION.SDK_INT >= 30
                        ? Environment.isExternalStorageManager()
                        : activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                        ? "Allowed — .lrc files next to songs and tag saving work without prompts"
                        : "Optional — for .lrc files next to songs and saving tags without asking each time",
                new Runnable() { public void run() { activity.requestAllFiles(); } });

        // ---- About ----
        section("About");
        LinearLayout ab = card();
        String ver = "1.0.0";
        // If the package lookup throws, the literal default above is shown.
        try { ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception ignored) { }
        info(ab, R.drawable.ic_info, "Mulberry for Android " + ver, "Coded by Jordan Sample · MIT licence");
        button(ab, R.drawable.ic_link, "Mulberry for desktop", "code.example/mulberry",
                new Runnable() { public void run() {
                    // Any exception from starting the activity, such as having no app that can
                    // open the link, is swallowed.
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/mulberry"))); } catch (Exception ignored) { } } });

        // Posted so it runs after the new rows are laid out; scrolling before that would be
        // clamped against content that is not yet measured.
        post(new Runnable() { public void run() { scrollTo(0, y); } });
    }

    /** Re-style every live view for the new palette, then refresh the page. */
    void repaint() {
        // Remembered before rebuilding so the new palette's mode can be compared with it.
        boolean wasDark = App.I.palette.dark;
        // Album art seeds the palette only when the colour source is "album" and the service is
        // bound and has art; otherwise the seed is null.
        boolean needsArt = activity.svc != null && activity.svc.art() != null && "album".equals(prefs.getStr("color_source", "system"));
        Integer seed = needsArt ? Palette.dominant(activity.svc.art()) : null;
        App.I.palette = Palette.build(activity, seed);
        // When dark/light flips, recreate replaces the activity and the early return skips the
        // in-place recolouring.
        if (wasDark != App.I.palette.dark) {
            activity.recreate();     // dark/light changed, so rebuild the activity
            return;
        }
        // Recolour in place instead of rebuilding.
        Ui.recolor();
        activity.styleNav();
        activity.styleTabs();
        refresh();
        // Home screen widgets are redrawn so they use the new palette too.
        Widgets.updateAll(activity);
        // The service's own UI is refreshed only when it is bound.
        if (activity.svc != null) activity.svc.refreshUi();
    }

    /**
     * After saving, "custom" opens the swatch grid, which repaints on a tap; any other source
     * repaints at once. Cancelling the grid leaves the source as "custom" with the previous
     * custom_color.
     */
    void pickColorSource() {
        pick("Colours", new String[][]{{"system", Build.VERSION.SDK_INT >= 31 ? "Wallpaper (Material You)" : "Default"},
                {"album", "From album art"}, {"custom", "Custom colour"}}, "color_source",
                new Runnable() { public void run() {
                    if ("custom".equals(prefs.getStr("color_source", ""))) pickCustomColor();
                    else repaint();
                } });
    }

    /** Grid of colour swatches; tapping one makes it the custom colour. */
    void pickCustomColor() {
        // Ten swatches, laid out five per row.
        final int[] swatch = {0xFF9A7FD1, 0xFFD16D9E, 0xFFE0675A, 0xFFE3A13B, 0xFF7FB069, 0xFF3FA796,
                0xFF4F8FD8, 0xFF6C6FD9, 0xFF8D6E63, 0xFF78909C};
        LinearLayout grid = Ui.col(activity);
        grid.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 12), Ui.dp(activity, 20), 0);
        // One-element holder so the click listeners, created before the dialog exists, can dismiss
        // it; it stays null until Ui.show returns.
        final AlertDialog[] ref = new AlertDialog[1];
        LinearLayout row = null;
        for (int i = 0; i < swatch.length; i++) {
            // Starts a new centred row at i = 0 and i = 5, giving two rows of five; row is
            // non-null for every later index.
            if (i % 5 == 0) { row = Ui.row(activity); row.setGravity(Gravity.CENTER); grid.addView(row); }
            final int c = swatch[i];
            View dot = new View(activity);
            // A 22 dp corner radius on a 44 dp square draws a circle.
            dot.setBackground(Ui.round(c, Ui.dpf(activity, 22)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44));
            p.setMargins(Ui.dp(activity, 6), Ui.dp(activity, 6), Ui.dp(activity, 6), Ui.dp(activity, 6));
            dot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Stores the colour and also forces the source to "custom", so a tap works even
                // when the grid was opened while another source was active.
                prefs.setInt("custom_color", c);
                prefs.setStr("color_source", "custom");
                if (ref[0] != null) ref[0].dismiss();
                repaint();
            } });
            row.addView(dot, p);
        }
        ref[0] = Ui.show(Ui.dialog(activity).setTitle("Pick a colour").setView(grid)
                .setNegativeButton("Cancel", null));
    }

    /** Last.fm sign-in dialog. */
    void login() {
        LinearLayout body = Ui.col(activity);
        body.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 8), Ui.dp(activity, 22), 0);
        final EditText user = Ui.field(activity, "Username or email", "");
        user.setSingleLine(true);
        final EditText pass = Ui.field(activity, "Password", "");
        pass.setSingleLine(true);
        // The password variation masks the typed characters.
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(user);
        // Empty view used as a fixed 10 dp gap between the two fields.
        body.addView(new View(activity), new LinearLayout.LayoutParams(1, Ui.dp(activity, 10)));
        body.addView(pass);
        TextView note = Ui.text(activity,
                "Your password is only sent to Last.fm to get a session key; Mulberry doesn't store it.",
                12, 12, false);
        note.setPadding(0, Ui.dp(activity, 10), 0, 0);
        body.addView(note);
        Ui.show(Ui.dialog(activity).setTitle("Sign in to Last.fm").setView(body)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    MainActivity.toast("Signing in…");
                    // The username is trimmed but the password is passed exactly as typed.
                    LastFm.login(user.getText().toString().trim(), pass.getText().toString(), new LastFm.Cb() {
                        public void done(String err) {
                            // On success queued scrobbles are flushed; on any outcome the page
                            // refreshes, which switches the card to the signed-in layout when
                            // login worked.
                            if (err == null) { MainActivity.toast("Signed in to Last.fm"); LastFm.flush(); }
                            else MainActivity.toast("Last.fm: " + err);
                            refresh();
                        } });
                } })
                .setNeutralButton("Create account", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Failure to open the sign-up page is ignored.
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.last.fm/join"))); } catch (Exception e) { }
                } })
                .setNegativeButton("Cancel", null));
    }

    /** Pick one of several values (title, [{value,label}], pref key). */
    void pick(String title, final String[][] opts, final String key, final Runnable after) {
        // When the key is unset, the first option's value is treated as current.
        String cur = prefs.getStr(key, opts[0][0]);
        int at = 0; String[] labels = new String[opts.length];
        // Preselects the option whose value matches; an unknown stored value leaves the first
        // option selected.
        for (int i = 0; i < opts.length; i++) { labels[i] = opts[i][1]; if (opts[i][0].equals(cur)) at = i; }
        Ui.show(Ui.dialog(activity).setTitle(title).setSingleChoiceItems(labels, at, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            // Saved before the callback runs, so the callback, such as repaint or reloadLyrics,
            // sees the new value; refresh comes last.
            prefs.setStr(key, opts[w][0]);
            d.dismiss();
            if (after != null) after.run();
            refresh();
        } }));
    }

    /**
     * Maps a stored value to its label; an unknown value falls back to the first label, so
     * label("x", {{"a","A"},{"b","B"}}) gives "A".
     */
    static String label(String v, String[][] opts) {
        for (String[] o : opts) if (o[0].equals(v)) return o[1];
        return opts[0][1];
    }

    /**
     * Headers go straight into box, between cards, not inside a card.
     */
    void section(String t) {
        TextView h = Ui.single(activity, t, 14, 0, true);
        h.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 18), 0, Ui.dp(activity, 8));
        box.addView(h);
    }

    LinearLayout card() {
        final LinearLayout c = Ui.col(activity);
        c.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
        // Registered with Ui.themed so the background is reapplied when the palette is recoloured
        // in place, not only when first drawn.
        Ui.themed(c, new Ui.Paint() { public void apply() { c.setBackground(Ui.round(Ui.c(8), Ui.dpf(activity, 24))); } });
        box.addView(c);
        return c;
    }

    /**
     * Builds an icon, a title and an optional subtitle in a column weighted to take the remaining
     * width; the subtitle is skipped when null or empty. The row is returned so callers can add a
     * click action or a trailing view.
     */
    LinearLayout baseRow(LinearLayout card, int icon, String title, String sub) {
        LinearLayout r = Ui.row(activity);
        r.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
        r.addView(Ui.icon(activity, icon, 12, 22));
        LinearLayout txt = Ui.col(activity);
        txt.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 8), 0);
        txt.addView(Ui.text(activity, title, 15.5f, 11, true));
        if (sub != null && sub.length() > 0) txt.addView(Ui.text(activity, sub, 13, 12, false));
        r.addView(txt, Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(r);
        return r;
    }

    /**
     * A display-only row with no click handler.
     */
    void info(LinearLayout card, int icon, String title, String sub) { baseRow(card, icon, title, sub); }

    /**
     * The whole row becomes the tap target.
     */
    void button(LinearLayout card, int icon, String title, String sub, final Runnable r) {
        LinearLayout row = baseRow(card, icon, title, sub);
        Ui.clickable(row, 20);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { r.run(); } });
    }

    /**
     * Same as button; the separate name marks rows that open a picker.
     */
    void choice(LinearLayout card, int icon, String title, String sub, Runnable r) { button(card, icon, title, sub, r); }

    /**
     * Flipping only saves the key and runs the callback; the page is not refreshed, so other rows
     * keep their old subtitles.
     */
    void toggle(LinearLayout card, int icon, String title, String sub, final String key, boolean def, final Runnable after) {
        LinearLayout row = baseRow(card, icon, title, sub);
        final Switch sw = new Switch(activity);
        // The initial state comes from the stored value, or def when the key is unset.
        sw.setChecked(prefs.getBool(key, def));
        // The first matching state set wins: checked colours are listed first, and the empty set
        // matches every other state.
        sw.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.c(1), Ui.c(13)}));
        sw.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.c(0), Ui.c(10)}));
        // The switch ignores taps itself so that only the row's listener changes it, keeping the
        // saved pref and the drawn state in step.
        sw.setClickable(false);
        row.addView(sw);
        Ui.clickable(row, 20);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            boolean nv = !sw.isChecked();
            sw.setChecked(nv);
            prefs.setBool(key, nv);
            if (after != null) after.run();
        } });
    }

    String cacheSize() {
        long s = size(new File(activity.getCacheDir(), "lyrics")) + size(new File(activity.getCacheDir(), "covers"));
        // Below 1 MiB it shows whole truncated KB (1500 bytes gives "1 KB"); otherwise one decimal
        // of MB, with Locale.ROOT forcing a dot, so 1572864 gives "1.5 MB".
        return s < 1048576 ? (s / 1024) + " KB" : String.format(Locale.ROOT, "%.1f MB", s / 1048576.0);
    }
    static long size(File f) {
        if (f.isFile()) return f.length();
        // Sums files recursively; a missing directory or one whose listing fails returns null from
        // listFiles and counts as 0.
        long s = 0; File[] kids = f.listFiles(); if (kids != null) for (File k : kids) s += size(k);
        return s;
    }
    /**
     * Deletes depth first because a directory must be empty before it can be removed; a missing
     * path lists as null and its failed delete is ignored.
     */
    static void del(File f) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) del(k); f.delete(); }
}
