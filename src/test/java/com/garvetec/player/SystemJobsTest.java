/*
 * Checks what parts outside the app drive: it launches the app and starts a song through
 * ScreensTest's helpers. It then works the home-screen widgets through Robolectric's widget
 * manager shadow, the notification's actions, the media session's binder callback, media-button
 * broadcasts and a MediaBrowser bound to MusicService. Each step acts, calls Platform.settle(),
 * then reads the service's state or the widget views rendered again. session() reaches private
 * fields by reflection. children() subscribes, settles and unsubscribes, turning a browser node
 * into "id title" strings, with " >" marking playable items.
 */
package com.garvetec.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.browse.MediaBrowser;
import android.media.session.ISessionCallback;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Platform;

/** What the system drives from outside the app: home-screen widgets, notification, media session and buttons, media browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemJobsTest {

    /**
     * The package name each session call reports as its caller.
     */
    static final String CAR = "com.example.car";

    static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    /**
     * Assumes the ImageView holds a BitmapDrawable; the width checks below read the bitmap's pixel
     * size.
     */
    static Bitmap image(View w, int id) { return ((BitmapDrawable) ((ImageView) w.findViewById(id)).getDrawable()).getBitmap(); }

    /** A widget's button pressed: its PendingIntent starts the service, which the platform delivers. */
    static void press(ShadowAppWidgetManager sam, int widget, int button) {
        // getViewFor gives the views as last rendered for that widget id, so a press after an
        // update clicks the fresh button.
        sam.getViewFor(widget).findViewById(button).performClick();
        Platform.settle();
    }

    /** Lets the host report a new size, as a launcher does after a resize. */
    static View resize(ShadowAppWidgetManager sam, int widget, int maxHeightDp) {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager am = AppWidgetManager.getInstance(app);
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeightDp);
        // The options are stored in the manager and also passed straight to the provider's
        // onAppWidgetOptionsChanged. The view is fetched afterwards, so it reflects whatever the
        // provider pushed in response.
        am.updateAppWidgetOptions(widget, o);
        sam.getAppWidgetProviderFor(widget).onAppWidgetOptionsChanged(app, am, widget, o);
        return sam.getViewFor(widget);
    }

    /** The session's binder end that the system's session service calls for every controller. */
    static ISessionCallback session(MusicService s) {
        // Two reflective reads: the service's private "session" field, then that object's
        // "mCbStub"; getField fails if either name is absent.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(s, "session"), "mCbStub");
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the notification is cancelled, which the Close check at the end relies
        // on.
        return shadowOf(nm).getNotification(MusicService.NOTIF_ID);
    }

    /** Taps the notification's action of that title. */
    static void tapAction(String title) throws Exception {
        // The first action whose title matches has its PendingIntent sent, as a tap in the shade
        // would; if none matches, the test fails with that title.
        for (Notification.Action a : notification().actions)
            if (a.title.toString().equals(title)) { a.actionIntent.send(); Platform.settle(); return; }
        fail("no action " + title);
    }

    static List<String> children(MediaBrowser b, String parent) {
        final List<String> out = new ArrayList<>();
        b.subscribe(parent, new MediaBrowser.SubscriptionCallback() {
            // Each item becomes "id title", with " >" appended for playable items, e.g.
            // "albums/2#0 Morning Tone >".
            @Override public void onChildrenLoaded(String p, List<MediaBrowser.MediaItem> items) {
                for (MediaBrowser.MediaItem i : items)
                    out.add(i.getMediaId() + " " + i.getDescription().getTitle() + (i.isPlayable() ? " >" : ""));
            }
        });
        // out is read only after this settle, and the subscription is dropped so the next call on
        // the same node starts fresh; a node that gets no answer leaves out empty, shown as [].
        Platform.settle();
        b.unsubscribe(parent);
        return out;
    }

    @Test public void widgetsShowTheSongAndTheirButtonsDriveTheService() throws Exception {
        MainActivity a = ScreensTest.launch();
        MusicService s = ScreensTest.play(a, "Morning Tone");
        // Seeking to 8 s puts the song where the lyric lines checked below are the previous,
        // current and next ones.
        s.seek(8000);
        Platform.settle();
        ShadowAppWidgetManager sam = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Each update inflates a fresh view tree rather than reapplying to the old one, so a
        // widget that switches layouts on resize is read in its new layout.
        sam.setAlwaysRecreateViewsDuringUpdate(true);

        // The lyrics widget: song and artist, the .lrc line of the moment with its neighbours.
        int lyrics = sam.createWidgets(WidgetLyrics.class, R.layout.widget_lyrics, 1)[0];
        View w = sam.getViewFor(lyrics);
        assertEquals("Morning Tone · Ana Lind", text(w, R.id.w_title));
        assertEquals("First light on the quiet hills", text(w, R.id.w_lyr_prev));
        assertEquals("A low tone rising slow", text(w, R.id.w_lyr_cur));
        assertEquals("The morning hums along", text(w, R.id.w_lyr_next));
        // At the default height only three lyric lines show; a 200 dp resize brings in the fourth.
        assertEquals(View.GONE, w.findViewById(R.id.w_lyr_next2).getVisibility());
        w = resize(sam, lyrics, 200);
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_lyr_next2).getVisibility());
        assertEquals("And then the hills go still", text(w, R.id.w_lyr_next2));

        // The shape widget shows the shape, drawn from the animation's first step on.
        int shape = sam.createWidgets(WidgetShape.class, R.layout.widget_shape, 1)[0];
        // Advancing the clock 200 ms lets the animation's first step draw before the image is
        // read.
        Platform.advance(200);
        Bitmap sb = image(sam.getViewFor(shape), R.id.w_shape);
        // >>> 24 keeps the top byte, the pixel's alpha, so a non-zero value means something was
        // drawn at the centre.
        assertNotEquals(0, sb.getPixel(sb.getWidth() / 2, sb.getHeight() / 2) >>> 24);

        // A medium widget made tall gets the lyrics card and the ringed cover.
        int medium = sam.createWidgets(WidgetMedium.class, R.layout.widget_medium, 1)[0];
        w = resize(sam, medium, 340);
        assertNotNull(w.findViewById(R.id.w_lyrics_card));
        assertEquals("Morning Tone", text(w, R.id.w_title));
        assertEquals("Quiet Hills", text(w, R.id.w_album));
        assertEquals("A low tone rising slow", text(w, R.id.w_lyr_cur));
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_lyr_prev).getVisibility());
        // At 340 dp the medium widget's cover bitmap is 320 px wide, and the 0:21 below is the
        // song's full duration.
        assertEquals(320, image(w, R.id.w_cover).getWidth());
        assertEquals("0:21", text(w, R.id.w_dur));
        // Made short, it is the compact row.
        assertNull(resize(sam, medium, 90).findViewById(R.id.w_album));

        // The compact row's buttons and the large card's shuffle and repeat reach the player.
        int compact = sam.createWidgets(WidgetCompact.class, R.layout.widget_compact, 1)[0];
        // The compact row renders a 150 px cover.
        assertEquals(150, image(sam.getViewFor(compact), R.id.w_cover).getWidth());
        // The song has been playing since play(), so the first press pauses and the second
        // resumes.
        press(sam, compact, R.id.w_play);
        assertFalse(s.isPlaying());
        press(sam, compact, R.id.w_play);
        assertTrue(s.isPlaying());
        press(sam, compact, R.id.w_next);
        assertEquals("Pulse", s.current().title);
        assertEquals("Pulse", text(sam.getViewFor(compact), R.id.w_title));
        press(sam, compact, R.id.w_prev);
        assertEquals("Morning Tone", s.current().title);
        int large = sam.createWidgets(WidgetLarge.class, R.layout.widget_large, 1)[0];
        // Shuffle off is drawn at alpha 110, and on at 255 after the press.
        assertEquals(110, ((ImageView) sam.getViewFor(large).findViewById(R.id.w_shuffle)).getImageAlpha());
        press(sam, large, R.id.w_shuffle);
        assertTrue(s.shuffle());
        assertEquals(255, ((ImageView) sam.getViewFor(large).findViewById(R.id.w_shuffle)).getImageAlpha());
        press(sam, large, R.id.w_repeat);
        // One press of repeat moves it from 0 to mode 1.
        assertEquals(1, s.repeat());
    }

    @Test public void notificationSessionAndMediaButtonsReachThePlayer() throws Exception {
        MainActivity a = ScreensTest.launch();
        MusicService s = ScreensTest.play(a, "Morning Tone");

        // The notification's actions.
        assertEquals("Morning Tone", notification().extras.getString(Notification.EXTRA_TITLE));
        // "Play" and "Pause" are the same action slot, titled for the current state.
        tapAction("Favourite");
        assertTrue(PlayStats.fav(s.current()));
        tapAction("Pause");
        assertFalse(s.isPlaying());
        tapAction("Play");
        assertTrue(s.isPlaying());
        tapAction("Next");
        // Next changes the song, and the notification's title follows it.
        assertEquals("Pulse", notification().extras.getString(Notification.EXTRA_TITLE));
        tapAction("Previous");
        assertEquals("Morning Tone", s.current().title);

        // A controller's transport controls and the custom actions the session publishes.
        ISessionCallback cb = session(s);
        // Each callback carries the calling package, pid and uid, as a controller's call reaches
        // the session.
        cb.onPause(CAR, 0, 1000);
        Platform.settle();
        assertFalse(s.isPlaying());
        cb.onPlay(CAR, 0, 1000);
        // Play and next are queued before one settle; both take effect.
        cb.onNext(CAR, 0, 1000);
        Platform.settle();
        assertTrue(s.isPlaying());
        assertEquals("Pulse", s.current().title);
        cb.onPrevious(CAR, 0, 1000);
        cb.onSeekTo(CAR, 0, 1000, 15000);
        Platform.settle();
        assertEquals("Morning Tone", s.current().title);
        // The window allows for the playback that runs during the settle after the seek to 15 s.
        assertTrue(String.valueOf(s.position()), s.position() >= 15000 && s.position() < 17000);
        // Skipping to queue item 2 leaves the service at index 2.
        cb.onSkipToTrack(CAR, 0, 1000, 2);
        Platform.settle();
        assertEquals(2, s.index());
        cb.onCustomAction(CAR, 0, 1000, MusicService.ACT_SHUFFLE, null);
        cb.onCustomAction(CAR, 0, 1000, MusicService.ACT_REPEAT, null);
        Platform.settle();
        assertTrue(s.shuffle());
        assertEquals(1, s.repeat());
        cb.onStop(CAR, 0, 1000);
        Platform.settle();
        assertFalse(s.isPlaying());
        // After a controller's stop the notification is still present; only Close takes it down.
        assertNotNull("a controller's stop only pauses", notification());

        // Media keys the session routes to its receiver: play, then stop pauses.
        Application app = RuntimeEnvironment.getApplication();
        // PLAY must leave the song playing and STOP must leave it paused, as the assertion's
        // boolean shows for each key.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            Platform.settle();
            assertEquals(key == KeyEvent.KEYCODE_MEDIA_PLAY, s.isPlaying());
        }

        // Close stops and takes the notification down.
        tapAction("Close");
        assertNull(notification());
        assertFalse(s.isPlaying());
    }

    @Test public void mediaBrowserListsTheLibraryAndPlaysFromIdOrSearch() throws Exception {
        MainActivity a = ScreensTest.launch();
        // Making a playlist from album 1's songs gives the "pl/0 Road" entry listed below.
        Playlists.create("Road", App.I.library.albums.get(1).songs);
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback set the flag from inside the listener.
        final boolean[] connected = new boolean[1];
        MediaBrowser b = new MediaBrowser(app, new ComponentName(app, MusicService.class),
                new MediaBrowser.ConnectionCallback() { @Override public void onConnected() { connected[0] = true; } }, null);
        b.connect();
        Platform.settle();
        assertTrue(connected[0]);
        assertEquals("root", b.getRoot());
        assertEquals("[shuffle_all Shuffle all >, albums Albums, artists Artists, playlists Playlists]", children(b, "root").toString());
        assertEquals("[albums/0 Low Signals, albums/1 Open Air, albums/2 Quiet Hills]", children(b, "albums").toString());
        assertEquals("[artists/0 Ana Lind, artists/1 Bo Kern, artists/2 Cai Moss]", children(b, "artists").toString());
        assertEquals("[pl/0 Road]", children(b, "playlists").toString());
        // Song ids are the album id, "#" and the song's position in that album.
        assertEquals("[albums/2#0 Morning Tone >, albums/2#1 Evening Tone >]", children(b, "albums/2").toString());

        MusicService s = MusicService.INSTANCE;
        ISessionCallback cb = session(s);
        cb.onPlayFromMediaId(CAR, 0, 1000, "albums/2#1", null);
        Platform.settle();
        assertEquals("Evening Tone", s.current().title);
        assertTrue(s.isPlaying());
        // The query "bo kern pulse" gives artist and title words together and resolves to "Pulse".
        cb.onPlayFromSearch(CAR, 0, 1000, "bo kern pulse", null);
        Platform.settle();
        assertEquals("Pulse", s.current().title);
    }

    @Test public void requestsTheLibraryCannotServeChangeNothing() throws Exception {
        MainActivity a = ScreensTest.launch();
        Application app = RuntimeEnvironment.getApplication();
        MediaBrowser b = new MediaBrowser(app, new ComponentName(app, MusicService.class), new MediaBrowser.ConnectionCallback(), null);
        b.connect();
        Platform.settle();
        MusicService s = a.svc;
        // The browser connection and the activity share the same service instance.
        assertSame(MusicService.INSTANCE, s);
        // No playlist exists in this test, so "pl/0" is as unknown as "albums/9" and "bogus"; each
        // node lists nothing.
        assertEquals("[][][]", children(b, "albums/9").toString() + children(b, "pl/0") + children(b, "bogus"));

        // Unknown ids, a bad song number and a search without a match leave the player idle;
        // held or released media keys are not presses.
        ISessionCallback cb = session(s);
        for (String id : new String[]{"albums/9#0", "albums/1#x", "pl/0", "bogus"}) cb.onPlayFromMediaId(CAR, 0, 1000, id, null);
        cb.onPlayFromSearch(CAR, 0, 1000, "no such song", null);
        // A repeat count of 1 marks the down event as held, and the ACTION_UP is a release;
        // neither counts as a press.
        KeyEvent held = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY), 0, 1);
        for (KeyEvent ev : new KeyEvent[]{held, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)})
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, ev));
        Platform.settle();
        // None of the requests above started anything: there is no current song, and nothing
        // plays.
        assertNull(s.current());
        assertFalse(s.isPlaying());

        // An id without a song number plays the list from its start; an empty search plays the
        // library in order; "Shuffle all" turns shuffle on.
        cb.onPlayFromMediaId(CAR, 0, 1000, "artists/1", null);
        Platform.settle();
        // "artists/1" lists two songs; with no song number, play starts at the first.
        assertEquals("Deep Hum", s.current().title);
        assertEquals(2, s.queue().size());
        cb.onPlayFromSearch(CAR, 0, 1000, "", null);
        Platform.settle();
        // The empty search queues the library's whole song list in order and starts at index 0.
        assertEquals(App.I.library.songs, s.queue());
        assertEquals(0, s.index());
        cb.onPlayFromMediaId(CAR, 0, 1000, "shuffle_all", null);
        Platform.settle();
        assertTrue(s.shuffle());
        assertTrue(s.isPlaying());
    }
}
