package com.garvetec.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.Platform;
import stubs.Start;

/** The app started from its launcher activity: library and nav, mini bar and Now Playing, media keys, widgets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Platform.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Platform.settle();
        return a;
    }

    /** Two three-minute songs current in the bound service, the first playing. */
    static MusicService playTwo(MainActivity a) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ArrayList<Song> songs = new ArrayList<>();
        for (String t : new String[]{"First Light", "Second Wind"}) {
            Song s = new Song();
            s.title = t; s.artist = "Ana Lind"; s.album = "Hills"; s.path = "/music/" + t + ".mp3";
            s.uri = "file://" + s.path; s.duration = 180000;
            songs.add(s);
        }
        a.svc.playList(songs, 0);
        Platform.settle();
        return a.svc;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        Start.texts(v, b);
        return b.toString();
    }

    static void click(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        found.get(0).performClick();
        Platform.settle();
    }

    @Test public void launcherActivityShowsTheLibraryAndItsNav() {
        MainActivity a = launch();
        assertTrue(a.libraryPage.isShown());
        String screen = texts(a.getWindow().getDecorView());
        for (String s : new String[]{"Library", "Songs", "Albums", "Artists", "Folders", "Playlists", "Settings"})
            assertTrue(s, screen.contains(s + "\n"));
        assertNotNull("service bound", a.svc);
        assertFalse("no mini bar without a song", a.mini.isShown());
        a.navItems.get(2).performClick();
        assertTrue(a.settingsPage.isShown());
        assertFalse(a.libraryPage.isShown());
    }

    @Test public void currentSongFillsMiniBarAndNowPlayingDrivesTheService() {
        MainActivity a = launch();
        MusicService s = playTwo(a);
        assertTrue(s.isPlaying());
        assertTrue(a.mini.isShown());
        assertEquals("First Light", a.miniTitle.getText().toString());
        assertEquals("Pause", a.miniPlay.getContentDescription());

        // A tap on the mini bar's row opens the player over everything.
        View row = a.mini.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        Platform.settle();
        assertTrue(a.player.open);
        assertTrue(a.player.isShown());
        String shown = texts(a.player);
        assertTrue(shown, shown.contains("First Light\nAna Lind\nHills\n"));
        assertTrue(shown, shown.contains("3:00\n"));

        click(a.player, "Pause");
        assertFalse(s.isPlaying());
        click(a.player, "Play");
        assertTrue(s.isPlaying());
        click(a.player, "Next");
        assertEquals(1, s.index());
        assertTrue(texts(a.player).contains("Second Wind\n"));
        click(a.player, "Shuffle off");
        assertTrue(s.shuffle());
        click(a.player, "Repeat off");
        click(a.player, "Repeat all");
        assertEquals(2, s.repeat());
        click(a.player, "Add to favourites");
        assertTrue(PlayStats.fav(s.current()));

        a.onBackPressed();
        assertFalse(a.player.open);
        Platform.advance(300);
        assertFalse(a.player.isShown());
        assertTrue(a.mini.isShown());
    }

    @Test public void mediaButtonReachesTheService() {
        MainActivity a = launch();
        MusicService s = playTwo(a);
        Application app = RuntimeEnvironment.getApplication();
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_HEADSETHOOK}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            Platform.settle();
        }
        assertEquals(1, s.index());
        assertFalse(s.isPlaying());
    }

    @Test public void placedWidgetsArePaintedByTheirProviders() {
        MainActivity a = launch();
        playTwo(a);
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager am = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager sam = shadowOf(am);
        sam.setAlwaysRecreateViewsDuringUpdate(true);
        int large = sam.createWidgets(WidgetLarge.class, R.layout.widget_large, 1)[0];
        View v = sam.getViewFor(large);
        assertEquals("First Light", ((TextView) v.findViewById(R.id.w_title)).getText().toString());
        assertEquals("3:00", ((TextView) v.findViewById(R.id.w_dur)).getText().toString());

        // A medium widget made short is repainted as the compact row when its size changes.
        int medium = sam.createWidgets(WidgetMedium.class, R.layout.widget_medium, 1)[0];
        assertNotNull(sam.getViewFor(medium).findViewById(R.id.w_album));
        Bundle small = new Bundle();
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 90);
        am.updateAppWidgetOptions(medium, small);
        sam.getAppWidgetProviderFor(medium).onAppWidgetOptionsChanged(app, am, medium, small);
        assertNull(sam.getViewFor(medium).findViewById(R.id.w_album));
        assertEquals("First Light", ((TextView) sam.getViewFor(medium).findViewById(R.id.w_title)).getText().toString());
    }
}
