/*
 * Decodes a local song's audio track on a background executor into small per-slot spectrum bytes
 * that drawing code reads back by playback time. start allocates the slot arrays and launches
 * decode, which pulls PCM through MediaExtractor and MediaCodec, averages channels into a
 * 1024-sample ring, and at each 1/30 s boundary hands the ring to analyse for an FFT and
 * quantization into frames, bassFrames and have. levels and bass read those arrays without locks;
 * analyse sets have[slot] only after that slot's bytes are written. The volatile gen counter ends
 * stale decodes, seekReqMs carries seek targets to the decode thread, and the Clock pauses decode
 * once it is fifteen seconds past playback.
 */
package com.garvetec.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Precomputes a frequency visualization for the song in the background, then plays it back in
 * sync with the music.
 *
 * <p>The compressed audio is decoded once on {@code App.HEAVY} and turned into a small
 * animation-only data structure: 30 frames/second x 48 frequency bands, 1 byte per band, plus one
 * bass-energy byte per frame. Decoding never runs more than {@link #AHEAD_MS} ahead of the
 * playback clock.</p>
 *
 * <p>Any failure at all simply leaves the corresponding part of the cache empty; callers see
 * {@code false} / {@code -1} for slots that were never filled.</p>
 */
public final class Spectrum {

    /** How far ahead of the playback head decode is allowed to run, in milliseconds. */
    private static final long AHEAD_MS = 15000;

    /** Number of frequency bands. */
    public static final int BANDS = 48;

    /** Frames produced per second of audio. */
    public static final int FPS = 30;

    /** Off in low-power mode or when the visualizer setting is off. */
    public static boolean enabled() {
        return !App.lowPowerFlag && App.visualizerFlag;
    }

    /**
     * Supplies the playback head in milliseconds; decode compares its own position against it to
     * pause, and with no clock set decode is never throttled.
     */
    public interface Clock {
        long positionMs();
    }

    private final Context ctx;
    private volatile Clock clock;

    /** Bumped by every start/stop so a decode thread that outlived its song notices and bails out instead of finishing pointless work. */
    private volatile int gen;

    /**
     * Slot s band b lives at s * 48 + b, so slot 2 band 5 is index 101.
     */
    private volatile byte[] frames;   // [slot * BANDS + band], each 0..255
    private volatile boolean[] have;
    private volatile byte[] bassFrames; // one 0..255 energy value per slot, decoded alongside frames[]
    /**
     * -1 means no pending seek; the decode loop reads a non-negative value once and resets it to
     * -1 before acting on it.
     */
    private volatile long seekReqMs = -1;

    // FFT tables; the band edges are rebuilt whenever the sample rate changes.
    private static final int N = 1024;
    /**
     * Twiddle factors cos and sin of -2πk/N for k in [0, N/2), indexed by the butterfly loop in
     * analyse.
     */
    private final float[] cos = new float[N / 2];
    private final float[] sin = new float[N / 2];
    private final float[] win = new float[N];
    private final int[] rev = new int[N];
    /**
     * Zero until the first buildBands call, so that call always builds; analyse also reads it to
     * place the bass bins.
     */
    private int tableRate;
    /**
     * Per-band FFT bin range, inclusive low and exclusive high, always at least one bin wide.
     */
    private final int[] bandLo = new int[BANDS];
    private final int[] bandHi = new int[BANDS];

    public Spectrum(Context c) {
        ctx = c.getApplicationContext();
        for (int k = 0; k < N / 2; k++) {
            cos[k] = (float) Math.cos(-2 * Math.PI * k / N);
            sin[k] = (float) Math.sin(-2 * Math.PI * k / N);
        }
        // Hann window over the N samples, zero at both ends, applied before each FFT.
        for (int i = 0; i < N; i++) win[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
        int bits = Integer.numberOfTrailingZeros(N);
        // With N = 1024, bits is 10, so each index is reversed within 10 bits: index 1 maps to 512
        // and 3 to 768.
        for (int i = 0; i < N; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
    }

    public void setClock(Clock c) { clock = c; }

    public void stop() {
        // Nulling the arrays makes levels return false and bass return -1 for every time.
        gen++;                // any in-flight decode sees this change and bails at its next loop pass
        frames = null;
        have = null;
        bassFrames = null;
    }

    /** Kick off a fresh background decode for {@code song}, replacing anything currently cached. */
    public void start(final Song song, final long durationMs) {
        // The decode thread keeps this value and stops as soon as gen no longer equals it.
        final int myGen = ++gen;
        frames = null;
        have = null;
        seekReqMs = -1;
        if (song == null || song.isStream() || !enabled() || durationMs <= 0) return;
        // Thirty extra slots pad the end; a 180000 ms song gives 5400 + 30 = 5430 slots, so 260640
        // band bytes.
        final int total = (int) (FPS * durationMs / 1000) + 30;
        // Don't let one absurdly long recording eat real memory caching its whole frame curve up front.
        if (total > FPS * 5400) return; // > 90 min — skip rather than half-cache it
        frames = new byte[total * BANDS];
        bassFrames = new byte[total];
        have = new boolean[total];
        // The task writes into the arrays allocated just above; decode takes its own references to
        // them before starting.
        App.HEAVY.execute(new Runnable() { @Override public void run() {
            try {
                decode(song.toUri(), myGen);
            } catch (Throwable ignored) {
                // Leave the cache exactly as far as it got; slots without have[] set simply read
                // as not cached.
            }
        }});
    }

    /**
     * Asynchronous hint for the decode thread to jump to {@code ms}; ignored when that slot is
     * already cached or out of range.
     */
    public void seek(long ms) {
        boolean[] h = have;
        if (h == null) return;
        // Milliseconds map to slots by integer division, so 2500 ms is slot 75.
        int slot = (int) (FPS * ms / 1000);
        if (slot < 0 || slot >= h.length || h[slot]) return; // already cached — nothing to skip to
        seekReqMs = ms;
    }

    /** Writes up to BANDS band levels 0..1 for {@code ms} into {@code out}; returns false if that slot isn't cached yet. */
    public boolean levels(long ms, float[] out) {
        // Local copies keep both arrays consistent for this call even if stop or start nulls the
        // fields concurrently.
        byte[] f = frames;
        boolean[] h = have;
        if (f == null || h == null) return false;
        int slot = (int) (FPS * ms / 1000);
        if (slot < 0 || slot >= h.length || !h[slot]) return false;
        int off = slot * BANDS;
        // Bytes are read unsigned, so a stored 200 becomes 200 / 255 ≈ 0.78; a shorter out array
        // receives only its first bands.
        for (int i = 0; i < BANDS && i < out.length; i++) out[i] = (f[off + i] & 0xff) / 255f;
        return true;
    }

    /**
     * Cached bass-band energy (roughly 35–150 Hz) for the slot at {@code ms}, 0..1, or -1 when
     * nothing is cached for that slot yet.
     */
    public float bass(long ms) {
        byte[] b = bassFrames;
        boolean[] h = have;
        if (b == null || h == null) return -1f;
        int slot = (int) (FPS * ms / 1000);
        if (slot < 0 || slot >= h.length || slot >= b.length || !h[slot]) return -1f;
        return (b[slot] & 0xff) / 255f;
    }

    /**
     * Spaces the bands logarithmically from 40 Hz up to 16 kHz or just under Nyquist, whichever is
     * lower.
     */
    private void buildBands(int sampleRate) {
        if (sampleRate == tableRate) return;
        tableRate = sampleRate;
        double lo = 40, hi = Math.min(16000, sampleRate / 2. - 1);
        for (int b = 0; b < BANDS; b++) {
            double f0 = lo * Math.pow(hi / lo, (double) b / BANDS);
            double f1 = lo * Math.pow(hi / lo, (double) (b + 1) / BANDS);
            // At 44100 Hz band 0 spans 40 to about 45.3 Hz, giving floor(0.93) = 0 and ceil(1.05)
            // = 2; the clamp then lifts a to 1, so it uses bin 1 alone.
            int a = (int) Math.floor(f0 * N / sampleRate), z = (int) Math.ceil(f1 * N / sampleRate);
            a = Math.max(1, Math.min(N / 2 - 1, a));
            z = Math.max(a + 1, Math.min(N / 2, z));
            bandLo[b] = a;
            bandHi[b] = z;
        }
    }

    private void decode(Uri uri, int myGen) throws Exception {
        // Works on the arrays captured at entry, so a later start that allocates new arrays never
        // receives writes from this thread.
        final byte[] f = frames;
        final byte[] bass = bassFrames;
        final boolean[] h = have;
        if (f == null || h == null || bass == null) return;
        final android.media.MediaExtractor ex = new android.media.MediaExtractor();
        android.media.MediaCodec codec = null;
        try {
            ex.setDataSource(ctx, uri, null);
            int track = -1;
            android.media.MediaFormat fmt = null;
            // Uses the first audio track; after the break fmt still holds that track's format for
            // codec setup.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; break; }
            }
            if (track < 0) return;
            ex.selectTrack(track);
            codec = android.media.MediaCodec.createDecoderByType(fmt.getString(android.media.MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            // 44100 Hz and two channels are assumed until the codec reports its output format.
            int sampleRate = fmt.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int channels = fmt.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT) : 2;
            boolean floatPcm = false;
            buildBands(sampleRate);

            float[] ring = new float[N];
            int rp = 0, filled = 0;
            // Both in microseconds: time of the next slot boundary, and current decode position.
            long nextSlotUs = 0;
            double presUs = 0;
            float[] re = new float[N], im = new float[N];
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            boolean inputDone = false;

            // Loops until stop or a newer start changes gen; seeks and end-of-stream are handled
            // inside.
            while (gen == myGen) {
                long sm = seekReqMs;
                if (sm >= 0) {
                    seekReqMs = -1;
                    // Seeks to the preceding sync sample and flushes the codec so no output from
                    // before the seek is analysed.
                    ex.seekTo(sm * 1000, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    codec.flush();
                    inputDone = false;
                    filled = 0;                       // drop any partially filled FFT window from before the seek
                    nextSlotUs = -1;                  // re-anchor to wherever decode actually resumes
                    presUs = sm * 1000;
                }
                Clock c = clock;
                // Sleeps in 250 ms steps while decode is more than 15 s ahead of the playback
                // clock, still rechecking gen and seeks each pass.
                if (c != null && presUs / 1000 > c.positionMs() + AHEAD_MS) { Thread.sleep(250); continue; }

                if (!inputDone) {
                    // Waits at most 10 ms for an input buffer so output draining and gen checks
                    // keep running.
                    int ii = codec.dequeueInputBuffer(10000);
                    if (ii >= 0) {
                        java.nio.ByteBuffer in = codec.getInputBuffer(ii);
                        int n = in == null ? -1 : ex.readSampleData(in, 0);
                        // A negative read means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued once.
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                        else { codec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, 10000);
                // The output format can differ from the container's, so rate, channel count and
                // sample encoding are updated and bands rebuilt before any PCM from it is read.
                if (oi == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    android.media.MediaFormat nf = codec.getOutputFormat();
                    if (nf.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE)) sampleRate = nf.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
                    if (nf.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT)) channels = Math.max(1, nf.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT));
                    if (Build.VERSION.SDK_INT >= 24 && nf.containsKey(android.media.MediaFormat.KEY_PCM_ENCODING)) {
                        floatPcm = nf.getInteger(android.media.MediaFormat.KEY_PCM_ENCODING) == android.media.AudioFormat.ENCODING_PCM_FLOAT;
                    }
                    buildBands(sampleRate);
                    continue;
                }
                // Other negative codes mean no output buffer is ready yet.
                if (oi < 0) continue;
                java.nio.ByteBuffer ob = codec.getOutputBuffer(oi);
                if (ob != null && info.size > 0) {
                    ((Buffer) ob).position(info.offset);
                    ((Buffer) ob).limit(info.offset + info.size);
                    ob.order(ByteOrder.nativeOrder());
                    // First output buffer after a seek, or a big PTS discontinuity, re-anchors the
                    // decode position to this buffer's own timestamp instead of assuming continuity.
                    if (nextSlotUs < 0 || Math.abs(info.presentationTimeUs - presUs) > 500000) {
                        presUs = info.presentationTimeUs;
                        // Rounds up to the next 1/30 s boundary: presUs 1000000 gives (30 + 1) *
                        // 1000000 / 30 = 1033333 µs.
                        nextSlotUs = (FPS * (long) presUs / 1000000 + 1) * 1000000 / FPS;
                        filled = 0;
                    }
                    // Microseconds per sample, kept fractional (about 22.68 at 44100 Hz) so the
                    // decode position does not drift behind the audio.
                    double usPerSample = 1000000.0 / Math.max(1, sampleRate);
                    int bytesPerFrame = channels * (floatPcm ? 4 : 2);
                    int pcmFrames = info.size / bytesPerFrame;
                    for (int fr = 0; fr < pcmFrames; fr++) {
                        float mono = 0;
                        for (int ch = 0; ch < channels; ch++) {
                            // 16-bit samples are scaled by 1/32768 into about -1..1; float PCM is
                            // used as is, then channels are averaged.
                            mono += floatPcm ? ob.getFloat() : ob.getShort() / 32768f;
                        }
                        ring[rp] = mono / channels;
                        // N is a power of two, so masking wraps the write index; rp always points
                        // at the oldest sample.
                        rp = (rp + 1) & (N - 1);
                        if (filled < N) filled++;
                        presUs += usPerSample;
                        // At most one slot is emitted per sample, and a slot is analysed only once
                        // a full window of N samples has arrived since the last re-anchor.
                        if (presUs >= nextSlotUs) {
                            int slot = (int) (FPS * nextSlotUs / 1000000);
                            nextSlotUs += 1000000 / FPS;
                            if (filled == N) analyse(ring, rp, re, im, slot, f, h, bass);
                        }
                    }
                }
                // Released without rendering, since the PCM is only analysed.
                codec.releaseOutputBuffer(oi, false);

                // The end-of-stream flag is checked after the buffer's samples have been
                // processed.
                if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Past end of stream: idle until a seek request arrives or this decode is superseded.
                    while (gen == myGen && seekReqMs < 0) Thread.sleep(300);
                }
            }
        } finally {
            if (codec != null) {
                // Stop and release failures are swallowed so the extractor below is still
                // released.
                try { codec.stop(); codec.release(); } catch (Exception ignored) {}
            }
            ex.release();
        }
    }

    private void analyse(float[] ring, int rp, float[] re, float[] im, int slot, byte[] f, boolean[] h, byte[] bass) {
        // Slots past the allocated length, such as from audio longer than the given duration, are
        // dropped.
        if (slot < 0 || slot >= h.length) return;
        // Bit-reversed, windowed copy of the most recent N samples.
        for (int i = 0; i < N; i++) {
            // Reading from rp orders the ring oldest to newest before windowing into bit-reversed
            // positions.
            int r = (rp + i) & (N - 1);
            int j = rev[i];
            re[j] = ring[r] * win[i];
            im[j] = 0;
        }
        // Iterative radix-2 butterflies: each pass doubles the sub-transform length, with twiddles
        // strided by N / len.
        for (int len = 2; len <= N; len <<= 1) {
            int half = len >> 1, step = N / len;
            for (int i = 0; i < N; i += len) {
                for (int j = 0; j < half; j++) {
                    float wr = cos[j * step], wi = sin[j * step];
                    int a = i + j, b = a + half;
                    float tr = re[b] * wr - im[b] * wi;
                    float ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                }
            }
        }
        int base = slot * BANDS;
        for (int b = 0; b < BANDS; b++) {
            float pMax = 0;
            for (int i = bandLo[b]; i < bandHi[b]; i++) {
                float p2 = re[i] * re[i] + im[i] * im[i];
                if (p2 > pMax) pMax = p2;
            }
            // Scaled to a fixed reference rather than to each song's own loudest moment.
            double db = 10 * Math.log10(pMax / (N * 64.) + 1e-12);
            // -62 dB maps to 0 and -6 dB to 1, with higher bands lifted up to 0.188 extra at band
            // 47.
            double v = (db + 62) / 56 + b * 0.004;
            if (v < 0) v = 0; if (v > 1) v = 1;
            f[base + b] = (byte) (v * 255);
        }
        // Bass band: summed energy across bins covering roughly 35–150 Hz (clamped below Nyquist),
        // same dB-normalization as the bands above but a plain sum instead of a per-band max.
        int bassLo = Math.max(1, (int) Math.floor(35 * N / (double) Math.max(1, tableRate)));
        int bassHi = Math.max(bassLo, (int) Math.ceil(150 * N / (double) Math.max(1, tableRate)));
        double bassSum = 0;
        for (int i = bassLo; i <= bassHi && i < N / 2; i++) bassSum += re[i] * re[i] + im[i] * im[i];
        double bdb = 10 * Math.log10(bassSum / (N * 64.) + 1e-12);
        // -36 dB maps to 0 and +6 dB to 1 before clamping.
        double bv = (bdb + 36) / 42;
        if (bv < 0) bv = 0; if (bv > 1) bv = 1;
        if (slot < bass.length) bass[slot] = (byte) (bv * 255);
        // Set last, so readers never see this slot marked ready before its band bytes are written.
        h[slot] = true;
    }
}
