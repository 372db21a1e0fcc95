/*
 * Reads and writes the ID3v2 tag of the files TagCore.isChunk sends here: WAV (an "id3 " chunk in
 * the RIFF list, little-endian sizes), AIFF/AIFC (an "ID3 " chunk in the FORM list, big-endian
 * sizes) and ADTS AAC (the tag in front of the first frame). scan walks the file once, noting
 * where the tag bytes lie and taking the audio facts from the fmt chunk, the COMM chunk or the
 * ADTS frame headers. The tag itself is parsed and built by jaudiotagger's ID3v2 classes, and
 * TagCore.fillInfo and TagCore.apply keep the field, number, lyrics and cover rules. write copies
 * the file into a temporary file with the new tag in place of the old one (or added after the
 * last chunk, or in front of the first frame), sets the RIFF/FORM size and pads the chunk to an
 * even length, then swaps the file in the way OggOpus does.
 */
package com.garvetec.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Map;

import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public final class ChunkId3 {

    private ChunkId3() {}

    /** ADTS sampling frequencies by their 4-bit index. */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /** What one pass over a file found. */
    static final class Scan {
        /** "RIFF", "FORM", or "" for ADTS AAC. */
        String form = "";
        boolean le;
        /**
         * Start and length of the tag: the whole chunk with its header and pad byte, or the
         * leading tag of an AAC file. tagOff is -1 when the file has none.
         */
        long tagOff = -1, tagLen;
        /** Chunk id of the found tag; a new one is "id3 " in WAV and "ID3 " in AIFF. */
        String tagId;
        /** The tag bytes alone, or null. */
        byte[] tag;
        /** End of the chunk list, where a new tag chunk goes. */
        long end;
        final TagCore.Info info = new TagCore.Info();
    }

    public static TagCore.Info read(File f) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            Scan s = scan(raf);
            TagCore.fillInfo(parse(s.tag), s.info);
            return s.info;
        } finally {
            raf.close();
        }
    }

    /**
     * Same arguments as TagCore.write minus the pixel size, which ID3 pictures don't record.
     * A v2.3 or v2.4 tag keeps its version; a v2.2 tag, or none, becomes v2.3.
     */
    public static void write(File file, Map<String, String> fields, byte[] cover, String mime,
                             boolean clearCover, String lyrics) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        File tmp = new File(file.getPath() + ".mbtmp");
        try {
            Scan s = scan(raf);
            AbstractID3v2Tag tag = parse(s.tag);
            if (tag == null) tag = new ID3v23Tag();
            else if (tag instanceof ID3v22Tag) tag = new ID3v23Tag(tag);
            TagCore.apply(tag, fields, cover, mime, 0, 0, clearCover, lyrics);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            tag.write(Channels.newChannel(bo));
            byte[] body = bo.toByteArray();

            boolean chunked = s.form.length() > 0;
            long at = s.tagOff >= 0 ? s.tagOff : chunked ? s.end : 0;
            long oldLen = s.tagOff >= 0 ? s.tagLen : 0;
            // A chunk is 8 header bytes plus its payload, padded to an even length.
            long newLen = chunked ? 8 + body.length + (body.length & 1) : body.length;
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                if (chunked) {
                    // The RIFF/FORM size counts everything after its own 8 bytes up to the end
                    // of the chunk list.
                    out.write(s.form.getBytes("ISO-8859-1"));
                    out.write(size(s.end - 8 - oldLen + newLen, s.le));
                    copy(raf, 8, at, out);
                    out.write(s.tagId.getBytes("ISO-8859-1"));
                    out.write(size(body.length, s.le));
                    out.write(body);
                    if ((body.length & 1) != 0) out.write(0);
                } else {
                    out.write(body);
                }
                copy(raf, at + oldLen, raf.length(), out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // The original stays untouched; only the partial copy goes.
            tmp.delete();
            throw e;
        } finally {
            raf.close();
        }

        OggOpus.replace(file, tmp);
    }

    /** The ID3v2 class matching the version byte; null when b holds no tag. */
    static AbstractID3v2Tag parse(byte[] b) throws Exception {
        if (b == null || b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return null;
        ByteBuffer bb = ByteBuffer.wrap(b);
        if (b[3] == 2) return new ID3v22Tag(bb, "");
        if (b[3] == 3) return new ID3v23Tag(bb, "");
        return new ID3v24Tag(bb, "");
    }

    static Scan scan(RandomAccessFile raf) throws IOException {
        Scan s = new Scan();
        TagCore.Info info = s.info;
        long len = raf.length();
        byte[] h = new byte[12];
        raf.seek(0);
        if (raf.read(h) < 12) throw new IOException("file too short");
        String magic = new String(h, 0, 4, "ISO-8859-1"), type = new String(h, 8, 4, "ISO-8859-1");

        if (("RIFF".equals(magic) && "WAVE".equals(type))
                || ("FORM".equals(magic) && ("AIFF".equals(type) || "AIFC".equals(type)))) {
            s.form = magic;
            s.le = "RIFF".equals(magic);
            s.tagId = s.le ? "id3 " : "ID3 ";
            info.format = s.le ? "WAV" : type;
            long data = 0, byteRate = 0, frames = 0;
            long pos = 12;
            byte[] ch = new byte[18];
            while (pos + 8 <= len) {
                raf.seek(pos);
                raf.readFully(ch, 0, 8);
                String id = new String(ch, 0, 4, "ISO-8859-1");
                long size = num(ch, 4, 4, s.le);
                long body = Math.min(size, len - pos - 8);
                if ("id3 ".equalsIgnoreCase(id) && s.tagOff < 0) {
                    s.tagOff = pos;
                    s.tagId = id;
                    s.tag = new byte[(int) body];
                    raf.readFully(s.tag);
                } else if ("fmt ".equals(id) && body >= 16) {
                    // format tag, channels, sample rate, byte rate, block align, bits
                    raf.readFully(ch, 0, 16);
                    info.channels = String.valueOf(num(ch, 2, 2, true));
                    info.sampleRate = (int) num(ch, 4, 4, true);
                    byteRate = num(ch, 8, 4, true);
                    info.bitrate = String.valueOf(byteRate * 8 / 1000);
                } else if ("data".equals(id)) {
                    data = body;
                } else if ("COMM".equals(id) && body >= 18) {
                    // channels, sample frames, sample size, then the rate as an 80-bit float
                    raf.readFully(ch, 0, 18);
                    long chans = num(ch, 0, 2, false), bits = num(ch, 6, 2, false);
                    frames = num(ch, 2, 4, false);
                    int exp = (int) num(ch, 8, 2, false) & 0x7fff;
                    long mant = (num(ch, 10, 4, false) << 32) | num(ch, 14, 4, false);
                    // The mantissa's top bit is the integer bit: keep 53 bits and scale.
                    info.sampleRate = (int) Math.round(Math.scalb((double) (mant >>> 11), exp - 16383 - 52));
                    info.channels = String.valueOf(chans);
                    info.bitrate = String.valueOf(info.sampleRate * chans * bits / 1000);
                }
                // Every chunk is padded to an even length; the pad byte is not in its size.
                long next = Math.min(len, pos + 8 + size + (size & 1));
                if (pos == s.tagOff) s.tagLen = next - pos;
                pos = next;
            }
            s.end = pos;
            if (s.le && byteRate > 0) info.lengthSec = (int) (data / byteRate);
            if (!s.le && info.sampleRate > 0) info.lengthSec = (int) (frames / info.sampleRate);
            return s;
        }

        // ADTS: an optional ID3v2 tag (10-byte header, syncsafe size, a footer when flagged),
        // then frames that each start with a 12-bit sync word.
        long pos = 0;
        if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            byte[] t = new byte[10];
            raf.seek(0);
            raf.readFully(t);
            long size = ((t[6] & 0x7f) << 21) | ((t[7] & 0x7f) << 14) | ((t[8] & 0x7f) << 7) | (t[9] & 0x7f);
            s.tagOff = 0;
            s.tagLen = Math.min(len, 10 + size + ((t[5] & 0x10) != 0 ? 10 : 0));
            s.tag = new byte[(int) s.tagLen];
            raf.seek(0);
            raf.readFully(s.tag);
            pos = s.tagLen;
        }
        long blocks = 0, bytes = 0;
        byte[] a = new byte[7];
        while (pos + 7 <= len) {
            raf.seek(pos);
            raf.readFully(a);
            if ((a[0] & 0xff) != 0xff || (a[1] & 0xf0) != 0xf0) break;
            int flen = ((a[3] & 3) << 11) | ((a[4] & 0xff) << 3) | ((a[5] & 0xff) >> 5);
            if (flen < 7) break;
            if (blocks == 0) {
                int ri = (a[2] >> 2) & 15;
                info.sampleRate = ri < RATES.length ? RATES[ri] : 0;
                info.channels = String.valueOf(((a[2] & 1) << 2) | ((a[3] & 0xff) >> 6));
            }
            // Each frame holds 1 to 4 raw blocks of 1024 samples.
            blocks += (a[6] & 3) + 1;
            bytes += flen;
            pos += flen;
        }
        if (blocks == 0) throw new IOException("not a WAV, AIFF or ADTS AAC file");
        info.format = "AAC";
        long samples = blocks * 1024;
        if (info.sampleRate > 0) {
            info.lengthSec = (int) (samples / info.sampleRate);
            info.bitrate = String.valueOf(bytes * 8 * info.sampleRate / samples / 1000);
        }
        return s;
    }

    /** Unsigned n-byte number at o, little- or big-endian. */
    static long num(byte[] b, int o, int n, boolean le) {
        long v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (b[le ? o + n - 1 - i : o + i] & 0xff);
        return v;
    }

    static byte[] size(long v, boolean le) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[le ? i : 3 - i] = (byte) (v >> (8 * i));
        return b;
    }

    /** Copies bytes from..to of raf onto out. */
    static void copy(RandomAccessFile raf, long from, long to, OutputStream out) throws IOException {
        byte[] b = new byte[256 * 1024];
        raf.seek(from);
        while (from < to) {
            int n = raf.read(b, 0, (int) Math.min(b.length, to - from));
            if (n <= 0) break;
            out.write(b, 0, n);
            from += n;
        }
    }
}
