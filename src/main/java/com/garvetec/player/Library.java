/*
 * Loads audio rows from MediaStore into Song objects on the IO executor, then groups them into
 * album, artist and folder lists and publishes all four lists by swapping volatile fields. refresh
 * drives query then build, and only after a successful build sets loaded and notifies listeners on
 * the UI thread. startObserving turns bursts of MediaStore changes into a single refresh. The id
 * and path maps are filled by build and read by the lookup methods, all synchronized on the
 * instance, while search reads the published song list without locking.
 */
package com.garvetec.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the on-device audio collection from MediaStore and exposes it as
 * albums, artists, folders and a flat song list. Rebuild runs off the main
 * thread; observers are notified on the main thread when data is ready.
 */
public class Library {

    public interface Listener { void onLibraryChanged(); }

    /**
     * One navigable bucket of songs: key is the album id as text for albums, the artist name for
     * artists and the folder path for folders.
     */
    public static final class Group {
        public String key;            // stable id used for navigation
        public String title;
        public String subtitle;
        /**
         * -1 means no art picked yet; artist groups take the album id of the first song they
         * receive.
         */
        public long albumId = -1;     // representative art
        public final List<Song> songs = new ArrayList<Song>();
    }

    private final Context ctx;
    /**
     * build replaces these lists whole instead of changing them, so a reader holding an older list
     * keeps a complete one.
     */
    public volatile List<Song> songs = new ArrayList<Song>();
    public volatile List<Group> albums = new ArrayList<Group>();
    public volatile List<Group> artists = new ArrayList<Group>();
    public volatile List<Group> folders = new ArrayList<Group>();
    public volatile boolean loaded = false;

    private final Map<Long, Song> byId = new HashMap<Long, Song>();
    private final Map<String, Song> byPath = new HashMap<String, Song>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public Library(Context c) { ctx = c.getApplicationContext(); }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Prevents a second observer from being registered when startObserving is called again.
     */
    private boolean observing = false;
    private Runnable pendingRefresh;

