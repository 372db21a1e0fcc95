/*
 * MusicBrainz's rules that need no network: number parsing, the Lucene phrase of a query, and the
 * ranking of a recording search answer (duration, album, repeated releases, vinyl track numbers).
 */
package com.garvetec.player;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MusicBrainzTest {

    @Test
    public void numbersAndQuery() {
        // toInt keeps only the leading digits, so "5/12" yields 5 and " 2001-05-03" yields 2001
        // once the leading blank is skipped. A string that starts with a letter, an empty string
        // and null all give 0.
        assertEquals(5, MusicBrainz.toInt("5/12"));
        assertEquals(2001, MusicBrainz.toInt(" 2001-05-03"));
        assertEquals(0, MusicBrainz.toInt("A1"));
        assertEquals(0, MusicBrainz.toInt(""));
        assertEquals(0, MusicBrainz.toInt(null));
        // A digit run too large for an int also yields 0 instead of wrapping around.
        assertEquals(0, MusicBrainz.toInt("99999999999"));
        // field trims the value, backslash-escapes both quotes and backslashes, and wraps the
        // result in quotes. and joins the parts with " AND ".
        assertEquals("recording:\"Say \\\"Hi\\\" \\\\o/\" AND artist:\"Band\"",
                MusicBrainz.and(MusicBrainz.field("recording", "Say \"Hi\" \\o/"), MusicBrainz.field("artist", " Band ")));
        // A field with an empty value drops out, so no dangling AND is left behind.
        assertEquals("artist:\"Band\"", MusicBrainz.and(MusicBrainz.field("release", ""), MusicBrainz.field("artist", "Band")));
    }

    @Test
    public void rankPrefersLengthAlbumAndDropsRepeats() throws Exception {
        String rel = "{\"id\":\"%s\",\"title\":\"%s\",\"status\":\"Official\",\"date\":\"2001-05-03\","
                + "\"release-group\":{\"primary-type\":\"Album\"},"
                + "\"media\":[{\"position\":1,\"track\":[{\"number\":\"%s\"}],\"track-offset\":1}]}";
        JSONObject j = new JSONObject("{\"recordings\":["
                + "{\"id\":\"edit\",\"score\":100,\"title\":\"Song\",\"length\":200000,"
                + "\"artist-credit\":[{\"name\":\"A\",\"joinphrase\":\" feat. \"},{\"name\":\"B\"}],"
                + "\"releases\":[" + String.format(rel, "r0", "Album X", "2") + "]},"
                + "{\"id\":\"full\",\"score\":96,\"title\":\"Song\",\"length\":302500,"
                + "\"artist-credit\":[{\"name\":\"A\"}],\"releases\":["
                + String.format(rel, "r1", "Hits", "7") + ","
                + String.format(rel, "r2", "Album X", "A2") + ","
                + String.format(rel, "r3", "Album X", "A2") + "]}]}");
        // Album "album x" must match the title "Album X" regardless of case. The target length is
        // 300000 ms and the result list is capped at 5.
        List<MusicBrainz.Cand> l = MusicBrainz.rank(j, "album x", 300000, 5);
        // full brings three releases, but r3 repeats r2's title and track number and is dropped.
        // The edit recording adds one more, giving 3.
        assertEquals(3, l.size());
        MusicBrainz.Cand c = l.get(0);
        // Track "A2" becomes 2 even though toInt("A2") would give 0, so vinyl numbers are read
        // separately. The 2.5 s length gap leaves score 96 untouched.
        assertEquals("full|r2|Album X|A|2|1|2001|96", c.mbTrack + "|" + c.mbAlbum + "|" + c.album + "|"
                + c.albumArtist + "|" + c.track + "|" + c.disc + "|" + c.year + "|" + c.score);
        assertEquals("r1", l.get(1).mbAlbum);
        // The same recording on the non-matching album "Hits" falls from 96 to 86.
        assertEquals(86, l.get(1).score);
        // 100 s too short: 40 off for the length
        assertEquals("A feat. B", l.get(2).artist);
        assertEquals(60, l.get(2).score);
        // With the limit set to 2, the same answer is cut down to two candidates.
        assertEquals(2, MusicBrainz.rank(j, "", 300000, 2).size());
    }
}
