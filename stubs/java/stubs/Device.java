/*
 * Stands in for the device's media hardware and services under Robolectric, over the real files of
 * one music folder. install() registers MediaStoreProvider for the folder and configures
 * Robolectric's own media shadows from the same files: MediaPlayer prepares a data source naming a
 * song (store URI, file URI or path, or the content URI of any other provider that the app's
 * ContentResolver opens, read from the bytes it serves) with the song's real length, so playback
 * advances, completes and moves on; MediaExtractor hands out a WAV song's real PCM as 16-bit samples (as the
 * platform's WAV extractor does) in one buffer, since Robolectric's extractor keeps no sample
 * times, and MediaCodec's "audio/raw" decoder passes it through, so Spectrum analyses the real
 * audio; MediaMetadataRetriever answers title, artist, album, album artist and duration from the
 * tags, and its embedded picture through Retriever. A store scan that changes the rows refreshes
 * these answers. The media scanner's requests reach the store through MediaScanner (it and
 * Retriever are registered for every test in robolectric.properties).
 */
package stubs;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    /** The store the last install registered. */
    static volatile MediaStoreProvider store;

    private Device() {}

    /**
     * The folder named by -Dstubs.music, used in place, or else a writable copy of stubs/music in
     * the device's external storage (Music/).
     */
    public static MediaStoreProvider install() throws IOException {
        String dir = System.getProperty("stubs.music");
        if (dir != null) return install(new File(dir));
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        copy(new File("stubs/music"), music);
        return install(music);
    }

    /** Call inside Robolectric, once per test (Robolectric resets its shadows between tests). */
    public static MediaStoreProvider install(File musicDir) {
        final MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Device.store = store;
        store.open(musicDir);
        feed(store);
        store.onChange = () -> feed(store);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaStoreProvider.Row r = store.find(ReflectionHelpers.<String>getField(ds, "dataSource"));
            return r == null ? null : new ShadowMediaPlayer.MediaInfo((int) r.duration, 0);
        });
        return store;
    }

    static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] list = from.listFiles();
        if (list == null) throw new IOException("no music at " + from.getAbsolutePath());
        for (File f : list) {
            if (f.isDirectory()) copy(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Retriever and extractor answers under every name a row goes by. */
    static void feed(MediaStoreProvider store) {
        ShadowMediaExtractor.reset();
        int max = 0;
        for (MediaStoreProvider.Row r : store.rows()) {
            String[] names = { "content://media/external/audio/media/" + r.id,
                    Uri.fromFile(new File(r.path)).toString(), r.path };
            for (String name : names) {
                DataSource ds = DataSource.toDataSource(name);
                tags(ds, r);
                if (r.wav != null) ShadowMediaExtractor.addTrack(ds, r.wav.format(), r.wav.pcm);
            }
            if (r.wav != null) max = Math.max(max, r.wav.pcm.length);
        }
        final int size = max;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    /** The retriever's answers for a data source naming the row's song. */
    static void tags(DataSource ds, MediaStoreProvider.Row r) {
        tag(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, r.tags.get("title"));
        tag(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, r.tags.get("artist"));
        tag(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, r.tags.get("album"));
        tag(ds, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, r.tags.get("albumartist"));
        tag(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(r.duration));
    }

    private static void tag(DataSource ds, int key, String v) {
        if (v != null && v.length() > 0) ShadowMediaMetadataRetriever.addMetadata(ds, key, v);
    }

    /** A PCM WAV file's format and samples, widened to 16-bit little-endian. */
    static final class Wav {
        int rate, channels;
        byte[] pcm;

        long durationMs() { return pcm.length / 2 / channels * 1000L / rate; }

        MediaFormat format() {
            MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
            f.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            f.setLong(MediaFormat.KEY_DURATION, durationMs() * 1000);
            return f;
        }

        /** Null unless f is a RIFF/WAVE file holding 8- or 16-bit PCM. */
        static Wav read(File f) {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                byte[] b = new byte[(int) in.length()];
                in.readFully(b);
                if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4, "US-ASCII"))
                        || !"WAVE".equals(new String(b, 8, 4, "US-ASCII"))) return null;
                Wav w = new Wav();
                int bits = 0;
                for (int p = 12; p + 8 <= b.length; ) {
                    String id = new String(b, p, 4, "US-ASCII");
                    int len = le(b, p + 4, 4), at = p + 8;
                    if (id.equals("fmt ")) {
                        if (le(b, at, 2) != 1 && le(b, at, 2) != 0xFFFE) return null;
                        w.channels = le(b, at + 2, 2);
                        w.rate = le(b, at + 4, 4);
                        bits = le(b, at + 14, 2);
                    } else if (id.equals("data") && (bits == 8 || bits == 16)) {
                        len = Math.min(len, b.length - at);
                        w.pcm = new byte[bits == 8 ? len * 2 : len];
                        for (int i = 0; i < len; i++) {
                            if (bits == 16) w.pcm[i] = b[at + i];
                            else w.pcm[2 * i + 1] = (byte) ((b[at + i] & 0xff) - 128);
                        }
                    }
                    p = at + len + (len & 1);
                }
                return w.pcm != null && w.rate > 0 && w.channels > 0 ? w : null;
            } catch (IOException e) {
                return null;
            }
        }

        private static int le(byte[] b, int at, int n) {
            int v = 0;
            for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xff);
            return v;
        }
    }
}
