/*
 * Talks to the Last.fm web service on the IO executor. Login stores a session key in prefs, and
 * every later signed call reads that key back. Scrobbles are never sent directly: scrobble appends
 * the song and its start time to a JSON array file, then flush posts up to 50 queued entries in
 * one track.scrobble request and drops them only after the call succeeds. Queue reads and writes
 * all lock on the LastFm class, so an append and the trim after a send cannot overwrite each
 * other, and failures leave the queue for the next flush.
 */
package com.garvetec.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal Last.fm client (Last.fm API, auth via mobile session).
 * Scrobbles are queued in a local file and flushed in batches so nothing is lost
 * while offline.
 */
public final class LastFm {

    public static final String KEY = "YOUR_LASTFM_API_KEY";
    static final String SECRET = "YOUR_LASTFM_API_SECRET";

    static final String API = "https://ws.audioscrobbler.com/2.0/";

    /**
     * A session counts as present whenever the stored key is non-empty; logout clears it to the
     * empty string rather than removing it.
     */
    public static boolean loggedIn() {
        return App.I.prefs.getStr("lfm_session", "").length() > 0;
    }

    public static boolean enabled() {
        // The flag defaults to true when it was never stored, so a fresh login scrobbles without
        // an explicit toggle.
        return loggedIn() && App.I.prefs.getBool("lfm_enabled", true);
    }

