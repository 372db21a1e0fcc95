/*
 * Drives the app through its screens under Robolectric. ScreensTest helpers launch MainActivity,
 * press and long-press rows, and read page text, while Platform advances the clock and settles
 * pending work. The tests cover making and editing playlists and reading them back in a new
 * activity after Platform.forget; importing and exporting playlist files through the Documents
 * stub and activity results; broadcasts to scrobbler apps; and how settings change the palette,
 * player, lyrics and caches. answer and choose act on the newest AlertDialog and settle
 * afterwards, so each step's effects are in place before the next assertion.
 */
package com.garvetec.player;

import static com.garvetec.player.ScreensTest.hold;
import static com.garvetec.player.ScreensTest.label;
import static com.garvetec.player.ScreensTest.press;
import static com.garvetec.player.ScreensTest.dialog;
import static com.garvetec.player.ScreensTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Documents;
import stubs.Platform;

/** Playlists (J8), playlist files (J9), scrobbler apps (J16) and the settings page (J18), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {

    /** Types text (null keeps what is there) into the newest alert's field and presses OK. */
    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first EditText is the name field; with null, its prefilled text is kept.
        if (text != null) ScreensTest.find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the work started by OK finish before the caller asserts.
        Platform.settle();
    }

    /** Picks the item labelled s in the newest alert's list. */
    static void choose(String s) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Items are compared by their string form, so the adapter's item type does not matter.
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (s.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) {
                shadowOf(d.getListView()).performItemClick(i);
                Platform.settle();
                return;
            }
        // Fails with the missing label as the message.
        fail(s);
    }

    /**
     * Keeps playlist order, so tests can compare the order as one string.
     */
    static List<String> titles(Playlists.PL p) {
        List<String> t = new ArrayList<>();
        for (Song s : p.songs) t.add(s.title);
        return t;
    }

    static void write(File f, byte[] b) throws Exception {
        // Parent folders are created so that nested targets such as out/night.m3u can be written.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    }

    /**
     * Decodes with the given charset, so Latin-1 and UTF-8 exports can be compared with the same
     * expected text.
     */
    static String read(File f, String cs) throws Exception { return new String(Files.readAllBytes(f.toPath()), cs); }

    @Test public void playlistsAreMadeEditedAndKeptAcrossARestart() throws Exception {
        MainActivity a = ScreensTest.launch();
        // A song's menu makes a new playlist; an album's menu adds to it.
        hold(a.libList, "Pulse");
        press(dialog(), "Add to playlist…");
        press(dialog(), "New playlist…");
        answer("Trip");
        hold(a.libList, "Evening Tone");
        press(dialog(), "Add to favourites");
        ScreensTest.play(a, "Morning Tone");
        // After 11 s of Morning Tone, Most played and Recently played each list one song, and
        // Never played lists the other four of the five.
        Platform.advance(11000);
        ScreensTest.click(a.mini, "Pause");
        press(a.libraryPage, "Albums");
        hold(a.libList, "Quiet Hills");
        press(dialog(), "Add to playlist…");
        // Trip now holds Pulse and then the album's two songs, so it shows 3 songs.
        press(dialog(), "Trip");

        a.navItems.get(1).performClick();
        Platform.settle();
        press(a.playlistsPage, "New");
        answer("Spare");
        press(a.playlistsPage, "Save queue");
        // With null, the suggested name "Queue" is kept, and the five-song queue is saved under
        // it.
        answer(null);
        String page = texts(a.playlistsPage);
        for (String row : new String[]{"Favourites\n1 songs", "Most played\n1 songs", "Recently played\n1 songs",
                "Recently added\n5 songs", "Never played\n4 songs", "Trip\n3 songs", "Spare\n0 songs", "Queue\n5 songs"})
            assertTrue(row, page.contains(row + "\n"));
        press(a.playlistsPage, "Favourites");
        assertNotNull(label(a.stack.get(0), "Evening Tone"));
        a.onBackPressed();

        // Inside the playlist: move down, move up, remove; then rename it from its menu.
        press(a.playlistsPage, "Trip");
        // Trace of the moves below: [Pulse, Morning, Evening] becomes [Morning, Pulse, Evening]
        // after move down, then [Morning, Evening, Pulse] after move up, then [Evening, Pulse]
        // after the removal.
        View detail = a.stack.get(0);
        hold(detail, "Pulse");
        press(dialog(), "Move down");
        hold(detail, "Evening Tone");
        press(dialog(), "Move up");
        hold(detail, "Morning Tone");
        press(dialog(), "Remove from playlist");
        assertEquals("[Evening Tone, Pulse]", titles(Playlists.get("Trip")).toString());
        ((ViewGroup) ((ViewGroup) detail).getChildAt(0)).getChildAt(2).performClick();
        press(dialog(), "Rename");
        answer("Road trip");
        a.onBackPressed();
        hold(a.playlistsPage, "Spare");
        press(dialog(), "Delete playlist");
        // Deleting asks for confirmation, so the positive button of the newest alert is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Platform.settle();
        page = texts(a.playlistsPage);
        assertTrue(page, page.contains("Road trip\n2 songs\nQueue\n5 songs\n"));
        assertFalse(page, page.contains("Spare"));

        // A new process reads playlists.json and stats.json back.
        Platform.advance(3500);
        Platform.settle();
        Platform.forget();
        Application app = RuntimeEnvironment.getApplication();
        // A new activity from the launcher intent stands in for a cold start, and its pages must
        // match the old ones exactly.
        MainActivity b = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Platform.settle();
        b.navItems.get(1).performClick();
        Platform.settle();
        assertEquals(texts(a.playlistsPage), texts(b.playlistsPage));
        assertEquals("[Evening Tone, Pulse]", titles(Playlists.get("Road trip")).toString());
    }

    @Test public void playlistFilesAreImportedAndExported() throws Exception {
        MainActivity a = ScreensTest.launch();
        File ext = Environment.getExternalStorageDirectory(), docs = new File(ext, "Docs");
        String morning = new File(ext, "Music/Ana Lind/Quiet Hills/01 Morning Tone.mp3").getPath();
        String evening = new File(ext, "Music/Ana Lind/Quiet Hills/02 Evening Tone.ogg").getPath();
        String blip = new File(ext, "Music/Cai Moss/Open Air/02 Blip.flac").getPath();
        // Legacy M3U in Latin-1 with a relative and a missing entry; M3U8 with a BOM, a file URI and
        // a Windows path; PLS with a file the library hides (short clip) and a bare name.
        write(new File(docs, "mix.m3u"), ("#EXTM3U\n#PLAYLIST:Café\n#EXTINF:21,Ana Lind - Morning Tone\n" + morning
                + "\n..\\Low Signals\\02 Pulse.opus\nGone.mp3\n").getBytes("ISO-8859-1"));
        // Uri.encode keeps the slashes, so the file URI decodes back to the library path. The
        // Windows path is still expected to yield Long Road.
        write(new File(docs, "night.m3u8"), ("\uFEFF#EXTM3U\r\nfile://" + Uri.encode(evening, "/")
                + "\r\nC:\\Music\\Open Air\\01 Long Road.m4a\r\n").getBytes("UTF-8"));
        write(new File(docs, "set.pls"), ("[playlist]\nFile1=" + blip + "\nTitle1=Blip\nFile2=01 Deep Hum.wav\n"
                + "NumberOfEntries=2\n").getBytes("UTF-8"));
        // Serves the files under docs as document URIs for the picker and the ACTION_VIEW intent.
        Documents.install(docs);

        a.navItems.get(1).performClick();
        Platform.settle();
        press(a.playlistsPage, "Import");
        ShadowActivity sa = shadowOf(a);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Intent two = new Intent();
        // Two URIs in ClipData stand for a multi-select result from the picker.
        two.setClipData(ClipData.newRawUri(null, Documents.file("mix.m3u")));
        two.getClipData().addItem(new ClipData.Item(Documents.file("night.m3u8")));
        sa.receiveResult(pick, Activity.RESULT_OK, two);
        Platform.settle();
        // A playlist file opened from another app starts an activity that imports it.
        MainActivity b = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Documents.file("set.pls"))).setup().get();
        Platform.settle();
        // Opening a playlist file lands on the playlists page of the new activity.
        assertTrue(b.playlistsPage.isShown());
        assertTrue(ShadowToast.showedToast("Imported “Café”: 2 songs, 1 not found"));
        assertTrue(ShadowToast.showedToast("Imported “night”: 2 songs"));
        assertEquals("[Morning Tone, Pulse]", titles(Playlists.get("Café")).toString());
        assertEquals("[Evening Tone, Long Road]", titles(Playlists.get("night")).toString());
        assertEquals("[Blip, Deep Hum]", titles(Playlists.get("set")).toString());

        // One playlist in each format, into the document the picker made.
        String[][] fmts = {{"M3U8 (UTF-8, recommended)", "m3u8"}, {"M3U", "m3u"}, {"PLS", "pls"}};
        for (String[] f : fmts) {
            hold(a.playlistsPage, "Café");
            press(dialog(), "Export…");
            choose(f[0]);
            Intent save = sa.getNextStartedActivityForResult().intent;
            assertEquals("Café." + f[1], save.getStringExtra(Intent.EXTRA_TITLE));
            // The file is created before its URI is returned, as the picker would create the
            // document.
            new File(docs, "Café." + f[1]).createNewFile();
            sa.receiveResult(save, Activity.RESULT_OK, new Intent().setData(Documents.file("Café." + f[1])));
            Platform.settle();
        }
        // The header and first entry are the same for M3U8 and M3U. The M3U is decoded as
        // ISO-8859-1, so "Café" matches only if it was written in Latin-1.
        String m3u = "#EXTM3U\n#PLAYLIST:Café\n#EXTINF:21,Ana Lind - Morning Tone\n" + morning + "\n";
        assertTrue(read(new File(docs, "Café.m3u8"), "UTF-8").startsWith(m3u));
        assertTrue(read(new File(docs, "Café.m3u"), "ISO-8859-1").startsWith(m3u));
        assertTrue(read(new File(docs, "Café.pls"), "UTF-8").startsWith(
                "[playlist]\nFile1=" + morning + "\nTitle1=Ana Lind - Morning Tone\nLength1=21\n"));

        // All playlists into a folder: an existing file is kept unless "replace" stays ticked.
        File night = new File(docs, "out/night.m3u");
        write(night, "old".getBytes("UTF-8"));
        // The first pass unticks replace, so the existing night.m3u stays "old" and only 2 of the
        // 3 playlists are written. The second pass overwrites all 3.
        for (boolean replace : new boolean[]{false, true}) {
            press(a.playlistsPage, "Export all");
            View d = dialog();
            label(d, "M3U").performClick();
            if (!replace) label(d, "Replace files that already exist").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Platform.settle();
            Intent tree = sa.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
            sa.receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Documents.tree("out")));
            Platform.settle();
            assertTrue(ShadowToast.showedToast(replace ? "Exported 3 playlists" : "Exported 2 playlists"));
            assertEquals(replace, read(night, "ISO-8859-1").startsWith("#EXTM3U\n#PLAYLIST:night\n"));
        }
        // The PLS-imported playlist is exported with its absolute path on a line of its own.
        assertTrue(read(new File(docs, "out/set.m3u"), "UTF-8").contains("\n" + blip + "\n"));
    }

    @Test public void scrobblerAppsHearEveryPlayStateAndAreListed() throws Exception {
        MainActivity a = ScreensTest.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Installing both packages lets Settings detect them and list their display names.
        for (String pkg : new String[]{"com.arn.scrobble", ScrobbleBridge.SLS_PKG}) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        a.navItems.get(2).performClick();
        Platform.settle();
        assertTrue(texts(a.settingsPage).contains("Found: Pano Scrobbler, Simple Last.fm Scrobbler\n"));

        // Start, pause, resume, completion (and the next song's start).
        MusicService s = ScreensTest.play(a, "Morning Tone");
        ScreensTest.click(a.mini, "Pause");
        ScreensTest.click(a.mini, "Play");
        // Seeking to 20.5 s of the 21 s song, then advancing 1.5 s, completes it and starts Pulse.
        s.seek(20500);
        Platform.advance(1500);
        assertEquals("Pulse", s.current().title);
        List<String> sls = new ArrayList<>(), sd = new ArrayList<>();
        Intent first = null;
        // Keeps only the broadcasts of each app's action that are addressed to that app's package,
        // in the order they were sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ScrobbleBridge.SLS_ACTION.equals(i.getAction()) && ScrobbleBridge.SLS_PKG.equals(i.getPackage())) {
                sls.add(i.getIntExtra("state", -1) + " " + i.getStringExtra("track"));
                if (first == null) first = i;
            }
            if (ScrobbleBridge.SD_ACTION.equals(i.getAction()) && ScrobbleBridge.SD_PKG.equals(i.getPackage()))
                sd.add(i.getBooleanExtra("playing", false) + " " + i.getStringExtra("artist") + " " + i.getStringExtra("track")
                        + " " + i.getStringExtra("album") + " " + i.getIntExtra("secs", 0));
        }
        // Start, pause, resume, completion and the next start give one broadcast each per app. The
        // other app gets playing flags true, false, true, false, true, with the length in seconds
        // (21).
        assertEquals("[0 Morning Tone, 2 Morning Tone, 1 Morning Tone, 3 Morning Tone, 0 Pulse]", sls.toString());
        assertEquals("[true Ana Lind Morning Tone Quiet Hills 21, false Ana Lind Morning Tone Quiet Hills 21, "
                + "true Ana Lind Morning Tone Quiet Hills 21, false Ana Lind Morning Tone Quiet Hills 21, "
                + "true Bo Kern Pulse Low Signals 21]", sd.toString());
        // The first broadcast also carries this app's package, the duration in seconds and track
        // number 1.
        assertEquals("com.garvetec.player Ana Lind Quiet Hills 21 1", first.getStringExtra("app-package") + " "
                + first.getStringExtra("artist") + " " + first.getStringExtra("album") + " "
                + first.getIntExtra("duration", 0) + " " + first.getIntExtra("track-number", 0));

        // Switched off in Settings, nothing more is sent.
        press(a.settingsPage, "Tell scrobbler apps");
        int sent = shadowOf(app).getBroadcastIntents().size();
        ScreensTest.click(a.mini, s.isPlaying() ? "Pause" : "Play");
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    /** The colour of the selected nav item's pill, painted from the palette. */
    static int navPill(MainActivity a) {
        // The pill is the first child of the selected nav item.
        View pill = ((ViewGroup) a.navItems.get(a.page)).getChildAt(0);
        return ((GradientDrawable) pill.getBackground()).getColor().getDefaultColor();
    }

    /** The plain Views with a click listener under v (the colour swatches), in order. */
    static void swatches(View v, List<View> out) {
        // The exact class check leaves out subclasses such as TextView, so only bare
        // click-handling Views are collected.
        if (v.getClass() == View.class && v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) swatches(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void appearanceSettingsRepaintTheApp() throws Exception {
        MainActivity a = ScreensTest.launch();
        MusicService s = ScreensTest.play(a, "Long Road");
        a.navItems.get(2).performClick();
        Platform.settle();
        SettingsPage p = a.settingsPage;
        String page = texts(p);
        for (String row : new String[]{"Colours\nWallpaper (Material You)", "Theme\nFollow system", "Widget animation\nBalanced — 15 fps"})
            assertTrue(row, page.contains(row + "\n"));

        // A custom swatch, the album's art and the system colours each repaint the running app.
        int system = navPill(a);
        press(p, "Colours");
        choose("Custom colour");
        List<View> dots = new ArrayList<>();
        swatches(dialog(), dots);
        // The third swatch stores 0xFFE0675A under custom_color, and palette slot 4 is the colour
        // painted on the nav pill.
        dots.get(2).performClick();
        Platform.settle();
        assertEquals(0xFFE0675A, App.I.prefs.getInt("custom_color", 0));
        assertTrue(texts(p).contains("Colours\nCustom colour\nCustom colour\nTap to change\n"));
        assertEquals(App.I.palette.slots[4], navPill(a));
        assertNotEquals(system, navPill(a));
        press(p, "Colours");
        choose("From album art");
        assertNotNull(s.art());
        // In album mode, the pill takes slot 4 of a palette seeded with the dominant colour of the
        // playing song's art.
        assertEquals(Palette.build(a, Palette.dominant(s.art())).slots[4], navPill(a));
        press(p, "Colours");
        choose("Wallpaper (Material You)");
        assertEquals(system, navPill(a));
        // The colour changes repaint the same activity. Only the theme change below recreates it.
        assertSame(a, MainActivity.CURRENT);

        // The bass shape shows only with the visualizer on and low power off; widgets take the rate.
        press(p, "Floating bass shape");
        assertEquals(View.VISIBLE, a.bassShape.getVisibility());
        press(p, "Visualizer");
        assertEquals(View.GONE, a.bassShape.getVisibility());
        press(p, "Visualizer");
        assertEquals(View.VISIBLE, a.bassShape.getVisibility());
        press(p, "Widget animation");
        // Widgets.rates() gives a frame period in ms: 1000 / 30 = 33. In low-power mode it becomes
        // 333 ms.
        choose("Smooth — 30 fps, a little more battery");
        assertEquals(33, Widgets.rates()[0]);
        press(p, "Low-power mode");
        assertEquals(View.GONE, a.bassShape.getVisibility());
        assertEquals(333, Widgets.rates()[0]);

        // Turning dark rebuilds the activity. Robolectric's recreate needs the new window attached at
        // once, which Platform's clock-driven frames leave to a later frame: they run free meanwhile.
        ScreensTest.click(a.mini, "Pause");
        press(p, "Theme");
        ShadowChoreographer.setPaused(false);
        Platform.advance(50);
        choose("Dark");
        ShadowChoreographer.setPaused(true);
        // CURRENT now points to the recreated activity, with a dark palette.
        MainActivity b = MainActivity.CURRENT;
        assertNotSame(a, b);
        assertTrue(App.I.palette.dark);
        b.navItems.get(2).performClick();
        Platform.settle();
        assertTrue(texts(b.settingsPage).contains("Theme\nDark\n"));
    }

    @Test public void playbackLyricsAndSystemSettingsTakeEffect() throws Exception {
        MainActivity a = ScreensTest.launch();
        MusicService s = ScreensTest.play(a, "Long Road");
        // Before any change, Long Road's lyrics come from the online source.
        assertEquals("LRCLIB", s.lyrics.source);
        File covers = new File(a.getCacheDir(), "covers");
        // A 5000-byte file in covers means the cache row cannot read 0 KB.
        write(new File(covers, "big"), new byte[5000]);
        a.navItems.get(2).performClick();
        Platform.settle();
        SettingsPage p = a.settingsPage;
        String page = texts(p);
        for (String row : new String[]{"Crossfade\nOff", "Hide short clips\nShorter than 20 s", "Lyrics source\nAuto — synced first, local last",
                "Music access\nAllowed", "Notifications\nOff — tap to allow (needed for the player notification)", "Mulberry for Android 1.0.0"})
            assertTrue(row, page.contains(row + "\n"));

        // Crossfade and gapless reach the player: a crossfade length, and the prebuffered next song.
        press(p, "Crossfade");
        choose("3 seconds");
        assertEquals(3000, s.crossfadeMs());
        // Turning crossfade on sets a 3000 ms length and changes the gapless row's text.
        assertTrue(texts(p), texts(p).contains("Gapless playback\nCrossfade is on, so it takes over between songs\n"));
        press(p, "Crossfade");
        choose("Off");
        // With crossfade off, gapless keeps the next player ready in the field nxt. Turning
        // gapless off clears it.
        assertNotNull(ReflectionHelpers.getField(s, "nxt"));
        press(p, "Gapless playback");
        assertNull(ReflectionHelpers.getField(s, "nxt"));

        // Pause fades out unless turned off; unplugged headphones pause unless turned off.
        a.miniPlay.performClick();
        MediaPlayer mp = ReflectionHelpers.getField(s, "cur");
        assertTrue(mp.isPlaying());
        Platform.advance(300);
        assertFalse(mp.isPlaying());
        // Both rows are switched off. After that, pause stops the player at once, and the
        // noisy-audio broadcast leaves playback running.
        press(p, "Fade on play / pause");
        press(p, "Pause when headphones disconnect");
        ScreensTest.click(a.mini, "Play");
        a.miniPlay.performClick();
        assertFalse(mp.isPlaying());
        ScreensTest.click(a.mini, "Play");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Platform.settle();
        assertTrue(s.isPlaying());

        // Short clips come back with a rescan.
        press(p, "Hide short clips");
        choose("Show everything");
        // Showing everything rescans, and the short clip brings the library from 5 songs to 6.
        assertEquals(6, App.I.library.songs.size());

        // Lyrics: online lookups off leave LRCLIB unasked; plain drops the timing.
        press(p, "Fetch lyrics online");
        press(p, "Plain lyrics");
        press(p, "Lyrics source");
        choose("LRCLIB");
        assertEquals("LRCLIB has no lyrics for this song.", s.lyrics.message);
        press(p, "Fetch lyrics online");
        press(p, "Lyrics source");
        choose("LRCLIB");
        assertEquals("LRCLIB", s.lyrics.source);
        assertFalse(s.lyrics.synced);
        assertEquals(4, s.lyrics.lines.size());

        // The cache row shows its size and clears it; the notification row asks for the permission.
        assertFalse(texts(p).contains("Clear lyrics & cover cache\n0 KB\n"));
        press(p, "Clear lyrics & cover cache");
        assertTrue(texts(p).contains("Clear lyrics & cover cache\n0 KB\n"));
        assertFalse(covers.exists());
        // Notifications was shown as off, so pressing the row asks for POST_NOTIFICATIONS.
        press(p, "Notifications");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
