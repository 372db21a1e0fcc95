/*
 * Reads and writes audio-file tags on plain Java files, sending each file to one of three back
 * ends: OggOpus for Opus streams, ChunkId3 for WAV/AIFF/AAC, and jaudiotagger for everything else.
 * read() picks the back end from the lower-cased extension (and, for .ogg/.oga, a probe of the
 * content), then builds an Info; the jaudiotagger path fills it through fillInfo and the audio
 * header. write() settles the cover MIME once, then either hands off or opens the file, applies
 * fields, lyrics and art through apply(), and commits in place. The logical keys in FIELDS are the
 * shared vocabulary, and key() turns them into jaudiotagger FieldKeys.
 */
package com.garvetec.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.flac.metadatablock.MetadataBlockDataPicture;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

/*
 * TagCore — the pure-Java tagging + metadata core. It has no Android dependencies
 * (only Java + the bundled audio libraries).
 *
 *  read(File)   → title/artist/album/... , lyrics, cover(byte[]+mime), format facts
 *  write(...)   → tag a LOCAL file in place (jaudiotagger; separate writers for Opus and WAV/AIFF/AAC)
 *  sniffMime    → png/webp sniff, falling back to jpeg
 */
public final class TagCore {

    /** Logical keys shared by the core and the UI. */
    public static final String[][] FIELDS = {
            {"title", "Title"}, {"artist", "Artist"}, {"album", "Album"},
            {"albumartist", "Album artist"}, {"genre", "Genre"}, {"composer", "Composer"},
            {"year", "Year"}, {"track", "Track"}, {"disc", "Disc"},
            {"comment", "Comment"},
    };

    /** Extensions this player will WRITE tags to. */
    public static final String[] WRITABLE = {
            "mp3", "m4a", "m4b", "m4p", "mp4", "flac", "ogg", "oga", "wma",
            "opus", "wav", "wave", "aif", "aiff", "aifc", "aac",
    };

    // held in a static field so the silenced logger stays referenced
    private static Logger quiet;

    static {
        // Runs once at class load. Loggers named under "org.jaudiotagger" inherit the OFF level
        // unless they set their own, so the library's parse messages are silenced. Any failure
        // here is swallowed so that logging setup can never stop the class from loading.
        try {
            quiet = Logger.getLogger("org.jaudiotagger");
            quiet.setLevel(Level.OFF);
        } catch (Throwable ignored) {}
    }

    private TagCore() {}

    /**
     * Takes a bare extension with no dot. Case is folded with Locale.ROOT, so "MP3" and "Mp3"
     * match "mp3" whatever the device locale is. A null extension returns false rather than
     * throwing.
     */
    public static boolean canWrite(String ext) {
        if (ext == null) return false;
        ext = ext.toLowerCase(Locale.ROOT);
        for (String w : WRITABLE) if (w.equals(ext)) return true;
        return false;
    }

    // -------------------------------------------------------------------------------- //
    // field-key mapping
    // -------------------------------------------------------------------------------- //

    static FieldKey key(String logical) {
        // Returns null for any key it does not know, and apply() skips those keys. The mb_trackid,
        // mb_albumid and lyrics keys are accepted for writing even though they are not in FIELDS,
        // so read() never reports the two MusicBrainz ids.
        if ("title".equals(logical)) return FieldKey.TITLE;
        if ("artist".equals(logical)) return FieldKey.ARTIST;
        if ("album".equals(logical)) return FieldKey.ALBUM;
        if ("albumartist".equals(logical)) return FieldKey.ALBUM_ARTIST;
        if ("genre".equals(logical)) return FieldKey.GENRE;
        if ("composer".equals(logical)) return FieldKey.COMPOSER;
        if ("year".equals(logical)) return FieldKey.YEAR;
        if ("track".equals(logical)) return FieldKey.TRACK;
        if ("disc".equals(logical)) return FieldKey.DISC_NO;
        if ("comment".equals(logical)) return FieldKey.COMMENT;
        if ("mb_trackid".equals(logical)) return FieldKey.MUSICBRAINZ_TRACK_ID;
        if ("mb_albumid".equals(logical)) return FieldKey.MUSICBRAINZ_RELEASEID;
        if ("lyrics".equals(logical)) return FieldKey.LYRICS;
        return null;
    }