    /** Watch MediaStore for new/removed files. */
    public void startObserving() {
        if (observing) return;
        observing = true;
        ctx.getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                new ContentObserver(App.MAIN) {
                    // Every change cancels the pending refresh and schedules a new one 2500 ms
                    // later, so changes arriving 1 s apart produce a single refresh 2.5 s after
                    // the last one.
                    @Override public void onChange(boolean selfChange) {
                        // debounce bursts of changes
                        if (pendingRefresh != null) App.MAIN.removeCallbacks(pendingRefresh);
                        pendingRefresh = new Runnable() {
                            @Override public void run() { refresh(); }
                        };
                        App.MAIN.postDelayed(pendingRefresh, 2500);
                    }
                });
    }

    /**
     * If query or build throws, the task returns quietly, leaving the previous lists, the loaded
     * flag and listeners untouched.
     */
    public void refresh() {
        App.IO.execute(new Runnable() { public void run() {
            try {
                List<Song> list = query();
                build(list);
            } catch (Throwable t) { return; }
            App.ui(new Runnable() { public void run() {
                loaded = true;
                for (Listener l : listeners) l.onLibraryChanged();
            }});
        }});
    }

    private List<Song> query() {
        List<Song> out = new ArrayList<Song>();
        ContentResolver cr = ctx.getContentResolver();
        // min_duration is in seconds while DURATION is in milliseconds, so the default of 20
        // selects rows lasting at least 20000 ms.
        int minSec = App.I.prefs.getInt("min_duration", 20);
        String sel = "duration >= ?";
        String[] args = new String[]{ String.valueOf(minSec * 1000L) };

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA,
        };
        Cursor c = null;
        try {
            // fall back to the base projection if the album-artist column is rejected
            try {
                String[] projWithAlbumArtist = new String[proj.length + 1];
                System.arraycopy(proj, 0, projWithAlbumArtist, 0, proj.length);
                projWithAlbumArtist[proj.length] = MediaStore.Audio.Media.ALBUM_ARTIST;
                c = cr.query(uri, projWithAlbumArtist, sel, args, null);
            } catch (Exception withAA) {
                c = cr.query(uri, proj, sel, args, null);
            }
            // A null cursor yields an empty list, the same as a scan without permission.
            if (c == null) return out;
            int iId = c.getColumnIndex(MediaStore.Audio.Media._ID);
            int iTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int iArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int iAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int iAlbumId = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int iDur = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int iTrack = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
            int iYear = c.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int iAdded = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int iMime = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            int iPath = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            int iAA = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ARTIST);
            while (c.moveToNext()) {
                Song s = Song.fromStore(c.getLong(iId));
                s.title = str(c, iTitle);
                s.artist = str(c, iArtist);
                // Clearing the provider's <unknown> placeholder lets the grouping fallbacks treat
                // the artist as empty.
                if ("<unknown>".equals(s.artist)) s.artist = "";
                s.album = str(c, iAlbum);
                s.albumId = c.getLong(iAlbumId);
                s.duration = c.getLong(iDur);
                // TRACK can hold the disc number in the thousands place; % 1000 keeps only the
                // track part, so 2005 becomes 5.
                s.track = c.getInt(iTrack) % 1000;
                s.year = c.getInt(iYear);
                s.dateAdded = c.getLong(iAdded);
                s.mime = str(c, iMime);
                s.path = iPath >= 0 ? str(c, iPath) : "";
                s.albumArtist = iAA >= 0 ? str(c, iAA) : "";
                int slash = s.path.lastIndexOf('/');
                // Folder is everything before the last slash, so /sdcard/Music/a.mp3 gives
                // /sdcard/Music; a path without a slash, or with one only at index 0, gets an
                // empty folder.
                s.folder = slash > 0 ? s.path.substring(0, slash) : "";
                out.add(s);
            }
        } catch (SecurityException e) {
            // permission not granted yet
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    /**
     * Absent columns (index -1) and null values both read as an empty string, so fields filled
     * through here are never null.
     */
    private static String str(Cursor c, int i) {
        if (i < 0) return "";
        String s = c.getString(i);
        return s == null ? "" : s;
    }

    /* ---------------- grouping ---------------- */

    private synchronized void build(List<Song> all) {
        // sort all by title as the master list
        Collections.sort(all, new Comparator<Song>() {
            public int compare(Song a, Song b) {
                return a.displayTitle().compareToIgnoreCase(b.displayTitle());
            }
        });

        // A single pass over the title-sorted songs fills three insertion-ordered maps; each song
        // joins one album, one artist and one folder group, and the first song of a group sets its
        // title, subtitle and art.
        Map<String, Group> al = new LinkedHashMap<String, Group>();
        Map<String, Group> ar = new LinkedHashMap<String, Group>();
        Map<String, Group> fo = new LinkedHashMap<String, Group>();
        // Cleared inside the synchronized build, so byId and byPath never mix entries from two
        // scans while a lookup runs.
        byId.clear(); byPath.clear();

        for (Song s : all) {
            byId.put(s.id, s);
            if (s.path.length() > 0) byPath.put(s.path, s);

            // albums keyed by albumId
            String ak = "" + s.albumId;
            // Albums group by album id alone, so two albums sharing a name but not an id stay
            // separate.
            Group a = al.get(ak);
            if (a == null) {
                a = new Group();
                a.key = ak;
                a.title = s.album.length() > 0 ? s.album : "Unknown album";
                a.albumId = s.albumId;
                a.subtitle = s.albumArtist.length() > 0 ? s.albumArtist : s.displayArtist();
                al.put(ak, a);
            }
            a.songs.add(s);

            // artists keyed by album-artist (fallback to track artist)
            String an = s.albumArtist.length() > 0 ? s.albumArtist : s.displayArtist();
            if (an.length() == 0) an = "Unknown artist";
            // Keys are lowercased, so "ABBA" and "Abba" share one group, titled with the spelling
            // on the first song in title order.
            Group ag = ar.get(an.toLowerCase(Locale.ROOT));
            if (ag == null) {
                ag = new Group();
                ag.key = an;
                ag.title = an;
                ar.put(an.toLowerCase(Locale.ROOT), ag);
            }
            ag.songs.add(s);
            // The artist's art comes from the first of its songs in title order.
            if (ag.albumId < 0) ag.albumId = s.albumId;

            // folders
            Group fg = fo.get(s.folder);
            if (fg == null) {
                fg = new Group();
                fg.key = s.folder;
                // Titles use the last path segment, so /sdcard/Music/Jazz gives Jazz; all songs
                // with an empty folder share one group titled Other.
                fg.title = s.folder.length() > 0 ? new File(s.folder).getName() : "Other";
                fg.subtitle = s.folder;
                fg.albumId = s.albumId;
                fo.put(s.folder, fg);
            }
            fg.songs.add(s);
        }

        // order track listings
        Comparator<Song> byTrack = new Comparator<Song>() {
            public int compare(Song a, Song b) {
                // Orders by track number, then by title when numbers are equal, such as untagged
                // tracks at 0.
                if (a.track != b.track) return a.track - b.track;
                return a.displayTitle().compareToIgnoreCase(b.displayTitle());
            }
        };
        for (Group g : al.values()) Collections.sort(g.songs, byTrack);
        for (Group g : fo.values()) {
            Collections.sort(g.songs, new Comparator<Song>() {
                public int compare(Song a, Song b) { return a.path.compareToIgnoreCase(b.path); }
            });
        }
        // artist songs by album then track
        for (Group g : ar.values()) {
            Collections.sort(g.songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    int c = a.album.compareToIgnoreCase(b.album);
                    // Sorting by album name first keeps each album's songs adjacent, which the
                    // album count below depends on.
                    return c != 0 ? c : a.track - b.track;
                }
            });
            // artist subtitle: album and song counts
            int albums = 0; String last = null;
            // Counts changes of album name along the sorted list; songs in albums A, A, B give "2
            // albums · 3 songs".
            for (Song s : g.songs) if (!s.album.equals(last)) { albums++; last = s.album; }
            g.subtitle = albums + (albums == 1 ? " album · " : " albums · ") + g.songs.size() + " songs";
        }

        Comparator<Group> byTitle = new Comparator<Group>() {
            public int compare(Group a, Group b) {
                return a.title.compareToIgnoreCase(b.title);
            }
        };

        List<Group> albumList = new ArrayList<Group>(al.values());
        List<Group> artistList = new ArrayList<Group>(ar.values());
        List<Group> folderList = new ArrayList<Group>(fo.values());
        // Group lists are ordered by title, ignoring case, whatever order the maps were filled in.
        Collections.sort(albumList, byTitle);
        Collections.sort(artistList, byTitle);
        Collections.sort(folderList, byTitle);

        // The new lists are assigned only after every group is fully built and sorted.
        songs = all;
        albums = albumList;
        artists = artistList;
        folders = folderList;
    }

    public synchronized Song byId(long id) { return byId.get(id); }

    public synchronized Song byPath(String path) { return byPath.get(path); }

    /** Match an external file path/name to a library song. */
    public synchronized Song matchPath(String path) {
        // Exact path first; otherwise any library file with the same name, ignoring case, is a
        // candidate. For C:\Music\Jazz\song.mp3 the backslashes become slashes, the name is
        // song.mp3 and the parent is jazz.
        if (path == null || path.length() == 0) return null;
        Song s = byPath.get(path);
        if (s != null) return s;
        // fall back to filename match
        String norm = path.replace('\\', '/');
        String[] parts = norm.split("/");
        // A path made only of slashes, such as "/", splits into no parts.
        if (parts.length == 0) return null;
        String name = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        String parent = parts.length > 1 ? parts[parts.length - 2].toLowerCase(Locale.ROOT) : "";
        List<Song> matches = new ArrayList<Song>();
        for (Song c : songs) {
            String cp = c.path.toLowerCase(Locale.ROOT);
            if (cp.endsWith("/" + name)) matches.add(c);
        }
        // A single name hit is returned even if its folder differs.
        if (matches.size() == 1) return matches.get(0);
        // prefer the file inside the same parent folder among multiple name hits
        if (parent.length() > 0) {
            // Among several name hits the first whose parent folder also matches wins; with no
            // such hit the result is null.
            for (Song c : matches)
                if (c.path.toLowerCase(Locale.ROOT).endsWith("/" + parent + "/" + name)) return c;
        }
        return null;
    }

    /* ---------------- search ---------------- */

    public List<Song> search(String query) {
        // Every whitespace-separated token must appear somewhere in title, artist, album or album
        // artist, in any order and ignoring case; "beat help" matches Help! by The Beatles.
        List<Song> out = new ArrayList<Song>();
        String q = query.toLowerCase(Locale.ROOT).trim();
        String[] tokens = q.split("\\s+");
        for (Song s : songs) {
            String hay = (s.title + " " + s.artist + " " + s.album + " " + s.albumArtist)
                    .toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (String t : tokens) {
                if (!hay.contains(t)) { ok = false; break; }
            }
            if (ok) out.add(s);
            // The check follows the add, so at most 501 songs are returned.
            if (out.size() > 500) break;
        }
        return out;
    }

    public static Uri albumArtUri(long albumId) {
        // Builds a content URI from the album id; the album id alone decides which artwork is
        // requested.
        return Uri.parse("content://media/external/audio/albumart/" + albumId);
    }

    public static boolean hasModernThumbs() {
        // True on Android 10 (API 29) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
