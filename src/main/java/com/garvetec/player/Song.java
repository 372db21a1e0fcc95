/*
 * Holds one track's metadata, built either from a MediaStore id or from JSON, and offers display
 * helpers and an identity key. toJson and fromJson round-trip only id, uri, path, title, artist,
 * album, album artist, album id, duration, track and year; dateAdded, mime and folder return to
 * their defaults.
 */
package com.garvetec.player;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/** A playable track. Either a local MediaStore audio or a network stream URL. */
public final class Song {
    public long id = -1;
    public String uri = "";
    public String path = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String albumArtist = "";
    public long albumId = -1;
    public long duration;
    public int track;
    public int year;
    public long dateAdded;
    public String mime = "";
    public String folder = "";

    public static Song fromStore(long id) {
        Song s = new Song();
        s.id = id;
        // Builds a content URI under the external audio collection, leaving the other fields at
        // their defaults.
        s.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
        return s;
    }

    public Uri toUri() {
        return Uri.parse(uri);
    }

    public boolean isStream() {
        // The prefix check is case-sensitive, so only lowercase http or https schemes count as
        // streams.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public String displayTitle() {
        if (title != null && title.length() > 0) return title;
        if (path != null && path.length() > 0) {
            // Uses the file name without its extension, e.g. "/music/x/Song.mp3" gives "Song"; dot
            // > 0 keeps names like ".mp3" whole.
            String last = path.substring(path.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            return dot > 0 ? last.substring(0, dot) : last;
        }
        return uri;
    }

    public String displayArtist() {
        if (artist != null && artist.length() > 0 && !"<unknown>".equals(artist)) return artist;
        // Falls back to albumArtist even when it is empty.
        if (albumArtist != null) return albumArtist;
        return "";
    }

    /** Stable identity: the MediaStore id when known, otherwise the URI. */
    public String key() {
        return id >= 0 ? "id:" + id : uri;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("uri", uri);
            o.put("path", path);
            o.put("title", title);
            o.put("artist", artist);
            o.put("album", album);
            o.put("aa", albumArtist);
            o.put("aid", albumId);
            o.put("dur", duration);
            o.put("tr", track);
            o.put("yr", year);
        } catch (JSONException ignored) {
        }
        return o;
    }

    public static Song fromJson(JSONObject o) {
        Song s = new Song();
        s.id = o.optLong("id", -1);
        // optString yields an empty string for missing keys, and missing ids default to -1 so
        // key() falls back to the URI.
        s.uri = o.optString("uri");
        s.path = o.optString("path");
        s.title = o.optString("title");
        s.artist = o.optString("artist");
        s.album = o.optString("album");
        s.albumArtist = o.optString("aa");
        s.albumId = o.optLong("aid", -1);
        s.duration = o.optLong("dur");
        s.track = o.optInt("tr");
        s.year = o.optInt("yr");
        return s;
    }
}
