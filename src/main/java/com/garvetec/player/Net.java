/*
 * Small blocking HTTP helpers over HttpURLConnection for the online sources (covers, lyrics,
 * Last.fm, MusicBrainz). Every call runs on the calling thread, so callers use App.IO. get and post
 * hand back the body as UTF-8 text, also for a 4xx or 5xx answer whose body carries the service's
 * error; a failed connection throws IOException.
 */
package com.garvetec.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class Net {

    private static final int TIMEOUT_MS = 15000;

    private Net() {}

    public static String get(String url, Map<String, String> headers) throws IOException {
        return new String(body(open(url, headers)), "UTF-8");
    }

    /** Posts form as application/x-www-form-urlencoded. */
    public static String post(String url, String form) throws IOException {
        HttpURLConnection c = open(url, null);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = c.getOutputStream();
        try { os.write(form.getBytes("UTF-8")); } finally { os.close(); }
        return new String(body(c), "UTF-8");
    }

    /**
     * Image downloads: redirects are followed, also from one protocol to the other, which
     * HttpURLConnection itself refuses; an error status throws.
     */
    public static byte[] getBytes(String url, Map<String, String> headers) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = open(url, headers);
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            if (code >= 400) { c.disconnect(); throw new IOException("HTTP " + code + " for " + url); }
            return readAll(c.getInputStream());
        }
        throw new IOException("Too many redirects for " + url);
    }

    public static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** key=value pairs joined with '&', both sides encoded, in the map's order. */
    public static String query(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty("User-Agent", "Mulberry/1.0");
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet())
            c.setRequestProperty(h.getKey(), h.getValue());
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        return in == null ? new byte[0] : readAll(in);
    }
}
