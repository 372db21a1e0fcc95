/*
 * Builds the home-screen widget views and keeps them animated. updateAll does a full rebuild of
 * every placed widget (large, medium, compact, lyrics and shape), choosing variants from each
 * host's reported size, then calls startAnim. startAnim runs a single self-reposting main-thread
 * runnable that only partially updates the moving parts: the shape frame, the progress text and
 * wave, and the lyric lines. The builders share static bitmaps (a cover cache keyed by size and
 * ring, one wave bitmap, one shape bitmap) plus the wave phase and frame timestamps. Every builder
 * accepts a null service and shows placeholder text instead.
 */
package com.garvetec.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;

/** Home-screen widgets. Layouts are mostly static — the motion lives in a few
 *  cheap bitmaps produced by the same draw code the app uses (Shapes.Animator
 *  shape, wavy progress, cookie cover), all partially updated by a single
 *  main-thread tick that stops when the screen is off or nothing needs to
 *  animate. The medium widget switches between compact / medium / tall layouts
 *  depending on its host size. Clicking a card opens the app. */
public final class Widgets {
    /**
     * Static helpers only; there is no instance state.
     */
    private Widgets() {}

    // ── ids / sizes ─────────────────────────────────────────────────────────
    static int[] ids(Context c, Class<?> cls) {
        // Any failure yields an empty array, so the callers' loops and length checks simply skip
        // that widget kind.
        try { return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, cls)); }
        catch (Exception e) { return new int[0]; }
    }
    /**
     * Width comes from the host's minimum width and height from its maximum height; a missing or
     * zero option falls back to the default, e.g. no options for a large widget gives {280, 300}.
     */
    static int[] size(AppWidgetManager am, int id, int defW, int defH) {
        try {
            Bundle o = am.getAppWidgetOptions(id);
            int w = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            return new int[]{ w > 0 ? w : defW, h > 0 ? h : defH };
        } catch (Exception e) { return new int[]{ defW, defH }; }
    }

    // ── refresh (change-driven / service ticks; animation lives in startAnim) ─
    public static void updateAll(Context ctx) {
        // One catch around the whole refresh, so a failure in one builder drops the rest of this
        // refresh instead of throwing to the caller.
        try {
            AppWidgetManager am = AppWidgetManager.getInstance(ctx);
            // INSTANCE is null when the service is not running; every builder below handles a null
            // s.
            MusicService s = MusicService.INSTANCE;
            for (int id : ids(ctx, WidgetLarge.class)) {
                int[] wh = size(am, id, 280, 300);
                am.updateAppWidget(id, large(ctx, s, wh[0], wh[1]));
            }
            for (int id : ids(ctx, WidgetMedium.class)) {
                int[] wh = size(am, id, 280, 190);
                am.updateAppWidget(id, medium(ctx, s, wh[0], wh[1]));
            }
            // The compact layout does not depend on size, so one RemoteViews goes to all compact
            // ids in a single call.
            int[] compactIds = ids(ctx, WidgetCompact.class);
            if (compactIds.length > 0) { am.updateAppWidget(compactIds, compact(ctx, s)); }
            for (int id : ids(ctx, WidgetLyrics.class)) {
                int[] wh = size(am, id, 280, 180);
                am.updateAppWidget(id, lyricsOnly(ctx, s, wh[1]));
            }
            int[] shapeIds = ids(ctx, WidgetShape.class);
            if (shapeIds.length > 0) {
                RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_shape);
                rv.setImageViewBitmap(R.id.w_shape, shapeFrame(ctx));
                rv.setOnClickPendingIntent(R.id.w_root, openApp(ctx));
                am.updateAppWidget(shapeIds, rv);
                // Seeds the animator's playing flag here; the tick overwrites it on every run.
                SHAPE.playing = s != null && s.isPlaying();
            }
            // Returns at once if a loop is already running, so calling it on every refresh does
            // not stack loops.
            startAnim(ctx);
        } catch (Exception ignored) {}
    }
    /**
     * Service-side entry point; it only makes sure the animation loop is running.
     */
    static void tick(MusicService s) { startAnim(s); }

    // ── pending intents (per-action request codes so they never collapse) ───
    static PendingIntent action(Context c, String act, int req) {
        // The request code is offset by 100 so each action keeps its own PendingIntent and none of
        // them matches openApp's code 99; with FLAG_UPDATE_CURRENT, equal codes would share one
        // intent.
        Intent i = new Intent(c, MusicService.class).setAction(act);
        PendingIntent pi;
        // From API 26 the service is started through getForegroundService; older versions use a
        // plain service start.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            i.putExtra("fg", true);   // tells the service it was started as a foreground service
            pi = PendingIntent.getForegroundService(c, req + 100, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else pi = PendingIntent.getService(c, req + 100, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }
    static PendingIntent openApp(Context c) {
        // SINGLE_TOP reuses an activity already on top, and the open_player extra is set on every
        // card click.
        Intent i = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_player", true);
        return PendingIntent.getActivity(c, 99, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── text + play glyph, shared by every layout ───────────────────────────
    static void info(RemoteViews rv, MusicService s, boolean withAlbum) {
        // With no service or no current song, the title and artist show placeholders and the album
        // is blank.
        Song cur = s == null ? null : s.current();
        rv.setTextViewText(R.id.w_title, cur == null ? "Mulberry" : cur.displayTitle());
        rv.setTextViewText(R.id.w_artist, cur == null ? "Tap play to start" : cur.displayArtist());
        if (withAlbum) rv.setTextViewText(R.id.w_album, cur == null ? "" : cur.album);
    }
    static void controls(Context c, RemoteViews rv, MusicService s, boolean extra) {
        // Loading counts as playing, so the pause glyph shows while a track buffers.
        boolean playing = s != null && (s.isPlaying() || s.isLoading());
        rv.setImageViewResource(R.id.w_play, playing ? R.drawable.ic_pause_fill : R.drawable.ic_play_arrow_fill);
        rv.setOnClickPendingIntent(R.id.w_play, action(c, "com.garvetec.player.TOGGLE", 1));
        rv.setOnClickPendingIntent(R.id.w_prev, action(c, "com.garvetec.player.PREV", 2));
        rv.setOnClickPendingIntent(R.id.w_next, action(c, "com.garvetec.player.NEXT", 3));
        if (extra) {
            // Without a service, the shuffle and repeat state come from the saved preferences. An
            // alpha of 110 dims an off toggle; repeat 2 selects the repeat-one icon and any other
            // non-zero value the plain repeat icon.
            boolean sh = s != null ? s.shuffle() : App.I.prefs.getBool("shuffle", false);
            int rep = s != null ? s.repeat() : App.I.prefs.getInt("repeat", 0);
            rv.setInt(R.id.w_shuffle, "setImageAlpha", sh ? 255 : 110);
            rv.setInt(R.id.w_repeat, "setImageAlpha", rep != 0 ? 255 : 110);
            rv.setImageViewResource(R.id.w_repeat, rep == 2 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
            rv.setOnClickPendingIntent(R.id.w_shuffle, action(c, "com.garvetec.player.SHUFFLE", 4));
            rv.setOnClickPendingIntent(R.id.w_repeat, action(c, "com.garvetec.player.REPEAT", 5));
        }
    }
    /** Square a view via setViewLayoutWidth/Height (API 31+ only; older
     *  versions keep the layout's own size). */
    static void sizeView(RemoteViews rv, int viewId, int dp) {
        // On older APIs nothing is applied, so the cover keeps the size set in the XML layout.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            rv.setViewLayoutWidth(viewId, dp, android.util.TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutHeight(viewId, dp, android.util.TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    // ── layouts ─────────────────────────────────────────────────────────────
    /** Short (<110dp) → compact single row; otherwise a block card with a
     *  capped cover; tall (≥250dp) → "tall" variant with lyric lines. */
    static RemoteViews medium(Context c, MusicService s, int w, int h) {
        // Below 110dp the compact layout is returned whole and the width is ignored.
        if (h < 110) return compact(c, s);
        boolean lyricsVariant = h >= 250;
        RemoteViews rv = new RemoteViews(c.getPackageName(),
                lyricsVariant ? R.layout.widget_medium_tall : R.layout.widget_medium);
        info(rv, s, true);
        Song cur = s == null ? null : s.current();
        // The non-tall cover tracks the height, clamped to 56–132dp: h=200 gives (90 × 0.95) = 85;
        // h=115 gives 4, raised to 56; h=249 gives 132.
        int coverDp = lyricsVariant ? 84
                : Math.max(56, Math.min(132, (int) ((h - 110) * 0.95f)));
        sizeView(rv, R.id.w_cover, coverDp);
        if (lyricsVariant) {
            // extra lyric lines only when there's room for them
            rv.setViewVisibility(R.id.w_lyr_prev, h >= 330 ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.w_lyr_next, h >= 290 ? View.VISIBLE : View.GONE);
            lyricLines(rv, s, false);
            rv.setOnClickPendingIntent(R.id.w_lyrics_card, openApp(c));
        }
        // The bitmap's pixel size is set apart from the dp view size; low-RAM devices get 240px.
        rv.setImageViewBitmap(R.id.w_cover,
                cover(c, s, cur, App.I.lowRam ? 240 : 320, true));
        boolean wide = w >= 240;
        rv.setViewVisibility(R.id.w_shuffle, wide ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.w_repeat, wide ? View.VISIBLE : View.GONE);
        // Album and progress appear at different heights, so h=140 shows progress but not the
        // album.
        rv.setViewVisibility(R.id.w_album, h >= 150 ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.w_progress, h >= 135 ? View.VISIBLE : View.GONE);
        controls(c, rv, s, true);
        progress(c, rv, s);
        rv.setOnClickPendingIntent(R.id.w_cover, openApp(c));
        rv.setOnClickPendingIntent(R.id.w_root, openApp(c));
        return rv;
    }

    /** Large card: cover, controls, progress and a lyrics card. */
    static RemoteViews large(Context c, MusicService s, int w, int h) {
        // The large card never calls sizeView, so its cover keeps the layout's own size.
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_large);
        info(rv, s, true);
        rv.setImageViewBitmap(R.id.w_cover, cover(c, s, s == null ? null : s.current(),
                App.I.lowRam ? 200 : 240, false));
        // Thresholds are independent: h=250 shows the album and the next line but hides the
        // previous line (needs 270).
        boolean tall = h >= 230;
        rv.setViewVisibility(R.id.w_album, tall ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.w_lyr_prev, h >= 270 ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.w_lyr_next, h >= 215 ? View.VISIBLE : View.GONE);
        boolean wide = w >= 240;
        rv.setViewVisibility(R.id.w_shuffle, wide ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.w_repeat, wide ? View.VISIBLE : View.GONE);
        controls(c, rv, s, true);
        progress(c, rv, s);
        lyricLines(rv, s, false);
        rv.setOnClickPendingIntent(R.id.w_cover, openApp(c));
        rv.setOnClickPendingIntent(R.id.w_root, openApp(c));
        rv.setOnClickPendingIntent(R.id.w_lyrics_card, openApp(c));
        return rv;
    }

    /** One row — thumbnail, title/artist, play/prev/next. */
    static RemoteViews compact(Context c, MusicService s) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_compact);
        info(rv, s, false);
        // Thumbnail is a fixed 150px with no ring, so every compact widget shares one cache slot.
        rv.setImageViewBitmap(R.id.w_cover, cover(c, s, s == null ? null : s.current(), 150, false));
        controls(c, rv, s, false);
        rv.setOnClickPendingIntent(R.id.w_box, openApp(c));
        return rv;
    }

    /** Just the lyrics — song name + a window of lines around the current one. */
    static RemoteViews lyricsOnly(Context c, MusicService s, int h) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_lyrics);
        Song cur = s == null ? null : s.current();
        // The artist is appended after " · " only when it is non-empty.
        rv.setTextViewText(R.id.w_title, cur == null ? "Lyrics"
                : cur.displayTitle() + (cur.displayArtist().length() > 0 ? " · " + cur.displayArtist() : ""));
        rv.setViewVisibility(R.id.w_lyr_prev, h >= 150 ? View.VISIBLE : View.GONE);
        // The second upcoming line exists only in this layout and needs 190dp.
        rv.setViewVisibility(R.id.w_lyr_next2, h >= 190 ? View.VISIBLE : View.GONE);
        lyricLines(rv, s, true);
        rv.setOnClickPendingIntent(R.id.w_root, openApp(c));
        return rv;
    }

    /** Re-draw progress text + the wavy band bitmap. The overload takes posMs
     *  explicitly so the tick can pass the fast-position source. */
    static void progress(Context c, RemoteViews rv, MusicService s) {
        // Uses the regular position; the animation tick calls the overload with positionFast
        // instead.
        progress(c, rv, s, s == null ? 0 : s.position());
    }
    static void progress(Context c, RemoteViews rv, MusicService s, long posMs) {
        long dur = s == null ? 0 : s.duration();
        boolean playing = s != null && s.isPlaying();
        rv.setTextViewText(R.id.w_pos, Draw.time(posMs));
        rv.setTextViewText(R.id.w_dur, Draw.time(dur));
        // A zero duration gives a fraction of 0 instead of dividing by zero; 30 s into a 120 s
        // track gives 0.25.
        rv.setImageViewBitmap(R.id.w_wave,
                wave(c, dur > 0 ? (float) posMs / dur : 0f, playing));
    }
    /** Lyrics window around the current line. Unsynced ⇒ leading lines. */
    static void lyricLines(RemoteViews rv, MusicService s, boolean three) {
        // A null result with a current song means lyrics are still loading; an empty line list
        // shows the result's message or "No lyrics"; unsynced lyrics show their first three lines.
        Lyrics.Result r = s == null ? null : s.lyrics;
        String prev = "", cur = "♪", next = "", next2 = "";
        if (s != null && s.current() != null) {
            if (r == null) { cur = "Loading lyrics…"; }
            else if (r.lines.isEmpty()) { cur = r.message.length() > 0 ? r.message : "No lyrics"; }
            else if (!r.synced) {
                cur = r.lines.get(0).text;
                next = r.lines.size() > 1 ? r.lines.get(1).text : "";
                next2 = r.lines.size() > 2 ? r.lines.get(2).text : "";
            } else {
                List<Lyrics.Line> L = r.lines;
                int idx = Lyrics.lineAt(L, s.position() + 250);
                if (idx < 0) {
                    cur = "♪"; next = L.get(0).text;
                    next2 = L.size() > 1 ? L.get(1).text : "";
                } else {
                    // An empty timed line (an instrumental gap) is shown as a note glyph.
                    cur = L.get(idx).text.length() == 0 ? "♪" : L.get(idx).text;
                    prev = idx > 0 ? L.get(idx - 1).text : "";
                    next = idx + 1 < L.size() ? L.get(idx + 1).text : "";
                    next2 = idx + 2 < L.size() ? L.get(idx + 2).text : "";
                }
            }
        }
        rv.setTextViewText(R.id.w_lyr_prev, prev);
        rv.setTextViewText(R.id.w_lyr_cur, cur);
        rv.setTextViewText(R.id.w_lyr_next, next);
        // Only the lyrics layout has the second upcoming line view, so it is set only when asked
        // for.
        if (three) rv.setTextViewText(R.id.w_lyr_next2, next2);
    }

    // ── dynamic bitmaps (same draw code as the app, cached by size + state) ─
    static int color(Context c, int res) {
        // Falls back to a fixed purple when the colour lookup throws.
        try { return c.getColor(res); } catch (Exception e) { return 0xFF9A7FD1; }
    }

    /**
     * Slot-indexed cache: COVER_BMP holds the last bitmap for each size/ring slot and COVER_KEY
     * the content key it was drawn for.
     */
    private static final HashMap<Integer, Bitmap> COVER_BMP = new HashMap<>();
    private static final HashMap<Integer, String> COVER_KEY = new HashMap<>();
    /** Cookie-mask cover, optionally framed by a ring of 56 bars. */
    static synchronized Bitmap cover(Context c, MusicService s, Song cur, int size, boolean ring) {
        Bitmap art = s == null ? null : s.art();
        int primary = color(c, R.color.w_primary), tonal = color(c, R.color.w_tonal);
        // Slot id packs size and ring: 320 with a ring gives 641 and 240 without gives 480, so
        // different sizes or ring choices never share a slot.
        int ck = size * 2 + (ring ? 1 : 0);
        // The key changes with the song, the art object's identity or the primary colour, so a new
        // art bitmap or theme colour forces a redraw.
        String key = (cur == null ? "-" : cur.key()) + "|" + (art == null ? 0 : System.identityHashCode(art))
                + "|" + primary;
        Bitmap out = COVER_BMP.get(ck);
        // A hit returns the cached bitmap object itself, not a copy.
        if (key.equals(COVER_KEY.get(ck)) && out != null && !out.isRecycled()) return out;
        out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(out);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float cx = size / 2f, cy = size / 2f, radius = size / 2f - 2f;
        // With a ring the art shrinks to 76% of the radius to leave room for the bars; without one
        // it nearly fills the bitmap.
        float artR = ring ? radius * 0.76f : radius * 0.97f, m = 0.06f;
        // The bars are drawn first, then the cookie-masked cover is painted on top.
        if (ring) Draw.bars(bc, cx, cy, artR, m, 0f, radius - 1.1f * artR, null, 56,
                primary, Math.max(2.5f, size / 75f), bp);
        Path cookie = Draw.cookie(null, cx, cy, artR, m, 0f);
        Draw.cookieCover(bc, cookie, art, cx, cy, artR, bp, tonal, new Matrix());
        // Without art, an album icon tinted in the on-tonal colour is centred at 90% of the art
        // radius.
        if (art == null) {
            Drawable d = c.getDrawable(R.drawable.ic_album).mutate();
            int g = (int) (artR * 0.9f);
            d.setTint(color(c, R.color.w_on_tonal));
            d.setBounds((int) (cx - g / 2f), (int) (cy - g / 2f), (int) (cx + g / 2f), (int) (cy + g / 2f));
            d.draw(bc);
        }
        COVER_BMP.put(ck, out); COVER_KEY.put(ck, key);
        return out;
    }

    // Progress band — fixed geometry so the bitmap is reused across ticks.
    private static final int WAVE_W = 420, WAVE_H = 36;
    /**
     * One shared bitmap; every call erases and redraws it, so all callers hold the same object.
     */
    private static Bitmap waveBmp;
    private static float phase;   // crest drift (rad), carried across layouts
    static synchronized Bitmap wave(Context c, float frac, boolean isPlaying) {
        if (waveBmp == null) waveBmp = Bitmap.createBitmap(WAVE_W, WAVE_H, Bitmap.Config.ARGB_8888);
        waveBmp.eraseColor(0);
        Canvas bc = new Canvas(waveBmp);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Leaves 5px of padding on each side, so the wave spans 410 of the 420px.
        int pad = 5, sc = WAVE_W - 2 * pad;
        float cy = WAVE_H / 2f;
        float stroke = 5.5f, lam = 38f;
        // Passes 1 while playing and 0 when paused, together with the shared phase that the tick
        // advances.
        Draw.wavy(bc, pad, pad + sc, cy, frac, isPlaying ? 1f : 0f, phase,
                stroke, lam, 6f, color(c, R.color.w_primary), color(c, R.color.w_tonal), bp, null,
                true, 24f);
        return waveBmp;
    }

    // Shape-morphing panel (shape widget), smaller on low-RAM devices.
    private static final Shapes.Animator SHAPE = new Shapes.Animator();
    /**
     * Created once at first use; its side is fixed from then on, even if n would differ later.
     */
    private static Bitmap shapeBmp;
    /**
     * lastShape and lastWave throttle the shape and wave frames; shapeLast is the base for the
     * shape's time step.
     */
    private static long lastShape, lastWave, shapeLast;
    static synchronized Bitmap shapeFrame(Context c) {
        int n = App.I.lowRam ? 160 : 200;
        if (shapeBmp == null) shapeBmp = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        shapeBmp.eraseColor(0);
        Canvas bc = new Canvas(shapeBmp);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        int primary = color(c, R.color.w_primary), tonal = color(c, R.color.w_tonal);
        // A radius of 42% of the side leaves a margin around the shape inside the bitmap.
        float cx = n / 2f, cy = n / 2f, radius = n * 0.42f;
        SHAPE.draw(bc, cx, cy, radius, Palette.alpha(tonal, 0.96f), primary, primary, bp, new Path());
        return shapeBmp;
    }

    // ── animation tick ──────────────────────────────────────────────────────
    /** [progress ms, shape ms] — power- and user-cappable. */
    static int[] rates() {
        // Low-power mode forces saver whatever the preference; the intervals are 33 ms for smooth,
        // 66 for balanced (also the default for unknown values) and 333 for saver.
        String pref = App.lowPower() ? "saver" : App.I.prefs.getStr("widget_anim", "balanced");
        return "smooth".equals(pref) ? new int[]{33, 33}
             : "saver".equals(pref)  ? new int[]{333, 333} : new int[]{66, 66};
    }
    /**
     * True while a tick runnable is posted; cleared only when the loop stops itself.
     */
    private static boolean anim;
    static void startAnim(Context ctxIn) {
        if (anim) return;
        anim = true;
        // Resetting the base stops the first shape step after an idle period from seeing a huge
        // dt.
        shapeLast = SystemClock.elapsedRealtime();
        App.MAIN.post(new Runnable() { @Override public void run() {
            Context ctx = ctxIn.getApplicationContext();
            AppWidgetManager am = AppWidgetManager.getInstance(ctx);
            int[] shapeIds = ids(ctx, WidgetShape.class);
            int[] mediumIds = ids(ctx, WidgetMedium.class);
            int[] largeIds = ids(ctx, WidgetLarge.class);
            int[] lyricsIds = ids(ctx, WidgetLyrics.class);
            MusicService s = MusicService.INSTANCE;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager is treated as screen on.
            boolean screenOn = pm == null || pm.isInteractive();
            boolean playing = s != null && s.isPlaying();
            int[] r = rates();
            long now = SystemClock.elapsedRealtime();
            SHAPE.playing = playing;
            // After a pause the shape keeps animating until the animator settles; the bands and
            // lyrics stop as soon as playback stops.
            boolean doShape = shapeIds.length > 0 && (playing || !SHAPE.settled());
            boolean doBands = mediumIds.length + largeIds.length > 0 && playing;       // progress wave
            boolean doLyrics = mediumIds.length + largeIds.length + lyricsIds.length > 0 && playing;
            if (screenOn && (doShape || doBands || doLyrics)) try {
                if (doShape && now - lastShape >= r[1]) {
                    // Time step in seconds, capped at 0.5 so a late frame cannot jump the
                    // animation.
                    float dt = Math.min(0.5f, (now - shapeLast) / 1000f);
                    shapeLast = lastShape = now;
                    // Bass is -1 when not playing or when there is no spectrum.
                    float bass = playing && s.spectrum != null ? s.spectrum.bass(s.positionFast()) : -1f;
                    SHAPE.step(dt, bass);
                    RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_shape);
                    rv.setImageViewBitmap(R.id.w_shape, shapeFrame(ctx));
                    am.partiallyUpdateAppWidget(shapeIds, rv);
                }
                if (doBands && now - lastWave >= r[0]) {
                    // The first wave frame uses 0.3 s and later ones are capped at 1 s; at 66 ms
                    // the phase moves 0.066 × 6.6 ≈ 0.44 rad, wrapped into one turn.
                    float dt = lastWave == 0 ? 0.3f : Math.min(1f, (now - lastWave) / 1000f);
                    lastWave = now;
                    phase = (float) ((phase + dt * 6.6f) % (2 * Math.PI));
                    // Built on the medium layout but sent to both medium and large widgets, since
                    // a partial update only touches the position, duration and wave views by id.
                    RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_medium);
                    progress(ctx, rv, s, s.positionFast());
                    if (mediumIds.length > 0) am.partiallyUpdateAppWidget(mediumIds, rv);
                    if (largeIds.length > 0) am.partiallyUpdateAppWidget(largeIds, rv);
                }
                // Lyric views are re-sent only when the service reports a new current line, not on
                // every tick.
                if (doLyrics && s.lyricLineChanged()) {
                    RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_large);
                    lyricLines(rv, s, false);
                    if (largeIds.length > 0) am.partiallyUpdateAppWidget(largeIds, rv);
                    if (mediumIds.length > 0) am.partiallyUpdateAppWidget(mediumIds, rv);
                    if (lyricsIds.length > 0) {
                        RemoteViews lv = new RemoteViews(ctx.getPackageName(), R.layout.widget_lyrics);
                        lyricLines(lv, s, true);
                        am.partiallyUpdateAppWidget(lyricsIds, lv);
                    }
                }
            } catch (Exception ignored) {}
            // Stopping clears the flag, so the next updateAll or service tick restarts the loop.
            if (!screenOn || (!doShape && !doBands && !doLyrics)) {
                anim = false; return;
            }
            // The next delay is the shortest active interval, with lyrics polled no faster than
            // every 100 ms: balanced with only lyrics active gives 100, smooth with the shape
            // active gives 33.
            int next = 1000;                                 // longest delay between ticks
            if (doShape) next = Math.min(next, r[1]);
            if (doBands) next = Math.min(next, r[0]);
            if (doLyrics) next = Math.min(next, Math.max(r[0], 100));
            App.MAIN.postDelayed(this, next);
        } });
    }
}
