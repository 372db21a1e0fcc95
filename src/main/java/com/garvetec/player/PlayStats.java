/*
 * Tracks per-song play counts, last-played times and a favourite set, all keyed by Song.key() and
 * held in static collections that ensure() fills from stats.json on first use. played() and
 * setFav() change the collections under the class lock, set dirty and restart a three-second timer
 * on the main handler. The timer hands save() to the IO executor, so a burst of changes leads to
 * one write. The query methods filter a caller-supplied song list against the collections and sort
 * the result, taking the class lock only while they read shared state.
 */
package com.garvetec.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Play counts, last-played times and favourites. Persisted to one small JSON
 * document. Writes are debounced so rapid skipping does not hammer the storage,
 * and the debounced save runs off the main thread.
 */
public final class PlayStats {

    // song-key -> [count]
    private static final Map<String, int[]> COUNTS = new HashMap<String, int[]>();
    /**
     * Epoch milliseconds of the latest play per key; recentlyPlayed orders by these.
     */
    private static final Map<String, Long> LAST = new HashMap<String, Long>();
    private static final Set<String> FAVS = new HashSet<String>();

    /**
     * Set before the file is read, so a failed or partial load is never retried and whatever was
     * parsed before the error stays in memory.
     */
    private static boolean loaded;
    /**
     * Cleared only when save() finishes without an exception, so a failed write is tried again on
     * the next scheduled save.
     */
    private static boolean dirty;

    /**
     * A single shared instance, so removeCallbacks in saveLater can cancel the pending post; it
     * runs on the main thread and moves the actual file work to the IO executor.
     */
    private static final Runnable SAVE = new Runnable() {
        public void run() {
            App.IO.execute(new Runnable() { public void run() { save(); } });
        }
    };

    private PlayStats() {}

    static File file() { return new File(App.I.getFilesDir(), "stats.json"); }

    /**
     * Keys in the document are "c" (counts), "l" (last-played millis) and "f" (favourite keys); a
     * missing file leaves everything empty, and any parse error quietly ends loading.
     */
    static synchronized void ensure() {
        if (loaded) return;
        loaded = true;
        try {
            File f = file();
            if (!f.exists()) return;
            FileInputStream fis = new FileInputStream(f);
            JSONObject o = new JSONObject(new String(Net.readAll(fis), "UTF-8"));
            fis.close();
            JSONObject c = o.optJSONObject("c");
            if (c != null) {
                JSONArray names = c.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String k = names.getString(i);
                    // Counts are boxed in a one-element array so played() can increment in place
                    // without putting the entry again.
                    COUNTS.put(k, new int[]{ c.optInt(k) });
                }
            }
            JSONObject l = o.optJSONObject("l");
            if (l != null) {
                JSONArray names = l.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String k = names.getString(i);
                    LAST.put(k, Long.valueOf(l.optLong(k)));
                }
            }
            JSONArray f2 = o.optJSONArray("f");
            for (int i = 0; f2 != null && i < f2.length(); i++) FAVS.add(f2.getString(i));
        } catch (Exception ignored) {}
    }

    // ---------- writes ----------

    public static synchronized void played(Song s) {
        ensure();
        String k = s.key();
        int[] c = COUNTS.get(k);
        // A first play stores 1; later plays bump the stored slot, so a count of 4 becomes 5.
        if (c == null) { COUNTS.put(k, new int[]{1}); } else c[0]++;
        LAST.put(k, Long.valueOf(System.currentTimeMillis()));
        dirty = true;
        saveLater();
    }

    public static synchronized int count(Song s) {
        ensure();
        int[] c = COUNTS.get(s.key());
        return c == null ? 0 : c[0];
    }

    public static synchronized boolean fav(Song s) {
        ensure();
        return FAVS.contains(s.key());
    }

    public static synchronized void setFav(Song s, boolean on) {
        ensure();
        if (on) FAVS.add(s.key()); else FAVS.remove(s.key());
        dirty = true;
        saveLater();
    }

    /**
     * Cancels any pending save and reposts it, so skipping five songs a second apart gives one
     * write three seconds after the last skip.
     */
    private static void saveLater() {
        App.MAIN.removeCallbacks(SAVE);
        App.MAIN.postDelayed(SAVE, 3000);
    }

    /**
     * Builds the document from all three collections, writes it to stats.json.tmp and renames it
     * over stats.json, so an interrupted write leaves the previous file in place.
     */
    public static synchronized void save() {
        if (!dirty) return;
        try {
            JSONObject o = new JSONObject();
            JSONObject c = new JSONObject();
            for (Map.Entry<String, int[]> e : COUNTS.entrySet()) c.put(e.getKey(), e.getValue()[0]);
            JSONObject l = new JSONObject();
            for (Map.Entry<String, Long> e : LAST.entrySet()) l.put(e.getKey(), e.getValue().longValue());
            JSONArray f = new JSONArray();
            for (String k : FAVS) f.put(k);
            o.put("c", c);
            o.put("l", l);
            o.put("f", f);

            File tmp = new File(file().getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(o.toString().getBytes("UTF-8")); }
            tmp.renameTo(file());
            dirty = false;
        } catch (Exception ignored) {}
    }

    // ---------- queries ----------

    public static List<Song> mostPlayed(List<Song> src, int limit) {
        // Keeps only songs with a count, then sorts by count, highest first; counts 7, 2, 5 become
        // 7, 5, 2, and a limit of 2 keeps 7 and 5. Songs with equal counts keep their src order
        // because Collections.sort is stable.
        ensure();
        List<Song> out = new ArrayList<Song>();
        synchronized (PlayStats.class) {
            for (Song s : src) if (COUNTS.containsKey(s.key())) out.add(s);
        }
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song a, Song b) { return PlayStats.count(b) - PlayStats.count(a); }
        });
        return out.size() > limit ? new ArrayList<Song>(out.subList(0, limit)) : out;
    }

    public static List<Song> recentlyPlayed(List<Song> src, int limit) {
        ensure();
        final Map<String, Long> last;
        // Copies LAST under the lock so the comparator works on a fixed snapshot outside it; every
        // song in out has a key in the snapshot, so get() never returns null.
        synchronized (PlayStats.class) { last = new HashMap<String, Long>(LAST); }
        List<Song> out = new ArrayList<Song>();
        for (Song s : src) if (last.containsKey(s.key())) out.add(s);
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song a, Song b) {
                return Long.compare(last.get(b.key()).longValue(), last.get(a.key()).longValue());
            }
        });
        return out.size() > limit ? new ArrayList<Song>(out.subList(0, limit)) : out;
    }

    public static List<Song> recentlyAdded(List<Song> src, int limit) {
        // Uses only each Song's dateAdded, newest first, so it needs no stats and never calls
        // ensure().
        List<Song> out = new ArrayList<Song>(src);
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song a, Song b) { return Long.compare(b.dateAdded, a.dateAdded); }
        });
        return out.size() > limit ? new ArrayList<Song>(out.subList(0, limit)) : out;
    }

    public static List<Song> favourites(List<Song> src) {
        ensure();
        List<Song> out = new ArrayList<Song>();
        synchronized (PlayStats.class) {
            for (Song s : src) if (FAVS.contains(s.key())) out.add(s);
        }
        return out;
    }

    public static List<Song> neverPlayed(List<Song> src) {
        ensure();
        List<Song> out = new ArrayList<Song>();
        synchronized (PlayStats.class) {
            // Only the counts map is checked, so a song that is a favourite but was never played
            // still appears here.
            for (Song s : src) if (!COUNTS.containsKey(s.key())) out.add(s);
        }
        return out;
    }
}
