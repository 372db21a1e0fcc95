/*
 * Stands in for the device's media store (authority "media") over one music folder. Every audio
 * file under the folder is one MediaStore.Audio.Media row computed from the file itself: tags read
 * through the project's TagCore, the length from the audio, _data the real path, date_added the
 * file's mtime in seconds when first seen, one album_id per album (name + folder) and one
 * artist_id per artist; ids and date_added stay with their path across rescans. Queries honour
 * the projection and a selection of "column op ?" terms joined by AND; rows' files open for
 * reading and writing; thumbnails of a track or an album come from the embedded cover. find()
 * also reads a file that another provider serves (a content URI handed to the app) from its bytes,
 * for the player's and retriever's stand-ins. Each query and each "scan_file" call (what
 * MediaScannerConnection sends) rescans the folder, and a scan that finds a change notifies
 * observers of the audio collection, as the real store does after its scanner runs.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.garvetec.player.Playlists;
import com.garvetec.player.TagCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    static final String[] AUDIO_EXT = { "mp3", "m4a", "m4b", "mp4", "aac", "flac", "ogg", "oga",
            "opus", "wav", "wave", "aif", "aiff", "aifc", "wma" };
    static final String[] COLUMNS = { "_id", "title", "artist", "album", "album_artist", "album_id",
            "artist_id", "duration", "track", "year", "date_added", "date_modified", "mime_type",
            "_data", "_display_name", "_size" };
    private static final Pattern TERM =
            Pattern.compile("\\s*(\\w+)\\s*(>=|<=|!=|<>|=|>|<)\\s*\\?\\s*");

    /** One audio file as the store lists it. */
    public static final class Row {
        public long id, albumId, artistId, duration, dateAdded, size, mtime;
        public int track, year;
        public String path, title, artist, album, albumArtist, mime;
        public byte[] cover;
        /** The tags as TagCore read them (what a retriever reports), and the PCM of a WAV file. */
        public Map<String, String> tags;
        Device.Wav wav;

        Object get(String col) {
            switch (col) {
                case "_id": return id;
                case "title": return title;
                case "artist": return artist;
                case "album": return album;
                case "album_artist": return albumArtist;
                case "album_id": return albumId;
                case "artist_id": return artistId;
                case "duration": return duration;
                case "track": return track;
                case "year": return year;
                case "date_added": return dateAdded;
                case "date_modified": return mtime / 1000;
                case "mime_type": return mime;
                case "_data": return path;
                case "_display_name": return new File(path).getName();
                case "_size": return size;
                default: throw new IllegalArgumentException("Invalid column " + col);
            }
        }
    }

    private File root;
    private boolean scanned;
    private volatile List<Row> rows = new ArrayList<Row>();
    private final Map<String, Long> ids = new HashMap<String, Long>();
    private final Map<String, Long> added = new HashMap<String, Long>();
    private final Map<String, Long> albumIds = new HashMap<String, Long>();
    private final Map<String, Long> artistIds = new HashMap<String, Long>();
    /** Run after every scan that changed the rows (Device refreshes its shadows). */
    Runnable onChange;

    @Override public boolean onCreate() { return true; }

    /** Serve the audio files under dir; the first scan notifies nobody. */
    public void open(File dir) { root = dir; scan(); }

    public List<Row> rows() { return rows; }

    /** Reread the folder (tags only of new or changed files); notify observers on any change. */
    public synchronized void scan() {
        List<File> files = new ArrayList<File>();
        walk(root, files);
        Map<String, Row> old = new HashMap<String, Row>();
        for (Row r : rows) old.put(r.path, r);
        List<Row> out = new ArrayList<Row>();
        boolean changed = files.size() != rows.size();
        for (File f : files) {
            Row r = old.get(f.getPath());
            if (r == null || r.mtime != f.lastModified() || r.size != f.length()) {
                r = read(f);
                changed = true;
            }
            out.add(r);
        }
        rows = out;
        if (changed && scanned) {
            if (onChange != null) onChange.run();
            getContext().getContentResolver().notifyChange(AUDIO, null);
        }
        scanned = true;
    }

    private static void walk(File dir, List<File> out) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) walk(f, out);
            else if (Arrays.asList(AUDIO_EXT).contains(ext(f))) out.add(f);
        }
    }

    static String ext(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private Row read(File f) {
        Row r = tags(f);
        Long id = ids.get(r.path);
        if (id == null) {
            ids.put(r.path, id = (long) ids.size() + 1);
            added.put(r.path, r.mtime / 1000);
        }
        r.id = id;
        r.dateAdded = added.get(r.path);
        r.albumId = idFor(albumIds, r.album.toLowerCase(Locale.ROOT) + "|" + f.getParent());
        r.artistId = idFor(artistIds, r.artist.toLowerCase(Locale.ROOT));
        return r;
    }

    /** A file's row without its ids: the tags through TagCore, the length from the audio. */
    private static Row tags(File f) {
        TagCore.Info info;
        try { info = TagCore.read(f); } catch (Exception e) { info = new TagCore.Info(); }
        Row r = new Row();
        r.path = f.getPath();
        r.mtime = f.lastModified();
        r.size = f.length();
        String name = f.getName();
        r.title = or(field(info, "title"), name.substring(0, name.lastIndexOf('.')));
        r.artist = or(field(info, "artist"), "<unknown>");
        r.album = or(field(info, "album"), f.getParentFile().getName());
        r.albumArtist = field(info, "albumartist").length() > 0 ? field(info, "albumartist") : null;
        r.track = num(field(info, "disc")) * 1000 + num(field(info, "track"));
        r.year = num(field(info, "year").length() > 4 ? field(info, "year").substring(0, 4) : field(info, "year"));
        r.cover = info.cover;
        r.tags = info.fields;
        r.mime = mime(ext(f));
        r.wav = r.mime.equals("audio/x-wav") ? Device.Wav.read(f) : null;
        r.duration = r.wav != null ? r.wav.durationMs() : info.lengthSec * 1000L;
        return r;
    }

    private static String field(TagCore.Info info, String k) {
        String v = info.fields.get(k);
        return v == null ? "" : v.trim();
    }

    private static String or(String v, String dflt) { return v.length() > 0 ? v : dflt; }

    /** Leading number of "3/12", 0 when there is none. */
    private static int num(String v) {
        Matcher m = Pattern.compile("^\\d+").matcher(v);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    private static long idFor(Map<String, Long> map, String key) {
        Long id = map.get(key);
        if (id == null) map.put(key, id = (long) map.size() + 1);
        return id;
    }

    static String mime(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "m4b": case "mp4": return "audio/mp4";
            case "aac": return "audio/aac";
            case "flac": return "audio/flac";
            case "ogg": case "oga": case "opus": return "audio/ogg";
            case "wav": case "wave": return "audio/x-wav";
            case "wma": return "audio/x-ms-wma";
            default: return "audio/x-aiff";
        }
    }

    /**
     * The row a data source names: a store URI, a file URI or a path, or a content URI of another
     * provider, read from the bytes that provider serves (a row listed nowhere); null when none does.
     */
    public Row find(String source) {
        Uri u = Uri.parse(source);
        if ("content".equals(u.getScheme())) {
            if (!"media".equals(u.getAuthority())) return served(u);
            List<String> seg = u.getPathSegments();
            List<Row> hit = seg.size() == 4 && "media".equals(seg.get(2)) ? select(u) : new ArrayList<Row>();
            return hit.isEmpty() ? null : hit.get(0);
        }
        String path = "file".equals(u.getScheme()) ? u.getPath() : source;
        for (Row r : rows) if (r.path.equals(path)) return r;
        return null;
    }

    /** Another provider's file, copied under the name that provider gives it so its format is known. */
    private Row served(Uri u) {
        File f = null;
        try (InputStream in = getContext().getContentResolver().openInputStream(u)) {
            f = new File(Files.createTempDirectory(getContext().getCacheDir().toPath(), "served").toFile(),
                    Playlists.displayName(getContext(), u));
            Files.copy(in, f.toPath());
            return tags(f);
        } catch (Exception e) {
            return null;
        } finally {
            if (f != null) { f.delete(); f.getParentFile().delete(); }
        }
    }

    /** Rows a URI names: .../audio/media, .../audio/media/ID or .../audio/albums/ID. */
    private List<Row> select(Uri uri) {
        List<String> seg = uri.getPathSegments();
        List<Row> out = new ArrayList<Row>();
        if (seg.size() < 3 || !"audio".equals(seg.get(1))) return out;
        String kind = seg.get(2);
        long id = seg.size() > 3 ? ContentUris.parseId(uri) : -1;
        for (Row r : rows) {
            if ("media".equals(kind) && (id < 0 || r.id == id)) out.add(r);
            else if ("albums".equals(kind) && r.albumId == id) out.add(r);
        }
        return out;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        scan();
        String[] cols = projection != null ? projection : COLUMNS;
        MatrixCursor c = new MatrixCursor(cols);
        for (Row r : select(uri)) {
            if (!matches(r, selection, args)) continue;
            Object[] v = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) v[i] = r.get(cols[i]);
            c.addRow(v);
        }
        c.setNotificationUri(getContext().getContentResolver(), AUDIO);
        return c;
    }

    /** "col op ?" terms joined by AND, each compared with its argument as a number when both are. */
    static boolean matches(Row r, String selection, String[] args) {
        if (selection == null || selection.trim().length() == 0) return true;
        String[] terms = selection.split("(?i)\\s+AND\\s+");
        for (int i = 0; i < terms.length; i++) {
            Matcher m = TERM.matcher(terms[i]);
            if (!m.matches()) throw new IllegalArgumentException("Unsupported selection " + selection);
            Object v = r.get(m.group(1));
            String a = args[i];
            int cmp;
            if (v instanceof Number && a.matches("-?\\d+")) cmp = Long.compare(((Number) v).longValue(), Long.parseLong(a));
            else cmp = String.valueOf(v).compareTo(a);
            String op = m.group(2);
            boolean ok = op.equals("=") ? cmp == 0 : op.equals(">=") ? cmp >= 0 : op.equals("<=") ? cmp <= 0
                    : op.equals(">") ? cmp > 0 : op.equals("<") ? cmp < 0 : cmp != 0;
            if (!ok) return false;
        }
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row r = find(uri.toString());
        if (r == null) throw new FileNotFoundException("No item at " + uri);
        return ParcelFileDescriptor.open(new File(r.path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Thumbnails (what ContentResolver.loadThumbnail asks for): the track's or album's embedded cover. */
    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                            CancellationSignal signal) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        for (Row r : select(uri)) {
            if (r.cover == null) continue;
            try {
                File f = File.createTempFile("thumb", ".img", getContext().getCacheDir());
                FileOutputStream out = new FileOutputStream(f);
                out.write(r.cover);
                out.close();
                return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        throw new FileNotFoundException("No thumbnail for " + uri);
    }

    /** "scan_file" (MediaStore.scanFile, sent by MediaScannerConnection): rescan, answer the file's URI. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return super.call(method, arg, extras);
        scan();
        Row r = find(arg);
        Bundle b = new Bundle();
        b.putParcelable(Intent.EXTRA_STREAM, r == null ? null : ContentUris.withAppendedId(AUDIO, r.id));
        return b;
    }

    @Override public String getType(Uri uri) {
        Row r = find(uri.toString());
        return r != null ? r.mime : "vnd.android.cursor.dir/audio";
    }

    /** Rows follow the files: nothing inserts, edits or deletes rows directly. */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
