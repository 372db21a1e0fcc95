/*
 * Builds a set of outlines from polar radius formulas, each sampled into 120 radii and normalized
 * once at class load, and turns any sampled outline into an Android Path. The nested Animator
 * follows an audio level each frame, detects beats, and chooses outer and inner outlines to morph
 * between. Call step before draw: draw only reads the blended cur and inner arrays and the pulse,
 * kick and rotation values that step updates.
 */
package com.garvetec.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

/** Morphing blob shapes built from polar radius functions. */
public final class Shapes {
    public static final String[] NAMES = {
            "circle", "cookie4", "cookie6", "cookie7", "cookie9", "cookie12",
            "clover4", "clover8", "sunny", "burst", "softburst", "star5", "star4",
            "triangle", "square", "pentagon", "hexagon", "gem", "pill", "flower",
            "puffy", "bean", "arch"
    };

    /**
     * Triangle wave with period 2π, rising from 0 at a=0 to 1 at a=π and back; the modulo is
     * shifted so negative angles also land in [0,1).
     */
    static double tri(double a) {
        double t = (a / (2 * Math.PI)) % 1;
        if (t < 0) t += 1;
        return 1 - Math.abs(2 * t - 1);
    }

    /**
     * Radius of a regular n-gon blended toward a circle by round; for n=4 at a=0, t=-π/4 gives
     * rMax/cos(t)=1 (a vertex), while at a=π/4, t=0 gives rMax≈0.707 (an edge midpoint).
     */
    static double poly(int n, double a, double round) {
        double step = 2 * Math.PI / n;
        double t = ((a % step) + step) % step - step / 2;
        double rMax = Math.cos(Math.PI / n);
        return (1 - round) * (rMax / Math.cos(t)) + round * (1.04 * rMax);
    }

    /**
     * Angles are in radians; an unknown name falls back to a unit circle, and all results are
     * later scaled so the largest sample is 1.
     */
    static double radius(String name, double a) {
        switch (name) {
            case "circle": return 1;
            case "cookie4": return 0.9 + 0.1 * Math.cos(4 * a);
            case "cookie6": return 0.92 + 0.08 * Math.cos(6 * a);
            case "cookie7": return 0.925 + 0.075 * Math.cos(7 * a);
            case "cookie9": return 0.94 + 0.06 * Math.cos(9 * a);
            case "cookie12": return 0.955 + 0.045 * Math.cos(12 * a);
            case "clover4": return 0.58 + 0.42 * Math.pow(Math.abs(Math.cos(2 * a)), 0.55);
            case "clover8": return 0.7 + 0.3 * Math.pow(Math.abs(Math.cos(4 * a)), 0.6);
            case "sunny": return 0.84 + 0.16 * Math.cos(8 * a);
            case "burst": return 0.72 + 0.28 * tri(12 * a);
            case "softburst": return 0.8 + 0.2 * Math.pow(tri(10 * a), 1.6);
            case "star5": return 0.5 + 0.5 * Math.pow((1 + Math.cos(5 * a)) / 2, 1.8);
            case "star4": return 0.52 + 0.48 * Math.pow((1 + Math.cos(4 * (a + Math.PI / 4))) / 2, 2.2);
            case "triangle": return poly(3, a - Math.PI / 2, 0.18);
            case "square": return poly(4, a + Math.PI / 4, 0.16);
            case "pentagon": return poly(5, a - Math.PI / 2, 0.14);
            case "hexagon": return poly(6, a, 0.1);
            case "gem": return poly(4, a, 0.1);
            case "pill": return 1 / Math.sqrt(Math.pow(Math.cos(a) / 1.0, 2) + Math.pow(Math.sin(a) / 0.6, 2));
            case "flower": return 0.55 + 0.45 * Math.abs(Math.cos(3 * a));
            case "puffy": return poly(4, a + Math.PI / 4, 0.3) * (0.965 + 0.035 * Math.cos(16 * a));
            case "bean": return 0.62 + 0.38 * ((1 + Math.sin(a)) / 2) + 0.05 * Math.cos(2 * a);
            case "arch": return Math.sin(a) > 0 ? poly(4, a + Math.PI / 4, 0.25) : 0.92;
            default: return 1;
        }
    }

    /**
     * Samples per outline, one every 3 degrees; every outline array and path loop is sized by it.
     */
    public static final int N = 120;
    public static final float[][] ALL = new float[NAMES.length][];

