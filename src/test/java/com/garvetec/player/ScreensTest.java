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
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;
import stubs.Platform;
import stubs.Start;
import stubs.WebServices;

/** The app started from its launcher activity: library and nav, mini bar and Now Playing, media keys, widgets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Platform.install();
        Device.install();
        WebServices.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Platform.settle();
        return a;
    }

    /** Taps the library row of that title, so the list shown becomes the queue. */
    static MusicService play(MainActivity a, String title) {
        View row = text(a.libList, title);
        while (row.getParent() != a.libList) row = (View) row.getParent();
        row.performClick();
        Platform.settle();
        return a.svc;
    }

    static TextView text(View root, String s) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(s, found.isEmpty());
        return (TextView) found.get(0);
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        Start.texts(v, b);
        return b.toString();
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Platform.settle();
    }

    /** The shown TextView whose text is exactly s, or null. */
    static TextView label(View v, String s) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = label(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the row, pill or button showing s. */
    static void press(View root, String s) {
        View v = label(root, s);
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Platform.settle();
    }

    /** Long-presses the row showing s. */
    static void hold(View root, String s) {
        View v = label(root, s);
        assertNotNull(s, v);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        Platform.settle();
    }

    /** The window of the newest dialog (bottom sheet or alert). */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static void click(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        found.get(0).performClick();
        Platform.settle();
    }

    @Test public void launcherActivityShowsTheLibraryAndItsNav() throws Exception {
        MainActivity a = launch();
        assertTrue(a.libraryPage.isShown());
        String screen = texts(a.getWindow().getDecorView());
        for (String s : new String[]{"Library", "Songs", "Albums", "Artists", "Folders", "Morning Tone", "Playlists", "Settings"})
            assertTrue(s, screen.contains(s + "\n"));
        assertNotNull("service bound", a.svc);
        assertFalse("no mini bar without a song", a.mini.isShown());
        a.navItems.get(2).performClick();
        assertTrue(a.settingsPage.isShown());
        assertFalse(a.libraryPage.isShown());
    }

    @Test public void currentSongFillsMiniBarAndNowPlayingDrivesTheService() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Morning Tone");
        assertTrue(s.isPlaying());
        assertTrue(a.mini.isShown());
        assertEquals("Morning Tone", a.miniTitle.getText().toString());
        assertEquals("Pause", a.miniPlay.getContentDescription());

        // A tap on the mini bar opens the player over everything.
        tap(a.mini.getChildAt(0), 20);
        assertTrue(a.player.open);
        assertTrue(a.player.isShown());
        String shown = texts(a.player);
        assertTrue(shown, shown.contains("Morning Tone\nAna Lind\nQuiet Hills\n"));
        assertTrue(shown, shown.contains("0:21\n"));

        // The thumb dropped 40% along seeks there; a tap on the cover shows the song's .lrc with
        // the line of that moment lit.
        WavySeekBar bar = find(a.player, WavySeekBar.class);
        tap(bar, bar.getWidth() * 0.4f);
        assertTrue(String.valueOf(s.position()), s.position() > 6600 && s.position() < 11000);
        tap(find(a.player, CookieView.class), 100);
        Platform.advance(600);
        assertTrue(text(a.player, "A low tone rising slow").isShown());
        assertTrue(text(a.player, "A low tone rising slow").isSelected());
        assertFalse(text(a.player, "First light on the quiet hills").isSelected());

        click(a.player, "Pause");
        assertFalse(s.isPlaying());
        click(a.player, "Play");
        assertTrue(s.isPlaying());
        click(a.player, "Next");
        assertEquals("Pulse", s.current().title);
        assertTrue(texts(a.player).contains("Pulse\nBo Kern\n"));
        click(a.player, "Shuffle off");
        assertTrue(s.shuffle());
        click(a.player, "Repeat off");
        click(a.player, "Repeat all");
        assertEquals(2, s.repeat());
        click(a.player, "Add to favourites");
        assertTrue(PlayStats.fav(s.current()));

        // A downward swipe on the top bar closes it.
        View top = ((ViewGroup) a.player.getChildAt(0)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++)
            top.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, top.getWidth() / 2f, 10 + 40 * i, 0));
        assertFalse(a.player.open);
        Platform.advance(300);
        assertFalse(a.player.isShown());
        assertTrue(a.mini.isShown());
    }

    @Test public void mediaButtonReachesTheService() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Evening Tone");
        Application app = RuntimeEnvironment.getApplication();
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_HEADSETHOOK}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            Platform.settle();
        }
        assertEquals("Long Road", s.current().title);
        assertFalse(s.isPlaying());
    }

    @Test public void placedWidgetsArePaintedByTheirProviders() throws Exception {
        MainActivity a = launch();
        play(a, "Morning Tone");
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager am = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager sam = shadowOf(am);
        sam.setAlwaysRecreateViewsDuringUpdate(true);
        int large = sam.createWidgets(WidgetLarge.class, R.layout.widget_large, 1)[0];
        View v = sam.getViewFor(large);
        assertEquals("Morning Tone", ((TextView) v.findViewById(R.id.w_title)).getText().toString());
        assertEquals("0:21", ((TextView) v.findViewById(R.id.w_dur)).getText().toString());

        // A medium widget made short is repainted as the compact row when its size changes.
        int medium = sam.createWidgets(WidgetMedium.class, R.layout.widget_medium, 1)[0];
        assertNotNull(sam.getViewFor(medium).findViewById(R.id.w_album));
        Bundle small = new Bundle();
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 90);
        am.updateAppWidgetOptions(medium, small);
        sam.getAppWidgetProviderFor(medium).onAppWidgetOptionsChanged(app, am, medium, small);
        assertNull(sam.getViewFor(medium).findViewById(R.id.w_album));
        assertEquals("Morning Tone", ((TextView) sam.getViewFor(medium).findViewById(R.id.w_title)).getText().toString());
    }
}
