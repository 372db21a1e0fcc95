/*
 * Finds lyrics for a Song and turns them into a list of timed or untimed lines for display. The
 * text can come from a sidecar file or an embedded tag through local, or from LRCLIB or NetEase
 * through lrclib and netease; online bodies are kept in a per-song cache file. load runs
 * loadBlocking on App.IO and hands the result back on the UI thread. loadBlocking chooses sources
 * from the user's preferences, picks one body and passes it to parse. lineAt then maps a playback
 * position in milliseconds to an index in Result.lines, so those lines must be sorted by time.
 */
package com.garvetec.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lyrics finder. Sources: sidecar .lrc or embedded tag, LRCLIB (keyless) and
 * NetEase (synced, best for CJK). Online results are cached on disk per song.
 */
public final class Lyrics {

    public static final class Line {
        /**
         * Milliseconds from the start of the track, already shifted by any offset tag and clamped
         * to zero or more.
         */
        public final long ms;        // -1 if unsynced
        public final String text;
        Line(long ms, String text) { this.ms = ms; this.text = text; }
    }

    public static final class Result {
        /**
         * Empty for an instrumental track or a failed lookup, with message explaining why.
         */
        public java.util.List<Line> lines = new java.util.ArrayList<>();
        public boolean synced;
        public String source = "";
        public String message = "";
    }

    /**
     * Matches one timestamp: minutes, then seconds with an optional fraction after a dot or a
     * colon, as in [01:02.50] or [01:02:50].
     */
    private static final Pattern TS = Pattern.compile("\\[(\\d+):(\\d+(?:[.:]\\d+)?)\\]");
    // Contributor credit lines such as "[00:00.00]作词 : ...", with Chinese or
    // English labels. Dropped from NetEase lyrics.
    private static final Pattern CREDIT = Pattern.compile(
                "^\\s*\\[[^\\]]*\\]\\s*(作词|作曲|编曲|制作人|监制|混音|母带|词|曲"
              + "|Lyricist|Lyrics by|Composer|Composed by|Arranger|Producer|Written by)"
              + "\\s*[:：].*", Pattern.CASE_INSENSITIVE);

    /** Turn raw LRC text into a line list. If plain is true, timings are dropped and the lines come back unsynced. */
    public static Result parse(String text, boolean plain) {
        Result r = new Result();
        if (text == null) return r;
        // [offset:ms] shifts every timestamp (positive -> lyrics appear earlier).
        Matcher om = Pattern.compile("\\[offset:\\s*([-+]?\\d+)\\]", Pattern.CASE_INSENSITIVE).matcher(text);
        // Only the first offset tag counts. Its value is subtracted from every stamp, so a
        // positive value moves lines earlier.
        long offset = om.find() ? Long.parseLong(om.group(1)) : 0L;
        List<Line> out = new ArrayList<>();
        boolean any = false;
        for (String ln : text.split("\\r?\\n")) {
            Matcher m = TS.matcher(ln);
            List<Long> stamps = new ArrayList<>();
            // Example: [01:02.50] gives 2.50 * 1000 + 1 * 60000 = 62500 ms; with [offset:500] it
            // becomes 62000. A line with several stamps yields one entry per stamp.
            while (m.find()) stamps.add((long) (Double.parseDouble(m.group(2).replace(':', '.')) * 1000.0
                    + Integer.parseInt(m.group(1)) * 60000L) - offset);
            // Removes the line stamps and also inline word stamps such as <00:12.34>, keeping only
            // the lyric text.
            String body = TS.matcher(ln).replaceAll("").replaceAll("<\\d+:\\d+(?:\\.\\d+)?>", "").trim();
            if (!stamps.isEmpty()) {
                any = true;
                // Math.max keeps a stamp that a large offset pushed below zero at 0.
                for (long s : stamps) out.add(new Line(Math.max(0, s), body));
            } else if (!ln.trim().matches("^\\[[a-zA-Z]+:.*\\]$")) {
                out.add(new Line(-1, ln.trim()));          // plain line
            }
        }
        // Synced files: keep only timed lines and put them in time order.
        if (any) {
            List<Line> timed = new ArrayList<>();
            for (Line ln : out) if (ln.ms >= 0) timed.add(ln);
            Collections.sort(timed, new Comparator<Line>() {
                public int compare(Line x, Line y) { return Long.compare(x.ms, y.ms); }
            });
            out = timed;
        }
        // Plain mode: keep the text, drop the timings. Off by default.
        if (plain && any) {
            List<Line> kept = new ArrayList<>();
            for (Line ln : out) kept.add(new Line(-1, ln.text));
            out = kept; any = false;        // no stamps left -> treat as unsynced
        }
        while (!out.isEmpty() && out.get(0).text.length() == 0 && !any) out.remove(0);
        r.lines = out; r.synced = any;
        return r;
    }

