package com.garvetec.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.Device;

/** Library, Covers, Spectrum and Tagger over the device stand-ins and the songs in stubs/music. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest {

    final AtomicInteger loads = new AtomicInteger();
    Library lib;

    @Before public void setUp() throws Exception {
        Device.install();
        lib = App.I.library;
        lib.addListener(loads::incrementAndGet);
    }

    /** Runs start, then idles the main looper until the library reports a load. */
    void load(Runnable start) throws Exception {
        int n = loads.get();
        start.run();
        for (int i = 0; i < 1000 && loads.get() == n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("library loaded", loads.get() > n);
    }

    Song song(String title) {
        for (Song s : lib.songs) if (s.title.equals(title)) return s;
        return null;
    }

    @Test public void libraryListsTheStoreAndHidesShortClips() throws Exception {
        load(lib::refresh);
        StringBuilder t = new StringBuilder();
        for (Song s : lib.songs) t.append(s.title).append(';');
        assertEquals("Deep Hum;Evening Tone;Long Road;Morning Tone;Pulse;", t.toString());
        Song m = song("Morning Tone");
        assertEquals("Ana Lind", m.artist);
        assertEquals("Quiet Hills", m.album);
        assertEquals(1, m.track);
        assertEquals(2021, m.year);
        assertEquals("audio/mpeg", m.mime);
        assertEquals(21000, m.duration, 1000);
        assertEquals(21000, song("Deep Hum").duration);
        assertTrue(m.path.endsWith("/Ana Lind/Quiet Hills/01 Morning Tone.mp3"));
        assertEquals(m.albumId, song("Evening Tone").albumId);
        assertNotEquals(m.albumId, song("Pulse").albumId);
        assertEquals(3, lib.albums.size());
        assertEquals("Cai Moss", lib.artists.get(2).title);
        assertEquals("Cai Moss & Dee", song("Long Road").artist);

        App.I.prefs.setInt(Prefs.MIN_DURATION, 0);
        load(lib::refresh);
        assertEquals(6, lib.songs.size());
        assertEquals(5000, song("Blip").duration);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void coversComeFromTheEmbeddedPictureAndTheFolderImage() throws Exception {
        load(lib::refresh);
        Bitmap embedded = Covers.loadBlocking(song("Morning Tone"), 160, false);
        Bitmap folder = Covers.loadBlocking(song("Pulse"), 160, false);
        assertEquals(64, embedded.getWidth());
        assertEquals(0xFFF3AF3F, embedded.getPixel(32, 32));
        assertEquals(0xFF75D5C3, folder.getPixel(32, 32));
        assertNull(Covers.loadBlocking(song("Long Road"), 160, false));
    }

    @Test public void spectrumAnalysesTheWavSong() throws Exception {
        load(lib::refresh);
        Song deep = song("Deep Hum");
        Spectrum sp = new Spectrum(App.I);
        sp.start(deep, deep.duration);
        float[] bands = new float[Spectrum.BANDS];
        for (int i = 0; i < 1000 && !sp.levels(15000, bands); i++) Thread.sleep(10);
        assertTrue(sp.levels(15000, bands));
        int peak = 0;
        for (int b = 0; b < bands.length; b++) if (bands[b] > bands[peak]) peak = b;
        // 110 Hz on the log scale from 40 Hz to 3999 Hz lies in band 10 or 11.
        assertTrue("peak band " + peak, peak == 10 || peak == 11);
        assertTrue(bands[peak] > 0.5f && bands[30] < 0.2f);
        assertTrue(sp.bass(15000) > 0.3f);
        sp.stop();
    }

    @Test public void aSavedTagReachesTheLibraryThroughTheStoresNotice() throws Exception {
        lib.startObserving();
        load(lib::refresh);
        Song m = song("Morning Tone");
        Tagger.write(App.I, m, Collections.singletonMap("title", "Dawn Tone"), null, false, null);
        load(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600)));
        assertNull(song("Morning Tone"));
        assertEquals(m.id, song("Dawn Tone").id);
        assertEquals("Quiet Hills", song("Dawn Tone").album);
    }
}
