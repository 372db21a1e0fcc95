/*
 * Stateless static drawing helpers for custom views. They build a scalloped "cookie" path, fill it
 * with a centre-cropped bitmap through a shader, draw a ring of magnitude-driven spokes around
 * that outline, draw the wavy seek bar, and format durations. Callers pass in the Path, Matrix,
 * Paint and shader to reuse; these methods reset or overwrite them. Each helper leaves the paint
 * with no shader, and bars and wavy end by restoring FILL style.
 */
package com.garvetec.player;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/** Small custom drawing helpers: the scalloped cover shape, the cover painted into it, the
 *  bars ring, the wavy seek bar and time formatting. Stateless and allocation-light for
 *  per-frame use. */
public final class Draw {
	private Draw() { }

	/* ---- scalloped / cookie shapes -------------------------------------------------------- */

	public static final int LOBES = 9;  // the lobe count of every cover shape

	/** A scalloped outline with {@link #LOBES} lobes. amount=0 → a plain circle; larger
	 *  amounts deepen the valleys. 120 samples keep the bulges smooth. */
	public static Path cookie(Path reuse, float cx, float cy, float radius, float amount, float rot) {
		if (reuse == null) reuse = new Path(); else reuse.reset();
		final int n = 120;
		for (int i = 0; i < n; i++) {
			double t = 2 * Math.PI * i / n;
			// The radius is scaled by 1 - amount + amount·cos(LOBES(t - rot)), so peaks reach
			// radius and valleys fall to radius·(1 - 2·amount). For example, amount 0.1 puts the
			// valleys at 0.8·radius.
			double r = radius * (1 - amount + amount * Math.cos(LOBES * (t - rot)));
			float x = (float) (cx + r * Math.cos(t)), y = (float) (cy + r * Math.sin(t));
			if (i == 0) reuse.moveTo(x, y); else reuse.lineTo(x, y);
		}
		reuse.close();
		return reuse;
	}

	/** Fill the cookie path with the bitmap, centre-cropped to a square. Falls back to the
	 *  accent colour when the bitmap is absent, and clears the borrowed shader afterwards. */
	public static void cookieCover(Canvas c, Path cookie, Bitmap bmp, float cx, float cy, float radius,
								   Paint paint, int accent, Matrix scratch) {
		cookieCover(c, cookie, bmp, null, cx, cy, radius, paint, accent, scratch);
	}

	/** Same, with a cached BitmapShader. shader == null builds one per use. */
	public static void cookieCover(Canvas c, Path cookie, Bitmap bmp, BitmapShader cached,
								   float cx, float cy, float radius, Paint paint, int accent, Matrix scratch) {
		// A recycled bitmap also takes the accent fallback, because it can no longer be drawn.
		if (bmp == null || bmp.isRecycled()) {
			paint.setShader(null);
			paint.setColor(accent);
			c.drawPath(cookie, paint);
			return;
		}
		// Only the local matrix of a cached shader is changed here, so the shader must have been
		// built from this bmp.
		BitmapShader sh = cached != null ? cached : new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = scratch != null ? scratch : new Matrix();
		m.reset();
		float side = Math.min(bmp.getWidth(), bmp.getHeight());
		float s = (2f * radius) / side;
		m.setScale(s, s);
		// The shorter side is scaled to the diameter and the longer side's overflow is centred.
		// For example, a 400x300 bitmap at radius 100 gives s = 0.667 and a 266.7-wide image that
		// overhangs 33.3 on each side.
		m.postTranslate(cx - radius - (bmp.getWidth() - side) / 2f * s,
						cy - radius - (bmp.getHeight() - side) / 2f * s);
		sh.setLocalMatrix(m);
		paint.setShader(sh);
		// Opaque white keeps the paint's colour alpha from fading the shader.
		paint.setColor(Color.WHITE);
		c.drawPath(cookie, paint);
		// The shader is cleared so the shared paint does not keep painting this bitmap on later
		// draws.
		paint.setShader(null);
	}

	/* ---- hero background ------------------------------------------------------------------- */