    /**
     * True when at least one [m:ss] stamp appears anywhere, so one timed line is enough to count a
     * body as synced.
     */
    static boolean isSynced(String s) { return s != null && TS.matcher(s).find(); }

    // ---------- providers ----------

    static String clean(String t) {
        if (t == null) return "";
        // Strips bracketed qualifiers so searches use the bare title. For example, "Song (feat. A)
        // [Live]" becomes "Song".
        return t.replaceAll("(?i)\\s*[(\\[](feat\\.?|ft\\.?|with|remaster(ed)?|\\d{4} remaster|live|explicit|bonus)[^)\\]]*[)\\]]", "").trim();
    }

    /**
     * Lowercases and keeps only letters and digits, so "AC/DC" and "ac dc" both become "acdc".
     */
    static String norm(String s) { return s == null ? "" : s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", ""); }

    /**
     * Tries the exact-match endpoint first, then falls back to search. Synced text is preferred
     * over plain text, and an empty string means nothing usable was found.
     */
    static String lrclib(Song s) throws Exception {
        String q = "artist_name=" + Net.enc(s.displayArtist()) + "&track_name=" + Net.enc(clean(s.displayTitle()));
        String exact = Net.get("https://lrclib.net/api/get?" + q
                + (s.album.length() > 0 ? "&album_name=" + Net.enc(s.album) : "")
                + (s.duration > 0 ? "&duration=" + Math.round(s.duration / 1000.0) : ""), null);
        if (exact.startsWith("{")) {
            JSONObject o = new JSONObject(exact);
            if (o.optBoolean("instrumental")) return "[instrumental]";
            String synced = o.optString("syncedLyrics", "");
            // An empty value and the literal text null both count as absent.
            if (synced.length() > 0 && !"null".equals(synced)) return synced;
            String plain = o.optString("plainLyrics", "");
            if (plain.length() > 0 && !"null".equals(plain)) return plain;
        }
        String hits = Net.get("https://lrclib.net/api/search?" + q, null);
        if (!hits.startsWith("[")) return "";
        JSONArray a = new JSONArray(hits);
        JSONObject best = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (s.duration > 0 && o.optDouble("duration", 0) > 0
                    && Math.abs(o.optDouble("duration") - s.duration / 1000.0) > 6) continue;
            String sy = o.optString("syncedLyrics", "");
            // The first hit with synced text wins immediately. Otherwise the first acceptable hit
            // is kept as a plain-text fallback.
            if (sy.length() > 0 && !"null".equals(sy)) { best = o; break; }
            if (best == null) best = o;
        }
        if (best == null) return "";
        String sy = best.optString("syncedLyrics", "");
        if (sy.length() > 0 && !"null".equals(sy)) return sy;
        String pl = best.optString("plainLyrics", "");
        return "null".equals(pl) ? "" : pl;
    }

    /**
     * Sent with both NetEase requests, the search and the lyric fetch.
     */
    private static final Map<String, String> NE_HEADERS = new HashMap<>();
    static {
        NE_HEADERS.put("Referer", "https://music.163.com/");
        NE_HEADERS.put("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124.0 Mobile Safari/537.36");
    }

