/*
 * Resolves album art for a song into a downsampled bitmap by trying a fixed chain of sources in
 * order: the per-track override file, previously fetched online art, MediaStore, embedded tags,
 * image files in the track's folder, and finally an online search. loadThumb and load first check
 * the shared in-memory cache and the set of known misses. They then run loadBlocking on a
 * background executor and post the result to the UI thread through Cb. Cache keys pair the album
 * id (or the song key) with a coarse size bucket, so any change to a track's art must go through
 * forget to clear all three buckets.
 */
package com.garvetec.player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unified, memory-bounded cover loading, shared by every caller that needs art, without ever
 *  decoding a full-resolution image into memory. Override art ({@link #setOverride}) wins everywhere. */
public final class Covers {
	/** 1/8 of the heap (1/16 on low-RAM devices) holds decoded bitmaps. */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024) /
					((App.I != null && App.I.lowRam) ? 16 : 8)) {
		// Sizes are counted in kilobytes to match the capacity, which is the max heap in KB
		// divided by 8 or 16. For example, a 256 MB heap gives 262144 / 8 = 32768 KB of bitmaps.
		@Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount() / 1024; }
	};
	/** Keys already known to have no art anywhere, so they are not scanned again. */
	private static final java.util.Set<String> MISSING =
			Collections.synchronizedSet(new java.util.HashSet<String>());

	/**
	 * Polled before a queued decode starts and again on the UI thread before delivery, so a
	 * rebound view can cancel a stale request.
	 */
	public interface Wanted { boolean still(); }

	/** Dedicated 2-thread pool fed LIFO (newest work first), so after a fast scroll the views
	 *  on screen now are decoded first; idle workers time out after 30 seconds. */
	private static final java.util.concurrent.ThreadPoolExecutor THUMBS =
			new java.util.concurrent.ThreadPoolExecutor(2, 2, 30, java.util.concurrent.TimeUnit.SECONDS,
					new java.util.concurrent.LinkedBlockingDeque<Runnable>() {
						// ThreadPoolExecutor queues a task through offer once both core threads
						// are busy; putting it at the head makes the workers take the most recent
						// request first.
						@Override public boolean offer(Runnable r) { return offerFirst(r); } // LIFO
					}, new java.util.concurrent.ThreadFactory() {
						@Override public Thread newThread(final Runnable r) {
							Thread t = new Thread(new Runnable() { @Override public void run() {
								// Priority is set inside the new thread's own run, because
								// setThreadPriority applies to the calling thread.
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								r.run();
							}}, "mulberry-thumbs");
							// Daemon status keeps idle workers from holding the JVM open.
							t.setDaemon(true);
							return t;
						}
					});

	/** Thumbnail request for the list adapter: a cache hit resolves synchronously; a known miss
	 *  resolves to null; otherwise a decode is queued, and its result is forwarded to the UI only
	 *  if {@code wanted} still holds. */
	public static void loadThumb(final Song s, final int px, final Wanted wanted, final Cb cb) {
		// The raw px only feeds bucket, so requests at 100 and 150 share the key "...@160".
		final String k = key(s, px);
		Bitmap hit = CACHE.get(k);
		if (hit != null) { cb.done(hit); return; }
		// Known misses return at once without queueing; only forget removes them, so art added
		// later stays unseen until then.
		if (MISSING.contains(k)) { cb.done(null); return; }
		THUMBS.execute(new Runnable() { @Override public void run() {
			if (!wanted.still()) return;               // scrolled past while queued: skip the decode
			// The cache is checked again because another request for the same key, such as another
			// track of the same album, may have filled it during the wait.
			Bitmap b = CACHE.get(k);
			if (b == null) {
				// Decodes at the bucket size rather than px, so one bitmap serves every request in
				// that bucket; online is false, so scrolling never triggers network lookups. Any
				// Throwable, including running out of memory, counts as a miss.
				try { b = loadBlocking(s, bucket(px), false); } catch (Throwable ignored) { b = null; }
				if (b != null) CACHE.put(k, b); else MISSING.add(k);
			}
			final Bitmap out = b;
			// The second still() check drops the result if the view was rebound while the decode
			// ran.
			App.ui(new Runnable() { @Override public void run() { if (wanted.still()) cb.done(out); } });
		}});
	}

	/**
	 * Returns only an already decoded bitmap and never starts a load.
	 */
	public static Bitmap cached(Song s, int px) { return s == null ? null : CACHE.get(key(s, px)); }
	/** Album-keyed so tracks of one album share a single decoded bitmap. */
	private static String key(Song s, int px) {
		// For example, albumId 42 at px 300 gives "a42@400"; a song with a negative albumId uses
		// its own key instead.
		return (s.albumId >= 0 ? "a" + s.albumId : s.key()) + "@" + bucket(px);
	}
	/** Coarse size buckets so nearby requested sizes collide to one entry. */
	private static int bucket(int px) { return px <= 160 ? 160 : (px <= 400 ? 400 : 800); }

	/**
	 * Works like loadThumb but runs on App.IO and has no cancellation check. With online true it
	 * skips the known-miss shortcut so a network lookup can still be tried; a failed lookup
	 * re-adds the key.
	 */
	public static void load(final Song s, final int px, final boolean online, final Cb cb) {
		if (s == null) { cb.done(null); return; }
		final String k = key(s, px);
		Bitmap hit = CACHE.get(k);
		if (hit != null) { cb.done(hit); return; }
		if (MISSING.contains(k) && !online) { cb.done(null); return; }
		App.IO.execute(new Runnable() { @Override public void run() {
			Bitmap b = null;
			try { b = loadBlocking(s, bucket(px), online); } catch (Throwable ignored) { b = null; }
			if (b != null) CACHE.put(k, b); else MISSING.add(k);
			final Bitmap out = b;
			App.ui(new Runnable() { @Override public void run() { cb.done(out); } });
		}});
	}

	/** Synchronous resolution. NEVER call on the UI thread. */
	public static Bitmap loadBlocking(Song s, int px, boolean online) {
		// Each step runs only while b is still null, so the first source that yields a bitmap ends
		// the search.
		Bitmap b = null;
		ContentResolver cr = App.I.getContentResolver();
		/* 1. explicit per-track override */
		File ov = overrideFile(s);
		// The override is checked first, which is why it beats every other source.
		if (ov.exists()) b = decodeFile(ov, px);
		/* 2. previously fetched online art for this album */
		File online_file = onlineFile(s);
		if (b == null && online_file.exists()) b = decodeFile(online_file, px);
		/* 3. MediaStore's own art: thumbnails decoded at the requested size on API Q+, the
		 *    album art URI on older releases. */
		if (b == null && s.id >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Failures such as a missing thumbnail are swallowed, so the album URI and the later
			// steps still get a chance.
			try { b = cr.loadThumbnail(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.id),
						new android.util.Size(px, px), null); } catch (Exception ignored) { }
			if (b == null && s.albumId >= 0)
				try { b = cr.loadThumbnail(ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, s.albumId),
							new android.util.Size(px, px), null); } catch (Exception ignored) { }
		}
		if (b == null && s.albumId >= 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// The album art stream is read fully and passed through decodeStream, so the decode
			// stays bounded by px.
			try { InputStream in = cr.openInputStream(Library.albumArtUri(s.albumId));
					if (in != null) b = decodeStream(Net.readAll(in), px);
			} catch (Exception ignored) { }
		}
		/* 4. embedded tags */
		if (b == null && !s.isStream()) {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				// Streams are skipped by the guard above; the retriever is released in finally
				// even when setDataSource throws.
				mmr.setDataSource(App.I, s.toUri());
				byte[] pic = mmr.getEmbeddedPicture();
				if (pic != null) b = decodeStream(pic, px);
			} catch (Exception ignored) { } finally { try { mmr.release(); } catch (Exception ignored) { } }
		}
		/* 5. folder art files */
		if (b == null && s.path.length() > 0) {
			File dir = new File(s.path).getParentFile();
			// Names are tried in this order in the track's parent folder. Unreadable or
			// undecodable files are skipped, and the first that decodes wins.
			if (dir != null) for (String n : new String[]{ "cover.jpg", "folder.jpg", "front.jpg", "cover.png", "folder.png", "AlbumArt.jpg" }) {
				File f = new File(dir, n);
				if (f.canRead()) { b = decodeFile(f, px); if (b != null) break; }
			}
		}
		/* 6. online fetch — best effort, controlled by the 'online_covers' pref. Only
		 *    reachable when every local source missed. */
		if (b == null && online && App.I.prefs.getBool("online_covers", true)) {
			byte[] art = fetchOnline(s);
			// Payloads of 1000 bytes or fewer are dropped. Larger ones are saved to online_file so
			// step 2 finds them next time without any network access.
			if (art != null && art.length > 1000) {
				try (FileOutputStream fos = new FileOutputStream(online_file)) { fos.write(art); } catch (Exception ignored) { }
				b = decodeStream(art, px);
			}
		}
		return b;
	}

	// ---- override art files ----------------------------------------------------------------

	static File overrideFile(Song s) {
		File dir = new File(App.I.getFilesDir(), "art");
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		// The name hashes both the song key and the path, so the same key at a different path gets
		// a separate file; the directory is created on every call.
		return new File(dir, Integer.toHexString(s.key().hashCode()) + "_" + Integer.toHexString(s.path.hashCode()) + ".img");
	}

	/** Set (or clear, null) the per-track override; clearing also drops fetched online art. */
	public static void setOverride(Song s, byte[] imageBytesOrNull) {
		try {
			File f = overrideFile(s);
			if (imageBytesOrNull == null) { //noinspection ResultOfMethodCallIgnored
				// The online file is keyed by artist and album, so clearing one track's override
				// also drops fetched art for every track sharing that album name.
				f.delete(); onlineFile(s).delete(); }
			else try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(imageBytesOrNull); }
		} catch (Exception ignored) { }
		// forget runs even if the write threw, so stale decodes and misses are always dropped.
		forget(s);
	}

	/** Drop every cached decode of this track's art across the size buckets. */
	public static void forget(Song s) {
		// Passes one px per bucket so each resolves to a distinct key.
		for (int px : new int[]{ 160, 400, 800 }) { String k = key(s, px); CACHE.remove(k); synchronized (MISSING) { MISSING.remove(k); } }
	}

    // ---- online fetch ----------------------------------------------------------------------

	private static File onlineFile(Song s) {
		File dir = new File(App.I.getCacheDir(), "covers");
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		// Album artist falls back to artist, and album to title. The lower-cased string is hashed
		// into a name such as hex(hash("artist|album")) + ".jpg" under the cache directory.
		String k = (s.albumArtist.length() > 0 ? s.albumArtist : s.artist) + "|" + (s.album.length() > 0 ? s.album : s.title);
		return new File(dir, Integer.toHexString(k.toLowerCase().hashCode()) + ".jpg");
	}

	// ---- decode helpers (bounded; never full-size) -----------------------------------------

	static Bitmap decodeFile(File f, int px) {
		// The whole file is read into memory before the bounded decode; any exception yields null.
		try { return decodeStream(Net.readAll(new java.io.FileInputStream(f)), px); }
		catch (Exception e) { return null; }
	}

	static Bitmap decodeStream(byte[] data, int px) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		int sample = 1;
		while (o.outWidth / (sample * 2) >= px && o.outHeight / (sample * 2) >= px) sample *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sample;
		o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
	}

	// ---- online lookups (iTunes → Deezer → Last.fm, artist-matched) ------------------------

	private static String norm(String s) { return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]", ""); }

	/**
	 * Each search service is asked only if the earlier ones produced no URL, and only the chosen
	 * URL is downloaded. Returns null at once when both artist and album are empty.
	 */
	static byte[] fetchOnline(Song s) {
		String artist = s.albumArtist.length() > 0 ? s.albumArtist : s.displayArtist();
		String album = s.album;
		if (artist.length() == 0 && album.length() == 0) return null;
		String artUrl = null;
		// iTunes Search API.
		try {
			// With an album it searches albums, otherwise songs by artist plus title, asking for
			// up to six results.
			JSONObject j = new JSONObject(Net.get("https://itunes.apple.com/search?entity=" +
				(album.length() > 0 ? "album" : "song") + "&limit=6&term=" +
				Net.enc(artist + " " + (album.length() > 0 ? album : s.title)), null));
			JSONArray a = j.optJSONArray("results");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject r = a.getJSONObject(i);
				// A result is accepted when either normalised name contains the other, or when the
				// artist normalises to empty. norm lowercases and drops everything outside a-z0-9,
				// so "AC/DC" matches "acdc".
				if (norm(artist).length() > 0 && !norm(r.optString("artistName")).contains(norm(artist)) &&
					!norm(artist).contains(norm(r.optString("artistName")))) continue;
				// A match without artwork is passed over, so the later services are still asked.
				if (r.optString("artworkUrl100").length() == 0) continue;
				// Rewrites the 100-pixel artwork URL to request the 800x800 size.
				artUrl = r.optString("artworkUrl100").replace("100x100bb", "800x800bb");
				break;
			}
		} catch (Exception ignored) { }
		// Deezer (no key): high-res album covers.
		if (artUrl == null) {
			try {
				JSONObject j = new JSONObject(Net.get("https://api.deezer.com/search/album?q=" + Net.enc(artist + " " + album), null));
				JSONArray a = j.optJSONArray("data");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject r = a.getJSONObject(i);
					// The check runs one way only: the result's artist must contain the query
					// artist. A missing artist object compares as an empty string.
					if (norm(r.optJSONObject("artist") != null ? r.optJSONObject("artist").optString("name") : "").contains(norm(artist))) {
						artUrl = r.optString("cover_xl");
						break;
					}
				}
			} catch (Exception ignored) { }
		}
		// Last.fm album info API; best-effort only.
		if (artUrl == null && album.length() > 0) {
			try {
				java.util.HashMap<String, String> p = new java.util.HashMap<String, String>();
				p.put("method", "album.getinfo");
				p.put("api_key", "YOUR_LASTFM_API_KEY");
				p.put("artist", artist);
				p.put("album", album);
				p.put("format", "json");
				p.put("autocorrect", "1");
				JSONObject j = new JSONObject(Net.get("https://ws.audioscrobbler.com/2.0/?" + Net.query(p), null));
				JSONArray imgs = j.optJSONObject("album") != null ? j.getJSONObject("album").optJSONArray("image") : null;
				if (imgs != null && imgs.length() > 0) {
					// Takes the last image entry and removes a "/WxH/" path segment from its URL.
					String u = imgs.getJSONObject(imgs.length() - 1).optString("#text");
					if (u.length() > 0) artUrl = u.replaceAll("/\\d+x\\d+/", "/");
				}
			} catch (Exception ignored) { }
		}
		// An empty string also counts as no URL, since optString returns "" for a missing field.
		if (artUrl == null || artUrl.length() == 0) return null;
		try { return Net.getBytes(artUrl, null); } catch (Exception e) { return null; }
	}

    // ---- small shared helpers --------------------------------------------------------------

	public static Uri contentUri(Song s) { return s.toUri(); }

	public interface Cb { void done(Bitmap b); }

}
