/*
 * Reads and rewrites the comment packet of Ogg Opus files. layout walks the first pages of the
 * first stream to collect the OpusHead and OpusTags packets and to find where audio begins. parse
 * turns the tags packet into a Comments list, and read maps that list onto TagCore.Info, adding
 * channel count, sample rate and a length taken from the last granule position. write edits the
 * list, serializes it with build, splits it into pages after the original first page, renumbers
 * later pages when the page count changes, and swaps the file in through a temporary copy.
 */
package com.garvetec.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OggOpus {

    /**
     * One Ogg page; raw holds the 27-byte fixed header, the lacing table and the payload in that
     * order, so the page can be written back with only its sequence number and checksum changed.
     */
    static final class Page {
        long offset;
        int headerType;
        long granule;
        int serial;
        int seq;
        /**
         * Segment sizes from 0 to 255; a value below 255 closes a packet.
         */
        int[] lacing;

        byte[] raw;

        int headerLen;

        /**
         * Payload length, computed as the sum of the segment sizes.
         */
        int dataLen() {
            int n = 0;
            for (int v : lacing) n += v;
            return n;
        }
    }

    static final class Layout {
        int serial;

        byte[] head;

        byte[] tags;

        /**
         * File position just after the page that completes OpusTags, which is where the first
         * audio page starts.
         */
        long audioOffset;

        /**
         * Sequence number of that page; write compares it with the last page it emits to work out
         * the renumbering shift.
         */
        int lastHeaderSeq;

        int tagPages;
    }

    static final class Comments {
        String vendor = "Mulberry";
        final List<String> items = new ArrayList<String>();
        byte[] trailer = new byte[0];

        /**
         * Case-insensitive lookup that returns the first matching entry, so the key "title" finds
         * "Title=Foo" and yields "Foo". It returns an empty string when there is no match, so
         * callers test the length rather than null.
         */
        String get(String key) {
            String p = key.toUpperCase(Locale.ROOT) + "=";
            for (String c : items) {
                if (c.length() >= p.length()
                        && c.substring(0, p.length()).toUpperCase(Locale.ROOT).equals(p)) {
                    return c.substring(p.length());
                }
            }
            return "";
        }

        void remove(String key) {
            String p = key.toUpperCase(Locale.ROOT) + "=";
            // Removes every entry with that name in any letter case, walking backwards so a
            // removal does not shift indexes the loop has yet to visit.
            for (int i = items.size() - 1; i >= 0; i--) {
                String c = items.get(i);
                if (c.length() >= p.length()
                        && c.substring(0, p.length()).toUpperCase(Locale.ROOT).equals(p)) {
                    items.remove(i);
                }
            }
        }

        void set(String key, String value) {
            // All variants are removed before one KEY=value entry is appended at the end; a null
            // or empty value only deletes, which is how write clears a field.
            remove(key);
            if (value != null && value.length() > 0) items.add(key + "=" + value);
        }
    }

    /**
     * Maps TagCore field names to the comment names stored in the file; track and disc are handled
     * separately and do not appear here.
     */
    static final String[][] KEYS = {
            {"title", "TITLE"}, {"artist", "ARTIST"}, {"album", "ALBUM"},
            {"albumartist", "ALBUMARTIST"}, {"genre", "GENRE"},
            {"composer", "COMPOSER"}, {"year", "DATE"}, {"comment", "COMMENT"},
            {"mb_trackid", "MUSICBRAINZ_TRACKID"},
            {"mb_albumid", "MUSICBRAINZ_ALBUMID"},
    };

    /**
     * Table for the MSB-first CRC-32 with polynomial 0x04c11db7 and no reflection, which is the
     * checksum Ogg pages use.
     */
    private static final int[] CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int b = 0; b < 8; b++) {
                r = ((r & 0x80000000) != 0) ? (r << 1) ^ 0x04c11db7 : (r << 1);
            }
            CRC[i] = r;
        }
    }

    static int crc(byte[] d, int off, int len) {
        int c = 0;
        for (int i = off; i < off + len; i++) {
            c = (c << 8) ^ CRC[((c >>> 24) ^ d[i]) & 0xff];
        }
        return c;
    }

    /**
     * Reads one page at the current position and leaves the file pointer at the next page. It
     * returns null only when the first read yields fewer than 27 bytes; a bad capture pattern
     * throws, and a short lacing table or payload makes readFully throw.
     */
    static Page readPage(RandomAccessFile raf) throws IOException {
        long start = raf.getFilePointer();
        byte[] h = new byte[27];
        if (raf.read(h) < 27) return null;
        if (h[0] != 'O' || h[1] != 'g' || h[2] != 'g' || h[3] != 'S') {
            throw new IOException("not an Ogg file (bad page at " + start + ")");
        }
        int nseg = h[26] & 0xff;
        byte[] lace = new byte[nseg];
        raf.readFully(lace);
        Page p = new Page();
        p.offset = start;
        p.headerType = h[5] & 0xff;
        p.granule = le64(h, 6);
        p.serial = le32(h, 14);
        p.seq = le32(h, 18);
        p.lacing = new int[nseg];
        int dlen = 0;
        for (int i = 0; i < nseg; i++) {
            p.lacing[i] = lace[i] & 0xff;
            dlen += p.lacing[i];
        }
        p.headerLen = 27 + nseg;
        p.raw = new byte[p.headerLen + dlen];
        System.arraycopy(h, 0, p.raw, 0, 27);
        System.arraycopy(lace, 0, p.raw, 27, nseg);
        raf.readFully(p.raw, p.headerLen, dlen);
        return p;
    }

    static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    static long le64(byte[] b, int o) {
        return (le32(b, o) & 0xffffffffL) | ((long) le32(b, o + 4) << 32);
    }

    static void put32(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }

    static void put64(byte[] b, int o, long v) {
        put32(b, o, (int) v);
        put32(b, o + 4, (int) (v >>> 32));
    }

    // Sets the page sequence number and recomputes the page checksum.
    static void reseal(byte[] raw, int seq) {
        put32(raw, 18, seq);
        // The CRC covers the whole page with the checksum field set to zero, so the old value is
        // cleared before the new one is computed.
        put32(raw, 22, 0);
        put32(raw, 22, crc(raw, 0, raw.length));
    }

    /**
     * Rebuilds the first two packets from the lacing values of the first stream's pages and stops
     * at the page where the second packet ends; pages with any other serial number are skipped.
     */
    static Layout layout(RandomAccessFile raf) throws IOException {
        raf.seek(0);
        Layout ly = new Layout();

        java.io.ByteArrayOutputStream pkt = new java.io.ByteArrayOutputStream();
        int packetNo = 0;
        int tagPages = 0;
        while (true) {
            Page p = readPage(raf);
            if (p == null) throw new IOException("truncated Ogg header");
            if (packetNo == 0 && pkt.size() == 0) {
                ly.serial = p.serial;
            }
            if (p.serial != ly.serial) continue;
            if (packetNo == 1) tagPages++;

            int pos = p.headerLen;
            for (int seg : p.lacing) {
                pkt.write(p.raw, pos, seg);
                pos += seg;
                // A segment shorter than 255 bytes ends the packet.
                if (seg < 255) {
                    if (packetNo == 0) ly.head = pkt.toByteArray();
                    else if (packetNo == 1) {
                        ly.tags = pkt.toByteArray();
                    }
                    pkt.reset();
                    packetNo++;
                    // The count restarts when OpusHead completes, so only pages read while
                    // OpusTags is being collected are counted.
                    if (packetNo == 1) tagPages = 0;
                }
            }
            if (packetNo >= 2) {
                // OpusTags must end exactly at a page boundary, otherwise audioOffset would not
                // point at the start of a page.
                if (pos != p.raw.length) {
                    throw new IOException(
                            "unexpected data after OpusTags");
                }
                ly.tagPages = Math.max(1, tagPages);
                ly.lastHeaderSeq = p.seq;
                ly.audioOffset = raf.getFilePointer();
                // OpusHead needs at least 19 bytes because read later takes fields from bytes 9
                // through 15.
                if (ly.head == null || ly.head.length < 19
                        || !new String(ly.head, 0, 8, "ISO-8859-1").equals("OpusHead")) {
                    throw new IOException("not an Opus file");
                }
                if (ly.tags == null || ly.tags.length < 16
                        || !new String(ly.tags, 0, 8, "ISO-8859-1").equals("OpusTags")) {
                    throw new IOException("missing OpusTags");
                }
                return ly;
            }
            // Caps how much an unterminated packet may buffer; 32 << 20 is 32 MiB.
            if (pkt.size() > (32 << 20)) {
                throw new IOException("header too large");
            }
        }
    }

    public static boolean isOpus(File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                byte[] h = new byte[36];
                // OpusHead is expected at offset 28, where the payload begins when the first page
                // has exactly one lacing byte; any I/O failure makes the method return false.
                return raf.read(h) >= 36
                        && h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S'
                        && new String(h, 28, 8, "ISO-8859-1").equals("OpusHead");
            } finally {
                raf.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Packet layout: 8 magic bytes, which are skipped here, then a little-endian vendor length and
     * the UTF-8 vendor, an entry count, and length-prefixed UTF-8 entries.
     */
    static Comments parse(byte[] t) throws IOException {
        Comments c = new Comments();
        int pos = 8;
        int vlen = le32(t, pos); pos += 4;
        if (vlen < 0 || pos + vlen > t.length) throw new IOException("bad OpusTags");
        c.vendor = new String(t, pos, vlen, "UTF-8"); pos += vlen;
        int n = le32(t, pos); pos += 4;
        // A negative count makes this loop run zero times.
        for (int i = 0; i < n; i++) {
            int len = le32(t, pos); pos += 4;
            if (len < 0 || pos + len > t.length) throw new IOException("bad OpusTags comment");
            c.items.add(new String(t, pos, len, "UTF-8"));
            pos += len;
        }

        // Extra data after the comments is kept only when its first bit is set.
        if (pos < t.length && (t[pos] & 1) == 1) {
            // The trailer is kept byte for byte so that build can append it after the rewritten
            // entries.
            c.trailer = new byte[t.length - pos];
            System.arraycopy(t, pos, c.trailer, 0, c.trailer.length);
        }
        return c;
    }

    /**
     * Inverse of parse; it writes the magic, vendor and entries with little-endian lengths, then
     * the kept trailer.
     */
    static byte[] build(Comments c) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write("OpusTags".getBytes("ISO-8859-1"));
        byte[] v = c.vendor.getBytes("UTF-8");
        writeLe32(b, v.length);
        b.write(v);
        writeLe32(b, c.items.size());
        for (String s : c.items) {
            byte[] cb = s.getBytes("UTF-8");
            writeLe32(b, cb.length);
            b.write(cb);
        }
        b.write(c.trailer);
        return b.toByteArray();
    }

    static void writeLe32(java.io.OutputStream o, int v) throws IOException {
        o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24);
    }

    static String vkey(String field) {
        for (String[] k : KEYS) if (k[0].equals(field)) return k[1];
        return null;
    }

    // Builds a FLAC-style picture block (type 3, front cover).
    static byte[] picture(byte[] cover, String mime, int w, int h) throws IOException {
        // All fields are big-endian: picture type, MIME length and bytes, an empty description,
        // width, height, colour depth 24, colour count 0, then data length and data.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] m = mime.getBytes("ISO-8859-1");
        be32(b, 3);
        be32(b, m.length);
        b.write(m);
        be32(b, 0);
        be32(b, w);
        be32(b, h);
        be32(b, 24);
        be32(b, 0);
        be32(b, cover.length);
        b.write(cover);
        return b.toByteArray();
    }

    static void be32(java.io.OutputStream o, int v) throws IOException {
        o.write(v >> 24); o.write(v >> 16); o.write(v >> 8); o.write(v);
    }

    static int be32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16)
                | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    /**
     * Reverses picture into {cover bytes, MIME}, skipping the type, the description and the 16
     * bytes of dimensions and colour fields. A length that throws, or a data length outside the
     * buffer, yields null.
     */
    static Object[] unpicture(byte[] b) {
        try {
            int pos = 4;
            int mlen = be32(b, pos); pos += 4;
            String mime = new String(b, pos, mlen, "ISO-8859-1"); pos += mlen;
            int dlen = be32(b, pos); pos += 4 + dlen;
            pos += 16;
            int clen = be32(b, pos); pos += 4;
            if (clen <= 0 || pos + clen > b.length) return null;
            byte[] cover = new byte[clen];
            System.arraycopy(b, pos, cover, 0, clen);
            return new Object[]{cover, mime};
        } catch (Exception e) {
            return null;
        }
    }

    public static TagCore.Info read(File file) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            Layout ly = layout(raf);
            Comments c = parse(ly.tags);
            TagCore.Info info = new TagCore.Info();

            for (String[] spec : TagCore.FIELDS) {
                String f = spec[0];
                String val;
                if ("track".equals(f)) {
                    // Number and total are combined by num, and TRACKTOTAL or DISCTOTAL is
                    // preferred over the TOTALTRACKS or TOTALDISCS spelling.
                    val = num(c.get("TRACKNUMBER"), c.get("TRACKTOTAL").length() > 0
                            ? c.get("TRACKTOTAL") : c.get("TOTALTRACKS"));
                } else if ("disc".equals(f)) {
                    val = num(c.get("DISCNUMBER"), c.get("DISCTOTAL").length() > 0
                            ? c.get("DISCTOTAL") : c.get("TOTALDISCS"));
                } else {
                    val = c.get(vkey(f));
                    // Fallback names are used only when the primary name has no value.
                    if ("comment".equals(f) && val.length() == 0) val = c.get("DESCRIPTION");
                    if ("albumartist".equals(f) && val.length() == 0) val = c.get("ALBUM ARTIST");
                }
                info.fields.put(f, val.trim());
            }

            info.lyrics = c.get("LYRICS").length() > 0 ? c.get("LYRICS") : c.get("UNSYNCEDLYRICS");

            String pic = c.get("METADATA_BLOCK_PICTURE");
            if (pic.length() > 0) {
                Object[] a = unpicture(TagCore.B64.decode(pic));
                if (a != null) {
                    info.cover = (byte[]) a[0];
                    info.coverMime = (String) a[1];
                }
            }

            info.format = "Opus";
            // In OpusHead, byte 9 holds the channel count, bytes 10 and 11 the little-endian
            // pre-skip, and bytes 12 to 15 the input rate; a rate of zero or less falls back to
            // 48000.
            info.channels = String.valueOf(ly.head[9] & 0xff);
            int rate = le32(ly.head, 12);
            info.sampleRate = rate > 0 ? rate : 48000;
            int preskip = (ly.head[10] & 0xff) | ((ly.head[11] & 0xff) << 8);

            long last = lastGranule(raf, ly.serial);
            // Granule positions count 48 kHz samples whatever the input rate, so a last granule of
            // 480312 with a pre-skip of 312 gives 10 seconds. When no granule is found, last is -1
            // and no length is computed.
            if (last > preskip) info.lengthSec = (int) ((last - preskip) / 48000L);
            if (info.lengthSec > 0) {
                // Average kbps over the whole file size, headers included: 240000 bytes over 10 s
                // gives 192.
                info.bitrate = String.valueOf(file.length() * 8 / 1000 / info.lengthSec);
            }
            return info;
        } finally {
            raf.close();
        }
    }

    /**
     * Joins number and total as "n/total" unless the number already holds a slash or the total is
     * empty or "0". ("3","12") gives "3/12", ("3/12","20") stays "3/12", and an empty number gives
     * "".
     */
    static String num(String n, String total) {
        n = n.trim();
        total = total.trim();
        if (n.length() == 0) return "";
        if (total.length() > 0 && !"0".equals(total) && !n.contains("/")) {
            return n + "/" + total;
        }
        return n;
    }

    // Scans the file tail backwards for the last page of the stream with a valid granule.
    static long lastGranule(RandomAccessFile raf, int serial) throws IOException {
        long size = raf.length();
        int tail = (int) Math.min(size, 65836L);
        byte[] t = new byte[tail];
        raf.seek(size - tail);
        raf.readFully(t);
        // The scan starts 27 bytes before the end so the fields at offsets 6 to 17 stay inside the
        // buffer. A match must carry this stream's serial, and granule -1, which marks a page
        // where no packet ends, is skipped.
        for (int i = tail - 27; i >= 0; i--) {
            if (t[i] == 'O' && t[i + 1] == 'g' && t[i + 2] == 'g' && t[i + 3] == 'S'
                    && le32(t, i + 14) == serial) {
                long g = le64(t, i + 6);
                if (g != -1) return g;
            }
        }
        return -1;
    }

    /**
     * Only the comment packet is rewritten. A null or empty field value removes that tag, a null
     * lyrics leaves lyrics untouched, and a non-null coverJpeg replaces any picture.
     */
    public static void write(File file, Map<String, String> fields,
                             byte[] coverJpeg, String mime, int w, int h,
                             boolean removeCover, String lyrics) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        File tmp = new File(file.getPath() + ".mbtmp");
        try {
            Layout ly = layout(raf);
            Comments c = parse(ly.tags);
            if (c.vendor.length() == 0) c.vendor = "Mulberry";

            for (Map.Entry<String, String> e : fields.entrySet()) {
                String v = e.getValue() == null ? "" : e.getValue().trim();
                String f = e.getKey();
                if ("track".equals(f) || "disc".equals(f)) {
                    String numKey = "track".equals(f) ? "TRACKNUMBER" : "DISCNUMBER";
                    String totKey = "track".equals(f) ? "TRACKTOTAL" : "DISCTOTAL";
                    String number = v, total = "";
                    int slash = v.indexOf('/');
                    if (slash >= 0) {
                        number = v.substring(0, slash).trim();
                        total = v.substring(slash + 1).trim();
                    }
                    // Only the digits are kept and parseInt drops leading zeros, so "03/012"
                    // stores TRACKNUMBER=3 and TRACKTOTAL=12, while a value of 0 clears the tag.
                    String nd = number.replaceAll("[^0-9]", "");
                    String td = total.replaceAll("[^0-9]", "");
                    c.set(numKey, nd.length() == 0 || "0".equals(nd)
                            ? "" : String.valueOf(Integer.parseInt(nd)));
                    // A plain number without a total keeps the existing total.
                    if (slash >= 0 || nd.length() == 0) {
                        c.set(totKey, td.length() == 0 || "0".equals(td)
                                ? "" : String.valueOf(Integer.parseInt(td)));
                        // The other total spelling is removed so that read's fallback to it cannot
                        // revive a total that was just cleared.
                        c.remove("TRACKNUMBER".equals(numKey) ? "TOTALTRACKS" : "TOTALDISCS");
                    }
                    continue;
                }
                String key = vkey(f);
                if (key != null) {
                    c.set(key, v);
                    // read falls back to DESCRIPTION when COMMENT is empty and to ALBUM ARTIST
                    // when ALBUMARTIST is, so those are removed to keep them from replacing the
                    // new value.
                    if ("comment".equals(f)) c.remove("DESCRIPTION");
                    if ("albumartist".equals(f)) c.remove("ALBUM ARTIST");
                }
            }
            if (lyrics != null) {
                c.set("LYRICS", lyrics);
                c.remove("UNSYNCEDLYRICS");
            }
            // Removing or replacing the cover clears every older picture entry, COVERART pairs
            // included, so at most the new block remains.
            if (removeCover || coverJpeg != null) {

                c.remove("METADATA_BLOCK_PICTURE");
                c.remove("COVERART");
                c.remove("COVERARTMIME");
            }
            if (coverJpeg != null) {
                c.items.add("METADATA_BLOCK_PICTURE="
                        + TagCore.B64.encode(picture(coverJpeg, mime, w, h)));
            }

            byte[] newTag = build(c);

            FileOutputStream out = new FileOutputStream(tmp);
            try {

                raf.seek(0);
                // The first page, holding OpusHead, is copied unchanged, and the new header pages
                // are numbered after it.
                Page oh = readPage(raf);
                out.write(oh.raw);

                // Split the new OpusTags packet into pages of at most 255 segments.
                int seq = oh.seq + 1;
                // Makes one segment per full 255 bytes plus a shorter final one: 600 bytes give
                // 255, 255 and 90, and 510 bytes give 255, 255 and 0. The final 0 segment is
                // needed to end a packet whose length is a multiple of 255.
                int segCount = newTag.length / 255 + 1;
                boolean cont = false;
                int consumed = 0;
                int idx = 0;
                while (idx < segCount) {
                    // A page holds at most 255 lacing entries, so 70000 bytes need 275 segments:
                    // 255 on the first page and 20 on the second.
                    int take = Math.min(255, segCount - idx);
                    boolean last = (idx + take == segCount);
                    int lacingSum = 0;
                    byte[] lace = new byte[take];
                    for (int i = 0; i < take; i++) {
                        int seg = (idx + i < segCount - 1) ? 255
                                : newTag.length - (segCount - 1) * 255;
                        lace[i] = (byte) seg;
                        lacingSum += seg;
                    }
                    byte[] raw = new byte[27 + take + lacingSum];
                    raw[0] = 'O'; raw[1] = 'g'; raw[2] = 'g'; raw[3] = 'S';
                    raw[4] = 0;
                    raw[5] = (byte) (cont ? 1 : 0);
                    // Only the page that ends OpusTags gets granule 0; earlier pages get -1
                    // because no packet ends on them.
                    put64(raw, 6, last ? 0 : -1);
                    put32(raw, 14, ly.serial);
                    raw[26] = (byte) take;
                    System.arraycopy(lace, 0, raw, 27, take);
                    System.arraycopy(newTag, consumed, raw, 27 + take, lacingSum);
                    reseal(raw, seq);
                    out.write(raw);
                    cont = true;
                    consumed += lacingSum;
                    idx += take;
                    seq++;
                }

                // Audio pages need renumbering when the header page count changed.
                int shift = (seq - 1) - ly.lastHeaderSeq;

                raf.seek(ly.audioOffset);
                // When the page count is unchanged the audio bytes are copied raw; otherwise each
                // page is parsed so its sequence number and checksum can be rewritten.
                if (shift == 0) {
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = raf.read(buf)) > 0) out.write(buf, 0, n);
                } else {
                    while (true) {
                        Page p = readPage(raf);
                        if (p == null) break;
                        // Only pages of this stream are renumbered; pages with any other serial
                        // pass through unchanged.
                        if (p.serial == ly.serial) reseal(p.raw, p.seq + shift);
                        out.write(p.raw);
                    }
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // On any failure the partial temporary file is removed and the original file is left
            // untouched.
            tmp.delete();
            throw e;
        } finally {
            raf.close();
        }

        replace(file, tmp);
    }

    /**
     * Puts tmp in file's place. If deleting the original or renaming the temporary file fails,
     * the temporary contents are copied over the original and the temporary file is then deleted.
     */
    static void replace(File file, File tmp) throws IOException {
        if (!file.delete() || !tmp.renameTo(file)) {
            try (FileInputStream in = new FileInputStream(tmp); FileOutputStream o = new FileOutputStream(file)) {
                byte[] b = new byte[256 * 1024];
                int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
            }
            tmp.delete();
        }
    }
}
