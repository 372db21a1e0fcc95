/*
 * Keeps named playlists of Song objects in a static list that ensure() loads from playlists.json
 * on first use, relinking stored songs to library entries where it can. Each edit method changes
 * that list under the class lock and then calls save(). save() builds the JSON on the calling
 * thread, writes it on the IO executor through a temporary file, and notifies listeners on the UI
 * thread. Import reads a document through a content resolver, picks a charset and parses M3U or
 * PLS lines into Songs. It resolves relative entries against a guessed folder and matches them to
 * the library. Export renders a playlist back to either format and writes one file, or every
 * playlist into a document tree.
 */
package com.garvetec.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * M3U / M3U8 / PLS playlists: parsing, import, export, resolution and storage.
 *
 * Playlists live in a single small JSON document in the app's private storage.
 */
public final class Playlists {

    /**
     * Callers receive these live objects from all() and get(), and the edit methods change them in
     * place, so name and songs should be changed through those methods to get a save.
     */
    public static final class PL {
        public String name;
        public final List<Song> songs = new ArrayList<Song>();
        PL(String name) { this.name = name; }
    }

    public interface Listener { void onPlaylistsChanged(); }

    /**
     * Kept in creation order and guarded by the class lock.
     */
    private static final List<PL> ALL = new ArrayList<PL>();
    private static boolean loaded;
    /**
     * Copy-on-write so a listener may add or remove listeners while onPlaylistsChanged is being
     * dispatched.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();

    // Saves run on a shared IO executor; this lock keeps two writes of the
    // playlists file from running at the same time.
    private static final Object SAVE_LOCK = new Object();

    private Playlists() {}

    public static void addListener(Listener l) { LISTENERS.add(l); }
    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    static File file() { return new File(App.I.getFilesDir(), "playlists.json"); }

    public static synchronized List<PL> all() {
        ensure();
        // Copies only the outer list; the PL objects inside are shared.
        return new ArrayList<PL>(ALL);
    }

    public static synchronized PL get(String name) {
        ensure();
        // Case-sensitive first match; returns null when no playlist has the name.
        for (PL p : ALL) if (p.name.equals(name)) return p;
        return null;
    }

    /**
     * Expects a top-level array of {name, songs} objects, with "Playlist" as the name when none is
     * stored. An error stops loading but keeps the playlists read so far, and loaded stays true.
     */
    static synchronized void ensure() {
        if (loaded) return;
        loaded = true;
        try {
            File f = file();
            if (!f.exists()) return;
            FileInputStream fis = new FileInputStream(f);
            JSONArray arr = new JSONArray(new String(Net.readAll(fis), "UTF-8"));
            fis.close();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                PL pl = new PL(o.optString("name", "Playlist"));
                JSONArray songs = o.optJSONArray("songs");
                for (int j = 0; songs != null && j < songs.length(); j++) {
                    Song s = Song.fromJson(songs.getJSONObject(j));
                    pl.songs.add(relink(s));
                }
                ALL.add(pl);
            }
        } catch (Exception ignored) {}
    }

    /** Replace a stored song with its library entry when the library is available. */
    static Song relink(Song s) {
        Library lib = App.I.library;
        // Streams, and every song while the library is absent, are returned exactly as stored.
        if (lib == null || s.isStream()) return s;
        Song hit = null;
        // The path lookup wins. The id lookup is used only when the stored path is empty or
        // identical, so a stored song with id 42 and path /a.mp3 is not replaced by a library id
        // 42 at /b.mp3.
        if (s.path.length() > 0) hit = lib.byPath(s.path);
        if (hit == null && s.id >= 0) {
            Song byId = lib.byId(s.id);
            if (byId != null && (s.path.length() == 0 || byId.path.equals(s.path))) hit = byId;
        }
        return hit == null ? s : hit;
    }

    /**
     * Serialises while holding the class lock, so the write captures a consistent state even
     * though it happens later on another thread; if serialisation throws, nothing is written and
     * no listener is told.
     */
    public static synchronized void save() {
        final String json;
        try {
            JSONArray arr = new JSONArray();
            for (PL pl : ALL) {
                JSONObject o = new JSONObject();
                o.put("name", pl.name);
                JSONArray songs = new JSONArray();
                for (Song s : pl.songs) songs.put(s.toJson());
                o.put("songs", songs);
                arr.put(o);
            }
            json = arr.toString();
        } catch (Exception e) { return; }
        App.IO.execute(new Runnable() { public void run() {
            // one write at a time
            synchronized (SAVE_LOCK) {
                try {
                    // Written to a .tmp file and renamed over the real file, so an interrupted
                    // write leaves the old playlists.json intact.
                    File tmp = new File(file().getPath() + ".tmp");
                    try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(json.getBytes("UTF-8")); }
                    tmp.renameTo(file());
                } catch (Exception ignored) {}
            }
        }});
        // Listeners run on the UI thread once per save request, which may be before the write on
        // the IO executor has finished.
        App.ui(new Runnable() { public void run() {
            for (Listener l : LISTENERS) l.onPlaylistsChanged();
        }});
    }

    // ---------- editing ----------

    public static synchronized String uniqueName(String base) {
        // Null or blank gives "Playlist". Suffixes count up from 2, so with "Mix" and "Mix (2)"
        // present, "Mix" becomes "Mix (3)".
        ensure();
        if (base == null || base.trim().length() == 0) base = "Playlist";
        base = base.trim();
        String name = base;
        int n = 2;
        while (get(name) != null) name = base + " (" + n++ + ")";
        return name;
    }

    public static synchronized PL create(String name, List<Song> songs) {
        ensure();
        PL pl = new PL(uniqueName(name));
        // The songs are copied into the new playlist's own list; null gives an empty playlist.
        if (songs != null) pl.songs.addAll(songs);
        ALL.add(pl);
        save();
        return pl;
    }

    /** Create or overwrite a playlist by exact name. */
    public static synchronized PL put(String name, List<Song> songs) {
        ensure();
        // Unlike create, an existing playlist with exactly this name is reused and its songs
        // replaced; songs must be non-null.
        PL pl = get(name);
        if (pl == null) { pl = new PL(name); ALL.add(pl); }
        pl.songs.clear();
        pl.songs.addAll(songs);
        save();
        return pl;
    }

    public static synchronized void delete(PL pl) {
        ALL.remove(pl);
        save();
    }

    public static synchronized void rename(PL pl, String newName) {
        // Blank or unchanged names are ignored; otherwise uniqueName applies, so renaming to
        // another playlist's name adds a numeric suffix.
        if (newName == null || newName.trim().length() == 0 || newName.equals(pl.name)) return;
        pl.name = uniqueName(newName);
        save();
    }

    public static synchronized void add(PL pl, List<Song> songs) {
        pl.songs.addAll(songs);
        save();
    }

    public static synchronized void removeAt(PL pl, int index) {
        // An index out of range is ignored and nothing is saved.
        if (index < 0 || index >= pl.songs.size()) return;
        pl.songs.remove(index);
        save();
    }

    public static synchronized void move(PL pl, int from, int to) {
        if (from < 0 || from >= pl.songs.size() || to < 0 || to >= pl.songs.size()) return;
        // The insert happens after the removal, so the song ends up at index to; for [A,B,C,D],
        // moving 0 to 2 gives [B,C,A,D].
        pl.songs.add(to, pl.songs.remove(from));
        save();
    }

    // ---------- import ----------

    public static final class Parsed {
        public String name = "Imported";
        public final List<Song> songs = new ArrayList<Song>();
        /**
         * Counts local entries that matched neither the library nor an existing absolute file;
         * such entries are left out of songs.
         */
        public int missing;
    }

    /**
     * Parse a playlist document. {@code dirHint} is the folder the playlist
     * lives in, used to resolve relative entries.
     */
    public static Parsed parse(String text, String fileName, String dirHint) {
        Parsed p = new Parsed();
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            // The extension is dropped, so "road trip.m3u8" becomes "road trip"; a name like
            // ".m3u" with its dot at index 0 is kept whole.
            p.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        // Strip a UTF-8 BOM.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
        // Accepts CRLF, CR and LF line endings, including a mix of them.
        String[] lines = text.split("\r\n|\r|\n");
        // && binds before ||, so either a .pls file name or content beginning with [playlist]
        // selects PLS parsing.
        boolean pls = fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".pls")
                || text.trim().startsWith("[playlist]");

        String pendingTitle = null;
        long pendingDur = 0;
        List<String[]> plsDefs = new ArrayList<String[]>();
        List<String> plsFiles = new ArrayList<String>();

        for (String raw : lines) {
            String line = raw.trim();
            if (line.length() == 0) continue;
            if (pls) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String val = line.substring(eq + 1).trim();
                // FileN entries are appended in document order, and the number of each one added
                // is kept so that its TitleN finds it. TitleN values keep only the text after
                // "title" and are applied after the loop, once all files are in. Other keys such
                // as NumberOfEntries are ignored.
                if (key.startsWith("file")) {
                    int had = p.songs.size();
                    add(p, val, null, 0, dirHint);
                    if (p.songs.size() > had) plsFiles.add(key.substring(4));
                }
                else if (key.startsWith("title")) plsDefs.add(new String[]{ key.substring(5), val });
            } else {
                // For "#EXTINF:215,Artist - Song" the duration is 215000 ms and the title "Artist
                // - Song" waits for the next entry line. Only the token before the first space is
                // parsed, and negative or unreadable durations become 0.
                if (line.startsWith("#EXTINF:")) {
                    String body = line.substring(8);
                    int comma = body.indexOf(',');
                    if (comma >= 0) {
                        long secs = 0;
                        try { secs = Math.max(0, Long.parseLong(body.substring(0, comma).trim().split(" ")[0])); }
                        catch (Exception ignored) {}
                        pendingDur = secs * 1000;
                        pendingTitle = body.substring(comma + 1).trim();
                    }
                } else if (line.startsWith("#PLAYLIST:")) {
                    // A #PLAYLIST directive overrides the name taken from the file name.
                    p.name = line.substring(10).trim();
                } else if (line.startsWith("#")) {
                    // other directive - ignore
                } else {
                    add(p, line, pendingTitle, pendingDur, dirHint);
                    // A pending #EXTINF title and duration apply to one entry only.
                    pendingTitle = null;
                    pendingDur = 0;
                }
            }
        }
        for (String[] d : plsDefs) {
            try {
                // Title3 targets the song File3 added (a missing file adds none), and only a song
                // whose title is still empty takes it, so library matches keep their own titles.
                int idx = plsFiles.indexOf(d[0]);
                if (idx >= 0 && idx < p.songs.size() && p.songs.get(idx).title.length() == 0)
                    p.songs.get(idx).title = d[1];
            } catch (Exception ignored) {}
        }
        return p;
    }

    static void add(Parsed p, String entry, String title, long dur, String dirHint) {
        // Leads to one of four outcomes: a stream Song for http or https URLs, a library match, a
        // new Song for an absolute file that exists, or an increase of missing.
        if (entry.startsWith("http://") || entry.startsWith("https://")) {
            Song s = new Song();
            s.uri = entry;
            s.title = title != null ? splitTitle(title)[1] : "";
            s.artist = title != null ? splitTitle(title)[0] : "";
            s.duration = dur;
            p.songs.add(s);
            return;
        }
        String path = entry.startsWith("file://") ? Uri.decode(entry.substring(7)) : entry;
        path = path.replace('\\', '/');
        String resolved = path;
        // Entries that neither start with / nor have a drive letter like C:/ are relative; with
        // dirHint /storage/emulated/0/Music/Lists, ../Rock/a.mp3 resolves to
        // /storage/emulated/0/Music/Rock/a.mp3.
        if (!path.startsWith("/") && !path.matches("^[A-Za-z]:/.*")) {
            if (dirHint != null) resolved = normalize(dirHint + "/" + path);
            else resolved = path;
        }

        Library lib = App.I.library;
        // Tries an exact path lookup, then matchPath on the resolved path, then matchPath on the
        // unresolved path when the two differ.
        Song match = lib == null ? null : lib.byPath(resolved);
        if (match == null && lib != null) match = lib.matchPath(resolved);
        if (match == null && lib != null && !resolved.equals(path)) match = lib.matchPath(path);

        if (match != null) {
            p.songs.add(match);
            return;
        }
        // Not in the library - keep it if it is a real local file.
        File f = new File(resolved);
        // Only absolute paths that exist are kept, so drive-letter paths that the library did not
        // match are counted as missing.
        if (resolved.startsWith("/") && f.exists()) {
            Song s = new Song();
            s.uri = Uri.fromFile(f).toString();
            s.path = resolved;
            String[] ts = title != null ? splitTitle(title) : new String[]{ "", "" };
            s.artist = ts[0];
            s.title = ts[1];
            s.duration = dur;
            p.songs.add(s);
            return;
        }
        p.missing++;
    }

    static String[] splitTitle(String t) {
        int dash = t.indexOf(" - ");
        // Splits at the first " - " after index 0, so "Artist - Song - Live" gives artist "Artist"
        // and title "Song - Live"; with no separator the artist is empty.
        if (dash > 0) return new String[]{ t.substring(0, dash).trim(), t.substring(dash + 3).trim() };
        return new String[]{ "", t };
    }

    /** Collapse ./ and ../ segments of an absolute POSIX path. */
    public static String normalize(String p) {
        // Empty and "." segments are dropped and ".." pops one segment but never goes above root,
        // so "/a/./b/../c" gives "/a/c", "/.." gives "/", and the result always starts with a
        // slash.
        String[] parts = p.split("/");
        List<String> out = new ArrayList<String>();
        for (String s : parts) {
            if (s.length() == 0 || s.equals(".")) continue;
            if (s.equals("..")) { if (!out.isEmpty()) out.remove(out.size() - 1); }
            else out.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : out) sb.append('/').append(s);
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * Best-effort display name for a content uri, falling back to the last
     * path segment. Never throws.
     */
    public static String displayName(Context c, Uri uri) {
        String n = null;
        try {
            Cursor cur = c.getContentResolver().query(uri,
                    new String[]{ "_display_name" }, null, null, null);
            if (cur != null) {
                // Asks the provider for the _display_name column; failures are swallowed and
                // handled by the fallbacks below.
                if (cur.moveToFirst()) n = cur.getString(0);
                cur.close();
            }
        } catch (Exception ignored) {}
        if (n == null) n = uri.getLastPathSegment();
        // Keeps only what follows the last slash, for cases where the last path segment holds a
        // folder path; the final fallback name carries an extension so decode and parse still get
        // one.
        if (n != null && n.contains("/")) n = n.substring(n.lastIndexOf('/') + 1);
        return n == null ? "Imported.m3u8" : n;
    }

    /** Best-effort guess of the directory a picked file lives in. */
    static String guessDir(Uri uri) {
        // file URIs give the parent folder directly. For document URIs an id such as
        // "primary:Music/lists/a.m3u" maps to "/storage/emulated/0/Music/lists", and other volumes
        // map to "/storage/<volume>". Any failure gives null, and relative entries are then left
        // unresolved.
        try {
            if ("file".equals(uri.getScheme())) {
                return new File(uri.getPath()).getParent();
            }
            String docId = DocumentsContract.getDocumentId(uri);
            int colon = docId.indexOf(':');
            if (colon > 0) {
                String vol = docId.substring(0, colon);
                String rel = docId.substring(colon + 1);
                String root = "primary".equals(vol) ? "/storage/emulated/0" : "/storage/" + vol;
                // A part after the colon that already starts with / is taken as an absolute path.
                if (rel.startsWith("/")) return new File(rel).getParent();
                return new File(root + "/" + rel).getParent();
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static Parsed importUri(Context c, Uri uri) throws Exception {
        InputStream is = c.getContentResolver().openInputStream(uri);
        if (is == null) throw new Exception("could not open file");
        // Reads the whole document into memory before decoding.
        byte[] data = Net.readAll(is);
        is.close();
        String name = displayName(c, uri);
        String text = decode(data, name);
        return parse(text, name, guessDir(uri));
    }

    /**
     * UTF-8 unless that is plainly wrong. Legacy M3U is Latin-1, so a .m3u
     * file that does not decode cleanly as UTF-8 is read as ISO-8859-1.
     */
    static String decode(byte[] data, String name) throws Exception {
        // Only names ending in .m3u can fall back; .m3u8 and .pls stay UTF-8. Java's UTF-8
        // decoding puts U+FFFD where bytes are malformed, so any U+FFFD switches the whole
        // document to ISO-8859-1.
        String s = new String(data, "UTF-8");
        boolean m3u = name.toLowerCase(Locale.ROOT).endsWith(".m3u");
        if (m3u && s.contains("\uFFFD")) return new String(data, "ISO-8859-1");
        return s;
    }

    // ---------- export ----------

    public static String render(PL pl, String format) {
        // Any format other than "pls" produces extended M3U. Durations are written in whole
        // seconds, so 215000 ms becomes 215, and -1 marks an unknown length. PLS numbering starts
        // at 1.
        StringBuilder sb = new StringBuilder();
        if ("pls".equals(format)) {
            sb.append("[playlist]\n");
            int n = 0;
            for (Song s : pl.songs) {
                n++;
                sb.append("File").append(n).append('=').append(entry(s)).append('\n');
                sb.append("Title").append(n).append('=').append(label(s)).append('\n');
                sb.append("Length").append(n).append('=').append(s.duration > 0 ? s.duration / 1000 : -1).append('\n');
            }
            sb.append("NumberOfEntries=").append(n).append("\nVersion=2\n");
        } else {
            sb.append("#EXTM3U\n");
            sb.append("#PLAYLIST:").append(pl.name).append('\n');
            for (Song s : pl.songs) {
                sb.append("#EXTINF:").append(s.duration > 0 ? s.duration / 1000 : -1)
                  .append(',').append(label(s)).append('\n');
                sb.append(entry(s)).append('\n');
            }
        }
        return sb.toString();
    }

    static String label(Song s) {
        String a = s.displayArtist();
        // Produces "Artist - Title" so splitTitle recovers both parts on re-import.
        return a.length() > 0 ? a + " - " + s.displayTitle() : s.displayTitle();
    }

    static String entry(Song s) {
        if (s.isStream()) return s.uri;
        // Local songs are written by file path; songs without a path fall back to their URI.
        if (s.path != null && s.path.length() > 0) return s.path;
        return s.uri;
    }

    public static byte[] bytes(PL pl, String format) throws Exception {
        String out = render(pl, format);
        // Plain .m3u output is encoded as ISO-8859-1, mirroring the fallback in decode; every
        // other format is UTF-8.
        return "m3u".equals(format) ? out.getBytes("ISO-8859-1") : out.getBytes("UTF-8");
    }

    public static void writeTo(Context c, Uri dest, PL pl, String format) throws Exception {
        // The "wt" mode truncates, so writing a shorter playlist over a longer file leaves none of
        // the old bytes behind.
        try (OutputStream os = c.getContentResolver().openOutputStream(dest, "wt")) {
            if (os == null) throw new Exception("could not write file");
            os.write(bytes(pl, format));
        }
    }

    public static String safeName(String s) {
        // Characters that are not allowed in file names become underscores; only a blank name
        // falls back to "Playlist".
        String n = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return n.length() == 0 ? "Playlist" : n;
    }

    /** Write every playlist into a user-chosen SAF directory tree. */
    public static int exportAll(Context c, Uri tree, String format, boolean overwrite) throws Exception {
        // Lists the tree's existing children once and maps each display name to its document id.
        // An existing file is skipped unless overwrite is set, otherwise it is written in place; a
        // missing one is created with the format's MIME type. An exception from writeTo ends the
        // loop, and the count of files written is returned.
        ContentResolver res = c.getContentResolver();
        Uri dirDoc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        HashMap<String, String> existing = new HashMap<String, String>(); // name -> docId
        Cursor cur = res.query(children, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) existing.put(cur.getString(1), cur.getString(0));
            cur.close();
        }
        String mime = "pls".equals(format) ? "audio/x-scpls" : "audio/x-mpegurl";
        int written = 0;
        // Works on the snapshot from all(), so edits made during the export do not change which
        // playlists are written.
        for (PL pl : all()) {
            String fname = safeName(pl.name) + "." + format;
            Uri file;
            if (existing.containsKey(fname)) {
                if (!overwrite) continue;
                file = DocumentsContract.buildDocumentUriUsingTree(tree, existing.get(fname));
            } else {
                file = DocumentsContract.createDocument(res, dirDoc, mime, fname);
                if (file == null) continue;
            }
            writeTo(c, file, pl, format);
            written++;
        }
        return written;
    }
}