    /**
     * NetEase. Search, score the results ourselves on artist, title and duration
     * match, reject anything too far off.
     */
    static String netease(Song s) throws Exception {
        String q = (clean(s.displayTitle()) + " " + s.displayArtist()).trim();
        JSONObject root = new JSONObject(Net.get("https://music.163.com/api/cloudsearch/pc?type=1&offset=0&limit=10&s=" + Net.enc(q), NE_HEADERS));
        JSONObject r = root.optJSONObject("result");
        JSONArray songs = r == null ? null : r.optJSONArray("songs");
        if (songs == null) return "";
        JSONObject best = null; double bestScore = -1_000_000_000;
        for (int i = 0; i < songs.length(); i++) {
            JSONObject o = songs.getJSONObject(i);
            double score = 0;
            String artists = "";
            JSONArray ar = o.optJSONArray("ar");
            for (int k = 0; ar != null && k < ar.length(); k++) artists += ar.getJSONObject(k).optString("name") + " ";
            String na = norm(artists), wa = norm(s.displayArtist());
            // An artist contained in either direction earns 50 points, and an exact normalized
            // title earns 30. Both dt and s.duration are in milliseconds, and the penalty is 4 per
            // second of difference, capped at 40. Example: artist match, other title, 5 s off
            // gives 50 - 20 = 30, which is accepted. Title match only, 10 s off gives 30 - 40 =
            // -10, which is rejected.
            if (wa.length() > 0 && na.length() > 0 && (na.contains(wa) || wa.contains(na))) score += 50;
            if (norm(clean(s.displayTitle())).equals(norm(clean(o.optString("name"))))) score += 30;
            long dur = o.optLong("dt");
            if (s.duration > 0 && dur > 0) score -= Math.min(40, Math.abs(dur - s.duration) / 1000.0 * 4.0);
            if (score > bestScore) { bestScore = score; best = o; }
        }
        if (best == null || bestScore <= 0) return "";   // nothing convincing -> say so, don't guess
        JSONObject ly = new JSONObject(Net.get("https://music.163.com/api/song/lyric?lv=1&kv=1&tv=-1&id=" + best.optLong("id"), NE_HEADERS));
        JSONObject lrc = ly.optJSONObject("lrc");
        String body = lrc != null ? lrc.optString("lyric", "") : "";
        StringBuilder out = new StringBuilder();
        // Each credit line is dropped; every other line is kept with its own stamp.
        for (String ln : body.split("\n"))
            if (!CREDIT.matcher(ln).matches()) out.append(ln).append('\n');
        return out.toString().trim();
    }

    static String local(Song s) {
        if (s.path.length() == 0) return "";
        int dot = s.path.lastIndexOf('.');
        String base = dot > 0 ? s.path.substring(0, dot) : s.path;
        // Sidecar files share the audio file's path minus its extension. An unreadable or failing
        // file falls through to the next extension.
        for (String ext : new String[] {".lrc", ".LRC", ".txt"}) {
            File f = new File(base + ext);
            if (f.canRead()) try { return new String(Net.readAll(new FileInputStream(f)), "UTF-8"); } catch (Exception ignored) {}
        }
        File f = new File(s.path);
        String ext = s.path.substring(s.path.lastIndexOf('.') + 1);
        // Embedded tags are read only from files under 80 MiB whose extension TagCore.canWrite
        // accepts. Any error counts as no lyrics.
        if (f.canRead() && f.length() < 80L * 1024 * 1024 && TagCore.canWrite(ext)) {
            try { return TagCore.read(f).lyrics; } catch (Throwable ignored) {}
        }
        return "";
    }

    // ---------- cache + public entry point ----------

    static File cacheFile(Song s, String source) {
        File dir = new File(App.I.getCacheDir(), "lyrics"); dir.mkdirs();
        // Artist, title, album and source are joined and lowercased, so the same song has a
        // separate cache file per source. Only the hash of that key becomes the file name.
        String key = (s.displayArtist() + "|" + s.displayTitle() + "|" + s.album + "|" + source).toLowerCase();
        return new File(dir, Integer.toHexString(key.hashCode()) + ".lrc");
    }

    static String readCache(Song s, String source) {
        File f = cacheFile(s, source);
        if (!f.exists()) return null;
        // null means no cache entry or a read failure. An empty string is a cached "no lyrics" and
        // is returned as such.
        try { return new String(Net.readAll(new FileInputStream(f)), "UTF-8"); } catch (Exception e) { return null; }
    }

    static void writeCache(Song s, String source, String content) {
        try { FileOutputStream o = new FileOutputStream(cacheFile(s, source)); o.write((content == null ? "" : content).getBytes("UTF-8")); o.close(); }
        catch (Exception ignored) {}
    }

    public static void clearCache(Song s, String source) { cacheFile(s, source).delete(); }

    public interface Cb { void done(Result r); }

    /** Global preference: "auto" (cache -> LRCLIB -> NetEase, then local .lrc/embedded), "local", "lrclib" or "netease". */
    public static void load(final Song s, final boolean forceRefresh, final Cb cb) {
        // loadBlocking runs off the UI thread. cb.done is always posted to the UI thread exactly
        // once, with an error Result if anything is thrown.
        App.IO.execute(new Runnable() { public void run() {
            final Result r;
            try { r = loadBlocking(s, forceRefresh); } catch (Throwable t) { Result e = new Result(); e.message = "Couldn't load lyrics"; e.source = "";
                App.ui(new Runnable() { public void run() { cb.done(e); } }); return; }
            App.ui(new Runnable() { public void run() { cb.done(r); } });
        }});
    }

