/*
 * The play/pause control: a button filled with the primary colour showing the pause glyph while
 * playing and the play glyph while paused (its content description says the same). The shape
 * tells the state as well: a full pill while paused, a rounded square while playing, eased from
 * one to the other. The glyph takes half of the shorter side.
 */
package com.garvetec.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

public class PlayButton extends ImageView {

    private final GradientDrawable bg = new GradientDrawable();
    private boolean playing;
    /** 1 for the pill, 0 for the rounded square. */
    private float round = 1f;
    private ValueAnimator morph;

    public PlayButton(Context ctx) {
        super(ctx);
        setScaleType(ScaleType.FIT_CENTER);
        setImageResource(R.drawable.ic_play_arrow_fill);
        setContentDescription("Play");
        setClickable(true);
        Ui.themed(this, new Ui.Paint() { public void apply() {
            setImageTintList(ColorStateList.valueOf(Ui.c(1)));
            bg.setColor(Ui.c(0));
            setBackground(Ui.ripple(bg, Ui.c(1), null));
        } });
    }

    public void setPlaying(boolean p) {
        if (p == playing) return;
        playing = p;
        setImageResource(p ? R.drawable.ic_pause_fill : R.drawable.ic_play_arrow_fill);
        setContentDescription(p ? "Pause" : "Play");
        float to = p ? 0f : 1f;
        if (morph != null) morph.cancel();
        if (App.lowPower()) { round = to; corners(); return; }
        morph = ValueAnimator.ofFloat(round, to);
        morph.setDuration(240);
        morph.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        morph.addUpdateListener(a -> { round = (float) a.getAnimatedValue(); corners(); });
        morph.start();
    }

    private void corners() {
        bg.setCornerRadius(Math.min(getWidth(), getHeight()) * (0.3f + 0.2f * round));
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        int g = Math.min(w, h) / 2;
        setPadding((w - g) / 2, (h - g) / 2, (w - g) / 2, (h - g) / 2);
        corners();
    }
}
