package com.garvetec.player;

import static com.garvetec.player.ScreensTest.launch;
import static com.garvetec.player.ScreensTest.play;
import static com.garvetec.player.ScreensTest.tap;
import static com.garvetec.player.ScreensTest.click;
import static com.garvetec.player.ScreensTest.find;
import static com.garvetec.player.ScreensTest.hold;
import static com.garvetec.player.ScreensTest.label;
import static com.garvetec.player.ScreensTest.press;
import static com.garvetec.player.ScreensTest.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Documents;
import stubs.Platform;

/** The jobs of the device stand-ins, driven through MainActivity and MusicService as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {

    /** Titles of what list shows. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        Adapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            out.add(o instanceof Song ? ((Song) o).title : ((Library.Group) o).title);
        }
        return out;
    }

    static List<String> titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) out.add(s.title);
        return out;
    }

    @Test public void libraryTabsSortAndRescan() throws Exception {
        MainActivity a = launch();
        // The 5 s clip (Blip) stays out under the default 20 s limit.
        assertEquals(Arrays.asList("Deep Hum", "Evening Tone", "Long Road", "Morning Tone", "Pulse"), shown(a.libList));
        press(a.libraryPage, "Albums");
        assertEquals(Arrays.asList("Low Signals", "Open Air", "Quiet Hills"), shown(a.libList));
        press(a.libraryPage, "Artists");
        assertEquals(Arrays.asList("Ana Lind", "Bo Kern", "Cai Moss"), shown(a.libList));
        press(a.libraryPage, "Folders");
        assertEquals(Arrays.asList("Low Signals", "Open Air", "Quiet Hills"), shown(a.libList));

        // The sort button sits beside the title; a mode goes back to the Songs tab.
        ((ViewGroup) label(a.libraryPage, "Library").getParent()).getChildAt(1).performClick();
        press(dialog(), "Artist");
        assertEquals(0, a.libTab);
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Deep Hum", "Pulse", "Long Road"), shown(a.libList));

        // A file gone from the device leaves the list at the rescan.
        File pulse = new File(App.I.library.songs.get(4).path);
        assertTrue(pulse.getName(), pulse.delete());
        ((ViewGroup) label(a.libraryPage, "Library").getParent()).getChildAt(1).performClick();
        press(dialog(), "Rescan library");
        assertEquals("Rescanning…", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Deep Hum", "Long Road"), shown(a.libList));

    }

    @Test public void searchFindsTitleArtistAndAlbumWords() throws Exception {
        MainActivity a = launch();
        String[][] cases = {{"hills", "Evening Tone,Morning Tone"}, {"kern PULSE", "Pulse"},
                {"dee road", "Long Road"}, {"tone evening", "Evening Tone"}, {"jazz", ""}};
        for (String[] c : cases) {
            a.search.setText(c[0]);
            Platform.advance(200);
            assertEquals(c[0], c[1], String.join(",", shown(a.libList)));
        }
        assertTrue(a.emptyMsg.isShown());
        assertEquals("Nothing matches “jazz”", a.emptyMsg.getText().toString());
        // Back clears the search and brings the whole list back.
        a.onBackPressed();
        Platform.advance(200);
        assertEquals(5, shown(a.libList).size());
        assertFalse(a.emptyMsg.isShown());
    }

    @Test public void miniBarPlaysPausesSkipsAndSeeks() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Deep Hum");
        assertTrue(s.isPlaying());
        assertEquals("Deep Hum", a.miniTitle.getText().toString());
        assertEquals("Bo Kern", a.miniArtist.getText().toString());
        Platform.advance(2000);
        assertEquals(2000, s.position(), 100);

        a.miniPlay.performClick();
        Platform.settle();
        assertFalse(s.isPlaying());
        assertEquals("Play", a.miniPlay.getContentDescription());
        a.miniPlay.performClick();
        Platform.settle();
        assertTrue(s.isPlaying());

        // The skip button beside the play button, then a rightward swipe back.
        ViewGroup row = (ViewGroup) a.mini.getChildAt(0);
        row.getChildAt(3).performClick();
        Platform.settle();
        assertEquals("Evening Tone", a.miniTitle.getText().toString());
        swipe(row, 40, row.getHeight() / 2f, 300, 0);
        assertEquals("Deep Hum", s.current().title);
        assertTrue(s.isPlaying());

        // Seeking to three quarters; past 4 s "previous" restarts the song.
        tap(a.miniSeek, a.miniSeek.getWidth() * 0.75f);
        assertEquals(15750, s.position(), 1000);
        s.prev();
        Platform.settle();
        assertEquals("Deep Hum", s.current().title);
        assertTrue(s.position() < 500);
    }

    /** Drags across v from (x, y) by (dx, dy) in six moves. */
    static void swipe(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * i / 6, y + dy * i / 6, 0));
        Platform.settle();
    }

    @Test public void playNextAddToQueueAndTheQueueDialog() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Deep Hum");
        hold(a.libList, "Pulse");
        press(dialog(), "Play next");
        assertEquals("Plays next", ShadowToast.getTextOfLatestToast());
        hold(a.libList, "Long Road");
        press(dialog(), "Add to queue");
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Deep Hum", "Pulse", "Evening Tone", "Long Road", "Morning Tone", "Pulse", "Long Road"),
                titles(s.queue()));

        tap(a.mini.getChildAt(0), 20);
        press(a.player, "Queue");
        View q = dialog();
        assertNotNull(label(q, "Up next · 7 songs"));
        ListView lv = find(q, ListView.class);
        // A tap jumps; the row menu moves and removes.
        lv.getAdapter().getView(2, null, lv).performClick();
        Platform.settle();
        assertEquals("Evening Tone", s.current().title);
        lv.getAdapter().getView(4, null, lv).performLongClick();
        press(dialog(), "Move up");
        lv.getAdapter().getView(0, null, lv).performLongClick();
        press(dialog(), "Remove from queue");
        lv.getAdapter().getView(5, null, lv).performLongClick();
        press(dialog(), "Play after current");
        assertEquals(Arrays.asList("Pulse", "Evening Tone", "Long Road", "Morning Tone", "Long Road", "Pulse"), shown(lv));
        assertEquals(1, s.index());
        assertTrue(s.isPlaying());

        // Clear empties the queue, closes the player and hides the mini bar.
        ((ViewGroup) label(q, "Up next · 7 songs").getParent()).getChildAt(2).performClick();
        Platform.settle();
        assertTrue(s.queue().isEmpty());
        assertNull(s.current());
        assertFalse(s.isPlaying());
        assertFalse(a.player.open);
        assertFalse(a.mini.isShown());
    }

    /** Lets the current song play out from half a second before its end. */
    static void end(MusicService s) {
        s.seek(s.duration() - 500);
        Platform.advance(700);
        Platform.settle();
    }

    @Test public void shuffleRepeatAndSongsMovingOn() throws Exception {
        MainActivity a = launch();
        List<String> all = Arrays.asList("Deep Hum", "Evening Tone", "Long Road", "Morning Tone", "Pulse");
        press(a.libraryPage, "Shuffle");
        MusicService s = a.svc;
        assertTrue(s.shuffle());
        assertTrue(s.isPlaying());
        assertEquals(0, s.index());
        List<String> q = titles(s.queue());
        q.sort(null);
        assertEquals(all, q);
        // Shuffle off puts the library order back around the playing song.
        String first = s.current().title;
        tap(a.mini.getChildAt(0), 20);
        click(a.player, "Shuffle on");
        assertEquals(all, titles(s.queue()));
        assertEquals(first, s.current().title);

        // The prebuffered next song takes over at the end, where the player allows the hand-over.
        play(a, "Morning Tone");
        Object next = ReflectionHelpers.getField(s, "nxt");
        assertNotNull(next);
        end(s);
        assertEquals("Pulse", s.current().title);
        assertTrue(s.isPlaying());
        assertSame(next, ReflectionHelpers.getField(s, "cur"));
        // Without repeat the end of the queue parks on the first song, paused.
        end(s);
        assertEquals("Deep Hum", s.current().title);
        assertFalse(s.isPlaying());
        // Repeat all: previous from the first song wraps to the last, whose end wraps to the first.
        click(a.player, "Repeat off");
        s.prev();
        Platform.settle();
        assertEquals("Pulse", s.current().title);
        end(s);
        assertEquals("Deep Hum", s.current().title);
        assertTrue(s.isPlaying());
        // Repeat one plays the song again.
        click(a.player, "Repeat all");
        end(s);
        assertEquals("Deep Hum", s.current().title);
        assertTrue(s.isPlaying());
        assertTrue(s.position() < 1000);

        // The sleep timer from the player's menu: ten minutes, then the end of this song instead,
        // which loads the next song paused.
        click(a.player, "More");
        press(dialog(), "Sleep timer");
        press(dialog(), "10 minutes");
        assertEquals(600000, s.sleepRemaining(), 1000);
        click(a.player, "Repeat one");
        click(a.player, "More");
        press(dialog(), "Sleep timer");
        assertTrue(ScreensTest.texts(dialog()).contains("Stops in 9:5"));
        press(dialog(), "End of this song");
        assertEquals(-1, s.sleepRemaining());
        end(s);
        assertEquals("Evening Tone", s.current().title);
        assertFalse(s.isPlaying());
        assertEquals(0, s.sleepRemaining());
    }

    @Test public void queueAndPositionComeBackWhenTheServiceIsRecreated() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Long Road");
        s.seek(8000);
        Platform.advance(1000);
        a.miniPlay.performClick();
        Platform.advance(300);
        long at = s.position();
        assertTrue(at > 9000);
        // Stop & close, then the app leaves: the service goes.
        tap(a.mini.getChildAt(0), 20);
        click(a.player, "More");
        press(dialog(), "Stop & close");
        new Instrumentation().callActivityOnDestroy(a);
        Platform.settle();
        assertNull(MusicService.INSTANCE);

        // Opened again, a new service shows the queue where it was left and plays on from there.
        Intent launcher = App.I.getPackageManager().getLaunchIntentForPackage(App.I.getPackageName());
        MainActivity b = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Platform.settle();
        assertNotSame(s, b.svc);
        assertEquals(titles(App.I.library.songs), titles(b.svc.queue()));
        assertTrue(b.mini.isShown());
        assertEquals("Long Road", b.miniTitle.getText().toString());
        assertEquals(at, b.svc.resumePosition());
        b.miniPlay.performClick();
        Platform.settle();
        assertTrue(b.svc.isPlaying());
        assertEquals(at, b.svc.position(), 200);
    }

    @Test public void focusLossAndUnpluggedHeadphonesPause() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Evening Tone");
        AudioManager am = (AudioManager) App.I.getSystemService(android.content.Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A call takes the focus for a while: paused, then resumed when it comes back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Platform.settle();
        assertFalse(s.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Platform.settle();
        assertTrue(s.isPlaying());
        App.I.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Platform.settle();
        assertFalse(s.isPlaying());
        assertEquals("Play", a.miniPlay.getContentDescription());
        // A permanent loss after playing again pauses for good: the focus coming back does not resume.
        a.miniPlay.performClick();
        Platform.settle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Platform.settle();
        assertFalse(s.isPlaying());
    }
    /** The lines of the lyrics pane, and which of them are lit. */
    static String lyrics(MainActivity a) {
        ViewGroup col = (ViewGroup) ((ViewGroup) find(a.player, android.widget.ScrollView.class)).getChildAt(0);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < col.getChildCount(); i++) {
            TextView t = (TextView) col.getChildAt(i);
            b.append(t.isSelected() ? "*" : "").append(t.getText()).append('\n');
        }
        return b.toString();
    }

    @Test public void nowPlayingLyricsAndPlayerMenus() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Morning Tone");
        tap(a.mini.getChildAt(0), 20);
        assertTrue(ScreensTest.texts(a.player).contains("Morning Tone\nAna Lind\nQuiet Hills\n"));
        // A tap on the cover puts the lyrics in its place.
        tap(find(a.player, CookieView.class), 100);
        assertTrue(label(a.player, "Lyrics · Local .lrc").isShown());
        assertFalse(find(a.player, CookieView.class).isShown());
        // The lyrics source menu opens the editor at the current song's lyrics.
        click(a.player, "Lyrics source");
        press(dialog(), "Edit / save lyrics…");
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(TagEditorActivity.MODE_LYRICS, edit.getIntExtra("mode", -1));
        assertEquals(Arrays.asList(s.current()), TagEditorActivity.PENDING);
        // A downward swipe on the top bar closes the player.
        View top = ((ViewGroup) a.player.getChildAt(0)).getChildAt(0);
        swipe(top, top.getWidth() / 2f, 10, 0, 240);
        assertFalse(a.player.open);
        Platform.advance(300);
        // Opened again, its menu leads to the song's album, over which the player closes.
        tap(a.mini.getChildAt(0), 20);
        click(a.player, "More");
        press(dialog(), "Go to album");
        assertFalse(a.player.open);
        assertEquals("Quiet Hills", a.currentTitle());
        a.onBackPressed();
        Platform.advance(300);
        assertTrue(a.stack.isEmpty());
    }

    @Test public void localLyricsFromTheSidecarAndTheEmbeddedTag() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Morning Tone");
        tap(a.mini.getChildAt(0), 20);
        press(a.player, "Lyrics");
        click(a.player, "Lyrics source");
        press(dialog(), "Local .lrc / embedded");
        assertEquals("local", App.I.prefs.getStr("lyrics_source", ""));
        assertTrue(s.lyrics.synced);
        assertEquals(4, s.lyrics.lines.size());
        assertEquals("Local .lrc", s.lyrics.source);
        // The ogg song carries its synced lines in its tag.
        play(a, "Evening Tone");
        s.seek(9500);
        Platform.advance(600);
        assertTrue(lyrics(a), lyrics(a).contains("Evening falls in thirds\n*The tone hangs in the air\n"));
        // A song with neither says where to look.
        click(a.player, "Next");
        assertEquals("Long Road", s.current().title);
        assertTrue(s.lyrics.lines.isEmpty());
        assertTrue(lyrics(a), lyrics(a).startsWith("*No .lrc file or embedded lyrics for this song."));
    }

    @Test public void visualizerRingAndBassShapeFollowTheWavSong() throws Exception {
        Platform.install();
        OnlineJobsTest.longSong();
        MainActivity a = launch();
        assertFalse(a.bassShape.isShown());
        a.navItems.get(2).performClick();
        press(a.settingsPage, "Floating bass shape");
        a.navItems.get(0).performClick();
        assertTrue(a.bassShape.isShown());
        MusicService s = play(a, "Deep Hum");
        float[] bands = new float[Spectrum.BANDS];
        for (int i = 0; i < 500 && !s.spectrum.levels(s.position() + 1000, bands); i++) {
            Thread.sleep(10);
            Platform.advance(16);
        }
        // The hum's 110 Hz lies in band 10 or 11 of the log scale from 40 Hz to 3999 Hz.
        int peak = 0;
        for (int b = 0; b < bands.length; b++) if (bands[b] > bands[peak]) peak = b;
        assertTrue("peak band " + peak, (peak == 10 || peak == 11) && bands[30] < 0.2f);
        Platform.advance(500);
        float[] mags = ReflectionHelpers.getField(a.miniCookie, "mags");
        float top = 0;
        for (float m : mags) top = Math.max(top, m);
        assertTrue("ring " + top, top > 0.3f);
        assertEquals(1f, (float) ReflectionHelpers.getField(a.miniCookie, "ring"), 0.05f);
        Shapes.Animator shape = ReflectionHelpers.getField(a.bassShape, "anim");
        float rot = shape.rot;
        Platform.advance(200);
        assertTrue("bass " + shape.energy, shape.energy > 0.2f);
        assertNotEquals(rot, shape.rot, 0.001f);
        // A 44.1 kHz song is analysed in step with its audio, up to its last slots.
        play(a, "Drift");
        for (int i = 0; i < 500 && !s.spectrum.levels(31900, bands); i++) Thread.sleep(10);
        assertTrue(s.spectrum.levels(31900, bands));
    }

    @Test public void aFileHandedInWithViewPlays() throws Exception {
        launch();
        Song pulse = null;
        for (Song x : App.I.library.songs) if (x.title.equals("Pulse")) pulse = x;
        MainActivity b = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(pulse.path)), "audio/ogg")).setup().get();
        Platform.settle();
        Platform.advance(500);
        assertEquals(pulse.uri, b.svc.current().uri);
        assertEquals("Low Signals", b.svc.current().album);
        assertTrue(b.svc.isPlaying());
        assertTrue(b.player.open);
        // A file the library hides (a short clip) plays with the tags read from it.
        File blip = new File(new File(pulse.path).getParentFile().getParentFile().getParentFile(), "Cai Moss/Open Air/02 Blip.flac");
        MainActivity c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(blip), "audio/flac")).setup().get();
        Platform.settle();
        Platform.advance(500);
        assertEquals("Blip", c.svc.current().title);
        assertEquals(5000, c.svc.current().duration);
        assertEquals(1, c.svc.queue().size());
        assertTrue(c.svc.isPlaying());
        // A tagged song outside the music folder, handed over through another app's provider.
        Song tone = null;
        for (Song x : App.I.library.songs) if (x.title.equals("Morning Tone")) tone = x;
        File inbox = new File(App.I.getFilesDir(), "inbox");
        inbox.mkdirs();
        Files.copy(new File(tone.path).toPath(), new File(inbox, "shared.mp3").toPath());
        Documents.install(inbox);
        MainActivity d = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Documents.file("shared.mp3"), "audio/mpeg")).setup().get();
        Platform.settle();
        Platform.advance(500);
        Song got = d.svc.current();
        assertEquals(1, d.svc.queue().size());
        assertEquals("Morning Tone|Ana Lind|Quiet Hills", got.title + "|" + got.artist + "|" + got.album);
        assertEquals(tone.duration, got.duration);
        assertTrue(d.svc.isPlaying());
        assertTrue(d.player.open);
    }

    /** Opens the tag editor on that library song through its menu, as MainActivity.editTags does. */
    static TagEditorActivity editor(MainActivity a, String title) {
        hold(a.libList, title);
        press(dialog(), "Edit tags…");
        return OnlineJobsTest.editor(a);
    }

    @Test public void editedTagsGoIntoTheFileAndTheLibrary() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Pulse");
        String path = s.current().path;
        Platform.advance(3000);
        TagEditorActivity ed = editor(a, "Pulse");
        assertEquals("Pulse", ed.edits.get("title").getText().toString());
        assertEquals("Low Signals", ed.edits.get("album").getText().toString());
        ed.edits.get("title").setText("Pulse Two");
        ed.edits.get("album").setText("Lower Signals");
        press(ed.rootView, "Save");
        Platform.advance(3000);
        assertEquals("Saved tags for 1 file", ShadowToast.getTextOfLatestToast());
        assertTrue(ed.isFinishing());
        TagCore.Info in = TagCore.read(new File(path));
        assertEquals("Pulse Two", in.fields.get("title"));
        assertEquals("Lower Signals", in.fields.get("album"));
        assertEquals("Bo Kern", in.fields.get("artist"));
        assertEquals(Arrays.asList("Deep Hum", "Evening Tone", "Long Road", "Morning Tone", "Pulse Two"), shown(a.libList));
        press(a.libraryPage, "Albums");
        assertEquals(Arrays.asList("Low Signals", "Lower Signals", "Open Air", "Quiet Hills"), shown(a.libList));
        // The song was held while its file was rewritten and plays on from where it was.
        assertTrue(s.isPlaying());
        assertEquals("Pulse Two", a.miniTitle.getText().toString());
        assertTrue(String.valueOf(s.position()), s.position() >= 3000);
    }

    @Test public void coversFromTheEmbeddedArtTheFolderImageAndAnOverride() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Morning Tone");
        assertEquals(0xFFF3AF3F, s.art().getPixel(s.art().getWidth() / 2, s.art().getHeight() / 2));
        assertSame(s.art(), ReflectionHelpers.getField(a.miniCookie, "cover"));
        s.next();
        Platform.settle();
        assertEquals("Pulse", s.current().title);
        assertEquals(0xFF75D5C3, s.art().getPixel(s.art().getWidth() / 2, s.art().getHeight() / 2));

        // Long Road has no art of its own: an image chosen in the tag editor becomes its cover.
        TagEditorActivity ed = editor(a, "Long Road");
        press(ed.rootView, "Load image…");
        File plum = new File("stubs/web/plum.jpg");
        shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(plum)));
        Platform.settle();
        press(ed.rootView, "Save");
        Platform.advance(3000);
        s = play(a, "Long Road");
        assertTrue(Covers.overrideFile(s.current()).exists());
        android.graphics.Bitmap want = android.graphics.BitmapFactory.decodeFile(plum.getPath());
        assertEquals(want.getPixel(100, 100), s.art().getPixel(s.art().getWidth() / 2, s.art().getHeight() / 2));
    }

    /** Titles on the detail page a tap on that row of the Playlists page opens. */
    static List<String> smart(MainActivity a, String name) {
        press(a.playlistsPage, name);
        List<String> t = shown((ListView) a.stack.get(a.stack.size() - 1).findViewWithTag("list"));
        a.onBackPressed();
        Platform.advance(300);
        return t;
    }

    @Test public void playCountsAndLastPlayedOrderTheSmartPlaylists() throws Exception {
        MainActivity a = launch();
        MusicService s = play(a, "Evening Tone");
        Platform.advance(9000);
        assertEquals(0, PlayStats.count(s.current()));
        // Past half the song it counts as played.
        Platform.advance(2000);
        assertEquals(1, PlayStats.count(s.current()));
        play(a, "Evening Tone");
        Platform.advance(11000);
        end(s);
        Platform.advance(11000);
        assertEquals("Long Road", s.current().title);
        assertEquals(1, PlayStats.count(s.current()));
        a.navItems.get(1).performClick();
        assertEquals(Arrays.asList("Evening Tone", "Long Road"), smart(a, "Most played"));
        assertEquals(Arrays.asList("Long Road", "Evening Tone"), smart(a, "Recently played"));
    }
}
