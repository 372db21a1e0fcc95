/*
 * The online jobs through the running app, the web services stand-in answering: MusicBrainz in the
 * tag editor and its batch screen (J12), lyrics only online shown in Now Playing (J13), a missing
 * cover fetched and the caches cleared from Settings (J14), Last.fm from Settings and playback (J15);
 * then the rules they rest on: a batch writes only confident matches, an unreachable MusicBrainz and
 * a cover search with no hits are told, songs under 30 s are announced but never scrobbled.
 */
package com.garvetec.player;

import static com.garvetec.player.ScreensTest.press;
import static com.garvetec.player.ScreensTest.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HostRedirect;
import stubs.Platform;
import stubs.WebServices;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobsTest {

    /**
     * This is read once when the class loads, from a path relative to the working directory. If
     * the file is missing, class initialisation fails.
     */
    static final byte[] TEAL = read("stubs/web/teal.jpg");

    /**
     * The checked IOException is wrapped as an unchecked exception, so read can serve a static
     * initializer and plain test lines.
     */
    static byte[] read(String path) {
        try { return Files.readAllBytes(new File(path).toPath()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Song song(String title) {
        // The first song whose title matches exactly is returned. The AssertionError carries the
        // title, so a failure names the song that was missing.
        for (Song s : App.I.library.songs) if (title.equals(s.title)) return s;
        throw new AssertionError(title);
    }


    /** Asserts that the visible texts under root hold those lines in a row. */
    static void shows(View root, String s) {
        String all = ScreensTest.texts(root);
        // The trailing newline means s must be followed by a line break in the texts, not merely
        // appear inside a longer line. The whole text is the failure message.
        assertTrue(all, all.contains(s + "\n"));
    }

    static TagEditorActivity editor(MainActivity a) {
        // This consumes the next intent that a started an editor with. Each call must therefore
        // follow exactly one action that opens a TagEditorActivity.
        TagEditorActivity e = Robolectric.buildActivity(TagEditorActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Settling lets the editor's loading finish before the test reads its fields.
        Platform.settle();
        return e;
    }

    @Test public void j12MusicBrainzFillsTheEditorEmbedsAnOnlineCoverAndTagsABatch() throws Exception {
        MainActivity a = ScreensTest.launch();
        Song road = song("Long Road");
        a.editTags(Collections.singletonList(road));
        TagEditorActivity ed = editor(a);
        // The genre starts empty, so "indie folk" afterwards can only have come from the fetch.
        assertEquals("", ed.edits.get("genre").getText().toString());

        press(ed.rootView, "Fetch from MusicBrainz");
        shows(dialog(), "2 results · tap one to use it");
        ListView hits = ScreensTest.find(dialog(), ListView.class);
        // The first result is tapped; a null view is enough for performItemClick.
        hits.performItemClick(null, 0, 0);
        Platform.settle();
        assertEquals("indie folk", ed.edits.get("genre").getText().toString());
        // Album artist, year and track come from the same chosen result as the genre.
        assertEquals("Cai Moss|2023|1", ed.text("albumartist") + "|" + ed.text("year") + "|" + ed.text("track"));

        press(ed.rootView, "Search online…");
        shows(dialog(), "3 covers found · tap one");
        // The first of the three covers is picked; the save below must embed it.
        ScreensTest.find(dialog(), GridView.class).performItemClick(null, 0, 0);
        Platform.settle();
        press(ed.rootView, "Save");
        // Reading the file back after Save proves that the tags and cover reached the disk, not
        // just the form.
        TagCore.Info in = Tagger.read(a, road);
        assertEquals("indie folk", in.fields.get("genre"));
        // The embedded cover must equal teal.jpg byte for byte.
        assertArrayEquals(TEAL, in.cover);

        // All of Low Signals through the album menu: both songs matched and written.
        Library.Group low = null;
        // If the album is missing, low stays null and the next line throws.
        for (Library.Group g : App.I.library.albums) if (g.title.equals("Low Signals")) low = g;
        a.groupMenu(low.title, low.songs);
        press(dialog(), "Fetch tags for all (MusicBrainz)");
        // The batch job opens in the same editor activity, started from the album menu.
        TagEditorActivity batch = editor(a);
        shows(batch.rootView, "Found good matches for 2 of 2 songs.");
        shows(batch.rootView, "→ Bo Kern – Pulse · Low Signals (2019)");
        press(batch.rootView, "Apply to 2");
        // The song title is the failure message, so a failing song is named.
        for (Song s : low.songs) assertEquals(s.title, "Bo Kern", Tagger.read(a, s).fields.get("albumartist"));
    }

    @Test public void j13OnlineLyricsInNowPlayingCachedSearchedAgainAndPlain() throws Exception {
        MainActivity a = ScreensTest.launch();
        ScreensTest.play(a, "Long Road");
        ScreensTest.tap(a.mini.getChildAt(0), 20);
        // After these taps and 300 ms of Platform time, the player must show the LRCLIB header
        // above the first lyric line.
        ScreensTest.tap(ScreensTest.find(a.player, CookieView.class), 100);
        Platform.advance(300);
        shows(a.player, "Lyrics · LRCLIB\nLong road under open air");
        ScreensTest.click(a.player, "Next");
        // Two steps forward reach a song whose lyrics come from NetEase.
        ScreensTest.click(a.player, "Next");
        shows(a.player, "Lyrics · NetEase\nA pulse below the floor");

        // Neither service answers: going back finds the cached lines, and "Search again" asks anew.
        HostRedirect.reachable("lrclib.net", false);
        HostRedirect.reachable("music.163.com", false);
        // The finally block restores both hosts, so a failed assertion cannot leave them
        // unreachable for the rest of the test.
        try {
            ScreensTest.click(a.player, "Previous");
            ScreensTest.click(a.player, "Previous");
            // Both services are down, so these lines can only come from the cache.
            shows(a.player, "Lyrics · LRCLIB\nLong road under open air");
            ScreensTest.click(a.player, "Lyrics source");
            press(dialog(), "Search again");
            // Search again skips the cache, so with no service reachable it ends in "No lyrics
            // found".
            shows(a.player, "Lyrics\nNo lyrics found");
        } finally {
            HostRedirect.reachable("lrclib.net", true);
            HostRedirect.reachable("music.163.com", true);
        }
        ScreensTest.click(a.player, "Lyrics source");
        press(dialog(), "Search again");
        // Once the hosts are back, a fresh search brings the lines again. In synced mode a later
        // line is not yet lit.
        assertTrue(ScreensTest.text(a.player, "Long road under open air").isShown());
        assertFalse(ScreensTest.text(a.player, "Till the road runs out").isSelected());

        // Plain mode: the same lines, all lit, no timing.
        ScreensTest.click(a.player, "Lyrics source");
        press(dialog(), "Plain text (no timing)");
        assertFalse(a.svc.lyrics.synced);
        // In plain mode the same later line is selected at once, and the service's lyrics report
        // synced as false.
        assertTrue(ScreensTest.text(a.player, "Till the road runs out").isSelected());
    }

    @Test public void j14MissingCoverFetchedOnlineCachedAndCleared() throws Exception {
        MainActivity a = ScreensTest.launch();
        Covers.forget(song("Long Road"));      // as in a new process: no decode kept in memory
        ScreensTest.play(a, "Long Road");
        // Playing the song must have filled both caches: one cover file matching teal.jpg and one
        // lyrics file.
        File covers = new File(a.getCacheDir(), "covers"), lyrics = new File(a.getCacheDir(), "lyrics");
        assertArrayEquals(TEAL, read(covers.listFiles()[0].getPath()));
        assertEquals(1, lyrics.listFiles().length);

        // The mini bar's cover is the fetched image (its middle is teal's middle).
        Bitmap shot = Bitmap.createBitmap(a.miniCookie.getWidth(), a.miniCookie.getHeight(), Bitmap.Config.ARGB_8888);
        a.miniCookie.draw(new Canvas(shot));
        Bitmap teal = BitmapFactory.decodeByteArray(TEAL, 0, TEAL.length);
        // The centre of the mini bar is compared with teal.jpg at (100, 100). Allowing a summed
        // channel difference under 40 tolerates scaling. On failure, the pixel is shown in hex.
        int got = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2), want = teal.getPixel(100, 100);
        assertTrue(Integer.toHexString(got), Math.abs(Color.red(got) - Color.red(want)) + Math.abs(Color.green(got) - Color.green(want))
                + Math.abs(Color.blue(got) - Color.blue(want)) < 40);

        // Nav item 2 opens the settings page, where the cache size is listed.
        a.navItems.get(2).performClick();
        Platform.settle();
        // The size shown covers both caches together.
        shows(a.settingsPage, "Clear lyrics & cover cache\n3 KB");
        press(a.settingsPage, "Clear lyrics & cover cache");
        shows(a.settingsPage, "Clear lyrics & cover cache\n0 KB");
        // A cache folder passes if it is either deleted or left empty.
        assertFalse(covers.exists() && covers.list().length > 0);
        assertFalse(lyrics.exists() && lyrics.list().length > 0);
    }

    /** A 32 s song (8-bit mono 44.1 kHz WAV of silence, tagged by ChunkId3), long enough to be scrobbled. */
    static void longSong() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Music/Eli Park/Tides/01 Drift.wav");
        f.getParentFile().mkdirs();
        // One byte per sample for 8-bit mono: 44100 × 32 = 1,411,200 data bytes, which is 32 s of
        // sound.
        int n = 44100 * 32;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // This writes a 44-byte PCM header. The RIFF size 36 + n is the file length minus 8. The
        // fmt size is 16, format 1, one channel, 44100 Hz, byte rate 44100 (one byte per frame),
        // block align 1, and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(44100).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        // 0x80 is the midpoint of unsigned 8-bit samples, so the data is silence.
        Files.write(f.toPath(), b.array());
        Map<String, String> tags = new HashMap<>();
        tags.put("title", "Drift");
        tags.put("artist", "Eli Park");
        tags.put("album", "Tides");
        // The tags are written into the WAV so the library lists the song as Drift by Eli Park on
        // Tides.
        ChunkId3.write(f, tags, null, null, false, null);
    }

    @Test public void j15LastFmSignInNowPlayingQueuedScrobbleLoveAndSignOut() throws Exception {
        Platform.install();
        longSong();
        MainActivity a = ScreensTest.launch();
        a.navItems.get(2).performClick();
        Platform.settle();
        // The wrong password goes first, to check the failure toast and the unchanged status. The
        // correct one then signs in.
        for (String pass : new String[]{"wrong", "correct horse"}) {
            press(a.settingsPage, "Sign in to Last.fm");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The first EditText in the dialog is the user name. The password field is taken as
            // the third child of that field's parent.
            EditText user = ScreensTest.find(d.getWindow().getDecorView(), EditText.class);
            user.setText("mulberry_tester");
            ((EditText) ((ViewGroup) user.getParent()).getChildAt(2)).setText(pass);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Platform.settle();
            if (pass.equals("wrong")) {
                assertEquals("Last.fm: Authentication Failed - You do not have permissions to access the service",
                        ShadowToast.getTextOfLatestToast());
                shows(a.settingsPage, "Not signed in");
            }
        }
        shows(a.settingsPage, "Signed in as mulberry_tester\nAll scrobbles sent");

        // Scrobbles already stored for this user are counted, so only new ones are checked.
        int before = WebServices.lastfmUser("mulberry_tester").getJSONArray("scrobbles").length();
        a.navItems.get(0).performClick();
        MusicService s = ScreensTest.play(a, "Drift");
        // Starting playback announces the song as now playing straight away.
        assertEquals("Drift", WebServices.lastfmUser("mulberry_tester").getJSONObject("nowPlaying").getString("track"));
        // Half the song passes while Last.fm can't be reached: the scrobble waits in the queue.
        HostRedirect.reachable("ws.audioscrobbler.com", false);
        try {
            // 16.5 s passes the halfway mark of the 32 s song (16 s) while Last.fm cannot be
            // reached, so the scrobble is queued instead of sent.
            Platform.advance(16500);
            Platform.settle();
            assertEquals(1, LastFm.pending());
        } finally { HostRedirect.reachable("ws.audioscrobbler.com", true); }
        a.navItems.get(2).performClick();
        Platform.settle();
        // Settings reports the queue length.
        shows(a.settingsPage, "1 scrobbles waiting to be sent");
        press(a.settingsPage, "Send waiting scrobbles now");
        JSONArray sent = WebServices.lastfmUser("mulberry_tester").getJSONArray("scrobbles");
        assertEquals(before + 1, sent.length());
        // The sent scrobble carries the duration in whole seconds: 32.
        assertEquals("Eli Park|Drift|32", sent.getJSONObject(before).getString("artist") + "|"
                + sent.getJSONObject(before).getString("track") + "|" + sent.getJSONObject(before).getString("duration"));
        assertEquals(0, LastFm.pending());

        // A new favourite is loved on Last.fm.
        ScreensTest.tap(a.mini.getChildAt(0), 20);
        ScreensTest.click(a.player, "Add to favourites");
        JSONArray loves = WebServices.lastfmUser("mulberry_tester").getJSONArray("loves");
        assertEquals("Drift", loves.getJSONObject(loves.length() - 1).getString("track"));
        a.closePlayer();
        Platform.settle();

        // Signed out, the next song is not announced.
        a.navItems.get(2).performClick();
        Platform.settle();
        press(a.settingsPage, "Sign out");
        shows(a.settingsPage, "Not signed in");
        // After sign-out, skipping to the next song must not reach Last.fm, so nowPlaying still
        // names Drift.
        s.next();
        Platform.settle();
        JSONObject np = WebServices.lastfmUser("mulberry_tester").getJSONObject("nowPlaying");
        assertEquals("Drift", np.getString("track"));
    }

    @Test public void unmatchedSongsUnreachableServicesAndShortSongs() throws Exception {
        Platform.install();
        longSong();
        MainActivity a = ScreensTest.launch();
        // The batch writes only confident matches: no service knows Drift, whose file stays as it was.
        Song drift = song("Drift");
        // The file's bytes are kept so we can prove the unmatched song is left untouched.
        byte[] was = read(drift.path);
        TagEditorActivity.open(a, Arrays.asList(drift, song("Long Road")), TagEditorActivity.MODE_BATCH);
        TagEditorActivity batch = editor(a);
        // Only Long Road matches, so the apply button counts 1.
        shows(batch.rootView, "Found good matches for 1 of 2 songs.");
        shows(batch.rootView, "Eli Park – Drift\nno confident match (kept as is)");
        press(batch.rootView, "Apply to 1");
        // Drift's file is byte-identical after the batch.
        assertArrayEquals(was, read(drift.path));
        // Long Road's file gained the MusicBrainz release id of its match.
        assertEquals("f5b765e2-f0e6-4ff5-ba96-236ef6de9bd1", AudioFileIO.read(new File(song("Long Road").path)).getTag()
                .getFirst(FieldKey.MUSICBRAINZ_RELEASEID));

        // The editor says when MusicBrainz can't be reached, and when no cover is found.
        a.editTags(Collections.singletonList(drift));
        TagEditorActivity ed = editor(a);
        HostRedirect.reachable("musicbrainz.org", false);
        // The host is restored in finally, so the cover search below can reach MusicBrainz again.
        try {
            press(ed.rootView, "Fetch from MusicBrainz");
            // Only the prefix is fixed; the reason follows after the colon.
            assertTrue(ScreensTest.texts(dialog()), ScreensTest.texts(dialog()).contains("Couldn't reach MusicBrainz: "));
        } finally { HostRedirect.reachable("musicbrainz.org", true); }
        press(ed.rootView, "Search online…");
        // Drift has no cover on any service, and the dialog says so.
        shows(dialog(), "No covers found — try editing the artist/album fields first.");
        ed.finish();

        // Songs under 30 s are announced to Last.fm but not scrobbled, even when played to the end.
        LastFm.login("mulberry_tester", "correct horse", e -> { });
        Platform.settle();
        int before = WebServices.lastfmUser("mulberry_tester").getJSONArray("scrobbles").length();
        ScreensTest.play(a, "Evening Tone");
        assertEquals("Evening Tone", WebServices.lastfmUser("mulberry_tester").getJSONObject("nowPlaying").getString("track"));
        // 22 s of play runs past the end of Evening Tone, so playback moves on.
        Platform.advance(22000);
        Platform.settle();
        assertNotEquals("Evening Tone", a.svc.current().title);
        // The song was announced, yet nothing is queued or sent, because it is under 30 s.
        assertEquals(0, LastFm.pending());
        assertEquals(before, WebServices.lastfmUser("mulberry_tester").getJSONArray("scrobbles").length());
    }
}
