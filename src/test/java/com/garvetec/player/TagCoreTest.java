/*
 * Tag round trips through TagCore on one small sample per back end (src/test/resources/tags, made
 * once with ffmpeg; each test tags a copy): jaudiotagger on MP3, M4A, FLAC and Ogg Vorbis, OggOpus,
 * and ChunkId3 on WAV, AIFF and AAC. Also the two mended slips ("5/" keeps the number; clearing
 * Album artist on Opus drops the "ALBUM ARTIST" spelling) and Lyrics parsing with lineAt.
 */
package com.garvetec.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagCoreTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final File DATA = new File("src/test/resources/tags");

    /**
     * Writes fields, "n/total", lyrics and a cover into a copy of the sample and checks them read
     * back; then writes track "5/" and checks the number stays while the total goes.
     */
    TagCore.Info roundTrip(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.copy(new File(DATA, name).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        byte[] png = Files.readAllBytes(new File(DATA, "cover.png").toPath());
        Map<String, String> m = new LinkedHashMap<>();
        m.put("title", "Tïtle " + name);
        m.put("artist", "Artist");
        m.put("albumartist", "Band");
        m.put("year", "2021");
        m.put("track", "03/12");
        m.put("disc", "1/2");
        TagCore.write(f, m, png, null, 4, 4, false, "[00:01.00]la\n[00:02.00]di");
        TagCore.Info in = TagCore.read(f);
        assertEquals(name, "Tïtle " + name, in.fields.get("title"));
        assertEquals(name, "Artist", in.fields.get("artist"));
        assertEquals(name, "Band", in.fields.get("albumartist"));
        assertEquals(name, "2021", in.fields.get("year"));
        assertEquals(name, "3/12", in.fields.get("track"));
        assertEquals(name, "1/2", in.fields.get("disc"));
        assertEquals(name, "[00:01.00]la\n[00:02.00]di", in.lyrics.replace("\r\n", "\n"));
        assertArrayEquals(name, png, in.cover);
        assertEquals(name, "image/png", in.coverMime);

        TagCore.write(f, Collections.singletonMap("track", "5/"), null, null, 0, 0, false, null);
        TagCore.Info again = TagCore.read(f);
        assertEquals(name, "5", again.fields.get("track"));
        assertEquals(name, "Tïtle " + name, again.fields.get("title"));
        assertEquals(name, png.length, again.cover.length);
        return in;
    }

    @Test public void jaudiotaggerFiles() throws Exception {
        for (String n : new String[]{"s.mp3", "s.flac", "s.ogg"}) {
            assertEquals(n, 8000, roundTrip(n).sampleRate);
        }
    }

    @Test public void m4aOnTheProjectsTree() throws Exception {
        // Only the project's DefaultMutableTreeNode keeps its children in "kids" (surefire
        // patches java.desktop with target/swingtree).
        DefaultMutableTreeNode.class.getDeclaredField("kids");
        assertEquals(8000, roundTrip("s.m4a").sampleRate);
    }

    @Test public void opusAndAlbumArtistSpelling() throws Exception {
        TagCore.Info in = roundTrip("s.opus");
        assertEquals("Opus", in.format);
        File f = new File(tmp.getRoot(), "aa.opus");
        Files.copy(new File(DATA, "s.opus").toPath(), f.toPath());
        assertEquals("Old AA", TagCore.read(f).fields.get("albumartist"));   // "album artist=" in the sample
        TagCore.write(f, Collections.singletonMap("albumartist", ""), null, null, 0, 0, false, null);
        assertEquals("", TagCore.read(f).fields.get("albumartist"));
    }

    @Test public void chunkId3Files() throws Exception {
        // s.aiff and s.aac carry an ffmpeg ID3v2.4 tag (title "Old", odd-sized chunk), s.wav none.
        String[][] cases = {{"s.wav", "WAV"}, {"s.aiff", "AIFF"}, {"s.aac", "AAC"}};
        for (String[] c : cases) {
            TagCore.Info in = roundTrip(c[0]);
            assertEquals(c[1], in.format);
            assertEquals(8000, in.sampleRate);
            assertEquals("1", in.channels);
            assertFalse(in.bitrate.isEmpty());
        }
        for (String n : new String[]{"s.wav", "s.aiff"}) {
            // the RIFF/FORM size still covers the whole file, and one tag chunk remains
            File f = new File(tmp.getRoot(), n);
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            byte[] b = new byte[(int) raf.length()];
            raf.readFully(b);
            raf.close();
            assertEquals(n, b.length - 8, ChunkId3.num(b, 4, 4, n.endsWith("wav")));
            String s = new String(b, "ISO-8859-1").toLowerCase();
            assertEquals(n, s.indexOf("id3 "), s.lastIndexOf("id3 "));
            assertTrue(n, s.indexOf("id3 ") > 0);
        }
    }

    @Test public void lyricsParse() {
        Lyrics.Result r = Lyrics.parse("[ar:Someone]\n[offset:500]\n[00:03.00]two\n[00:01.50][00:05.00]one\n", false);
        assertTrue(r.synced);
        assertEquals(3, r.lines.size());
        assertEquals(1000, r.lines.get(0).ms);
        assertEquals("two", r.lines.get(1).text);
        assertEquals(-1, Lyrics.lineAt(r.lines, 500));
        assertEquals(0, Lyrics.lineAt(r.lines, 2000));
        assertEquals(1, Lyrics.lineAt(r.lines, 2400));      // 150 ms lookahead reaches 2500
        assertEquals(2, Lyrics.lineAt(r.lines, 9000));

        Lyrics.Result p = Lyrics.parse("\nfirst\nsecond", false);
        assertFalse(p.synced);
        assertEquals(2, p.lines.size());
        assertEquals(-1, p.lines.get(0).ms);
        assertEquals(1, Lyrics.lineAt(p.lines, 0));
        assertEquals("one", Lyrics.parse("[00:01.00]one", true).lines.get(0).text);
        assertFalse(Lyrics.parse("[00:01.00]one", true).synced);
    }
}
