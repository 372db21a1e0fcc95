/*
 * The round cover: the current art painted into Draw's scalloped cookie shape, or a music note on
 * the tonal colour when there is no art. While the song plays and the visualizer is on, a ring of
 * Draw.bars spokes around the cookie follows the service's Spectrum levels at the playback
 * position; the ring fades in while the cover shrinks to make room, the cookie turns slowly with
 * it, and both ease back when playback stops. Frames come from the Ticker only while the view is
 * shown and the ring is moving. small is the mini bar's variant: fewer spokes and a larger cover.
 */
package com.garvetec.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public class CookieView extends View implements Ticker.Client {

    /** The mini bar's variant. */
    public boolean small;

    private static final float AMOUNT = 0.06f;

    private MusicService svc;
    private Bitmap cover;
    private BitmapShader shader;
    private boolean playing;
    /** 0 with no ring, 1 with the full ring; eased each frame. */
    private float ring;
    private float rot;
    /** Shown spoke lengths: they jump up to a new level and fall back slowly. */
    private final float[] mags = new float[Spectrum.BANDS];
    private final float[] levels = new float[Spectrum.BANDS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    private final Drawable note;
    private int accent, tonal;

    public CookieView(Context ctx) {
        super(ctx);
        note = ctx.getDrawable(R.drawable.ic_music_note).mutate();
        Ui.themed(this, new Ui.Paint() { public void apply() {
            accent = Ui.c(0);
            tonal = Ui.c(4);
            note.setTint(Ui.c(5));
        } });
    }

    public void setService(MusicService s) { svc = s; sync(); }

    public void setCover(Bitmap b) {
        if (b == cover) return;
        cover = b;
        shader = b == null ? null : new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        invalidate();
    }

    public void setPlaying(boolean p) {
        playing = p;
        sync();
    }

    /** The ring shows only while playing with spectrum data allowed. */
    private boolean active() {
        return playing && svc != null && svc.spectrum != null && Spectrum.enabled();
    }

    private void sync() {
        if (isShown() && (active() || ring > 0)) Ticker.add(this);
        else Ticker.remove(this);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); sync(); }

    @Override protected void onDetachedFromWindow() { Ticker.remove(this); super.onDetachedFromWindow(); }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        sync();
    }

    @Override public void frame(float dt, long frameTimeNanos) {
        boolean on = active();
        ring += ((on ? 1 : 0) - ring) * Math.min(1f, 6 * dt);
        if (!on && ring < 0.01f) ring = 0;
        boolean got = on && svc.spectrum.levels(svc.positionFast(), levels);
        // Spokes fall by 2.5 per second and rise at once; slots not decoded yet let them fall.
        for (int i = 0; i < mags.length; i++)
            mags[i] = Math.max(got ? levels[i] : 0, mags[i] - 2.5f * dt);
        rot += 0.15f * ring * dt;
        invalidate();
        if (!on && ring == 0) Ticker.remove(this);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f, radius = Math.min(w, h) / 2f - 1f;
        if (radius <= 0) return;
        // The cover nearly fills the view without the ring and shrinks as the ring comes in.
        float full = radius * 0.97f, withRing = radius * (small ? 0.8f : 0.76f);
        float artR = full + (withRing - full) * ring;
        if (ring > 0) {
            int save = ring < 1 ? c.saveLayerAlpha(0, 0, w, h, Math.round(255 * ring)) : -1;
            Draw.bars(c, cx, cy, artR, AMOUNT, rot, Math.max(0, radius - 1.1f * artR), mags,
                    small ? 36 : 64, accent, Math.max(Ui.dpf(getContext(), 1.5f), radius / 38f), paint);
            if (save >= 0) c.restoreToCount(save);
        }
        Draw.cookie(path, cx, cy, artR, AMOUNT, rot);
        Bitmap b = cover != null && !cover.isRecycled() ? cover : null;
        Draw.cookieCover(c, path, b, b == null ? null : shader, cx, cy, artR, paint, tonal, matrix);
        if (b == null) {
            int g = Math.round(artR * 0.9f);
            note.setBounds(Math.round(cx - g / 2f), Math.round(cy - g / 2f), Math.round(cx + g / 2f), Math.round(cy + g / 2f));
            note.draw(c);
        }
    }
}