	/** 'bars' deco — a ring of spokes around the cookie outline, lengthened by the live
	 *  magnitudes (mirrored so both halves of the ring match). */
	public static void bars(Canvas c, float cx, float cy, float radius, float amp, float rot,
							float barLen, float[] mags, int barCount, int clr, float stroke, Paint p) {
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(stroke);
		p.setShader(null);
		float gap = radius * 0.06f;
		for (int i = 0; i < barCount; i++) {
			double th = 2 * Math.PI * i / barCount;
			// Follows the cookie radius formula with amp as the amount, so the spokes track the
			// outline.
			double r = radius * (Math.cos(th * LOBES) * amp + (1 - amp));
			float mag;
			if (mags != null) {
				int half = barCount / 2;
				// Mirrors the index. With barCount 64 (half 32), bars 0 and 63 both read mags[0];
				// idx is scaled by mags.length/half and clamped to the last element.
				int idx = i < half ? i : barCount - 1 - i;
				mag = mags[Math.min(mags.length - 1, idx * mags.length / Math.max(1, half))];
			} else {
				mag = 0.18f;
			}
			// Alpha steps through 0.42, 0.61, 0.80 and 0.99, because mag·4.5 is truncated and
			// capped at 3. For example, mag 0.3 gives step 1 and alpha 0.61.
			p.setColor(Palette.alpha(clr, Math.min(3, (int) (mag * 4.5f)) * 0.19f + 0.42f));
			// Spokes start 6% of the radius outside the outline, and the 2.5 added length keeps
			// silent bars visible.
			double r1 = r + gap, r2 = 2.5 + r1 + mag * barLen;
			float cs = (float) Math.cos(th + rot), sn = (float) Math.sin(th + rot);
			c.drawLine(cx + (float) r1 * cs, cy + (float) r1 * sn, cx + (float) r2 * cs, cy + (float) r2 * sn, p);
		}
		p.setStyle(Paint.Style.FILL);
	}

	/* ---- wavy seek bar --------------------------------------------------------------------- */

	/** Seek bar: a sine wave from {@code left} up to the progress point (amplitude eased in and
	 *  out at both ends), a flat track with an end dot after it, and an optional pill thumb. */
	public static void wavy(Canvas c, float left, float right, float cy, float progress, float amp, float phase,
							float stroke, float wavelength, float ampScale, int active, int track, Paint p,
							Path reuse, boolean thumb, float thumbHeight) {
		float x = left + (right - left) * Math.max(0f, Math.min(1f, progress));
		float gap = stroke * 1.5f;
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeWidth(stroke);
		p.setShader(null);
		// The track and its end dot are drawn only when there is room to the right of the gap.
		if (x + gap < right) {
			p.setColor(track);
			c.drawLine(x + gap, cy, right, cy, p);
			p.setStyle(Paint.Style.FILL);
			p.setColor(active);
			c.drawCircle(right - stroke / 2f, cy, stroke / 2f, p);
			p.setStyle(Paint.Style.STROKE);
		}
		if (x - gap > left) {
			float a = ampScale * amp;
			float end = x - gap;
			// The envelope reaches full amplitude 0.42 of a wavelength in from each end.
			float ramp = wavelength * 0.42f;
			if (reuse == null) reuse = new Path(); else reuse.reset();
			reuse.moveTo(left, cy);
			// Steps at least one pixel, and more finely than the stroke so the curve stays smooth.
			float step = Math.max(1f, stroke / 2.5f);
			float px = left;
			while (px < end) {
				px = Math.min(px + step, end);
				// e is the distance to the nearer end in ramp units, capped at 1. The smoothstep
				// (3 - 2e)e² is 0 at the ends and 1 past the ramp; e = 0.5 gives 0.5. Subtracting
				// phase makes a growing phase scroll the wave to the right.
				float e = Math.min(1f, Math.min((px - left) / ramp, (end - px) / ramp));
				if (e < 0f) e = 0f;
				// smoothstep envelope keeps the wave flat where it meets the ends
				reuse.lineTo(px, (3f - e * 2f) * (e * e) * a
						* (float) Math.sin((px - left) / wavelength * 2f * Math.PI - phase) + cy);
			}
			p.setColor(active);
			c.drawPath(reuse, p);
		}
		if (thumb) {
			p.setStyle(Paint.Style.FILL);
			p.setColor(active);
			float w = 1.25f * stroke;
			// A corner radius of half the width rounds the thumb's ends into a pill.
			c.drawRoundRect(x - w / 2f, cy - thumbHeight / 2f, x + w / 2f, cy + thumbHeight / 2f, w / 2f, w / 2f, p);
		}
		p.setStyle(Paint.Style.FILL);
	}

	/* ---- time formatting ------------------------------------------------------------------- */

	/** Milliseconds as m:ss, or h:mm:ss from one hour on; negatives read as zero. */
	public static String time(long ms) {
		// For example, 3,725,000 ms becomes 3725 s, so h=1, m=2, s=5 gives "1:02:05", and 65,000
		// ms gives "1:05". Hours are neither padded nor wrapped.
		long sec = (ms < 0 ? 0 : ms) / 1000;
		long h = sec / 3600, m = sec / 60 % 60, s = sec % 60;
		return h > 0
				? h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s
				: m + ":" + (s < 10 ? "0" : "") + s;
	}

}