    static {
        // Index i of ALL matches index i of NAMES, so picks made by index always refer to a listed
        // shape.
        for (int i = 0; i < NAMES.length; i++) {
            float[] r = new float[N];
            for (int k = 0; k < N; k++) r[k] = (float) radius(NAMES[i], 2 * Math.PI * k / N);
            float mx = 0;
            for (float v : r) mx = Math.max(mx, v);
            // Dividing by the peak makes every outline touch radius 1, so draw's scale alone sets
            // the visible size.
            for (int k = 0; k < N; k++) r[k] /= mx;
            // Only "burst" starts with that prefix ("softburst" does not), so burst alone keeps
            // its sharp points unsmoothed.
            ALL[i] = smooth(r, NAMES[i].startsWith("burst") ? 0 : 1);
        }
    }

    static float[] smooth(float[] r, int passes) {
        float[] cur = r.clone();
        for (int p = 0; p < passes; p++) {
            float[] nxt = new float[N];
            for (int k = 0; k < N; k++)
                nxt[k] = (cur[(k - 1 + N) % N] + 2 * cur[k] + cur[(k + 1) % N]) / 4;
            cur = nxt;
        }
        return cur;
    }

    /**
     * Reuses out when given, resetting it first, so callers can avoid allocating each frame.
     */
    public static Path path(Path out, float[] r, float cx, float cy, float scale, float rot) {
        if (out == null) out = new Path();
        else out.reset();
        // Runs to N inclusive so the last point repeats the first; rot is added in radians to
        // every sample angle.
        for (int k = 0; k <= N; k++) {
            int i = k % N;
            double a = 2 * Math.PI * i / N + rot;
            float x = (float) (cx + scale * r[i] * Math.cos(a));
            float y = (float) (cy + scale * r[i] * Math.sin(a));
            if (k == 0) out.moveTo(x, y);
            else out.lineTo(x, y);
        }
        out.close();
        return out;
    }

    private Shapes() {}

    /** Beat follower and shape scheduler. */
    public static final class Animator {
        int from, to = 6, innerFrom = 3, innerTo = 11;
        float morphT = 1f, innerMorphT = 1f, morphSpeed = 6f;
        float rot, innerRot, rotVel = 0.35f, pulse;
        float energy, clock, prev, avg = 0.2f;
        float kick, sinceBeat = 10f, sinceMorph;
        final Random rnd = new Random();
        int beatsSinceMorph;
        public boolean playing;
        final float[] cur = new float[N];
        final float[] inner = new float[N];

        static final int HISTORY = 24;
        final float[] histV = new float[HISTORY], histT = new float[HISTORY];
        int histPos;

        /**
         * Redraws until the index differs from both exclusions, so it needs at least three shapes
         * or it never returns.
         */
        int pick(int exclude1, int exclude2) {
            int n;
            do {
                n = rnd.nextInt(ALL.length);
            } while (n == exclude1 || n == exclude2);
            return n;
        }

        void jump(boolean big) {
            from = to;
            // from now equals to, so only the current shape is excluded.
            to = pick(to, from);
            morphT = 0f;
            morphSpeed = big ? 7.5f : 2.2f;
            // Small jumps always change the inner shape; big ones change it 60% of the time.
            if (rnd.nextFloat() < 0.6f || !big) {
                innerFrom = innerTo;
                innerTo = pick(innerTo, to);
                innerMorphT = 0f;
            }
            if (big) rotVel += (rnd.nextBoolean() ? 1 : -1) * (1.5f + rnd.nextFloat() * 2.5f);
            sinceMorph = 0f;
        }

