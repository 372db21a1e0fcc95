/*
 * The seek bar: Draw.wavy's wave from the start up to the playback point, a flat track after it
 * and a pill thumb. While playing the wave rises and scrolls on Ticker frames; when paused it eases
 * flat and the frames stop. A touch moves the thumb and reports the fraction through
 * OnSeek.dragging (the view is pressed meanwhile and set() no longer moves the thumb); lifting the
 * finger hands the fraction to OnSeek.seek. heightDp is the bar's height.
 */
package com.garvetec.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class WavySeekBar extends View implements Ticker.Client {

    /** Fractions 0..1 of the bar. */
    public interface OnSeek {
        void dragging(float f);
        void seek(float f);
    }

    /** The bar's height in dp. */
    public float heightDp = 36;

    private OnSeek onSeek;
    private float progress, amp, phase;
    /** The thumb's fraction while dragged, else -1. */
    private float dragAt = -1;
    private boolean playing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int active, track;

    public WavySeekBar(Context ctx) {
        super(ctx);
        Ui.themed(this, new Ui.Paint() { public void apply() { active = Ui.c(0); track = Ui.c(14); } });
    }

    public void setOnSeek(OnSeek s) { onSeek = s; }

    /** Shows pos of dur, both in ms. */
    public void set(long pos, long dur) {
        progress = dur > 0 ? Math.max(0f, Math.min(1f, (float) pos / dur)) : 0f;
        invalidate();
    }

    public void setPlaying(boolean p) {
        playing = p;
        sync();
    }

    private void sync() {
        if (isShown() && (playing || amp > 0)) Ticker.add(this);
        else Ticker.remove(this);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); sync(); }

    @Override protected void onDetachedFromWindow() { Ticker.remove(this); super.onDetachedFromWindow(); }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        sync();
    }

    @Override public void frame(float dt, long frameTimeNanos) {
        amp += ((playing ? 1 : 0) - amp) * Math.min(1f, 5 * dt);
        if (!playing && amp < 0.01f) amp = 0;
        // The same drift as the widgets' wave: 6.6 rad a second, kept within one turn.
        if (amp > 0) phase = (float) ((phase + 6.6f * dt) % (2 * Math.PI));
        invalidate();
        if (!playing && amp == 0) Ticker.remove(this);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), wSpec),
                resolveSize(Ui.dp(getContext(), heightDp), hSpec));
    }

    private float left() { return getPaddingLeft() + Ui.dpf(getContext(), 4); }

    private float right() { return getWidth() - getPaddingRight() - Ui.dpf(getContext(), 4); }

    @Override protected void onDraw(Canvas c) {
        float h = getHeight(), stroke = Ui.dpf(getContext(), 4);
        float wave = Math.min(Ui.dpf(getContext(), 3.5f), h / 2f - stroke);
        Draw.wavy(c, left(), right(), h / 2f, dragAt >= 0 ? dragAt : progress, amp, phase, stroke,
                Ui.dpf(getContext(), 28), Math.max(0, wave), active, track, paint, path, true, h * 0.7f);
    }

    private float frac(float x) {
        float l = left(), r = right();
        return r > l ? Math.max(0f, Math.min(1f, (x - l) / (r - l))) : 0f;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        float f = frac(e.getX());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // falls through: the touch point is the first drag position
            case MotionEvent.ACTION_MOVE:
                dragAt = f;
                if (onSeek != null) onSeek.dragging(f);
                break;
            case MotionEvent.ACTION_UP:
                dragAt = -1;
                progress = f;
                setPressed(false);
                if (onSeek != null) onSeek.seek(f);
                break;
            case MotionEvent.ACTION_CANCEL:
                dragAt = -1;
                setPressed(false);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
