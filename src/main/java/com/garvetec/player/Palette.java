/*
 * The app's colours, derived from one seed colour in the spirit of Material 3 tonal palettes. The
 * seed comes from the "color_source" setting: the wallpaper's accent (system, from API 31; a fixed
 * default before), the album art's dominant colour handed in as seed (album), or "custom_color"
 * (custom). "theme_mode" picks light or dark, or follows the system's night mode. Ui.c(slot)
 * reads the slots: 0 primary, 1 on primary, 2 primary container, 3 on primary container,
 * 4 tonal container, 5 on tonal, 6 background, 7 on background, 8 surface container, 9 higher
 * surface container, 10 surface variant, 11 on surface, 12 on surface variant, 13 outline,
 * 14 outline variant, 15 inverse surface, 16 second (tertiary) container, 17 error.
 */
package com.garvetec.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

public final class Palette {

    public static final int DEFAULT_SEED = 0xFF9A7FD1;

    public final boolean dark;
    public final int primary;
    /** Colour slots, indexed as in the header. */
    public final int[] slots = new int[18];

    private Palette(boolean dark, int seed) {
        this.dark = dark;
        float[] hsl = hsl(seed);
        float h = hsl[0], s = Math.max(0.25f, Math.min(0.85f, hsl[1]));
        float n = Math.min(s, 0.12f), t = (h + 60) % 360;
        int[] x = slots;
        x[0] = tone(h, s, dark ? 0.80f : 0.40f);
        x[1] = tone(h, s, dark ? 0.20f : 1.00f);
        x[2] = tone(h, s, dark ? 0.30f : 0.90f);
        x[3] = tone(h, s, dark ? 0.90f : 0.10f);
        x[4] = tone(h, s * 0.6f, dark ? 0.30f : 0.88f);
        x[5] = tone(h, s * 0.6f, dark ? 0.90f : 0.12f);
        x[6] = tone(h, n, dark ? 0.06f : 0.98f);
        x[7] = tone(h, n, dark ? 0.90f : 0.10f);
        x[8] = tone(h, n, dark ? 0.12f : 0.94f);
        x[9] = tone(h, n, dark ? 0.17f : 0.90f);
        x[10] = tone(h, n * 1.5f, dark ? 0.25f : 0.88f);
        x[11] = tone(h, n, dark ? 0.91f : 0.10f);
        x[12] = tone(h, n * 1.5f, dark ? 0.78f : 0.30f);
        x[13] = tone(h, n, dark ? 0.58f : 0.48f);
        x[14] = tone(h, n, dark ? 0.30f : 0.80f);
        x[15] = tone(h, n, dark ? 0.90f : 0.20f);
        x[16] = tone(t, s * 0.6f, dark ? 0.30f : 0.88f);
        x[17] = dark ? 0xFFFFB4AB : 0xFFBA1A1A;
        primary = x[0];
    }

    /** The palette the settings ask for; seed is the album art's colour, or null. */
    public static Palette build(Context ctx, Integer seed) {
        Prefs p = App.I.prefs;
        String mode = p.getStr(Prefs.THEME_MODE, "system");
        boolean dark = "dark".equals(mode) || (!"light".equals(mode)
                && (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        String src = p.getStr(Prefs.COLOR_SOURCE, "system");
        int c = DEFAULT_SEED;
        if ("custom".equals(src)) c = p.getInt(Prefs.CUSTOM_COLOR, DEFAULT_SEED);
        else if ("album".equals(src) && seed != null) c = seed;
        else if ("system".equals(src) && Build.VERSION.SDK_INT >= 31)
            c = ctx.getColor(android.R.color.system_accent1_500);
        return new Palette(dark, c);
    }

    /**
     * The most common lively colour of a bitmap: its pixels, sampled on a small grid, are counted
     * in 12 hue buckets weighted by saturation; the winning bucket's average is returned. A grey
     * picture gives its average colour.
     */
    public static int dominant(Bitmap b) {
        float[] w = new float[13], r = new float[13], g = new float[13], bl = new float[13];
        int step = Math.max(1, Math.max(b.getWidth(), b.getHeight()) / 32);
        float[] hsv = new float[3];
        for (int y = 0; y < b.getHeight(); y += step)
            for (int x = 0; x < b.getWidth(); x += step) {
                int px = b.getPixel(x, y);
                Color.colorToHSV(px, hsv);
                boolean grey = hsv[1] < 0.2f || hsv[2] < 0.15f;
                int k = grey ? 12 : (int) (hsv[0] / 30) % 12;
                float wt = grey ? 0.05f : hsv[1] * hsv[2];
                w[k] += wt; r[k] += wt * Color.red(px); g[k] += wt * Color.green(px); bl[k] += wt * Color.blue(px);
            }
        int best = 12;
        for (int k = 0; k < 12; k++) if (w[k] > w[best]) best = k;
        if (w[best] == 0) return DEFAULT_SEED;
        return Color.rgb((int) (r[best] / w[best]), (int) (g[best] / w[best]), (int) (bl[best] / w[best]));
    }

    /** color with its alpha replaced by a (0..1). */
    public static int alpha(int color, float a) {
        return (color & 0x00FFFFFF) | (Math.round(Math.max(0, Math.min(1, a)) * 255) << 24);
    }

    /** Mixes a towards b by t (0 gives a, 1 gives b), channel by channel. */
    public static int mixC(int a, int b, float t) {
        return Color.argb(mix(Color.alpha(a), Color.alpha(b), t), mix(Color.red(a), Color.red(b), t),
                mix(Color.green(a), Color.green(b), t), mix(Color.blue(a), Color.blue(b), t));
    }

    private static int mix(int a, int b, float t) { return Math.round(a + (b - a) * t); }

    private static float[] hsl(int c) {
        float r = Color.red(c) / 255f, g = Color.green(c) / 255f, b = Color.blue(c) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), l = (max + min) / 2, d = max - min;
        if (d == 0) return new float[]{0, 0, l};
        float h = max == r ? ((g - b) / d + 6) % 6 : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
        return new float[]{h * 60, d / (1 - Math.abs(2 * l - 1)), l};
    }

    private static int tone(float h, float s, float l) {
        float c = (1 - Math.abs(2 * l - 1)) * Math.min(1, s), x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = l - c / 2;
        float[] rgb = h < 60 ? new float[]{c, x, 0} : h < 120 ? new float[]{x, c, 0} : h < 180 ? new float[]{0, c, x}
                : h < 240 ? new float[]{0, x, c} : h < 300 ? new float[]{x, 0, c} : new float[]{c, 0, x};
        return Color.rgb(Math.round((rgb[0] + m) * 255), Math.round((rgb[1] + m) * 255), Math.round((rgb[2] + m) * 255));
    }
}
