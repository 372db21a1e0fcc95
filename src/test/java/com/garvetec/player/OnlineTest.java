/*
 * The online sources through the web services stand-in (stubs.WebServices behind stubs.HostRedirect):
 * MusicBrainz search, genre and cover search; Covers' online fallback chain; LRCLIB and NetEase
 * lyrics with their cache; Last.fm sign-in, now playing, queued scrobbles in batches of 50, love.
 */
package com.garvetec.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostRedirect;
import stubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * WebServices is started before every test, so each test's requests have it to answer.
     */
    @Before public void setUp() { WebServices.start(); }

    /**
     * Only the fields used for matching are set; ms is the length in milliseconds.
     */
    static Song song(String artist, String albumArtist, String album, String title, long ms) {
        Song s = new Song();
        s.artist = artist; s.albumArtist = albumArtist; s.album = album; s.title = title; s.duration = ms;
        return s;
    }

    /** Idles the main looper until c holds, and App.IO has nothing left to run. */
    static void await(Callable<Boolean> c) throws Exception {
        // The cast requires App.IO to be a ThreadPoolExecutor.
        ThreadPoolExecutor io = (ThreadPoolExecutor) App.IO;
        // This waits up to 500 rounds of 10 ms, and also until the pool has no running or queued
        // task. Each round idles the main looper so posted callbacks run.
        for (int i = 0; i < 500 && !(c.call() && io.getActiveCount() == 0 && io.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only c is asserted, so a pool still busy after the last round does not fail the test.
        assertTrue(c.call());
    }

    @Test public void musicBrainzSearchGenreAndCovers() throws Exception {
        // A 21400 ms length and a "Cai Moss & Dee" credit still give a score of 100. The album
        // artist comes back as Cai Moss.
        MusicBrainz.Cand c = MusicBrainz.search("Long Road", "Cai Moss & Dee", "Open Air", 21400, 5).get(0);
        assertEquals("Long Road|Cai Moss & Dee|Open Air|Cai Moss|1|1|2023|100|f5b765e2-f0e6-4ff5-ba96-236ef6de9bd1",
                c.title + "|" + c.artist + "|" + c.album + "|" + c.albumArtist + "|" + c.track + "|" + c.disc + "|"
                        + c.year + "|" + c.score + "|" + c.mbAlbum);
        List<MusicBrainz.Cand> rel = MusicBrainz.search("", "Bo Kern", "Low Signals", 0, 5);
        // With an empty title, the result is a release with track 0.
        assertEquals("Low Signals|0|100", rel.get(0).album + "|" + rel.get(0).track + "|" + rel.get(0).score);
        assertEquals("indie folk", MusicBrainz.genre(c.mbAlbum));
        assertEquals("drone", MusicBrainz.genre(rel.get(0).mbAlbum));      // only the release group has genres
        // An unknown release gives an empty genre, not an exception.
        assertEquals("", MusicBrainz.genre("no-such-release"));
        List<MusicBrainz.CoverCand> cov = MusicBrainz.covers("Cai Moss", "Open Air", "Long Road");
        StringBuilder src = new StringBuilder();
        byte[] teal = Files.readAllBytes(new File("stubs/web/teal.jpg").toPath());
        for (MusicBrainz.CoverCand cc : cov) {
            src.append(cc.source).append(';');
            assertArrayEquals(cc.url, teal, Net.getBytes(cc.url, null));   // the Cover Art Archive's redirects too
        }
        // The cover candidates are listed in this source order.
        assertEquals("Deezer;Cover Art Archive;Last.fm;", src.toString());
    }

    @Test public void coversFallBackFromITunesToDeezerToLastFm() throws Exception {
        String[][] cases = { {"Ana Lind", "Quiet Hills", "plum.jpg"}, {"Cai Moss", "Open Air", "teal.jpg"}, {"Bo Kern", "Low Signals", "amber.jpg"} };
        for (String[] k : cases)
            assertArrayEquals(k[1], Files.readAllBytes(new File("stubs/web", k[2]).toPath()),
                    Covers.fetchOnline(song(k[0] + " & Dee", k[0], k[1], "x", 0)));
        // If no service knows the album, the result is null.
        assertNull(Covers.fetchOnline(song("Nobody", "", "Nothing", "x", 0)));
        Song s = song("Cai Moss & Dee", "Cai Moss", "Open Air", "Long Road", 21000);
        // The first load fetches the art online; after that, the load still succeeds with Deezer
        // unreachable.
        assertNotNull(Covers.loadBlocking(s, 400, true));
        HostRedirect.reachable("api.deezer.com", false);
        try { assertNotNull("fetched art is kept", Covers.loadBlocking(s, 160, true)); }
        finally { HostRedirect.reachable("api.deezer.com", true); }
    }

    @Test public void lyricsFromLrclibAndNetEaseAreCached() throws Exception {
        // The " (Live)" suffix still finds LRCLIB's synced lyrics for Long Road.
        Lyrics.Result r = Lyrics.loadBlocking(song("Cai Moss & Dee", "Cai Moss", "Open Air", "Long Road (Live)", 21400), true);
        assertEquals("LRCLIB", r.source);
        assertTrue(r.synced);
        // The first line starts at 1000 ms.
        assertEquals("1000 Long road under open air", r.lines.get(0).ms + " " + r.lines.get(0).text);
        Song pulse = song("Bo Kern", "", "Low Signals", "Pulse", 21006);
        r = Lyrics.loadBlocking(pulse, true);                  // LRCLIB has plain text only: NetEase's synced wins
        assertEquals("NetEase|3|1500 A pulse below the floor", r.source + "|" + r.lines.size() + "|" + r.lines.get(0).ms + " " + r.lines.get(0).text);
        // For an instrumental, the result carries a message in place of lines.
        assertEquals("♪ Instrumental ♪", Lyrics.loadBlocking(song("Bo Kern", "", "Low Signals", "Deep Hum", 21000), true).message);
        App.I.prefs.setStr(Prefs.LYRICS_SOURCE, "lrclib");
        App.I.prefs.setBool(Prefs.LYRICS_PLAIN, true);
        // 3 s off, only LRCLIB's search finds it, with neither synced nor plain lyrics.
        r = Lyrics.loadBlocking(song("Bo Kern", "", "Low Signals", "Deep Hum", 24000), true);
        assertEquals("[]|LRCLIB has no lyrics for this song.", r.lines + "|" + r.message);
        r = Lyrics.loadBlocking(pulse, true);
        // In plain mode, LRCLIB's line has no time, so ms is -1 and synced is false.
        assertEquals("LRCLIB|false|-1 A pulse below the floor", r.source + "|" + r.synced + "|" + r.lines.get(0).ms + " " + r.lines.get(0).text);
        App.I.prefs.setStr(Prefs.LYRICS_SOURCE, "netease");
        r = Lyrics.loadBlocking(song("Ana Lind", "", "Quiet Hills", "Morning Tone", 21000), true);
        // With NetEase as the only source, a song it lacks is reported by name.
        assertEquals("NetEase has no lyrics for this song.", r.message);
        App.I.prefs.setStr(Prefs.LYRICS_SOURCE, "auto");
        App.I.prefs.setBool(Prefs.LYRICS_PLAIN, false);
        HostRedirect.reachable("music.163.com", false);
        try { assertEquals("NetEase", Lyrics.loadBlocking(pulse, false).source); }   // from the cache
        finally { HostRedirect.reachable("music.163.com", true); }
    }

    @Test public void lastFmSignInScrobblesInBatchesAndLoves() throws Exception {
        // The array lets the lambda write back. The "" start value tells "not called yet" apart
        // from null, which marks success.
        final String[] err = { "" };
        LastFm.login("mulberry_tester", "wrong", e -> err[0] = e);
        await(() -> !"".equals(err[0]));
        assertEquals("Authentication Failed - You do not have permissions to access the service", err[0]);
        assertFalse(LastFm.loggedIn());
        LastFm.login("Mulberry_Tester", "correct horse", e -> err[0] = e);
        await(() -> err[0] == null);
        // The name typed as "Mulberry_Tester" is stored in lower case.
        assertEquals("mulberry_tester", App.I.prefs.getStr("lfm_user", ""));

        Song s = song("Cai Moss & Dee", "Cai Moss", "Open Air", "Long Road", 21000);
        s.track = 1;
        LastFm.nowPlaying(s);
        await(() -> WebServices.lastfmUser("mulberry_tester").has("nowPlaying"));
        // The 21000 ms length is sent as "21" seconds, and the track number as a string.
        assertEquals("{\"artist\":\"Cai Moss & Dee\",\"track\":\"Long Road\",\"album\":\"Open Air\",\"albumArtist\":\"Cai Moss\","
                + "\"duration\":\"21\",\"trackNumber\":\"1\"}", WebServices.lastfmUser("mulberry_tester").get("nowPlaying").toString());

        final int before = WebServices.lastfmUser("mulberry_tester").getJSONArray("scrobbles").length();
        HostRedirect.reachable("ws.audioscrobbler.com", false);
        // The 52 scrobbles get timestamps 1700000000 through 1700000051.
        for (int i = 0; i < 52; i++) LastFm.queueScrobble(s, 1700000000L + i);
        await(() -> LastFm.pending() == 52);                  // kept while Last.fm can't be reached
        HostRedirect.reachable("ws.audioscrobbler.com", true);
        // Each flush sends at most 50, so the queue goes 52 → 2 → 0.
        LastFm.flush();
        await(() -> LastFm.pending() == 2);
        LastFm.flush();
        await(() -> LastFm.pending() == 0);
        JSONObject u = WebServices.lastfmUser("mulberry_tester");
        assertEquals(before + 52, u.getJSONArray("scrobbles").length());
        // The last stored scrobble has the last timestamp, so the order survives the split into
        // batches.
        assertEquals("1700000051", u.getJSONArray("scrobbles").getJSONObject(before + 51).getString("timestamp"));

        LastFm.love(s, true);
        await(() -> WebServices.lastfmUser("mulberry_tester").getJSONArray("loves").length() == 1);
        // Unloving removes the love that was just added, leaving none.
        LastFm.love(s, false);
        await(() -> WebServices.lastfmUser("mulberry_tester").getJSONArray("loves").length() == 0);
    }
}
