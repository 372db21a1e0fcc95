/*
 * Stands in for the web services the app calls over https: iTunes search, Deezer search, the
 * Last.fm API, LRCLIB, NetEase, MusicBrainz and the Cover Art Archive, plus the image hosts their
 * answers point at. One com.sun.net.httpserver server on 127.0.0.1 (any free port) answers in the
 * services' JSON shapes from the small catalogue in stubs/web/catalog.json (albums with their
 * tracks, lengths, release ids, genres, lyrics, cover files and the services that know them; the
 * Last.fm apps and users): searches match query words against names, MusicBrainz scores are the
 * share of query words found, LRCLIB's get wants the exact artist, track, album and a length
 * within 2 s. The Last.fm part checks api_key and every api_sig, signs users in with
 * auth.getMobileSession and keeps now playing, scrobbles (batches of up to 50) and loves per
 * session, answering failures as {"error":N,"message":...}. HostRedirect sends the real hosts'
 * URLs here with the host as the first path segment; start() runs the server once per JVM (the
 * port is kept in the System property "stubs.web.port", as Robolectric loads this class again per
 * sandbox) and installs the redirect. State is read back over HTTP (lastfmUser) for the same reason.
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
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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

    /** The hosts HostRedirect sends here: the services and the image hosts named in answers. */
    static final String[] HOSTS = { "itunes.apple.com", "is1-ssl.mzstatic.com", "api.deezer.com",
            "e-cdns-images.dzcdn.net", "ws.audioscrobbler.com", "lastfm.freetls.fastly.net", "lrclib.net",
            "music.163.com", "p1.music.126.net", "musicbrainz.org", "coverartarchive.org", "archive.org" };

    private static File dir;
    private static JSONObject cat;
    /** Last.fm session key to user name, and per user {nowPlaying, scrobbles, loves}. */
    private static final Map<String, String> SESSIONS = new HashMap<>();
    private static final Map<String, JSONObject> USERS = new HashMap<>();

    private WebServices() {}

    /** Starts the server unless this JVM already runs it (dir: System property "stubs.web.dir",
     *  default stubs/web), installs the host redirect and returns the port. */
    public static synchronized int start() {
        String port = System.getProperty("stubs.web.port");
        if (port == null) try {
            dir = new File(System.getProperty("stubs.web.dir", "stubs/web"));
            cat = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalog.json").toPath()), "UTF-8"));
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", WebServices::handle);
            s.start();
            port = String.valueOf(s.getAddress().getPort());
            System.setProperty("stubs.web.port", port);
        } catch (Exception e) { throw new IllegalStateException("web stand-in: " + e, e); }
        HostRedirect.install(Integer.parseInt(port), HOSTS);
        return Integer.parseInt(port);
    }

    /** What the Last.fm stand-in holds for a user: nowPlaying (absent until sent), scrobbles and
     *  loves (arrays of {artist, track, album, ..., timestamp}). */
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

    private static synchronized void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            String path = x.getRequestURI().getPath();
            int i = path.indexOf('/', 1);
            String host = i < 0 ? path.substring(1) : path.substring(1, i);
            Map<String, String> q = form(x.getRequestURI().getRawQuery(), new HashMap<String, String>());
            form(new String(readAll(x.getRequestBody()), "UTF-8"), q);
            r = route(host, i < 0 ? "/" : path.substring(i), q);
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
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
            case "stub": return json(200, user(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8")));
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

    // ---- catalogue and matching -------------------------------------------------------------

    private static List<JSONObject> albums() throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = cat.getJSONArray("albums");
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static List<JSONObject> tracks(JSONObject album) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = album.getJSONArray("tracks");
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static int number(JSONObject album, JSONObject track) throws JSONException { return tracks(album).indexOf(track) + 1; }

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

    private static String norm(String s) { return s == null ? "" : s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", ""); }

    /** Stable ids derived from names: MusicBrainz-style UUIDs and the numeric ids of the others. */
    private static String uuid(String kind, String name) {
        try { return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes("UTF-8")).toString(); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }
    private static long num(String name) { return Long.parseLong(uuid("n", name).substring(0, 8), 16); }

    private static String base(JSONObject album) { String c = album.optString("cover"); return c.substring(0, c.lastIndexOf('.')); }

    private static String plain(String lrc) { return lrc.replaceAll("(?m)^(\\[\\d+:[\\d.:]+\\])+\\s*", ""); }

    // ---- iTunes, Deezer, images -------------------------------------------------------------

    private static JSONObject itunes(Map<String, String> q) throws JSONException {
        boolean songs = "song".equals(q.get("entity"));
        String term = q.get("term");
        JSONArray res = new JSONArray();
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
        for (JSONObject a : albums()) if (on(a, "itunes")) {
            String art = "https://is1-ssl.mzstatic.com/image/thumb/Music/v4/" + base(a) + "/100x100bb.jpg";
            JSONObject r = new JSONObject().put("artistName", a.getString("artist")).put("collectionName", a.getString("title"))
                    .put("collectionId", num(a.getString("mbid"))).put("artworkUrl60", art.replace("100x100", "60x60"))
                    .put("artworkUrl100", art).put("releaseDate", a.getString("date") + "T07:00:00Z")
                    .put("trackCount", tracks(a).size()).put("country", "USA");
            if (!songs && share(term, a.getString("artist"), a.getString("title")) == 1)
                res.put(r.put("wrapperType", "collection").put("collectionType", "Album"));
            else if (songs) for (JSONObject t : tracks(a))
                if (share(term, a.getString("artist"), a.getString("title"), t.getString("title")) == 1)
                    res.put(new JSONObject(r.toString()).put("wrapperType", "track").put("kind", "song")
                            .put("trackName", t.getString("title")).put("trackNumber", number(a, t))
                            .put("trackTimeMillis", t.getLong("ms")));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < res.length() && i < limit; i++) out.put(res.get(i));
        return new JSONObject().put("resultCount", out.length()).put("results", out);
    }

    private static JSONObject deezer(Map<String, String> q) throws JSONException {
        String words = String.valueOf(q.get("q")).replaceAll("\\b[a-z_]+:", " ");   // artist:"x" album:"y" too
        JSONArray data = new JSONArray();
        for (JSONObject a : albums()) if (on(a, "deezer") && share(words, a.getString("artist"), a.getString("title")) == 1) {
            String c = "https://e-cdns-images.dzcdn.net/images/cover/" + base(a) + "/";
            data.put(new JSONObject().put("id", num(a.getString("mbid"))).put("title", a.getString("title"))
                    .put("cover", c + "120x120-000000-80-0-0.jpg")
                    .put("cover_small", c + "56x56-000000-80-0-0.jpg").put("cover_medium", c + "250x250-000000-80-0-0.jpg")
                    .put("cover_big", c + "500x500-000000-80-0-0.jpg").put("cover_xl", c + "1000x1000-000000-80-0-0.jpg")
                    .put("nb_tracks", tracks(a).size()).put("record_type", "album").put("type", "album")
                    .put("artist", new JSONObject().put("id", num(a.getString("artist"))).put("name", a.getString("artist")).put("type", "artist")));
        }
        return new JSONObject().put("data", data).put("total", data.length());
    }

    /** The image hosts: a path naming an album's cover file or its release id gets that file. */
    private static Reply image(String path) throws Exception {
        for (JSONObject a : albums())
            if (path.contains("/" + base(a) + "/") || path.contains("/" + base(a) + ".") || path.contains(a.getString("mbid")))
                return new Reply(200, a.getString("cover").endsWith(".png") ? "image/png" : "image/jpeg",
                        Files.readAllBytes(new File(dir, a.getString("cover")).toPath()));
        return new Reply(404, "text/plain", "Not Found".getBytes("UTF-8"));
    }

    // ---- Last.fm ----------------------------------------------------------------------------

    private static Reply lfError(int code, String message) throws Exception {
        return json(code == 3 || code == 6 ? 400 : 403, new JSONObject().put("error", code).put("message", message).put("links", new JSONArray()));
    }

    private static JSONObject user(String name) throws JSONException {
        if (!USERS.containsKey(name)) USERS.put(name, new JSONObject().put("scrobbles", new JSONArray()).put("loves", new JSONArray()));
        return USERS.get(name);
    }

    private static JSONObject text(String s) throws JSONException { return new JSONObject().put("corrected", "0").put("#text", s == null ? "" : s); }

    /** One track's fields as sent; sfx is "" or "[i]". */
    private static JSONObject track(Map<String, String> q, String sfx) throws JSONException {
        JSONObject t = new JSONObject();
        for (String k : new String[]{ "artist", "track", "album", "albumArtist", "duration", "trackNumber", "timestamp" })
            if (q.containsKey(k + sfx)) t.put(k, q.get(k + sfx));
        return t;
    }

    private static Reply lastfm(Map<String, String> q) throws Exception {
        JSONObject lf = cat.getJSONObject("lastfm");
        String secret = lf.getJSONObject("apps").optString(String.valueOf(q.get("api_key")), null);
        if (secret == null) return lfError(10, "Invalid API key - You must be granted a valid key by last.fm");
        String method = String.valueOf(q.get("method")).toLowerCase();
        if (method.equals("album.getinfo")) {
            for (JSONObject a : albums())
                if (on(a, "lastfm") && norm(a.getString("artist")).equals(norm(q.get("artist"))) && norm(a.getString("title")).equals(norm(q.get("album")))) {
                    JSONArray img = new JSONArray();
                    String[][] sizes = { {"small", "34s"}, {"medium", "64s"}, {"large", "174s"}, {"extralarge", "300x300"}, {"mega", "300x300"} };
                    for (String[] s : sizes) img.put(new JSONObject().put("size", s[0])
                            .put("#text", "https://lastfm.freetls.fastly.net/i/u/" + s[1] + "/" + a.getString("cover")));
                    return json(200, new JSONObject().put("album", new JSONObject().put("name", a.getString("title"))
                            .put("artist", a.getString("artist")).put("mbid", a.getString("mbid")).put("image", img)
                            .put("url", "https://www.last.fm/music/" + URLEncoder.encode(a.getString("artist"), "UTF-8") + "/" + URLEncoder.encode(a.getString("title"), "UTF-8"))));
                }
            return lfError(6, "Album not found");
        }
        // Every other method here is signed: md5 of the sorted name+value pairs (format, callback
        // and api_sig left out) followed by the secret.
        TreeMap<String, String> signed = new TreeMap<>(q);
        signed.keySet().removeAll(Arrays.asList("format", "callback", "api_sig"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) sb.append(e.getKey()).append(e.getValue());
        if (!md5(sb.append(secret).toString()).equals(q.get("api_sig"))) return lfError(13, "Invalid method signature supplied");
        if (method.equals("auth.getmobilesession")) {
            JSONObject users = lf.getJSONObject("users");
            for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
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
        JSONObject st = user(name);
        String missing = "Invalid parameters - Your request is missing a required parameter";
        switch (method) {
            case "track.updatenowplaying": {
                JSONObject t = track(q, "");
                if (!t.has("artist") || !t.has("track")) return lfError(6, missing);
                st.put("nowPlaying", t);
                return json(200, new JSONObject().put("nowplaying", new JSONObject().put("artist", text(t.getString("artist")))
                        .put("track", text(t.getString("track"))).put("album", text(t.optString("album")))
                        .put("ignoredMessage", new JSONObject().put("code", "0").put("#text", ""))));
            }
            case "track.scrobble": {
                List<JSONObject> batch = new ArrayList<>();
                if (q.containsKey("artist")) batch.add(track(q, ""));
                else for (int i = 0; q.containsKey("artist[" + i + "]"); i++) batch.add(track(q, "[" + i + "]"));
                if (batch.isEmpty() || batch.size() > 50) return lfError(6, missing);
                for (JSONObject t : batch) if (!t.has("track") || !t.has("timestamp")) return lfError(6, missing);
                JSONArray res = new JSONArray();
                for (JSONObject t : batch) {
                    st.getJSONArray("scrobbles").put(t);
                    res.put(new JSONObject().put("artist", text(t.getString("artist"))).put("track", text(t.getString("track")))
                            .put("album", text(t.optString("album"))).put("timestamp", t.getString("timestamp"))
                            .put("ignoredMessage", new JSONObject().put("code", "0").put("#text", "")));
                }
                return json(200, new JSONObject().put("scrobbles", new JSONObject()
                        .put("scrobble", res.length() == 1 ? res.get(0) : res)
                        .put("@attr", new JSONObject().put("accepted", res.length()).put("ignored", 0))));
            }
            case "track.love":
            case "track.unlove": {
                JSONObject t = track(q, "");
                if (!t.has("artist") || !t.has("track")) return lfError(6, missing);
                JSONArray loves = st.getJSONArray("loves"), kept = new JSONArray();
                for (int i = 0; i < loves.length(); i++)
                    if (!(norm(loves.getJSONObject(i).getString("artist")).equals(norm(t.getString("artist")))
                            && norm(loves.getJSONObject(i).getString("track")).equals(norm(t.getString("track"))))) kept.put(loves.get(i));
                if (method.equals("track.love")) kept.put(t);
                st.put("loves", kept);
                return json(200, new JSONObject());
            }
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
        boolean inst = t.optBoolean("instrumental"), synced = on(t, "lrclib");
        String lrc = t.optString("lrc");
        return new JSONObject().put("id", num(a.getString("artist") + "|" + t.getString("title"))).put("name", t.getString("title"))
                .put("trackName", t.getString("title")).put("artistName", a.getString("artist")).put("albumName", a.getString("title"))
                .put("duration", t.getLong("ms") / 1000.0).put("instrumental", inst)
                .put("plainLyrics", inst ? JSONObject.NULL : plain(lrc)).put("syncedLyrics", inst || !synced ? JSONObject.NULL : lrc);
    }

    private static Reply lrclib(String path, Map<String, String> q) throws Exception {
        JSONArray hits = new JSONArray();
        for (JSONObject a : albums()) for (JSONObject t : tracks(a)) {
            if (!on(t, "lrclib") && !on(t, "lrclib-plain")) continue;
            if (path.equals("/api/get") && norm(a.getString("artist")).equals(norm(q.get("artist_name")))
                    && norm(t.getString("title")).equals(norm(q.get("track_name")))
                    && (!q.containsKey("album_name") || norm(a.getString("title")).equals(norm(q.get("album_name"))))
                    && (!q.containsKey("duration") || Math.abs(Double.parseDouble(q.get("duration")) - t.getLong("ms") / 1000.0) <= 2))
                return json(200, lrcRecord(a, t));
            if (path.equals("/api/search") && share(q.get("q"), t.getString("title"), a.getString("artist"), a.getString("title")) == 1
                    && share(q.get("track_name"), t.getString("title")) == 1 && share(q.get("artist_name"), a.getString("artist")) == 1
                    && share(q.get("album_name"), a.getString("title")) == 1)
                hits.put(lrcRecord(a, t));
        }
        if (path.equals("/api/search")) return json(200, hits);
        return json(404, new JSONObject().put("code", 404).put("name", "TrackNotFound").put("message", "Failed to find specified track"));
    }

    private static Reply netease(String path, Map<String, String> q) throws Exception {
        if (path.equals("/api/cloudsearch/pc")) {
            List<JSONObject> songs = new ArrayList<>();
            for (JSONObject a : albums()) for (JSONObject t : tracks(a)) {
                double s = share(q.get("s"), t.getString("title"), a.getString("artist"), a.getString("title"));
                if (on(t, "netease") && s >= 0.5) songs.add(new JSONObject().put("name", t.getString("title"))
                        .put("id", num(a.getString("artist") + "|" + t.getString("title"))).put("dt", t.getLong("ms")).put("match", s)
                        .put("ar", new JSONArray().put(new JSONObject().put("id", num(a.getString("artist"))).put("name", a.getString("artist"))))
                        .put("al", new JSONObject().put("id", num(a.getString("mbid"))).put("name", a.getString("title"))
                                .put("picUrl", "https://p1.music.126.net/" + base(a) + "/" + num(a.getString("mbid")) + ".jpg")));
            }
            sortBy(songs, "match");
            JSONArray out = new JSONArray();
            int from = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0, limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 30;
            for (int i = from; i < songs.size() && i < from + limit; i++) { songs.get(i).remove("match"); out.put(songs.get(i)); }
            return json(200, new JSONObject().put("result", new JSONObject().put("songs", out).put("songCount", songs.size())).put("code", 200));
        }
        if (path.equals("/api/song/lyric")) {
            for (JSONObject a : albums()) for (JSONObject t : tracks(a))
                if (on(t, "netease") && String.valueOf(num(a.getString("artist") + "|" + t.getString("title"))).equals(q.get("id"))
                        && t.has("lrc"))
                    return json(200, new JSONObject().put("lrc", new JSONObject().put("version", 1).put("lyric",
                            "[00:00.00] 作词 : " + a.getString("artist") + "\n[00:00.50] 作曲 : " + a.getString("artist") + "\n" + t.getString("lrc")))
                            .put("tlyric", new JSONObject().put("version", 0).put("lyric", "")).put("code", 200));
            return json(200, new JSONObject().put("nolyric", true).put("code", 200));
        }
        return json(404, new JSONObject().put("code", 404).put("msg", "not found"));
    }

    /** Highest value of field first; equal values keep catalogue order. */
    private static void sortBy(List<JSONObject> l, final String field) {
        Collections.sort(l, (x, y) -> Double.compare(y.optDouble(field), x.optDouble(field)));
    }

    // ---- MusicBrainz and the Cover Art Archive ----------------------------------------------

    /** A Lucene term: optional field, then a quoted phrase, a [a TO b] range, a (group) or a word. */
    private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?(\"(?:\\\\.|[^\"\\\\])*\"|\\[[^\\]]*\\]|\\([^)]*\\)|(?:\\\\.|[^\\s()])+)");

    /** Share (0-100) of the query's words found in the fields they name; t null scores a release. */
    private static int mbScore(String query, JSONObject a, JSONObject t) throws JSONException {
        int all = 0, hit = 0;
        Matcher m = TERM.matcher(query == null ? "" : query);
        while (m.find()) {
            String f = m.group(1) == null ? "" : m.group(1).toLowerCase(), v = m.group(2);
            if (f.isEmpty() && v.matches("AND|OR|NOT|&&|\\|\\|")) continue;
            String text;
            if (f.equals("dur") || f.equals("qdur")) {
                List<String> n = words(v);
                long ms = t == null ? 0 : t.getLong("ms") / (f.equals("qdur") ? 2000 : 1);
                all++;
                if (n.size() >= 2 && ms >= Long.parseLong(n.get(0)) && ms <= Long.parseLong(n.get(n.size() - 1))) hit++;
                continue;
            }
            switch (f) {
                case "recording": case "title": text = t == null ? null : t.getString("title"); break;
                case "release": case "releasegroup": text = a.getString("title"); break;
                case "artist": case "artistname": case "creditname": text = a.getString("artist"); break;
                case "date": text = a.getString("date"); break;
                case "": text = a.getString("artist") + " " + a.getString("title") + (t == null ? "" : " " + t.getString("title")); break;
                default: continue;   // fields this catalogue does not hold
            }
            List<String> have = words(text);
            for (String w : words(v)) { all++; if (have.contains(w)) hit++; }
        }
        return all == 0 ? 0 : Math.round(100f * hit / all);
    }

    private static JSONArray credit(JSONObject a) throws JSONException {
        String n = a.getString("artist");
        return new JSONArray().put(new JSONObject().put("name", n).put("joinphrase", "")
                .put("artist", new JSONObject().put("id", uuid("artist", n)).put("name", n).put("sort-name", n)));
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
        if (withGenres) group.put("genres", genres(a.optJSONArray("groupGenres")));
        JSONObject r = new JSONObject().put("id", a.getString("mbid")).put("title", a.getString("title")).put("status", "Official")
                .put("date", a.getString("date")).put("country", a.getString("country")).put("artist-credit", credit(a))
                .put("release-group", group).put("track-count", tracks(a).size())
                .put("media", new JSONArray().put(new JSONObject().put("position", 1).put("format", "Digital Media").put("track-count", tracks(a).size())));
        return withGenres ? r.put("genres", genres(a.optJSONArray("genres"))) : r;
    }

    private static Reply musicbrainz(String path, Map<String, String> q) throws Exception {
        String[] p = path.split("/");              // "", "ws", "2", entity[, id]
        String entity = p.length > 3 ? p[3] : "";
        boolean genres = String.valueOf(q.get("inc")).contains("genres");
        if (p.length > 4) {
            for (JSONObject a : albums()) {
                if (entity.equals("release") && a.getString("mbid").equals(p[4])) {
                    JSONObject r = release(a, genres);
                    if (!String.valueOf(q.get("inc")).contains("release-groups")) r.remove("release-group");
                    return json(200, r);
                }
                if (entity.equals("release-group") && a.getString("group").equals(p[4]))
                    return json(200, release(a, genres).getJSONObject("release-group"));
            }
            return json(404, new JSONObject().put("error", "Not Found").put("help", "For usage, please see: https://musicbrainz.org/development/mmd"));
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject a : albums()) {
            if (entity.equals("release")) {
                int s = mbScore(q.get("query"), a, null);
                if (s > 0) hits.add(release(a, false).put("score", s));
            } else if (entity.equals("recording")) for (JSONObject t : tracks(a)) {
                int s = mbScore(q.get("query"), a, t), n = number(a, t);
                JSONObject r = release(a, false);
                r.getJSONArray("media").getJSONObject(0).put("track-offset", n - 1).put("track", new JSONArray().put(new JSONObject()
                        .put("id", uuid("track", a.getString("mbid") + n)).put("number", String.valueOf(n))
                        .put("title", t.getString("title")).put("length", t.getLong("ms"))));
                if (s > 0) hits.add(new JSONObject().put("id", uuid("recording", a.getString("artist") + "|" + t.getString("title")))
                        .put("score", s).put("title", t.getString("title")).put("length", t.getLong("ms")).put("artist-credit", credit(a))
                        .put("first-release-date", a.getString("date")).put("releases", new JSONArray().put(r)));
            }
        }
        sortBy(hits, "score");
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 25;
        JSONArray out = new JSONArray();
        for (int i = 0; i < hits.size() && i < limit; i++) out.put(hits.get(i));
        return json(200, new JSONObject().put("count", hits.size()).put("offset", 0).put(entity + "s", out));
    }

    /** Image lists for /release/<mbid> (or /release-group/<id>); image URLs redirect to archive.org as the real one does. */
    private static Reply caa(String path) throws Exception {
        String[] p = path.split("/");              // "", "release", id[, file]
        for (JSONObject a : albums()) {
            String id = a.getString("mbid");
            if (p.length < 3 || !on(a, "caa") || !(p[2].equals(id) || p[2].equals(a.getString("group")))) continue;
            String img = "http://coverartarchive.org/release/" + id + "/" + num(id);
            if (p.length > 3) {
                Reply r = new Reply(307, "text/plain", new byte[0]);
                r.location = "https://archive.org/download/mbid-" + id + "/mbid-" + id + "-" + p[3];
                return r;
            }
            return json(200, new JSONObject().put("release", "https://musicbrainz.org/release/" + id).put("images", new JSONArray()
                    .put(new JSONObject().put("id", num(id)).put("front", true).put("back", false).put("approved", true)
                            .put("types", new JSONArray().put("Front")).put("comment", "").put("image", img + ".jpg")
                            .put("thumbnails", new JSONObject().put("250", img + "-250.jpg").put("500", img + "-500.jpg")
                                    .put("1200", img + "-1200.jpg").put("small", img + "-250.jpg").put("large", img + "-500.jpg")))));
        }
        return new Reply(404, "text/plain", ("No cover art found for " + path).getBytes("UTF-8"));
    }
}
