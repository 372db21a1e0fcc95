/*
 * Stands in for the web services the app calls over https: iTunes search, Deezer search, the
 * Last.fm API, LRCLIB, NetEase, MusicBrainz and the Cover Art Archive, plus the image hosts their
 * answers point at. One com.sun.net.httpserver server on 127.0.0.1 (any free port) answers in the
 * services' JSON shapes from the catalogue stubs/web/catalog.json (albums with their tracks,
 * lengths, release ids, genres, lyrics, cover file and the services that know them; Last.fm's
 * apps and users): searches match the query's words against the names, MusicBrainz scores are the
 * share of query words found in the fields named, LRCLIB's get wants the exact artist, track and
 * album and a length within 2 s. The Last.fm part checks the api_key and every api_sig, signs users
 * in with auth.getMobileSession and keeps now playing, scrobbles (batches of up to 50) and loves
 * per session, answering failures as {"error":N,"message":...}. HostRedirect sends the real hosts'
 * URLs here with the host as the first path segment. start() runs the server once per JVM and
 * keeps its port in the System property "stubs.web.port", because Robolectric loads this class
 * again per sandbox; for the same reason tests read the Last.fm state back over HTTP (lastfmUser).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebServices {

    /** The hosts HostRedirect sends here: the services and the image hosts their answers name. */
    static final String[] HOSTS = { "itunes.apple.com", "is1-ssl.mzstatic.com", "api.deezer.com",
            "e-cdns-images.dzcdn.net", "ws.audioscrobbler.com", "lastfm.freetls.fastly.net", "lrclib.net",
            "music.163.com", "p1.music.126.net", "musicbrainz.org", "coverartarchive.org", "archive.org" };

    private static File dir;
    private static JSONObject lastfm;
    private static final List<JSONObject> ALBUMS = new ArrayList<>();
    /** Every track as {album, track}; a track carries "n" (its number) and "artist" (its credit). */
    private static final List<JSONObject[]> TRACKS = new ArrayList<>();
    /** Last.fm session key to user name, and per user {nowPlaying, scrobbles, loves}. */
    private static final Map<String, String> SESSIONS = new HashMap<>();
    private static final Map<String, JSONObject> USERS = new HashMap<>();

    private WebServices() {}

    /** Starts the server unless this JVM already runs it (catalogue folder: System property
     *  "stubs.web.dir", else stubs/web), installs the host redirect and returns the port. */
    public static synchronized int start() {
        String port = System.getProperty("stubs.web.port");
        if (port == null) try {
            dir = new File(System.getProperty("stubs.web.dir", "stubs/web"));
            JSONObject cat = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalog.json").toPath()), "UTF-8"));
            lastfm = cat.getJSONObject("lastfm");
            JSONArray al = cat.getJSONArray("albums");
            for (int i = 0; i < al.length(); i++) {
                JSONObject a = al.getJSONObject(i);
                ALBUMS.add(a);
                JSONArray tr = a.getJSONArray("tracks");
                for (int k = 0; k < tr.length(); k++)
                    TRACKS.add(new JSONObject[]{ a, tr.getJSONObject(k).put("n", k + 1)
                            .put("artist", tr.getJSONObject(k).optString("artist", a.getString("artist"))) });
            }
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", WebServices::handle);
            Thread t = new Thread(s::start);     // its dispatcher thread inherits daemon, so the JVM can end
            t.setDaemon(true);
            t.start();
            t.join();
            port = String.valueOf(s.getAddress().getPort());
            System.setProperty("stubs.web.port", port);
        } catch (Exception e) { throw new IllegalStateException("web stand-in: " + e, e); }
        HostRedirect.install(Integer.parseInt(port), HOSTS);
        return Integer.parseInt(port);
    }

    /** What the Last.fm stand-in holds for a user: nowPlaying (absent until sent), scrobbles and
     *  loves, each track as sent ({artist, track, album, albumArtist, duration, trackNumber, timestamp}). */
    public static JSONObject lastfmUser(String user) throws Exception {
        URL u = new URL("http://127.0.0.1:" + start() + "/stub/lastfm/" + URLEncoder.encode(user, "UTF-8"));
        return new JSONObject(new String(readAll(u.openStream()), "UTF-8"));
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------

    private static final class Reply {
        final int code; final String type; final byte[] body; String location;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Reply json(int code, Object o) throws IOException {
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }

    private static Reply text(int code, String s) throws IOException {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes("UTF-8"));
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            String path = x.getRequestURI().getPath();
            int i = path.indexOf('/', 1);
            Map<String, String> q = form(x.getRequestURI().getRawQuery(), new HashMap<String, String>());
            form(new String(readAll(x.getRequestBody()), "UTF-8"), q);
            r = route(i < 0 ? path.substring(1) : path.substring(1, i), i < 0 ? "/" : path.substring(i), q);
        } catch (Exception e) { r = text(500, String.valueOf(e)); }
        x.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) x.getResponseHeaders().set("Location", r.location);
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        OutputStream os = x.getResponseBody();
        os.write(r.body);
        os.close();
    }

    private static Reply route(String host, String path, Map<String, String> q) throws Exception {
        switch (host) {
            case "itunes.apple.com": return json(200, itunes(q));
            case "api.deezer.com": return json(200, deezer(q));
            case "ws.audioscrobbler.com": return lastfm(q);
            case "lrclib.net": return lrclib(path, q);
            case "music.163.com": return netease(path, q);
            case "musicbrainz.org": return musicbrainz(path, q);
            case "coverartarchive.org": return caa(path);
            case "stub": return json(200, user(path.substring(path.lastIndexOf('/') + 1)));
            default: return image(path);
        }
    }

    private static Map<String, String> form(String s, Map<String, String> into) throws IOException {
        if (s != null) for (String kv : s.split("&")) if (kv.length() > 0) {
            int e = kv.indexOf('=');
            into.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"),
                    e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        return into;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    private static int num(Map<String, String> q, String k, int def) { return q.containsKey(k) ? Integer.parseInt(q.get(k)) : def; }

    // ---- matching and ids -------------------------------------------------------------------

    /** True when the album or track lists the service among those that know it. */
    private static boolean on(JSONObject o, String service) {
        JSONArray a = o.optJSONArray("on");
        for (int i = 0; a != null && i < a.length(); i++) if (service.equals(a.optString(i))) return true;
        return false;
    }

    private static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        if (s != null) for (String t : s.toLowerCase().split("[^\\p{L}\\p{N}]+")) if (t.length() > 0) w.add(t);
        return w;
    }

    /** Share (0..1) of the query's words found among the fields' words; 1 for an empty query. */
    private static double share(String query, String... fields) {
        List<String> q = words(query), have = new ArrayList<>();
        for (String f : fields) have.addAll(words(f));
        int hit = 0;
        for (String w : q) if (have.contains(w)) hit++;
        return q.isEmpty() ? 1 : (double) hit / q.size();
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "").equals(b.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", ""));
    }

    /** Stable ids derived from names: MusicBrainz-style UUIDs, and the numeric ids of the others. */
    private static String uuid(String kind, String name) { return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8)).toString(); }
    private static long id(String name) { return Long.parseLong(uuid("n", name).substring(0, 8), 16); }

    private static String base(JSONObject a) { String c = a.optString("cover"); return c.substring(0, c.lastIndexOf('.')); }

    // ---- iTunes, Deezer and the image hosts -------------------------------------------------

    private static JSONObject itunes(Map<String, String> q) throws JSONException {
        boolean songs = "song".equals(q.get("entity"));
        JSONArray res = new JSONArray();
        for (JSONObject[] p : TRACKS) {           // an album search visits each album at its track 1
            JSONObject a = p[0], t = p[1];
            if (!on(a, "itunes") || (songs ? share(q.get("term"), t.getString("artist"), a.getString("title"), t.getString("title"))
                    : t.getInt("n") == 1 ? share(q.get("term"), a.getString("artist"), a.getString("title")) : 0) < 1) continue;
            String art = "https://is1-ssl.mzstatic.com/image/thumb/Music/v4/" + base(a) + "/100x100bb.jpg";
            JSONObject r = new JSONObject().put("wrapperType", songs ? "track" : "collection")
                    .put("artistName", songs ? t.getString("artist") : a.getString("artist")).put("collectionName", a.getString("title"))
                    .put("collectionId", id(a.getString("mbid"))).put("artworkUrl60", art.replace("100x100", "60x60"))
                    .put("artworkUrl100", art).put("releaseDate", a.getString("date") + "T07:00:00Z").put("country", "USA");
            if (songs) r.put("kind", "song").put("trackName", t.getString("title")).put("trackNumber", t.getInt("n")).put("trackTimeMillis", t.getLong("ms"));
            else r.put("collectionType", "Album").put("trackCount", a.getJSONArray("tracks").length());
            if (res.length() < num(q, "limit", 50)) res.put(r);
        }
        return new JSONObject().put("resultCount", res.length()).put("results", res);
    }

    private static JSONObject deezer(Map<String, String> q) throws JSONException {
        String words = String.valueOf(q.get("q")).replaceAll("\\b[a-z_]+:", " ");   // also artist:"x" album:"y"
        JSONArray data = new JSONArray();
        for (JSONObject a : ALBUMS) if (on(a, "deezer") && share(words, a.getString("artist"), a.getString("title")) == 1) {
            String c = "https://e-cdns-images.dzcdn.net/images/cover/" + base(a) + "/";
            data.put(new JSONObject().put("id", id(a.getString("mbid"))).put("title", a.getString("title"))
                    .put("cover", c + "120x120-000000-80-0-0.jpg").put("cover_small", c + "56x56-000000-80-0-0.jpg")
                    .put("cover_medium", c + "250x250-000000-80-0-0.jpg").put("cover_big", c + "500x500-000000-80-0-0.jpg")
                    .put("cover_xl", c + "1000x1000-000000-80-0-0.jpg").put("nb_tracks", a.getJSONArray("tracks").length())
                    .put("record_type", "album").put("type", "album").put("artist", new JSONObject()
                            .put("id", id(a.getString("artist"))).put("name", a.getString("artist")).put("type", "artist")));
        }
        // Every matching album is returned in one answer, with no limit or index applied and total
        // equal to the number returned; Deezer's search pages its results instead.
        return new JSONObject().put("data", data).put("total", data.length());
    }

    /** The image hosts: a path naming an album's cover file or its release id gets that file. */
    private static Reply image(String path) throws Exception {
        for (JSONObject a : ALBUMS)
            if (path.contains("/" + base(a) + "/") || path.contains("/" + base(a) + ".") || path.contains(a.getString("mbid")))
                return new Reply(200, a.getString("cover").endsWith(".png") ? "image/png" : "image/jpeg",
                        Files.readAllBytes(new File(dir, a.getString("cover")).toPath()));
        return text(404, "Not Found");
    }

    // ---- Last.fm ----------------------------------------------------------------------------

    private static Reply lfError(int code, String message) throws Exception {
        return json(code == 3 || code == 6 ? 400 : 403, new JSONObject().put("error", code).put("message", message).put("links", new JSONArray()));
    }

    private static JSONObject user(String name) throws JSONException {
        if (!USERS.containsKey(name)) USERS.put(name, new JSONObject().put("scrobbles", new JSONArray()).put("loves", new JSONArray()));
        return USERS.get(name);
    }

    /** One track's fields as sent; sfx is "" or "[i]". */
    private static JSONObject track(Map<String, String> q, String sfx) throws JSONException {
        JSONObject t = new JSONObject();
        for (String k : new String[]{ "artist", "track", "album", "albumArtist", "duration", "trackNumber", "timestamp" })
            if (q.containsKey(k + sfx)) t.put(k, q.get(k + sfx));
        return t;
    }

    /** A track as Last.fm echoes it back: each name with its "corrected" flag. */
    private static JSONObject echo(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject().put("ignoredMessage", new JSONObject().put("code", "0").put("#text", ""));
        for (String k : new String[]{ "artist", "track", "album", "albumArtist" })
            o.put(k, new JSONObject().put("corrected", "0").put("#text", t.optString(k)));
        return t.has("timestamp") ? o.put("timestamp", t.getString("timestamp")) : o;
    }

    private static Reply lastfm(Map<String, String> q) throws Exception {
        String secret = lastfm.getJSONObject("apps").optString(String.valueOf(q.get("api_key")), null);
        if (secret == null) return lfError(10, "Invalid API key - You must be granted a valid key by last.fm");
        String method = String.valueOf(q.get("method")).toLowerCase(), missing = "Invalid parameters - Your request is missing a required parameter";
        if (method.equals("album.getinfo")) {
            for (JSONObject a : ALBUMS) if (on(a, "lastfm") && same(a.getString("artist"), q.get("artist")) && same(a.getString("title"), q.get("album"))) {
                JSONArray img = new JSONArray();
                for (String s : new String[]{ "small:34s", "medium:64s", "large:174s", "extralarge:300x300", "mega:300x300" })
                    img.put(new JSONObject().put("size", s.split(":")[0])
                            .put("#text", "https://lastfm.freetls.fastly.net/i/u/" + s.split(":")[1] + "/" + a.getString("cover")));
                return json(200, new JSONObject().put("album", new JSONObject().put("name", a.getString("title"))
                        .put("artist", a.getString("artist")).put("mbid", a.getString("mbid")).put("image", img)));
            }
            return lfError(6, "Album not found");
        }
        // Every other method is signed: md5 of the name+value pairs sorted by name (format,
        // callback and api_sig left out) followed by the secret.
        TreeMap<String, String> signed = new TreeMap<>(q);
        signed.keySet().removeAll(Arrays.asList("format", "callback", "api_sig"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) sb.append(e.getKey()).append(e.getValue());
        if (!md5(sb.append(secret).toString()).equals(q.get("api_sig"))) return lfError(13, "Invalid method signature supplied");
        if (method.equals("auth.getmobilesession")) {
            JSONObject users = lastfm.getJSONObject("users");
            for (Iterator<String> it = users.keys(); it.hasNext(); ) {
                String u = it.next();
                if (u.equalsIgnoreCase(String.valueOf(q.get("username"))) && users.getString(u).equals(q.get("password"))) {
                    String key = md5(u + ":" + System.nanoTime());
                    SESSIONS.put(key, u);
                    return json(200, new JSONObject().put("session", new JSONObject().put("name", u).put("key", key).put("subscriber", 0)));
                }
            }
            return lfError(4, "Authentication Failed - You do not have permissions to access the service");
        }
        String name = SESSIONS.get(q.get("sk"));
        if (name == null) return lfError(9, "Invalid session key - Please re-authenticate");
        JSONObject st = user(name), t = track(q, "");
        if (method.equals("track.scrobble")) {
            List<JSONObject> batch = new ArrayList<>();
            if (t.has("artist")) batch.add(t);
            else for (int i = 0; q.containsKey("artist[" + i + "]"); i++) batch.add(track(q, "[" + i + "]"));
            if (batch.isEmpty() || batch.size() > 50) return lfError(6, missing);
            for (JSONObject b : batch) if (!b.has("track") || !b.has("timestamp")) return lfError(6, missing);
            JSONArray res = new JSONArray();
            for (JSONObject b : batch) { st.getJSONArray("scrobbles").put(b); res.put(echo(b)); }
            return json(200, new JSONObject().put("scrobbles", new JSONObject().put("scrobble", res.length() == 1 ? res.get(0) : res)
                    .put("@attr", new JSONObject().put("accepted", res.length()).put("ignored", 0))));
        }
        if (!t.has("artist") || !t.has("track")) return lfError(6, missing);
        switch (method) {
            case "track.updatenowplaying":
                st.put("nowPlaying", t);
                return json(200, new JSONObject().put("nowplaying", echo(t)));
            case "track.love":
            case "track.unlove":
                JSONArray loves = st.getJSONArray("loves"), kept = new JSONArray();
                for (int i = 0; i < loves.length(); i++) {
                    JSONObject l = loves.getJSONObject(i);
                    if (!same(l.getString("artist"), t.getString("artist")) || !same(l.getString("track"), t.getString("track"))) kept.put(l);
                }
                st.put("loves", method.equals("track.love") ? kept.put(t) : kept);
                return json(200, new JSONObject());
            default: return lfError(3, "Invalid Method - No method with that name in this package");
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte v : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", v & 0xff));
        return b.toString();
    }

    // ---- LRCLIB and NetEase -----------------------------------------------------------------

    private static JSONObject lrcRecord(JSONObject a, JSONObject t) throws JSONException {
        boolean inst = t.optBoolean("instrumental");
        String lrc = t.optString("lrc");
        return new JSONObject().put("id", id(t.getString("artist") + "|" + t.getString("title"))).put("name", t.getString("title"))
                .put("trackName", t.getString("title")).put("artistName", t.getString("artist")).put("albumName", a.getString("title"))
                .put("duration", t.getLong("ms") / 1000.0).put("instrumental", inst)
                .put("plainLyrics", inst ? JSONObject.NULL : lrc.replaceAll("(?m)^(\\[\\d+:[\\d.:]+\\])+\\s*", ""))
                .put("syncedLyrics", inst || !on(t, "lrclib") ? JSONObject.NULL : lrc);
    }

    private static Reply lrclib(String path, Map<String, String> q) throws Exception {
        JSONArray hits = new JSONArray();
        for (JSONObject[] p : TRACKS) {
            JSONObject a = p[0], t = p[1];
            if (!on(t, "lrclib") && !on(t, "lrclib-plain")) continue;
            // Here album_name and duration may be left out; LRCLIB's get endpoint requires track,
            // artist, album and duration.
            if (path.equals("/api/get") && same(t.getString("artist"), q.get("artist_name")) && same(t.getString("title"), q.get("track_name"))
                    && (!q.containsKey("album_name") || same(a.getString("title"), q.get("album_name")))
                    && (!q.containsKey("duration") || Math.abs(Double.parseDouble(q.get("duration")) - t.getLong("ms") / 1000.0) <= 2))
                return json(200, lrcRecord(a, t));
            if (share(q.get("q"), t.getString("title"), t.getString("artist"), a.getString("title")) == 1
                    && share(q.get("track_name"), t.getString("title")) == 1 && share(q.get("artist_name"), t.getString("artist")) == 1
                    && share(q.get("album_name"), a.getString("title")) == 1)
                hits.put(lrcRecord(a, t));
        }
        // A search with neither q nor track_name gets every track that LRCLIB here knows, because
        // share gives 1 for an empty query; LRCLIB itself rejects such a search.
        if (path.equals("/api/search")) return json(200, hits);
        return json(404, new JSONObject().put("code", 404).put("name", "TrackNotFound").put("message", "Failed to find specified track"));
    }

    private static Reply netease(String path, Map<String, String> q) throws Exception {
        if (path.equals("/api/cloudsearch/pc")) {
            List<JSONObject> songs = new ArrayList<>();
            for (JSONObject[] p : TRACKS) {
                JSONObject a = p[0], t = p[1];
                double s = share(q.get("s"), t.getString("title"), t.getString("artist"), a.getString("title"));
                if (on(t, "netease") && s >= 0.5) songs.add(new JSONObject().put("name", t.getString("title"))
                        .put("id", id(t.getString("artist") + "|" + t.getString("title"))).put("dt", t.getLong("ms")).put("score", s)
                        .put("ar", new JSONArray().put(new JSONObject().put("id", id(t.getString("artist"))).put("name", t.getString("artist"))))
                        .put("al", new JSONObject().put("id", id(a.getString("mbid"))).put("name", a.getString("title"))
                                .put("picUrl", "https://p1.music.126.net/" + base(a) + "/" + id(a.getString("mbid")) + ".jpg")));
            }
            sortByScore(songs);
            JSONArray out = new JSONArray();
            for (int i = num(q, "offset", 0); i < songs.size() && out.length() < num(q, "limit", 30); i++) { songs.get(i).remove("score"); out.put(songs.get(i)); }
            return json(200, new JSONObject().put("result", new JSONObject().put("songs", out).put("songCount", songs.size())).put("code", 200));
        }
        for (JSONObject[] p : TRACKS)   // /api/song/lyric?id=: NetEase heads its lyrics with credit lines
            if (path.equals("/api/song/lyric") && on(p[1], "netease") && p[1].has("lrc")
                    && String.valueOf(id(p[1].getString("artist") + "|" + p[1].getString("title"))).equals(q.get("id")))
                return json(200, new JSONObject().put("lrc", new JSONObject().put("version", 1).put("lyric", "[00:00.00] 作词 : "
                        + p[1].getString("artist") + "\n[00:00.50] 作曲 : " + p[1].getString("artist") + "\n" + p[1].getString("lrc")))
                        .put("tlyric", new JSONObject().put("version", 0).put("lyric", "")).put("code", 200));
        return json(200, new JSONObject().put("nolyric", true).put("code", 200));
    }

    /** Highest "score" first; equal scores keep catalogue order. */
    private static void sortByScore(List<JSONObject> l) {
        Collections.sort(l, (x, y) -> Double.compare(y.optDouble("score"), x.optDouble("score")));
    }

    // ---- MusicBrainz and the Cover Art Archive ----------------------------------------------

    /** A Lucene term: an optional field, then a quoted phrase, a [a TO b] range, a (group) or a word. */
    private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?(\"(?:\\\\.|[^\"\\\\])*\"|\\[[^\\]]*\\]|\\([^)]*\\)|(?:\\\\.|[^\\s()])+)");

    /** Share (0-100) of the query's words found in the fields they name; t null scores the release. */
    private static int mbScore(String query, JSONObject a, JSONObject t) throws JSONException {
        int all = 0, hit = 0;
        Matcher m = TERM.matcher(query == null ? "" : query);
        while (m.find()) {
            String f = m.group(1) == null ? "" : m.group(1).toLowerCase(), v = m.group(2), text;
            if (f.isEmpty() && v.matches("AND|OR|NOT|&&|\\|\\|")) continue;
            if (f.equals("dur") || f.equals("qdur")) {          // [lo TO hi] in ms (qdur: units of 2 s)
                List<String> n = words(v);
                long len = t == null ? -1 : t.getLong("ms") / (f.equals("qdur") ? 2000 : 1);
                all++;
                if (n.size() == 3 && len >= Long.parseLong(n.get(0)) && len <= Long.parseLong(n.get(2))) hit++;
                continue;
            }
            switch (f) {
                case "recording": text = t == null ? "" : t.getString("title"); break;
                case "release": text = a.getString("title"); break;
                case "artist": case "artistname": text = t == null ? a.getString("artist") : t.getString("artist"); break;
                case "": text = a.getString("artist") + " " + a.getString("title") + (t == null ? "" : " " + t.getString("title") + " " + t.getString("artist")); break;
                default: continue;   // fields the catalogue does not hold
            }
            for (String w : words(v)) { all++; if (words(text).contains(w)) hit++; }
        }
        return all == 0 ? 0 : Math.round(100f * hit / all);
    }

    /** An artist credit; "A & B" is two artists joined by " & ". */
    private static JSONArray credit(String names) throws JSONException {
        JSONArray c = new JSONArray();
        String[] n = names.split(" & ");
        for (int i = 0; i < n.length; i++)
            c.put(new JSONObject().put("name", n[i]).put("joinphrase", i < n.length - 1 ? " & " : "")
                    .put("artist", new JSONObject().put("id", uuid("artist", n[i])).put("name", n[i]).put("sort-name", n[i])));
        return c;
    }

    private static JSONArray genres(JSONArray names) throws JSONException {
        JSONArray g = new JSONArray();
        for (int i = 0; names != null && i < names.length(); i++)
            g.put(new JSONObject().put("name", names.getString(i)).put("count", names.length() - i)
                    .put("id", uuid("genre", names.getString(i))).put("disambiguation", ""));
        return g;
    }

    private static JSONObject release(JSONObject a, boolean withGenres) throws JSONException {
        JSONObject group = new JSONObject().put("id", a.getString("group")).put("title", a.getString("title"))
                .put("primary-type", "Album").put("first-release-date", a.getString("date"));
        JSONObject r = new JSONObject().put("id", a.getString("mbid")).put("title", a.getString("title")).put("status", "Official")
                .put("date", a.getString("date")).put("country", a.getString("country")).put("artist-credit", credit(a.getString("artist")))
                .put("release-group", group).put("track-count", a.getJSONArray("tracks").length())
                .put("media", new JSONArray().put(new JSONObject().put("position", 1).put("format", "Digital Media")
                        .put("track-count", a.getJSONArray("tracks").length())));
        if (withGenres) { group.put("genres", genres(a.optJSONArray("groupGenres"))); r.put("genres", genres(a.optJSONArray("genres"))); }
        return r;
    }

    private static Reply musicbrainz(String path, Map<String, String> q) throws Exception {
        String[] p = path.split("/");              // "", "ws", "2", entity[, id]
        String entity = p.length > 3 ? p[3] : "", inc = String.valueOf(q.get("inc"));
        if (p.length > 4) {                        // lookups: release/<id>, release-group/<id>
            for (JSONObject a : ALBUMS) {
                JSONObject r = release(a, inc.contains("genres"));
                if (entity.equals("release") && a.getString("mbid").equals(p[4])) {
                    if (!inc.contains("release-groups")) r.remove("release-group");
                    return json(200, r);
                }
                if (entity.equals("release-group") && a.getString("group").equals(p[4])) return json(200, r.getJSONObject("release-group"));
            }
            return json(404, new JSONObject().put("error", "Not Found").put("help", "For usage, please see: https://musicbrainz.org/development/mmd"));
        }
        List<JSONObject> hits = new ArrayList<>();
        if (entity.equals("release")) for (JSONObject a : ALBUMS) hits.add(release(a, false).put("score", mbScore(q.get("query"), a, null)));
        if (entity.equals("recording")) for (JSONObject[] pt : TRACKS) {
            JSONObject a = pt[0], t = pt[1], r = release(a, false);
            int n = t.getInt("n");
            r.getJSONArray("media").getJSONObject(0).put("track-offset", n - 1).put("track", new JSONArray().put(new JSONObject()
                    .put("id", uuid("track", a.getString("mbid") + n)).put("number", String.valueOf(n))
                    .put("title", t.getString("title")).put("length", t.getLong("ms"))));
            hits.add(new JSONObject().put("id", uuid("recording", t.getString("artist") + "|" + t.getString("title")))
                    .put("score", mbScore(q.get("query"), a, t)).put("title", t.getString("title")).put("length", t.getLong("ms"))
                    .put("artist-credit", credit(t.getString("artist"))).put("first-release-date", a.getString("date"))
                    .put("releases", new JSONArray().put(r)));
        }
        sortByScore(hits);
        JSONArray out = new JSONArray();
        for (JSONObject h : hits) if (h.getInt("score") > 0 && out.length() < num(q, "limit", 25)) out.put(h);
        // The count here is the number of results returned and offset is always 0, because the
        // offset parameter is ignored; MusicBrainz's search reports the total number of matches as
        // count and honours offset.
        return json(200, new JSONObject().put("count", out.length()).put("offset", 0).put(entity + "s", out));
    }

    /** /release/<mbid> (or /release-group/<id>): the image list; its image URLs redirect to
     *  archive.org, as the real ones do. */
    private static Reply caa(String path) throws Exception {
        String[] p = path.split("/");              // "", "release", id[, file]
        for (JSONObject a : ALBUMS) {
            String mbid = a.getString("mbid"), img = "http://coverartarchive.org/release/" + mbid + "/" + id(mbid);
            if (p.length < 3 || !on(a, "caa") || !(p[2].equals(mbid) || p[2].equals(a.getString("group")))) continue;
            if (p.length > 3) {
                Reply r = new Reply(307, "text/plain", new byte[0]);
                r.location = "https://archive.org/download/mbid-" + mbid + "/mbid-" + mbid + "-" + p[3];
                return r;
            }
            return json(200, new JSONObject().put("release", "https://musicbrainz.org/release/" + mbid).put("images", new JSONArray()
                    .put(new JSONObject().put("id", id(mbid)).put("front", true).put("back", false).put("approved", true)
                            .put("types", new JSONArray().put("Front")).put("comment", "").put("image", img + ".jpg")
                            .put("thumbnails", new JSONObject().put("250", img + "-250.jpg").put("500", img + "-500.jpg")
                                    .put("1200", img + "-1200.jpg").put("small", img + "-250.jpg").put("large", img + "-500.jpg")))));
        }
        return text(404, "No cover art found for " + path);
    }
}