    /** Blocking lookup. Safe to call from any background thread. */
    public static Result loadBlocking(Song s, boolean forceRefresh) {
        Prefs p = App.I.prefs;
        final String pref = p.getStr("lyrics_source", "auto");
        boolean onlyPlain = p.getBool("lyrics_plain", false);    // default false: keep timings
        boolean online = p.getBool("online_lyrics", true);
        Result r = new Result();
        if (s == null) return r;

        String body = "", used = "";
        try {
            if ("local".equals(pref)) {
                body = local(s); used = "Local .lrc";
                if (body.length() == 0) r.message = "No .lrc file or embedded lyrics for this song.\nGive Mulberry “All files access” in Settings, or pick another source.";
            } else if ("lrclib".equals(pref) || "netease".equals(pref)) {
                used = "lrclib".equals(pref) ? "LRCLIB" : "NetEase";
                // In single-source mode a fetched body is cached even when empty, so a miss is
                // remembered until forceRefresh. With online lookups off nothing is written.
                String cached = forceRefresh ? null : readCache(s, pref);
                if (cached == null) {
                    if (online) { cached = "lrclib".equals(pref) ? lrclib(s) : netease(s);
                        writeCache(s, pref, cached); }
                    else cached = "";
                }
                body = cached;
                if (body.length() == 0) r.message = used + " has no lyrics for this song.";
            } else {
                String cached = forceRefresh ? null : readCache(s, "auto");
                String cSrc, cBody;
                if (cached != null) {
                    int nl = cached.indexOf('\n');
                    // The auto cache stores the winning source name on the first line and the body
                    // after it. An entry with no newline in it reads as empty.
                    cSrc = nl > 0 ? cached.substring(0, nl) : ""; cBody = nl > 0 ? cached.substring(nl + 1) : "";
                } else {
                    cSrc = ""; cBody = "";
                    if (online) {
                        boolean storeResult = false;
                        // storeResult becomes true only when a provider call returns, so an entry
                        // is cached only if at least one service answered.
                        try { cSrc = "LRCLIB"; cBody = lrclib(s); storeResult = true; } catch (Exception ignored) {}
                        // only fall back to NetEase if LRCLIB has no synced or instrumental result
                        try {
                            if (!isSynced(cBody) && !"[instrumental]".equals(cBody)) {
                                String ne = netease(s);
                                storeResult = true;
                                // NetEase replaces the LRCLIB body only when its own text is
                                // synced or LRCLIB returned nothing.
                                if (isSynced(ne) || cBody.length() == 0) { cSrc = "NetEase"; cBody = ne; }
                            }
                        } catch (Exception ignored) {}
                        // Don't cache a transient network failure as "no lyrics" forever.
                        if (storeResult) writeCache(s, "auto", cSrc + "\n" + cBody);
                    }
                }
                // The local source is read on every auto lookup, even when the cache hits.
                String local = local(s);
                String[][] cands = {{cBody, cSrc}, {local, "Local .lrc"}};
                // The first pass takes the first synced or instrumental candidate, online before
                // local. The second pass then takes any non-blank text in the same order.
                for (String[] c : cands) if (isSynced(c[0]) || "[instrumental]".equals(c[0])) { body = c[0]; used = c[1]; break; }
                if (body.length() == 0)                       // nothing synced -> any plain text beats nothing
                    for (String[] c : cands) if (c[0].trim().length() > 0) { body = c[0]; used = c[1]; break; }
                if (body.length() == 0) r.message = online ? "No lyrics found" : "Online lyrics are off (Settings)";
            }
        } catch (Exception e) { r.message = "Couldn't reach the lyrics service"; }

        // An instrumental result returns no lines and no source name.
        if ("[instrumental]".equals(body.trim())) { r.message = "♪ Instrumental ♪"; return r; }
        // A malformed file shouldn't crash the lookup.
        Result out;
        try { out = parse(body, onlyPlain); } catch (Throwable t) { out = new Result(); }
        out.source = used;
        // Carries over any explanation set while choosing the source, and falls back to a generic
        // message when nothing parsed.
        out.message = r.message;
        if (out.lines.isEmpty() && out.message.length() == 0) out.message = "No lyrics found";
        return out;
    }

    /** Binary-search the last line starting at or before ms, with a small lookahead. */
    public static int lineAt(List<Line> lines, long ms) {
        // lines must be in ascending ms order. The result is -1 before the first line. Untimed
        // lines (ms -1) always satisfy the test.
        int lo = 0, hi = lines.size() - 1, found = -1;
        final long lookahead = 150;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // The 150 ms lookahead lets a line light up slightly early. Example: lines at 0, 1000
            // and 2000 with ms = 1860 give 2010 >= 2000, so index 2 is returned.
            if (lines.get(mid).ms <= ms + lookahead) { found = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return found;
    }
}
