/*
 * The floating bass shape: a Shapes.Animator stepped on every Ticker frame with the service's
 * bass level at the playback position (-1 when there is none, which the animator answers with
 * its own slow beat), and drawn each frame in the palette's tonal and primary colours. Frames run
 * while the view is shown and the shape plays or is still settling after a pause.
 */
package com.garvetec.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class BassShapeView extends View implements Ticker.Client {

    private final Shapes.Animator anim = new Shapes.Animator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private MusicService svc;
    private int fill, primary;

    public BassShapeView(Context ctx) {
        super(ctx);
        // draw only reads the outlines step fills, so one empty step comes first.
        anim.step(0f, -1f);
        Ui.themed(this, new Ui.Paint() { public void apply() {
            fill = Palette.alpha(Ui.c(4), 0.96f);
            primary = Ui.c(0);
        } });
    }

    public void setService(MusicService s) { svc = s; }

    public void setPlaying(boolean p) {
        anim.playing = p;
        sync();
    }

    private void sync() {
        if (isShown() && (anim.playing || !anim.settled())) Ticker.add(this);
        else Ticker.remove(this);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); sync(); }

    @Override protected void onDetachedFromWindow() { Ticker.remove(this); super.onDetachedFromWindow(); }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        sync();
    }

    @Override public void frame(float dt, long frameTimeNanos) {
        MusicService s = svc;
        float bass = anim.playing && s != null && s.spectrum != null ? s.spectrum.bass(s.positionFast()) : -1f;
        anim.step(dt, bass);
        invalidate();
        if (!anim.playing && anim.settled()) Ticker.remove(this);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // The morph overshoots the outline by up to about a tenth, so the radius leaves room.
        anim.draw(c, w / 2f, h / 2f, Math.min(w, h) / 2f / 1.12f, fill, primary, primary, paint, path);
    }
}
