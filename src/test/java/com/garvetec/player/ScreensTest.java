/*
 * Boots the app through its launcher intent over the stub platform, device and web services, then
 * offers helpers that find views by text, content description or type and click, long-press or tap
 * them, calling Platform.settle() after each action. launch() has to run first in a test, because
 * it installs the stubs the later helpers work against. play() hands back the activity's bound
 * service so other tests can drive playback from there. The one test here checks the library page,
 * its nav labels and the switch to the settings page.
 */
package com.garvetec.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;
import stubs.Platform;
import stubs.Start;
import stubs.WebServices;

/** The app started from its launcher activity (library and nav), and the view helpers the job tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Platform.install();
        Device.install();
        WebServices.start();
        // The audio-read permission is granted before the activity is built, so setup() below
        // already runs with it held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; the settle below runs only
        // after that.
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Platform.settle();
        return a;
    }

    /** Taps the library row of that title, so the list shown becomes the queue. */
    static MusicService play(MainActivity a, String title) {
        // The match may be a TextView nested inside a row, so the loop climbs to the direct child
        // of libList, which is the view that takes the click.
        View row = text(a.libList, title);
        while (row.getParent() != a.libList) row = (View) row.getParent();
        row.performClick();
        Platform.settle();
        return a.svc;
    }

    static TextView text(View root, String s) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT on a TextView matches text that contains s, ignoring case, so the
        // first hit may be a longer label; the assert fails with s as its message when nothing
        // matches.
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
        // Depth-first and pre-order, so the first match in child order wins, and the root itself
        // is checked first.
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
        // Both events are at the view's vertical middle and at x in its own coordinates; the up
        // event comes 50 ms after the down, which keeps it a tap.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Platform.settle();
    }

    /** The shown TextView whose text is exactly s, or null. */
    static TextView label(View v, String s) {
        // Hidden subtrees are skipped whole, and unlike text() the match is exact and
        // case-sensitive.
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
        // The label itself seldom holds the listener, so the loop below climbs to the nearest
        // ancestor that does, such as the row or pill around it.
        View v = label(root, s);
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Platform.settle();
    }

    /** The window of the newest dialog (bottom sheet or alert). */
    /** Long-presses the row showing s. */
    static void hold(View root, String s) {
        // The climb below stops at the first long-clickable ancestor, which is the row rather than
        // its text.
        View v = label(root, s);
        assertNotNull(s, v);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        Platform.settle();
    }

    /**
     * Returns the root of the newest dialog, to pass to press, hold or click when a sheet or alert
     * is open.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static void click(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions rather than text, for icon buttons that show no label.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        found.get(0).performClick();
        Platform.settle();
    }

    @Test public void launcherActivityShowsTheLibraryAndItsNav() throws Exception {
        MainActivity a = launch();
        assertTrue(a.libraryPage.isShown());
        String screen = texts(a.getWindow().getDecorView());
        // Appending "\n" means each name matches only where a newline follows it in the collected
        // dump.
        for (String s : new String[]{"Library", "Songs", "Albums", "Artists", "Folders", "Morning Tone", "Playlists", "Settings"})
            assertTrue(s, screen.contains(s + "\n"));
        assertNotNull("service bound", a.svc);
        assertFalse("no mini bar without a song", a.mini.isShown());
        // Index 2 of navItems is the entry that shows the settings page, as the asserts below
        // confirm.
        a.navItems.get(2).performClick();
        assertTrue(a.settingsPage.isShown());
        assertFalse(a.libraryPage.isShown());
    }
}
