/*
 * View and colour helpers for the screens, all built in code. Sizes are given in dp and text sizes
 * in sp; colours are slots of the current palette read through c(slot) (see Palette's header).
 * Every helper that colours a view registers a Paint for it with themed, so recolor can repaint
 * the live views in place after the palette changes; a view's Paint sits in its R.id.ui_paint tag
 * and the views are held weakly, so views that are gone are dropped.
 */
package com.garvetec.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class Ui {

    /** Paints a view from the current palette; run at once and again on every recolor. */
    public interface Paint { void apply(); }

    private static final List<WeakReference<View>> THEMED = new ArrayList<>();

    private Ui() {}

    public static int dp(Context ctx, float v) { return Math.round(dpf(ctx, v)); }

    public static float dpf(Context ctx, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
    }

    /** The colour in palette slot i. */
    public static int c(int i) { return App.I.palette.slots[i]; }

    /** Registers p for v; a view painted by several helpers keeps every Paint, in order. */
    public static void themed(View v, final Paint p) {
        final Object prev = v.getTag(R.id.ui_paint);
        if (prev instanceof Paint) v.setTag(R.id.ui_paint, new Paint() { public void apply() { ((Paint) prev).apply(); p.apply(); } });
        else {
            v.setTag(R.id.ui_paint, p);
            synchronized (THEMED) { THEMED.add(new WeakReference<>(v)); }
        }
        p.apply();
    }

    /** Repaints every live themed view from the current palette. */
    public static void recolor() {
        List<View> live = new ArrayList<>();
        synchronized (THEMED) {
            for (int i = THEMED.size() - 1; i >= 0; i--) {
                View v = THEMED.get(i).get();
                if (v == null) THEMED.remove(i); else live.add(v);
            }
        }
        for (View v : live) {
            Object p = v.getTag(R.id.ui_paint);
            if (p instanceof Paint) ((Paint) p).apply();
            v.invalidate();
        }
    }

    public static LinearLayout col(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** Width by height; a 0 side takes the remaining space (weight 1). */
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h, w == 0 || h == 0 ? 1 : 0);
    }

    /** Zero width with the given height and weight, for rows. */
    public static LinearLayout.LayoutParams lpw(int h, float weight) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }

    public static FrameLayout.LayoutParams flp(int w, int h, int gravity) {
        return new FrameLayout.LayoutParams(w, h, gravity);
    }

    /** A fixed gap of dpW in a row. */
    public static View space(Context ctx, float dpW) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, dpW), 1));
        return v;
    }

    /** One line, ellipsized at the end. */
    public static TextView single(Context ctx, String s, float sp, int slot, boolean bold) {
        TextView t = text(ctx, s, sp, slot, bold);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    public static TextView text(Context ctx, String s, float sp, int slot, boolean bold) {
        final TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        themed(t, new Paint() { public void apply() { t.setTextColor(c(slot)); } });
        return t;
    }

    /** A page heading. */
    public static TextView title(Context ctx, String s) {
        TextView t = single(ctx, s, 28, 11, true);
        t.setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8));
        return t;
    }

    public static EditText field(final Context ctx, String hint, String initial) {
        final EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setText(initial);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
        themed(e, new Paint() { public void apply() {
            e.setTextColor(c(11));
            e.setHintTextColor(c(12));
            e.setBackground(round(c(10), dpf(ctx, 14)));
        } });
        return e;
    }

    /** A tinted icon of sizeDp square. */
    public static ImageView icon(Context ctx, int res, int slot, float sizeDp) {
        final ImageView iv = new ImageView(ctx);
        iv.setImageResource(res);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)));
        themed(iv, new Paint() { public void apply() { iv.setImageTintList(ColorStateList.valueOf(c(slot))); } });
        return iv;
    }

    /** A round tap target of sizeDp holding a 24 dp icon. */
    public static ImageView iconButton(Context ctx, int res, int slot, float sizeDp, View.OnClickListener l) {
        ImageView iv = icon(ctx, res, slot, sizeDp);
        int p = Math.max(0, (dp(ctx, sizeDp) - dp(ctx, 24)) / 2);
        iv.setPadding(p, p, p, p);
        clickable(iv, sizeDp / 2);
        iv.setOnClickListener(l);
        return iv;
    }

    /** A rounded button with an icon and a label: filled with the primary colour, or tonal. */
    public static LinearLayout pill(final Context ctx, int res, String label, final boolean filled, View.OnClickListener l) {
        final LinearLayout p = row(ctx);
        p.setPadding(dp(ctx, 14), 0, dp(ctx, 18), 0);
        p.setMinimumHeight(dp(ctx, 40));
        p.addView(icon(ctx, res, filled ? 1 : 5, 18));
        TextView t = single(ctx, label, 14, filled ? 1 : 5, true);
        t.setPadding(dp(ctx, 8), 0, 0, 0);
        p.addView(t);
        themed(p, new Paint() { public void apply() {
            p.setBackground(ripple(round(c(filled ? 0 : 4), dpf(ctx, 20)), c(filled ? 1 : 5), null));
        } });
        p.setOnClickListener(l);
        return p;
    }

    public static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /** A touch ripple in a faint tint of color over content, clipped by mask when content is null. */
    public static RippleDrawable ripple(Drawable content, int color, Drawable mask) {
        return new RippleDrawable(ColorStateList.valueOf(Palette.alpha(color, 0.2f)), content, mask);
    }

    /** Makes v a tap target with a ripple drawn over it, rounded by radiusDp. */
    public static void clickable(final View v, final float radiusDp) {
        v.setClickable(true);
        themed(v, new Paint() { public void apply() {
            v.setForeground(ripple(null, c(11), round(0xFFFFFFFF, dpf(v.getContext(), radiusDp))));
        } });
    }

    /** Fills v's background with palette slot i. */
    public static void plain(final View v, final int slot) {
        themed(v, new Paint() { public void apply() { v.setBackgroundColor(c(slot)); } });
    }

    public static AlertDialog.Builder dialog(Context ctx) {
        return new AlertDialog.Builder(ctx, App.I.palette.dark
                ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    public static AlertDialog show(AlertDialog.Builder b) {
        AlertDialog d = b.create();
        styleDialog(d);
        d.show();
        return d;
    }

    /** Rounds the dialog's window on the surface colour. */
    public static void styleDialog(AlertDialog d) {
        Window w = d.getWindow();
        if (w != null) w.setBackgroundDrawable(round(c(9), dpf(d.getContext(), 28)));
    }
}
