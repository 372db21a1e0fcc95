/*
 * Edits the tags of a Song held on device storage without ever writing the tag library's output
 * straight onto the user's file. write() copies the audio into a private cache file, tags that
 * copy through TagCore, then streams the result back over the original, through the file path when
 * it is writable and through the MediaStore record otherwise. If the copy-back fails, the finished
 * copy is moved to a backup folder and its location is added to the error message. After a save,
 * the media scanner is asked to rescan the path, Covers is updated, and the in-memory Song is
 * patched. On Android 11 and Android 10 the caller must obtain write consent first (writeRequest,
 * recoverable), before calling write(); read() tries the path directly and uses a temp copy only
 * as a fallback.
 */
package com.garvetec.player;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Tagger — file-tag EDITING, as a thin Android wrapper over {@link TagCore}.
 *
 *  — Copy the file into the private cache, tag the copy locally, and copy the result
 *    back over the original (plain file IO when possible, else through the MediaStore URI).
 *  — Android 11+ write grants come from {@link #writeRequest}.
 *  — Android 10 uses RecoverableSecurityException (IntentSender) via {@link #recoverable}.
 */
public final class Tagger {

    private Tagger() {}

    // -------------------------------------------------------------------------------- //
    // what can be edited at all
    // -------------------------------------------------------------------------------- //

    /** Best-effort file extension: real path, else resolver display-name, else MIME type. */
    public static String ext(Context c, Song s) {
        // A real path is preferred. Only when it is empty is the resolver asked for a display
        // name.
        String name = s.path;
        if ((name == null || name.length() == 0)) {
            try {
                Cursor ca = c.getContentResolver().query(s.toUri(),
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                if (ca != null) { if (ca.moveToFirst()) name = ca.getString(0); ca.close(); }
            } catch (Exception ignored) {}
        }
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // The dot must come after the last '/', so a dot in a folder name ("/x.dir/track") is
            // not taken as the extension.
            if (dot > 0 && dot > name.lastIndexOf('/'))
                return name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        // With no usable name the extension is guessed from the MIME type, and the order of tests
        // matters. "audio/aac" gives "aac", but a type containing both "aac" and "mp4" falls
        // through to "m4a". "audio/mpeg" gives "mp3", and "audio/x-wav" gives "wav". An unknown
        // type gives "", which canWrite rejects.
        String m = s.mime == null ? "" : s.mime;
        if (m.contains("opus")) return "opus";
        if (m.contains("wav")) return "wav";
        if (m.contains("aiff")) return "aiff";
        if (m.contains("aac") && !m.contains("mp4")) return "aac";
        if (m.contains("mpeg")) return "mp3";
        if ((m.contains("mp4") || m.contains("aac")) ) return "m4a";
        if (m.contains("flac")) return "flac";
        if (m.contains("ogg")) return "ogg";
        if (m.contains("wma") || m.contains("asf")) return "wma";
        return "";
    }

    public static boolean canTag(Context c, Song s) {
        // Streams are refused before any extension lookup, so a stream is never tagged even when
        // its name has a writable extension.
        if (s.isStream()) return false;
        return TagCore.canWrite(ext(c, s));
    }

    // -------------------------------------------------------------------------------- //
    // local copies of the file
    // -------------------------------------------------------------------------------- //

    static File workDir(Context c) {
        // mkdirs is called on every use, so the folder exists even after the system has cleared
        // the cache.
        File d = new File(c.getCacheDir(), "tagedit"); d.mkdirs(); return d;
    }

    /** Copy the song's bytes to a private temp file we can read/write at will. */
    static File copyIn(Context c, Song s) throws Exception {
        // The name mixes a hash of the song key with nanoTime, so two edits of the same song do
        // not share a temp file. The extension is kept because TagCore picks its back end from the
        // extension.
        File tmp = new File(workDir(c), "t" + Math.abs(s.key().hashCode()) + "_"
                + System.nanoTime() + "." + ext(c, s));
        InputStream in = null;
        File direct = s.path.length() > 0 ? new File(s.path) : null;
        // Direct file reading is used when the path is readable; otherwise the content URI is
        // used.
        if (direct != null && direct.canRead()) {
            in = new FileInputStream(direct);
        }
        if (in == null) in = c.getContentResolver().openInputStream(s.toUri());
        if (in == null) throw new Exception("can't open the file");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            byte[] b = new byte[65536];
            // The loop copies until read returns 0 or -1. Both streams are closed in the finally
            // block even when the copy fails.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        } finally {
            in.close();
            out.close();
        }
        return tmp;
    }

    // -------------------------------------------------------------------------------- //
    // reading
    // -------------------------------------------------------------------------------- //

    public static TagCore.Info read(Context c, Song s) throws Exception {
        // Read the file in place when possible; fall back to a temp copy when that
        // isn't readable or fails to parse.
        File direct = s.path.length() > 0 ? new File(s.path) : null;
        // In-place reading is tried only for extensions TagCore can handle. Any failure, including
        // a parse error, falls through to the temp-copy path, which reads from the content URI
        // when the path is unreadable.
        if (direct != null && direct.canRead() && TagCore.canWrite(ext(c, s))) {
            try { return TagCore.read(direct); } catch (Throwable ignored) {}
        }
        File tmp = copyIn(c, s);
        // The temp copy is deleted whether the read succeeds or throws.
        try { return TagCore.read(tmp); } finally { tmp.delete(); }
    }

    // -------------------------------------------------------------------------------- //
    // writing
    // -------------------------------------------------------------------------------- //

    /** True when the app holds Android 11+ "All files access". */
    public static boolean allFiles() {
        return Build.VERSION.SDK_INT >= 30
                && Environment.isExternalStorageManager();
    }

    static Uri storeUri(Song s) {
        // A non-negative id addresses the MediaStore audio row, which is what write grants and the
        // "wt" open act on. Without an id the Song's own URI is used.
        return s.id >= 0 ? ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.id) : s.toUri();
    }

    /**
     * Android 11+: a one-shot system consent covering every audio record in {@code songs}.
     * Null below Android 11, under All-files access, when there are no records, or when
     * the request can't be built.
     */
    public static PendingIntent writeRequest(Context c, List<Song> songs) {
        // All-files access already allows writing through the path, so no consent dialog is built.
        if (Build.VERSION.SDK_INT < 30 || allFiles()) return null;
        List<Uri> uris = new ArrayList<>();
        // Songs without a MediaStore id are skipped; if none remain, null is returned.
        for (Song s : songs) if (s.id >= 0) uris.add(storeUri(s));
        if (uris.isEmpty()) return null;
        try { return MediaStore.createWriteRequest(c.getContentResolver(), uris); }
        catch (Exception e) { return null; }
    }

    /** Android 10 only: an IntentSender that grants write access to one record, if needed. */
    public static IntentSender recoverable(Context c, Song s) {
        // Returns null on every other SDK level, so callers can call it unconditionally.
        if (Build.VERSION.SDK_INT != 29) return null;
        return RecoverableProbe.probe(c, storeUri(s));
    }

    /**
     * Tag a song. {@code fields}: keys to SET ("" deletes the field).
     * {@code art}: new cover (its mime is sniffed from the bytes).
     * {@code clearArt}: remove ALL embedded pictures. {@code lyrics}: "" = remove, null = leave.
     * Blocking — call off the UI thread; throws with a user-readable message on failure.
     */
    public static void write(Context c, Song s, Map<String, String> fields, byte[] art,
                             boolean clearArt, String lyrics) throws Exception {
        // The check comes first, so an unsupported file is rejected before anything is copied.
        if (!canTag(c, s))
            throw new Exception("this file type (" + ext(c, s) + ") can't be tagged");

        // 1) work on a private copy, never on the user's file directly
        File tmp = copyIn(c, s);
        try {
            // 2) edit the copy — pixel size so the tag records real dimensions (FLAC/Vorbis)
            int cw = 0, ch = 0;
            if (art != null) {
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;
                // inJustDecodeBounds reads only the image header to get its size. A failed decode
                // leaves outWidth and outHeight negative, which Math.max turns into 0, meaning
                // unknown.
                BitmapFactory.decodeByteArray(art, 0, art.length, bo);
                cw = Math.max(0, bo.outWidth); ch = Math.max(0, bo.outHeight);
            }
            // The MIME is sniffed here and passed to TagCore.write, so TagCore does not sniff it
            // again.
            TagCore.write(tmp, fields, art, art == null ? null : TagCore.sniffMime(art),
                    cw, ch, clearArt, lyrics);

            // 3) copy the result back; on failure keep the finished copy instead of deleting it
            try { copyBack(c, s, tmp); }
            catch (Exception e) {
                File kept = keepBackup(c, s, tmp);
                // tmp is cleared so the finally block does not delete the copy now kept for the
                // user; when the move fails, keepBackup returns the cache file itself and that
                // path is reported instead.
                tmp = null;                                           // keepBackup moved it out of cache
                throw new Exception(e.getMessage()
                        + (kept != null ? " \u2014 a complete copy was kept at " + kept.getPath() : ""));
            }
        } finally {
            // The temp file is deleted after both success and a tagging failure.
            if (tmp != null) tmp.delete();
        }

        // 4) let the library rescan the path
        if (s.path.length() > 0)
            MediaScannerConnection.scanFile(c, new String[]{s.path}, null, null);

        // 5) reflect the saved state locally: cover = new art, removed, or unchanged
        if (art != null || clearArt) Covers.setOverride(s, art);
        // With no cover change the cached entry for this song is forgotten; a new cover or a
        // cleared one is recorded as an override instead.
        if (art == null && !clearArt) Covers.forget(s);

        // 6) mutate the Song for an immediate refresh
        for (Map.Entry<String, String> en : fields.entrySet()) apply(s, en.getKey(), en.getValue());
    }

    /** Mirror written tags onto the in-memory Song so the UI repaints instantly. */
    static void apply(Song s, String key, String v) {
        // Only the title, artist, album, album artist, year and track keys are mirrored; other
        // keys such as genre, disc and comment leave the Song unchanged until it is reloaded.
        v = v == null ? "" : v.trim();
        if ("title".equals(key)) s.title = v;
        else if ("artist".equals(key)) s.artist = v;
        else if ("album".equals(key)) s.album = v;
        else if ("albumartist".equals(key)) s.albumArtist = v;
        else if ("year".equals(key)) s.year = MusicBrainz.toInt(v.length() >= 4 ? v.substring(0, 4).replaceAll("\\D", "") : v.replaceAll("\\D", ""));
        else if ("track".equals(key)) {
            // For Song.track 2005 (disc 2, track 5) and the value "7/12", n is "7" and the result
            // is 2007.
            String n = v.contains("/") ? v.substring(0, v.indexOf('/')) : v;
            // Song.track encodes disc*1000 + track — keep the disc part,
            // replace only the track number
            s.track = (s.track / 1000) * 1000 + MusicBrainz.toInt(n.replaceAll("\\D", ""));
        }
    }

    /**
     * Move the tagged temp file into a "tag-backups" dir (external files dir, else
     * app-private). Returns the new location, or the temp file if the move failed.
     */
    static File keepBackup(Context c, Song s, File tmp) {
        // Any failure, including a failed rename such as across file systems, leaves tmp as the
        // returned location.
        try {
            File dir = c.getExternalFilesDir("tag-backups");
            if (dir == null) dir = new File(c.getFilesDir(), "tag-backups");
            dir.mkdirs();
            // The backup keeps the original file name, or "song.<ext>" when there is no path, so
            // an older backup with the same name may be overwritten.
            String base = s.path.length() > 0 ? new File(s.path).getName()
                    : "song." + ext(c, s);
            File keep = new File(dir, base);
            if (tmp.renameTo(keep)) tmp = keep;
        } catch (Exception ignored) {}
        return tmp;
    }

    /** Copy the tagged file over the original: plain file IO when writable, else the MediaStore URI. */
    static void copyBack(Context c, Song s, File tmp) throws Exception {
        File target = s.path.length() > 0 ? new File(s.path) : null;
        OutputStream out = null;
        // The path is used only when it exists and is writable. If opening it throws, the code
        // falls back to the MediaStore record.
        if (target != null && target.exists() && target.canWrite()) {
            try { out = new FileOutputStream(target); } catch (Exception ignored) {}
        }
        // Mode "wt" truncates the record before writing, so a shorter tagged file leaves no stale
        // bytes at the end.
        if (out == null) out = c.getContentResolver().openOutputStream(storeUri(s), "wt");
        if (out == null) throw new Exception("no write access");
        InputStream in = new FileInputStream(tmp);
        try {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The output is flushed and both streams are closed even when copying throws, so the
            // exception reaches write(), which then keeps a backup.
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /** Save lyrics as a .lrc sidecar beside the audio file (plain text file IO). */
    public static void saveLrc(Song s, String lrc) throws Exception {
        if (s.path.length() == 0) throw new Exception("unknown file location");
        int dot = s.path.lastIndexOf('.');
        // The audio file's extension is replaced with ".lrc": "/m/a.flac" gives "/m/a.lrc". A name
        // with no dot gets ".lrc" appended.
        String lrcPath = (dot > 0 ? s.path.substring(0, dot) : s.path) + ".lrc";
        try (FileOutputStream out = new FileOutputStream(new File(lrcPath))) { out.write(lrc.getBytes("UTF-8")); }
    }

    /** Android 10: probes write access and returns the system's consent IntentSender when needed. */
    static final class RecoverableProbe {
        static IntentSender probe(Context c, Uri uri) {
            try {
                // Opening the record read-write is only a permission probe. On success the
                // descriptor is closed at once, and null means no consent is needed.
                ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(uri, "rw");
                if (pfd != null) { try { pfd.close(); } catch (Exception ignored) {} }
                return null;
            } catch (RecoverableSecurityException e) {
                // The system's consent action is returned for the caller to launch. Any other
                // failure returns null, as if no consent were needed.
                return e.getUserAction().getActionIntent().getIntentSender();
            } catch (Exception e) { return null; }
        }
    }
}