    /**
     * Returns the lowercase hex digest, two characters per byte; masking with 0xff turns a
     * negative byte such as -1 into 255, printed as ff.
     */
    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder b = new StringBuilder();
        for (byte v : d) b.append(String.format("%02x", v & 0xff));
        return b.toString();
    }

    /**
     * Signs the request by concatenating every key and value in sorted key order and then the
     * secret, and hashing that with md5. The TreeMap copy supplies the sorted order and leaves the
     * caller's map untouched. With artist=A and track=T on a signed call, the hashed string is
     * api_key, the key, artistA, method and its name, sk and the session, trackT, then the secret.
     */
    static JSONObject call(String method, Map<String, String> params, boolean signed)
            throws Exception {
        TreeMap<String, String> p = new TreeMap<>(params);
        p.put("method", method);
        p.put("api_key", KEY);
        if (signed) p.put("sk", App.I.prefs.getStr("lfm_session", ""));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) sb.append(e.getKey()).append(e.getValue());
        sb.append(SECRET);
        p.put("api_sig", md5(sb.toString()));
        // format is added after the signature is computed, so it is sent but not signed.
        p.put("format", "json");
        JSONObject r = new JSONObject(Net.post(API, Net.query(p)));
        // A body with an error field becomes an exception carrying the service's message, or its
        // numeric code when no message is present, so callers only ever receive successful
        // responses.
        if (r.has("error"))
            throw new Exception(r.optString("message", "Last.fm error " + r.optInt("error")));
        return r;
    }

    /**
     * Runs on the IO executor and always calls back on the UI thread, with null after a successful
     * login or the exception message otherwise.
     */
    public static void login(final String user, final String pass, final Cb cb) {
        App.IO.execute(new Runnable() { public void run() {
            String err = null;
            try {
                TreeMap<String, String> p = new TreeMap<>();
                p.put("username", user);
                p.put("password", pass);
                JSONObject r = call("auth.getMobileSession", p, false);
                JSONObject s = r.getJSONObject("session");
                // This key is what later signed calls send as sk; the user name falls back to the
                // typed one when the response omits it.
                App.I.prefs.setStr("lfm_session", s.getString("key"));
                App.I.prefs.setStr("lfm_user", s.optString("name", user));
                App.I.prefs.setBool("lfm_enabled", true);
            } catch (Exception e) { err = e.getMessage(); }
            final String fe = err;
            App.ui(new Runnable() { public void run() { cb.done(fe); } });
        }});
    }

    public static void logout() {
        App.I.prefs.setStr("lfm_session", "");
        App.I.prefs.setStr("lfm_user", "");
    }

    /**
     * Builds one track's parameters; suffix is empty for single calls and "[i]" for batch entries,
     * so index 2 yields artist[2], track[2] and so on. Empty or zero fields are left out, duration
     * goes from milliseconds to whole seconds (215900 becomes 215), and album artist is sent only
     * when it differs from the track artist.
     */
    static TreeMap<String, String> trackParams(Song s, String suffix) {
        TreeMap<String, String> p = new TreeMap<>();
        p.put("artist" + suffix, s.displayArtist());
        p.put("track" + suffix, s.displayTitle());
        if (s.album.length() > 0) p.put("album" + suffix, s.album);
        if (s.albumArtist.length() > 0 && !s.albumArtist.equals(s.artist))
            p.put("albumArtist" + suffix, s.albumArtist);
        if (s.duration > 0) p.put("duration" + suffix, String.valueOf(s.duration / 1000));
        if (s.track > 0) p.put("trackNumber" + suffix, String.valueOf(s.track));
        return p;
    }

    public static void nowPlaying(final Song s) {
        // Songs without a display artist are skipped, here and in scrobble, because artist is
        // always sent.
        if (!enabled() || s == null || s.displayArtist().length() == 0) return;
        App.IO.execute(new Runnable() { public void run() {
            try { call("track.updateNowPlaying", trackParams(s, ""), true); }
            catch (Exception ignored) {}
        }});
    }

    /* ---- offline scrobble queue (file-backed) ---- */

    static File queueFile() { return new File(App.I.getFilesDir(), "scrobbles.json"); }

    /**
     * A missing or unreadable file reads as an empty queue, so the first scrobble creates the
     * file.
     */
    static synchronized JSONArray readQueue() {
        try {
            byte[] b = Net.readAll(new FileInputStream(queueFile()));
            return new JSONArray(new String(b, "UTF-8"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static synchronized void writeQueue(JSONArray q) {
        try {
            FileOutputStream os = new FileOutputStream(queueFile());
            os.write(q.toString().getBytes("UTF-8"));
            os.close();
        } catch (Exception ignored) {}
    }

    /**
     * startedSec is the play start time in seconds; it is stored with the song and later sent as
     * its timestamp.
     */
    public static void scrobble(final Song s, final long startedSec) {
        if (!enabled() || s.displayArtist().length() == 0) return;
        App.IO.execute(new Runnable() { public void run() { queueScrobble(s, startedSec); } });
    }

    static void queueScrobble(Song s, long startedSec) {
        try {
            JSONObject o = s.toJson();
            o.put("ts", startedSec);          // sent as the scrobble timestamp on flush
            // Read, append and write run under one class lock so a flush trimming the queue at the
            // same moment is not overwritten with a stale copy.
            synchronized (LastFm.class) {
                JSONArray q = readQueue();
                q.put(o);
                writeQueue(q);
            }
        } catch (Exception ignored) {}
        // A send is attempted right after queueing, even if the append failed, so older entries
        // still get a chance.
        flush();
    }

    public static void flush() {
        if (!enabled()) return;
        App.IO.execute(new Runnable() { public void run() {
            final JSONArray q;
            synchronized (LastFm.class) { q = readQueue(); }
            if (q.length() == 0) return;
            // Each flush posts one batch of at most 50; a queue of 120 needs three successful
            // flushes, sending 50, 50 and 20.
            int n = Math.min(50, q.length());
            TreeMap<String, String> p = new TreeMap<>();
            try {
                for (int i = 0; i < n; i++) {
                    JSONObject o = q.getJSONObject(i);
                    Song s = Song.fromJson(o);
                    p.putAll(trackParams(s, "[" + i + "]"));
                    p.put("timestamp[" + i + "]", String.valueOf(o.getLong("ts")));
                }
                // The lock is not held during the network call, so new scrobbles can be appended
                // while it runs.
                call("track.scrobble", p, true);
                // success: drop the sent ones
                synchronized (LastFm.class) {
                    // Re-reads the file instead of reusing q because entries may have been
                    // appended during the call; dropping only the first n keeps those new tail
                    // entries.
                    JSONArray cur = readQueue();
                    JSONArray rest = new JSONArray();
                    for (int i = n; i < cur.length(); i++) rest.put(cur.get(i));
                    writeQueue(rest);
                }
            } catch (Exception ignored) { /* keep for next time */ }
        }});
    }

    /**
     * Counts every queued entry, including ones a running flush is currently sending.
     */
    public static int pending() { return readQueue().length(); }

    /**
     * Sends only artist and title; yes picks track.love, otherwise track.unlove, and a failure is
     * ignored rather than queued.
     */
    public static void love(final Song s, final boolean yes) {
        if (!enabled()) return;
        App.IO.execute(new Runnable() { public void run() {
            TreeMap<String, String> p = new TreeMap<>();
            p.put("artist", s.displayArtist());
            p.put("track", s.displayTitle());
            try { call(yes ? "track.love" : "track.unlove", p, true); }
            catch (Exception ignored) {}
        }});
    }

    /**
     * error is null after a successful login, otherwise the failure message.
     */
    public interface Cb { void done(String error); }

    static List<String> unused() { return new ArrayList<String>(); }
}
