/*
 * MusicBrainz lookups for the tag editor: a recording search (or a release search when no title is
 * given) turned into ranked tag candidates, a release's genre, and an online cover search that
 * gathers pictures from iTunes, Deezer, the Cover Art Archive and Last.fm. Every call blocks, so
 * callers run them on App.IO. Requests to MusicBrainz name the app in their User-Agent and are
 * spaced at least a second apart, as the service asks. All HTTP goes through Net.
 */
package com.garvetec.player;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MusicBrainz {

    static final String WS = "https://musicbrainz.org/ws/2/";
    static final String CAA = "https://coverartarchive.org/release/";
    private static final Map<String, String> UA = Collections.singletonMap("User-Agent",
            "Mulberry/1.0 ( https://code.example/mulberry )");
    /** When the last MusicBrainz request ended; the next one waits until a second has passed. */
    private static long last;

    private MusicBrainz() {}

    /** One tag candidate. Strings are never null; 0 means no year, track or disc. */
    public static final class Cand {
        public String title = "", artist = "", album = "", albumArtist = "", status = "";
        /** Recording id (written as the track id) and release id (the album id). */
        public String mbTrack = "", mbAlbum = "";
        public int year, track, disc;
        /** 0-100: MusicBrainz's own score less the penalties of rank. */
        public int score;
    }

    /** One cover picture: the full-size url, a small thumb and the name of the source. */
    public static final class CoverCand {
        public final String url, thumb, source;
        CoverCand(String url, String thumb, String source) { this.url = url; this.thumb = thumb; this.source = source; }
    }

    /**
     * Candidates best first, at most limit. With a title this is a recording search by title and
     * artist, ranked by rank; without one a release search by album and artist. An empty query
     * gives an empty list; a failed request or an error answer throws.
     */
    public static List<Cand> search(String title, String artist, String album, long durationMs, int limit)
            throws IOException {
        boolean rec = title != null && title.trim().length() > 0;
        String q = and(rec ? field("recording", title) : field("release", album), field("artist", artist));
        if (q.length() == 0) return new ArrayList<Cand>();
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("query", q);
        p.put("limit", String.valueOf(limit));
        p.put("fmt", "json");
        JSONObject j = mb(WS + (rec ? "recording" : "release") + "?" + Net.query(p));
        if (rec) return rank(j, album, durationMs, limit);
        List<Cand> out = new ArrayList<Cand>();
        JSONArray rels = j.optJSONArray("releases");
        for (int i = 0; rels != null && i < rels.length(); i++) {
            JSONObject r = rels.optJSONObject(i);
            if (r == null) continue;
            Cand c = new Cand();
            c.artist = credit(r.optJSONArray("artist-credit"));
            release(c, r);
            c.score = Math.max(0, r.optInt("score") - penalty(r, ""));
            out.add(c);
        }
        return sorted(out, limit);
    }

    /**
     * One candidate per recording and release of a recording search answer, best first. Each
     * starts from the recording's score and loses 2 points for every second its length is off
     * durationMs beyond 3 (at most 40), 10 when album is given and the release title differs
     * (letters and digits compared), 5 when the release isn't Official and 2 when its release
     * group isn't an Album. Rows that would show the same tags keep only the best one.
     */
    static List<Cand> rank(JSONObject j, String album, long durationMs, int limit) {
        List<Cand> out = new ArrayList<Cand>();
        JSONArray recs = j.optJSONArray("recordings");
        for (int i = 0; recs != null && i < recs.length(); i++) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null) continue;
            int score = r.optInt("score");
            long len = r.optLong("length");
            if (durationMs > 0 && len > 0)
                score -= Math.min(40, Math.max(0, Math.abs(len - durationMs) / 1000 - 3) * 2);
            String artist = credit(r.optJSONArray("artist-credit"));
            JSONArray rels = r.optJSONArray("releases");
            for (int k = 0; k < Math.max(1, rels == null ? 0 : rels.length()); k++) {
                Cand c = new Cand();
                c.title = r.optString("title");
                c.artist = artist;
                c.mbTrack = r.optString("id");
                c.score = score;
                JSONObject rel = rels == null ? null : rels.optJSONObject(k);
                if (rel != null) {
                    release(c, rel);
                    c.score -= penalty(rel, album);
                    JSONArray media = rel.optJSONArray("media");
                    JSONObject m = media == null ? null : media.optJSONObject(0);
                    if (m != null) {
                        c.disc = m.optInt("position");
                        JSONArray t = m.optJSONArray("track");
                        JSONObject t0 = t == null ? null : t.optJSONObject(0);
                        c.track = t0 == null ? 0 : toInt(t0.optString("number"));
                        // Vinyl sides number tracks "A1", "B2": the place on the medium is used then.
                        if (c.track == 0 && m.has("track-offset")) c.track = m.optInt("track-offset") + 1;
                    }
                } else c.year = toInt(r.optString("first-release-date"));
                c.score = Math.max(0, Math.min(100, c.score));
                out.add(c);
            }
        }
        return sorted(out, limit);
    }

    /**
     * The genre with the most votes on the release, else on its release group, or "" when there
     * is none or the lookup fails.
     */
    public static String genre(String releaseId) {
        try {
            JSONObject j = mb(WS + "release/" + Net.enc(releaseId) + "?inc=genres+release-groups&fmt=json");
            String g = top(j.optJSONArray("genres"));
            JSONObject rg = j.optJSONObject("release-group");
            return g.length() > 0 || rg == null ? g : top(rg.optJSONArray("genres"));
        } catch (Exception e) { return ""; }
    }

    /**
     * Cover pictures from iTunes, Deezer, the Cover Art Archive (front images of up to three
     * releases found by a release search) and Last.fm, in that order, without repeated URLs.
     * Without an album the title is searched instead. Sources that fail are skipped.
     */
    public static List<CoverCand> covers(String artist, String album, String title) {
        List<CoverCand> out = new ArrayList<CoverCand>();
        artist = artist == null ? "" : artist;
        album = album == null ? "" : album;
        String what = album.length() > 0 ? album : title == null ? "" : title;
        try {
            JSONArray a = new JSONObject(Net.get("https://itunes.apple.com/search?entity="
                    + (album.length() > 0 ? "album" : "song") + "&limit=6&term="
                    + Net.enc(artist + " " + what), null)).optJSONArray("results");
            for (int i = 0; a != null && i < a.length(); i++) {
                String u = a.getJSONObject(i).optString("artworkUrl100");
                add(out, u.replace("100x100bb", "800x800bb"), u.replace("100x100bb", "300x300bb"), "iTunes");
            }
        } catch (Exception ignored) { }
        try {
            JSONArray a = new JSONObject(Net.get("https://api.deezer.com/search/album?q="
                    + Net.enc(artist + " " + what), null)).optJSONArray("data");
            for (int i = 0; a != null && i < a.length(); i++)
                add(out, a.getJSONObject(i).optString("cover_xl"), a.getJSONObject(i).optString("cover_medium"), "Deezer");
        } catch (Exception ignored) { }
        try {
            List<Cand> rels = search("", artist, what, 0, 3);
            for (Cand c : rels) {
                try {
                    JSONArray imgs = new JSONObject(Net.get(CAA + c.mbAlbum, null)).optJSONArray("images");
                    for (int i = 0; imgs != null && i < imgs.length(); i++) {
                        JSONObject im = imgs.getJSONObject(i);
                        if (!im.optBoolean("front")) continue;
                        JSONObject th = im.optJSONObject("thumbnails");
                        add(out, im.optString("image"), th == null ? "" : th.optString("250", th.optString("small")),
                                "Cover Art Archive");
                    }
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
        if (album.length() > 0) {
            try {
                Map<String, String> p = new LinkedHashMap<String, String>();
                p.put("method", "album.getinfo");
                p.put("api_key", LastFm.KEY);
                p.put("artist", artist);
                p.put("album", album);
                p.put("format", "json");
                p.put("autocorrect", "1");
                JSONObject al = new JSONObject(Net.get("https://ws.audioscrobbler.com/2.0/?" + Net.query(p), null))
                        .optJSONObject("album");
                JSONArray imgs = al == null ? null : al.optJSONArray("image");
                if (imgs != null && imgs.length() > 0) {
                    String big = imgs.getJSONObject(imgs.length() - 1).optString("#text");
                    add(out, big.replaceAll("/\\d+x\\d+/", "/"), big, "Last.fm");
                }
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** The leading digits of s as a number, e.g. "5/12" → 5, "2001-05-03" → 2001; 0 for anything else. */
    public static int toInt(String s) {
        if (s == null) return 0;
        s = s.trim();
        int n = 0;
        while (n < s.length() && Character.isDigit(s.charAt(n)) && s.charAt(n) < 128) n++;
        try { return n == 0 ? 0 : Integer.parseInt(s.substring(0, n)); }
        catch (NumberFormatException e) { return 0; }
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A MusicBrainz request, at least a second after the previous one ended; an error answer throws. */
    static synchronized JSONObject mb(String url) throws IOException {
        long wait = last + 1000 - System.currentTimeMillis();
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        String body;
        try { body = Net.get(url, UA); } finally { last = System.currentTimeMillis(); }
        try {
            JSONObject j = new JSONObject(body);
            if (j.has("error")) throw new IOException(j.optString("error"));
            return j;
        } catch (org.json.JSONException e) { throw new IOException("Bad answer from MusicBrainz"); }
    }

    /** field:"value" with the phrase's quotes and backslashes escaped, or "" for an empty value. */
    static String field(String name, String v) {
        v = v == null ? "" : v.trim();
        return v.length() == 0 ? "" : name + ":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String and(String a, String b) {
        return a.length() == 0 ? b : b.length() == 0 ? a : a + " AND " + b;
    }

    /** Names and join phrases of an artist credit, e.g. "A feat. B". */
    static String credit(JSONArray ac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ac != null && i < ac.length(); i++) {
            JSONObject o = ac.optJSONObject(i);
            if (o != null) sb.append(o.optString("name")).append(o.optString("joinphrase"));
        }
        return sb.toString().trim();
    }

    /** Album, album artist (the release's credit, else the track artist), year, status and id. */
    private static void release(Cand c, JSONObject r) {
        c.album = r.optString("title");
        String aa = credit(r.optJSONArray("artist-credit"));
        c.albumArtist = aa.length() > 0 ? aa : c.artist;
        c.year = toInt(r.optString("date"));
        c.status = r.optString("status");
        c.mbAlbum = r.optString("id");
    }

    private static int penalty(JSONObject rel, String album) {
        JSONObject rg = rel.optJSONObject("release-group");
        int p = "Official".equals(rel.optString("status")) ? 0 : 5;
        if (rg == null || !"Album".equals(rg.optString("primary-type"))) p += 2;
        if (album != null && norm(album).length() > 0 && !norm(album).equals(norm(rel.optString("title")))) p += 10;
        return p;
    }

    private static String norm(String s) { return s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", ""); }

    /** Highest score first (ties keep their order), repeated rows dropped, at most limit. */
    private static List<Cand> sorted(List<Cand> l, int limit) {
        Collections.sort(l, new Comparator<Cand>() {
            @Override public int compare(Cand a, Cand b) { return b.score - a.score; }
        });
        List<Cand> out = new ArrayList<Cand>();
        Set<String> seen = new HashSet<String>();
        for (Cand c : l) {
            if (out.size() >= limit) break;
            if (seen.add(c.title + "|" + c.artist + "|" + c.album + "|" + c.albumArtist + "|" + c.year
                    + "|" + c.track + "|" + c.disc + "|" + c.status)) out.add(c);
        }
        return out;
    }

    /** The name with the highest count; the first of equals. */
    private static String top(JSONArray g) {
        String best = "";
        int most = -1;
        for (int i = 0; g != null && i < g.length(); i++) {
            JSONObject o = g.optJSONObject(i);
            if (o != null && o.optInt("count") > most) { most = o.optInt("count"); best = o.optString("name"); }
        }
        return best;
    }

    private static void add(List<CoverCand> out, String url, String thumb, String source) {
        if (url == null || url.length() == 0) return;
        for (CoverCand c : out) if (c.url.equals(url)) return;
        out.add(new CoverCand(url, thumb.length() > 0 ? thumb : url, source));
    }
}
