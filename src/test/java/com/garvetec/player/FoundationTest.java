/*
 * Checks, under Robolectric and the shared App.I instance, the rules that need no device: parsing
 * and rendering M3U and PLS playlists, lists built from play counts, building the palette from
 * theme and colour settings, and the low-power and visualizer flags. Each test calls static
 * helpers directly and asserts on what they return. The palette and flag tests write Prefs values
 * first, because Palette.build, App.lowPower and App.visualizerFlag read those settings.
 */
package com.garvetec.player;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on that need no device: playlists, play statistics, palette, flags. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Builds a Song with only the fields these tests read. The uri is derived from the path, and
     * every fixture gets the same duration of 215000 ms.
     */
    static Song song(String title, String artist, String path, long added) {
        Song s = new Song();
        s.title = title; s.artist = artist; s.path = path; s.uri = "file://" + path;
        s.duration = 215000; s.dateAdded = added;
        return s;
    }

    @Test public void m3uAndPlsParseAndRenderRoundTrip() throws Exception {
        File dir = new File(App.I.getCacheDir(), "Music/Rock");
        dir.mkdirs();
        File a = new File(dir, "a.mp3");
        a.createNewFile();
        // The input mixes a byte-order mark, CRLF line ends, a #PLAYLIST name, an EXTINF whose
        // length has trailing text, one with a negative length, a relative path, a missing file
        // and a stream URL. The expected result is two songs (the file and the stream) and one
        // missing entry (nope.mp3).
        String m3u = "\uFEFF#EXTM3U\r\n#PLAYLIST:Road\r\n#EXTINF:215 x,Band - Song - Live\n../Rock/a.mp3\n"
                + "#EXTINF:-5,Gone\nnope.mp3\nhttps://radio.example/s\n";
        // The base folder is Music/Lists, so "../Rock/a.mp3" resolves to the a.mp3 created above.
        Playlists.Parsed p = Playlists.parse(m3u, "trip.m3u8", dir.getParent() + "/Lists");
        assertEquals("Road", p.name);
        assertEquals(2, p.songs.size());
        assertEquals(1, p.missing);
        Song s = p.songs.get(0);
        assertEquals(a.getPath(), s.path);
        // "Band - Song - Live" splits at its first " - " only, and the EXTINF length 215 s becomes
        // 215000 ms.
        assertEquals("Band", s.artist);
        assertEquals("Song - Live", s.title);
        assertEquals(215000, s.duration);
        assertTrue(p.songs.get(1).isStream());
        // The "Gone" label belonged to the dropped nope.mp3, so the stream that follows gets an
        // empty title.
        assertEquals("", p.songs.get(1).title);

        // Without a name line, the PLS playlist takes its name from the file name minus its
        // extension, so "x.pls" gives "x".
        Playlists.Parsed pls = Playlists.parse("[playlist]\nFile1=" + a.getPath() + "\nTitle1=Named\nNumberOfEntries=1\n", "x.pls", null);
        assertEquals("x", pls.name);
        assertEquals("Named", pls.songs.get(0).title);

        Playlists.PL pl = Playlists.create("Mix", Arrays.asList(s));
        for (String fmt : new String[]{"m3u8", "pls"}) {
            Playlists.Parsed back = Playlists.parse(Playlists.render(pl, fmt), "Mix." + fmt, null);
            assertEquals(fmt, a.getPath(), back.songs.get(0).path);
            // A PLS title is kept whole: only M3U splits "Artist - Title".
            assertEquals(fmt, fmt.equals("pls") ? "Band - Song - Live" : "Song - Live", back.songs.get(0).title);
        }
        // normalize keeps ".." from climbing above the root and folds "." and "b/..", so
        // "/a/./b/../c" gives "/a/c".
        assertEquals("/", Playlists.normalize("/.."));
        assertEquals("/a/c", Playlists.normalize("/a/./b/../c"));
    }

    @Test public void playStatsListsCutAtTheirLimitAndKeepNeverPlayedFavourites() throws Exception {
        // The dateAdded values 1, 3 and 2 put the newest-first order at b, c, a.
        Song a = song("A", "X", "/m/a.mp3", 1), b = song("B", "X", "/m/b.mp3", 3), c = song("C", "X", "/m/c.mp3", 2);
        List<Song> all = Arrays.asList(a, b, c);
        // b is played twice and a once, so mostPlayed with a limit of 1 keeps only b, and c is the
        // one song never played.
        PlayStats.played(b);
        PlayStats.played(a);
        PlayStats.played(b);
        PlayStats.setFav(c, true);
        assertEquals(Arrays.asList(b), PlayStats.mostPlayed(all, 1));
        assertEquals(Arrays.asList(b, c, a), PlayStats.recentlyAdded(all, 10));
        assertEquals(Arrays.asList(c), PlayStats.neverPlayed(all));
        PlayStats.setFav(c, false);
        assertTrue(PlayStats.favourites(all).isEmpty());
    }

    @Test public void paletteFollowsThemeAndColourSettings() {
        Prefs p = App.I.prefs;
        p.setStr(Prefs.THEME_MODE, "dark");
        Palette dark = Palette.build(App.I, null);
        p.setStr(Prefs.THEME_MODE, "light");
        Palette light = Palette.build(App.I, null);
        assertTrue(dark.dark);
        assertFalse(light.dark);
        // Text stays readable on the background in both modes.
        assertTrue(Color.luminance(dark.slots[11]) - Color.luminance(dark.slots[6]) > 0.5f);
        assertTrue(Color.luminance(light.slots[6]) - Color.luminance(light.slots[11]) > 0.5f);

        p.setStr(Prefs.COLOR_SOURCE, "custom");
        // 0xFF3FA796 has a hue near 170, which falls inside the 165 ± 15 checked below.
        p.setInt(Prefs.CUSTOM_COLOR, 0xFF3FA796);
        float[] hsv = new float[3];
        Color.colorToHSV(Palette.build(App.I, null).primary, hsv);
        assertEquals(165, hsv[0], 15);

        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.GRAY);
        // The top 25 of 40 rows are red, so red covers 1000 of the 1600 pixels and grey covers
        // 600.
        for (int y = 0; y < 25; y++) for (int x = 0; x < 40; x++) red.setPixel(x, y, 0xFFD02020);
        int seed = Palette.dominant(red);
        assertEquals(0xFFD02020, seed);
        p.setStr(Prefs.COLOR_SOURCE, "album");
        Color.colorToHSV(Palette.build(App.I, seed).primary, hsv);
        // A red hue lies near 0 on the colour wheel and can wrap past 360, so both ends are
        // accepted.
        assertTrue(hsv[0] < 15 || hsv[0] > 345);
        Color.colorToHSV(Palette.build(App.I, null).primary, hsv);
        assertEquals(260, hsv[0], 15);
    }

    @Test public void lowPowerAndVisualizerFlagsFollowSettings() {
        // These are the defaults. After the prefs are set, both flags change with no further call.
        assertFalse(App.lowPower());
        assertTrue(App.visualizerFlag);
        App.I.prefs.setBool(Prefs.LOW_POWER, true);
        App.I.prefs.setBool(Prefs.VISUALIZER, false);
        assertTrue(App.lowPower());
        assertFalse(App.visualizerFlag);
    }
}