        public void step(float dt, float level) {
            sinceBeat += dt;
            sinceMorph += dt;
            if (playing) {
                if (level >= 0) {
                    // energy follows level quickly (rate 20 per second), while avg relaxes at 0.7
                    // per second; both factors are capped at 1 so a long dt snaps to level.
                    energy += (level - energy) * Math.min(1f, 20 * dt);
                    avg += (level - avg) * Math.min(1f, 0.7f * dt);
                    float rise = level - prev;
                    prev = level;

                    // Beat detection against the recent local floor: a kick
                    // needs enough prominence above the lowest level of the
                    // last 0.2 s and a minimum crest height.
                    clock += dt;
                    // The history is a 24-slot ring of (level, time); slots older than 0.2 s are
                    // ignored, though unfilled zero slots still count during the first 0.2 s of
                    // clock.
                    float localMin = level;
                    for (int i = 0; i < HISTORY; i++)
                        if (clock - histT[i] < 0.2f && histV[i] < localMin) localMin = histV[i];
                    histV[histPos] = level;
                    histT[histPos] = clock;
                    histPos = (histPos + 1) % HISTORY;
                    float peak = level - localMin;
                    // Example: level 0.5 over a 0.35 floor gives peak 0.15, so kick = min(1, 0.5 +
                    // 0.375) = 0.875; beats closer than 0.28 s are ignored.
                    if (level > 0.3f && peak > 0.05f && rise > 0.025f && sinceBeat > 0.28f) {
                        sinceBeat = 0f;
                        kick = Math.min(1f, 0.5f + peak * 2.5f);
                        beatsSinceMorph++;
                        // A strong hit (peak > 0.2) morphs at once; weaker ones need two beats,
                        // and morphs are at least 0.8 s apart.
                        if (sinceMorph > 0.8f && (peak > 0.2f || beatsSinceMorph >= 2)) {
                            beatsSinceMorph = 0;
                            jump(true);
                        }
                    }
                } else if (sinceBeat > 1.8f) {
                    kick = 0.5f;
                    sinceBeat = 0f;
                    jump(true);
                }
                if (sinceMorph > 6f) jump(false);
            } else {
                energy += (0 - energy) * Math.min(1f, 4 * dt);
                if (sinceMorph > 8f) jump(false);
            }

            // kick falls 3.4 per second, so a full kick fades in about 0.3 s.
            kick = Math.max(0, kick - 3.4f * dt);
            float pulseTarget = playing ? 0.15f + 0.45f * energy + 0.55f * kick : 0;
            pulse += (pulseTarget - pulse) * Math.min(1f, 16 * dt);
            // Big jumps (speed 7.5) finish in about 0.13 s and small ones (2.2) in about 0.45 s;
            // the inner morph runs at 80% of that rate.
            morphT = Math.min(1f, morphT + morphSpeed * dt);
            innerMorphT = Math.min(1f, innerMorphT + morphSpeed * dt * 0.8f);
            float restingSpin = playing ? 0.4f : 0.12f;
            rotVel += (restingSpin - rotVel) * Math.min(1f, 2.5f * dt);
            rot += rotVel * dt;
            innerRot -= (0.6f + 3f * kick) * dt;

            // Easing overshoots before settling (ease(0.5)≈1.09), so blended radii briefly pass
            // beyond the target outline.
            float e = ease(morphT), ei = ease(innerMorphT);
            float[] a = ALL[from], b = ALL[to], c = ALL[innerFrom], d = ALL[innerTo];
            for (int k = 0; k < N; k++) {
                cur[k] = a[k] + (b[k] - a[k]) * e;
                inner[k] = c[k] + (d[k] - c[k]) * ei;
            }
        }

        /**
         * Back-out curve: ease(0)=1-2.7+1.7=0 and ease(1)=1.
         */
        static float ease(float t) {
            float c1 = 1.7f, c3 = c1 + 1;
            return 1 + c3 * (t - 1) * (t - 1) * (t - 1) + c1 * (t - 1) * (t - 1);
        }

        public boolean settled() {
            return !playing && pulse < 0.01f && morphT >= 1 && innerMorphT >= 1 && kick <= 0;
        }

        public void draw(Canvas c, float cx, float cy, float maxR,
                         int accent, int accentDk, int accentHi, Paint p, Path path) {
            // Pulse from 0 to 1 scales the radius between 74% and 100% of maxR.
            float R = maxR * (0.74f + 0.26f * pulse);
            p.setStyle(Paint.Style.FILL);
            p.setColor(accent);
            c.drawPath(path(path, cur, cx, cy, R, rot), p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(2f, maxR * 0.035f));
            p.setColor(Palette.alpha(accentHi, 0.35f + 0.65f * kick));
            // Strokes the outer path before it is rebuilt for the inner shape, since both draws
            // share the same Path object.
            c.drawPath(path, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(accentDk);
            c.drawPath(path(path, inner, cx, cy, R * (0.36f + 0.12f * kick + 0.06f * energy), innerRot), p);
        }
    }
}