    static String first(Tag tag, FieldKey k) {
        // Never returns null. A missing value comes back as "", and so does a key the format
        // cannot hold (getFirst throwing), so one unsupported field cannot abort a whole read.
        try { String v = tag.getFirst(k); return v == null ? "" : v.trim(); } catch (Throwable e) { return ""; }
    }

    // -------------------------------------------------------------------------------- //
    // small helpers
    // -------------------------------------------------------------------------------- //

    static String extOf(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // The extension is everything after the last dot, lower-cased: "Song.Live.FLAC" gives
        // "flac". A name with no dot, or with its only dot first (".mp3"), gives "".
        return dot > 0 ? n.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * These extensions bypass jaudiotagger in both read() and write() and go to ChunkId3.
     */
    static boolean isChunk(String ext) {
        return "wav".equals(ext) || "wave".equals(ext) || "aif".equals(ext)
                || "aiff".equals(ext) || "aifc".equals(ext) || "aac".equals(ext);
    }

    static boolean isOpus(File f, String ext) {
        // A .opus file always counts as Opus. A .ogg or .oga file counts only when OggOpus.isOpus
        // finds Opus inside; otherwise it falls through to jaudiotagger, which handles Ogg Vorbis.
        return "opus".equals(ext) || (("ogg".equals(ext) || "oga".equals(ext)) && OggOpus.isOpus(f));
    }

    // -------------------------------------------------------------------------------- //
    // read
    // -------------------------------------------------------------------------------- //

    public static final class Info {
        /**
         * On the jaudiotagger path fillInfo puts every FIELDS key here, "" when absent, in FIELDS
         * order because the map is a LinkedHashMap.
         */
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String lyrics = "";
        public byte[] cover;     // raw image, or null
        public String coverMime = "";
        /**
         * lengthSec and sampleRate stay 0, and format, bitrate and channels stay "", when the
         * audio header cannot be read.
         */
        public int lengthSec;
        public String format = "", bitrate = "", channels = "";
        public int sampleRate;
    }

    /** Read everything a tag can hold from a LOCAL file. Throws on failure. */
    public static Info read(File f) throws Exception {
        String ext = extOf(f);
        Info info;
        // The Opus test runs before the chunk test, and an .ogg file needs a content probe,
        // because the extension alone cannot tell Opus from Vorbis.
        if (isOpus(f, ext)) {
            info = OggOpus.read(f);
        } else if (isChunk(ext)) {
            info = ChunkId3.read(f);
        } else {
            AudioFile af = AudioFileIO.read(f);
            info = new Info();
            fillInfo(af.getTag(), info);
            // A header that fails to read is ignored, so the tag data already collected is still
            // returned, with zeroed format facts.
            try {
                AudioHeader h = af.getAudioHeader();
                info.format = h.getFormat();
                info.bitrate = h.getBitRate();
                info.sampleRate = h.getSampleRateAsNumber();
                info.channels = h.getChannels();
                info.lengthSec = h.getTrackLength();
            } catch (Throwable ignored) {}
        }
        return info;
    }

    /** Fill fields/lyrics/cover from one tag. A null tag is an empty file, not an error. */
    static void fillInfo(Tag tag, Info info) {
        // Every FIELDS key is written even for a null tag, so on this path callers can look up any
        // key without a null check.
        for (String[] fd : FIELDS) {
            String value;
            if (tag == null) {
                value = "";
            } else if ("track".equals(fd[0]) || "disc".equals(fd[0])) {
                // compose num + total only when the total exists
                String num = first(tag, key(fd[0]));
                String total = first(tag, "track".equals(fd[0]) ? FieldKey.TRACK_TOTAL
                        : FieldKey.DISC_TOTAL);
                // The total is appended only when it adds something. For num "3" and total "12"
                // the value is "3/12". A num that is already "3/12" is kept as is. A total of "",
                // "0" or "null" (jaudiotagger 2.0.3's text for an ID3 number frame with no total)
                // gives just "3", and an empty num gives "".
                value = (num.isEmpty() || total.isEmpty() || "0".equals(total) || "null".equals(total)
                        || num.contains("/")) ? num : num + "/" + total;
            } else {
                value = first(tag, key(fd[0]));
            }
            info.fields.put(fd[0], value);
        }
        // With no tag, lyrics, cover and coverMime keep their defaults ("", null, "").
        if (tag == null) return;
        info.lyrics = first(tag, FieldKey.LYRICS);
        try {
            Artwork a = tag.getFirstArtwork();
            // Artwork with no bytes is treated as no cover, so cover is either null or non-empty.
            // A missing MIME is stored as "" rather than null.
            if (a != null && a.getBinaryData() != null && a.getBinaryData().length > 0) {
                info.cover = a.getBinaryData();
                info.coverMime = a.getMimeType() == null ? "" : a.getMimeType();
            }
        } catch (Throwable ignored) {}
    }

    // -------------------------------------------------------------------------------- //
    // write — a LOCAL file, tagged in place
    // -------------------------------------------------------------------------------- //

    /**
     * Tag the local file {@code f} in place.
     *
     * @param fields   keys to SET ("" deletes the field); unknown keys are skipped
     * @param cover    new cover bytes; null = leave art alone
     * @param coverMime mime matching the cover bytes (sniffed if null or empty)
     * @param coverW   pixel width of the cover (FLAC/Vorbis pictures record it); 0 = unknown
     * @param coverH   pixel height; 0 = unknown
     * @param clearCover wipe all embedded art
     * @param lyrics   "" = remove, null = leave
     */
    public static void write(File f, Map<String, String> fields, byte[] cover, String coverMime,
                             int coverW, int coverH, boolean clearCover, String lyrics) throws Exception {
        String ext = extOf(f);
        // The MIME is resolved only when a cover is supplied. A caller-given type wins; otherwise
        // the type is sniffed from the bytes. With no cover, mime stays null and no back end uses
        // it.
        String mime = cover == null ? null
                : (coverMime != null && coverMime.length() > 0 ? coverMime : sniffMime(cover));

        if (isOpus(f, ext)) {
            OggOpus.write(f, fields, cover, mime, coverW, coverH, clearCover, lyrics);
        } else if (isChunk(ext)) {
            ChunkId3.write(f, fields, cover, mime, clearCover, lyrics);
        } else {
            AudioFile af = AudioFileIO.read(f);
            // getTagOrCreateAndSetDefault gives an untagged file a tag of the format's default
            // type. commit() then rewrites the file in place, so f must be a file the caller is
            // ready to change.
            Tag tag = af.getTagOrCreateAndSetDefault();
            if (tag == null) throw new Exception("this file can't hold tags");
            apply(tag, fields, cover, mime, coverW, coverH, clearCover, lyrics);
            af.commit();
        }
    }

    /** Apply fields/lyrics/cover onto a jaudiotagger tag. */
    static void apply(Tag tag, Map<String, String> fields, byte[] cover, String mime,
                      int coverW, int coverH, boolean clearCover, String lyrics) throws Exception {
        // Only keys present in the map are touched, and absent keys keep their stored values. A
        // null value is trimmed to "" and so deletes the field. Track and disc are parsed by
        // setNumber; other keys go through key() and are skipped when it returns null.
        for (Map.Entry<String, String> en : fields.entrySet()) {
            String k = en.getKey();
            String v = en.getValue() == null ? "" : en.getValue().trim();
            if ("track".equals(k) || "disc".equals(k)) setNumber(tag, k, v);
            else {
                FieldKey fk = key(k);
                if (fk != null) set(tag, fk, v);
            }
        }
        // A null lyrics argument leaves lyrics alone; "" reaches set() and deletes them.
        if (lyrics != null) set(tag, FieldKey.LYRICS, lyrics);
        // Existing art is deleted before a new cover is added, so the new cover replaces the old
        // pictures instead of sitting beside them. On FLAC the pictures held in the Vorbis comment
        // are wiped too. Each delete is guarded on its own, so a format that refuses one still
        // gets the rest.
        if (clearCover || cover != null) {
            try { tag.deleteArtworkField(); } catch (Throwable ignored) {}
            // FLAC: also clear the pictures held in its Vorbis comment
            if (tag instanceof FlacTag) {
                try {
                    ((FlacTag) tag).getVorbisCommentTag().deleteArtworkField();
                } catch (Throwable ignored) {}
            }
        }
        if (cover != null) {
            // All three branches record the cover with the same picture type, 3, and an empty
            // description. Only the FLAC and Vorbis branches carry the pixel size; 0 stands for an
            // unknown dimension.
            if (tag instanceof FlacTag) {
                FlacTag ft = (FlacTag) tag;
                ft.setField(ft.createArtworkField(cover, 3, mime, "",
                        coverW, coverH, 24, 0));
            } else if (tag instanceof VorbisCommentTag) {
                VorbisCommentTag vt = (VorbisCommentTag) tag;
                MetadataBlockDataPicture p =
                        new MetadataBlockDataPicture(cover, 3, mime, "", coverW, coverH, 24, 0);
                // Vorbis comments cannot hold binary data, so the picture block's raw bytes are
                // Base64-encoded into a METADATA_BLOCK_PICTURE comment, the Xiph convention for
                // Ogg cover art.
                vt.setField(vt.createField(VorbisCommentFieldKey.METADATA_BLOCK_PICTURE,
                        B64.encode(p.getRawContent())));
            } else {
                // Every other tag type takes the generic Artwork field.
                Artwork art = new Artwork();
                art.setBinaryData(cover);
                art.setMimeType(mime);
                art.setPictureType(3);
                art.setDescription("");
                tag.setField(art);
            }
        }
    }

    static void set(Tag tag, FieldKey k, String v) throws Exception {
        // An empty value deletes the field, and a failed delete is ignored. A non-empty value is
        // set, and any exception from setField reaches the caller.
        if (v.length() == 0) { try { tag.deleteField(k); } catch (Throwable ignored) {} }
        else tag.setField(k, v);
    }

    /**
     * Track/disc numbers as "n" or "n/total". A total is written only when one was given;
     * a "n/" with an empty or zero total removes the stored total.
     */
    static void setNumber(Tag tag, String logical, String value) throws Exception {
        // nk is the number field and tk the total field for the same logical key.
        FieldKey nk = "track".equals(logical) ? FieldKey.TRACK : FieldKey.DISC_NO;
        FieldKey tk = "track".equals(logical) ? FieldKey.TRACK_TOTAL : FieldKey.DISC_TOTAL;
        String num = value, total = "";
        int slash = value.indexOf('/');
        // Only the first slash splits the value: " 03 / 012 " gives num "03" and total "012".
        if (slash >= 0) { num = value.substring(0, slash).trim(); total = value.substring(slash + 1).trim(); }
        num = num.replaceAll("[^0-9]", "");
        total = total.replaceAll("[^0-9]", "");
        // Non-digits are already stripped, so parseInt here only removes leading zeros: "03"
        // becomes "3". A digit run too large for an int makes parseInt throw
        // NumberFormatException, and that propagates out of write().
        if (num.length() > 0) num = String.valueOf(Integer.parseInt(num));      // drop leading zeros
        if (total.length() > 0) total = String.valueOf(Integer.parseInt(total));
        // A value with no digits, such as "abc", or a number of zero, deletes both the number and
        // its total.
        if (num.length() == 0 || "0".equals(num)) {           // everything stripped away
            try { tag.deleteField(nk); } catch (Throwable ignored) {}
            try { tag.deleteField(tk); } catch (Throwable ignored) {}
            return;
        }
        // "5/" or "5/0" deletes the stored total before the number is set: on MP3 and MP4 one
        // frame holds both, so deleting the total afterwards would drop the new number too.
        if (slash >= 0 && (total.length() == 0 || "0".equals(total))) { try { tag.deleteField(tk); } catch (Throwable ignored) {} }
        tag.setField(nk, num);
        // "5/12" sets 5 and total 12. Plain "5" sets 5 and leaves any existing total untouched,
        // because no slash was given.
        if (total.length() > 0 && !"0".equals(total)) tag.setField(tk, total);
    }

    // -------------------------------------------------------------------------------- //
    // bits
    // -------------------------------------------------------------------------------- //

    public static String sniffMime(byte[] d) {
        // The length guards keep the index reads inside the array. Anything unrecognised,
        // including an empty array, is labelled image/jpeg.
        if (d.length > 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        // The RIFF header is checked, along with the first letter of the form type at offset 8.
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W') return "image/webp";
        return "image/jpeg";
    }

    /** Base64 encoder/decoder; encode is used by apply(). */
    public static final class B64 {
        /**
         * The standard Base64 alphabet; a character's index is its 6-bit value.
         */
        private static final char[] A =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        public static byte[] decode(String s) {
            // The inverse table is rebuilt on every call. Characters outside it stay at -1 and are
            // skipped.
            int[] inv = new int[128];
            Arrays.fill(inv, -1);
            for (int i = 0; i < A.length; i++) inv[A[i]] = i;
            // The URL-safe characters '-' and '_' map to the same values as '+' and '/', so both
            // alphabets decode.
            inv['-'] = 62;
            inv['_'] = 63;   // url-safe, lenient
            ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
            int buf = 0, bits = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Padding, whitespace and any non-ASCII character are skipped without error, so
                // the input is never rejected.
                if (c >= 128 || inv[c] < 0) continue;   // skip padding/whitespace
                buf = (buf << 6) | inv[c];
                bits += 6;
                // Each character adds 6 bits, and a byte is emitted whenever 8 or more are
                // buffered. For "QQ==": Q is 16; after the second Q, buf is 1040 and bits is 12,
                // so bits drops to 4 and (1040 >> 4) & 0xFF = 65 is written. The '=' characters
                // are skipped.
                if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xFF); }
            }
            return out.toByteArray();
        }
        public static String encode(byte[] in) {
            // The capacity is exact: every 3 input bytes, or partial group, become 4 characters.
            StringBuilder o = new StringBuilder(((in.length + 2) / 3) * 4);
            for (int i = 0; i < in.length; i += 3) {
                // Up to three bytes are packed into a 24-bit n. For the single byte 0x4D, n is
                // 0x4D0000; the 6-bit groups give 'T' and 'Q', then two '=' pads, so the result is
                // "TQ==".
                int n = (in[i] & 0xFF) << 16;
                if (i + 1 < in.length) n |= (in[i + 1] & 0xFF) << 8;
                if (i + 2 < in.length) n |= (in[i + 2] & 0xFF);
                o.append(A[(n >> 18) & 63]).append(A[(n >> 12) & 63]);
                // A missing second or third input byte becomes '=' padding instead of an encoded
                // zero.
                o.append(i + 1 < in.length ? A[(n >> 6) & 63] : '=');
                o.append(i + 2 < in.length ? A[n & 63] : '=');
            }
            return o.toString();
        }
    }
}
