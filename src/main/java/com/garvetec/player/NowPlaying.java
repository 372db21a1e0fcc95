/*
 * The full-screen player that MainActivity.openPlayer lays over everything: a top bar (close, the
 * player menu), a large CookieView, title, artist and album beside the favourite toggle, the wavy
 * seek bar over the position and length, shuffle, previous, play/pause, next and repeat, and the
 * queue and lyrics buttons. Tapping the cover or the lyrics button puts the lyrics in the cover's
 * place: synced lines with the current one lit (found with Lyrics.lineAt as the widgets do) and
 * kept in view, plain lines, or the result's message; their header opens the lyrics source menu
 * and a tap brings the cover back. A downward swipe on the cover or the top bar, the close button
 * and back (through the activity) close it. The activity feeds it: updateTrack, updateState and
 * updateLyrics on service changes and tick every 500 ms while open. Before a player exists the
 * position shown is the service's resume position.
 */
package com.garvetec.player;

import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class NowPlaying extends FrameLayout {

    /** True from animateOpen(true) until animateOpen(false). */
    public boolean open;

    private final MainActivity act;
    private MusicService svc;
    private final CookieView cookie;
    private final TextView title, artist, album, pos, len, lyricsHead;
    private final ImageView fav, shuffle, repeat;
    private final PlayButton play;
    private final WavySeekBar seek;
    private final LinearLayout lyricsPane, lyricsCol;
    private final ScrollView lyricsBox;
    /** What the lyrics pane was built from, and the index of its lit line (-1 for none). */
    private Lyrics.Result shownLyrics;
    private Song lyricsSong;
    private boolean lyricsBuilt;
    private int lit = -1;

    public NowPlaying(MainActivity a) {
        super(a);
        act = a;
        // Touches stop here instead of reaching the pages below.
        setClickable(true);
        Ui.themed(this, new Ui.Paint() { public void apply() {
            setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Palette.mixC(Ui.c(6), Ui.c(2), 0.55f), Ui.c(6)}));
        } });
        LinearLayout col = Ui.col(a);
        addView(col, new LayoutParams(-1, -1));

        LinearLayout top = Ui.row(a);
        top.setPadding(dp(6), dp(6), dp(6), 0);
        top.addView(described(Ui.iconButton(a, R.drawable.ic_expand_more, 11, 44, v -> act.closePlayer()), "Close"));
        TextView head = Ui.single(a, "Now playing", 14, 12, true);
        head.setGravity(Gravity.CENTER);
        top.addView(head, Ui.lpw(-2, 1));
        top.addView(described(Ui.iconButton(a, R.drawable.ic_more_vert, 11, 44, v -> act.playerMenu()), "More"));
        GestureDetector topSwipe = swipeDown(null);
        top.setOnTouchListener((v, ev) -> topSwipe.onTouchEvent(ev));
        col.addView(top);

        // The stage holds the cover, or the lyrics in its place.
        FrameLayout stage = new FrameLayout(a);
        stage.setPadding(dp(24), dp(8), dp(24), dp(8));
        cookie = new CookieView(a);
        GestureDetector coverSwipe = swipeDown(() -> showLyrics(true));
        cookie.setOnTouchListener((v, ev) -> coverSwipe.onTouchEvent(ev));
        stage.addView(cookie, new LayoutParams(-1, -1));
        lyricsPane = Ui.col(a);
        LinearLayout lh = Ui.row(a);
        lyricsHead = Ui.single(a, "Lyrics", 13, 12, true);
        lh.addView(lyricsHead, Ui.lpw(-2, 1));
        lh.addView(described(Ui.iconButton(a, R.drawable.ic_tune, 12, 40, v -> act.lyricsMenu()), "Lyrics source"));
        lyricsPane.addView(lh);
        lyricsBox = new ScrollView(a);
        lyricsBox.setVerticalScrollBarEnabled(false);
        lyricsCol = Ui.col(a);
        lyricsCol.setOnClickListener(v -> showLyrics(false));
        lyricsBox.addView(lyricsCol);
        lyricsPane.addView(lyricsBox, Ui.lp(-1, 0));
        lyricsPane.setVisibility(GONE);
        stage.addView(lyricsPane, new LayoutParams(-1, -1));
        col.addView(stage, Ui.lp(-1, 0));

        LinearLayout meta = Ui.row(a);
        meta.setPadding(dp(24), dp(8), dp(12), 0);
        LinearLayout texts = Ui.col(a);
        title = Ui.single(a, "", 22, 11, true);
        artist = Ui.single(a, "", 16, 0, true);
        album = Ui.single(a, "", 14, 12, false);
        texts.addView(title);
        texts.addView(artist);
        texts.addView(album);
        meta.addView(texts, Ui.lpw(-2, 1));
        fav = Ui.iconButton(a, R.drawable.ic_favorite, 0, 48, v -> act.toggleFav());
        meta.addView(fav);
        col.addView(meta);

        seek = new WavySeekBar(a);
        seek.heightDp = 36;
        seek.setPadding(dp(20), 0, dp(20), 0);
        seek.setOnSeek(new WavySeekBar.OnSeek() {
            public void dragging(float f) { if (svc != null) pos.setText(Draw.time((long) (svc.duration() * f))); }
            public void seek(float f) { if (svc != null) svc.seek((long) (svc.duration() * f)); }
        });
        col.addView(seek, Ui.lp(-1, -2));
        LinearLayout times = Ui.row(a);
        times.setPadding(dp(24), 0, dp(24), 0);
        pos = Ui.single(a, "0:00", 12, 12, false);
        len = Ui.single(a, "0:00", 12, 12, false);
        len.setGravity(Gravity.END);
        times.addView(pos, Ui.lpw(-2, 1));
        times.addView(len, Ui.lpw(-2, 1));
        col.addView(times);

        LinearLayout ctl = Ui.row(a);
        ctl.setGravity(Gravity.CENTER);
        ctl.setPadding(0, dp(8), 0, dp(8));
        shuffle = Ui.iconButton(a, R.drawable.ic_shuffle, 12, 48, v -> { if (svc != null) svc.setShuffle(!svc.shuffle()); });
        repeat = Ui.iconButton(a, R.drawable.ic_repeat, 12, 48, v -> { if (svc != null) svc.cycleRepeat(); });
        play = new PlayButton(a);
        play.setOnClickListener(v -> act.togglePlay());
        ctl.addView(shuffle);
        ctl.addView(Ui.space(a, 6));
        ctl.addView(described(Ui.iconButton(a, R.drawable.ic_skip_previous_fill, 11, 56, v -> { if (svc != null) svc.prev(); }), "Previous"));
        ctl.addView(Ui.space(a, 6));
        ctl.addView(play, new LinearLayout.LayoutParams(dp(88), dp(64)));
        ctl.addView(Ui.space(a, 6));
        ctl.addView(described(Ui.iconButton(a, R.drawable.ic_skip_next_fill, 11, 56, v -> { if (svc != null) svc.next(); }), "Next"));
        ctl.addView(Ui.space(a, 6));
        ctl.addView(repeat);
        col.addView(ctl);

        LinearLayout more = Ui.row(a);
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, 0, 0, dp(16));
        more.addView(Ui.pill(a, R.drawable.ic_queue_music, "Queue", false, v -> act.showQueue()));
        more.addView(Ui.space(a, 10));
        more.addView(Ui.pill(a, R.drawable.ic_lyrics, "Lyrics", false, v -> showLyrics(lyricsPane.getVisibility() != VISIBLE)));
        col.addView(more);
    }

    private int dp(float v) { return Ui.dp(getContext(), v); }

    /** Closes the player on a mostly downward fling of more than 60 dp; a tap runs tap, if any. */
    private GestureDetector swipeDown(final Runnable tap) {
        return new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) { return true; }
            public boolean onSingleTapUp(MotionEvent e) {
                if (tap == null) return false;
                tap.run();
                return true;
            }
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                if (dy > dp(60) && dy > Math.abs(dx)) { act.closePlayer(); return true; }
                return false;
            }
        });
    }

    private static View described(View v, String what) {
        v.setContentDescription(what);
        return v;
    }

    public void bindService(MusicService s) {
        svc = s;
        cookie.setService(s);
    }

    /** Slides the player in or out; it is GONE once out. */
    public void animateOpen(boolean show) {
        open = show;
        animate().cancel();
        if (show) {
            setVisibility(VISIBLE);
            tick();
            if (App.lowPower()) { setTranslationY(0); setAlpha(1f); return; }
            setTranslationY(dp(80));
            setAlpha(0f);
            animate().translationY(0).alpha(1f).setDuration(280)
                    .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        } else if (App.lowPower()) {
            setVisibility(GONE);
        } else {
            animate().translationY(dp(80)).alpha(0f).setDuration(200)
                    .setInterpolator(new PathInterpolator(0.3f, 0f, 0.8f, 0.15f))
                    .withEndAction(() -> { if (!open) setVisibility(GONE); }).start();
        }
    }

    public void updateTrack() {
        Song s = svc == null ? null : svc.current();
        if (s == null) return;
        title.setText(s.displayTitle());
        artist.setText(s.displayArtist());
        album.setText(s.album);
        album.setVisibility(s.album.length() > 0 ? VISIBLE : GONE);
        cookie.setCover(svc.art());
        boolean f = PlayStats.fav(s);
        fav.setImageResource(f ? R.drawable.ic_favorite_fill : R.drawable.ic_favorite);
        fav.setContentDescription(f ? "Remove from favourites" : "Add to favourites");
        // Art arriving also comes here; the lyrics are rebuilt only when they or the song changed.
        if (!lyricsBuilt || svc.lyrics != shownLyrics || s != lyricsSong) updateLyrics();
        updateState();
    }

    public void updateState() {
        if (svc == null) return;
        play.setPlaying(svc.isPlaying() || svc.isLoading());
        cookie.setPlaying(svc.isPlaying());
        seek.setPlaying(svc.isPlaying());
        boolean sh = svc.shuffle();
        mode(shuffle, sh);
        shuffle.setContentDescription(sh ? "Shuffle on" : "Shuffle off");
        int r = svc.repeat();
        repeat.setImageResource(r == 2 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
        mode(repeat, r != 0);
        repeat.setContentDescription(r == 2 ? "Repeat one" : r == 1 ? "Repeat all" : "Repeat off");
        tick();
    }

    /** A mode button: primary on a tonal round when on, muted when off. */
    private void mode(ImageView v, boolean on) {
        v.setImageTintList(android.content.res.ColorStateList.valueOf(Ui.c(on ? 0 : 12)));
        v.setBackground(on ? Ui.round(Ui.c(4), dp(24)) : null);
    }

    public void updateLyrics() {
        Lyrics.Result r = svc == null ? null : svc.lyrics;
        Song s = svc == null ? null : svc.current();
        shownLyrics = r;
        lyricsSong = s;
        lyricsBuilt = true;
        lit = -1;
        lyricsCol.removeAllViews();
        if (r == null || r.lines.isEmpty()) {
            // Still loading, or nothing found: the result says why.
            String msg = s == null ? "" : r == null ? "Loading lyrics…" : r.message.length() > 0 ? r.message : "No lyrics";
            lyricsCol.addView(line(msg, true));
        } else {
            // Unsynced lines are all lit; synced ones light up as the song reaches them.
            for (Lyrics.Line l : r.lines) lyricsCol.addView(line(l.text.length() == 0 ? "♪" : l.text, !r.synced));
        }
        lyricsHead.setText(r == null || r.source.length() == 0 ? "Lyrics" : "Lyrics · " + r.source);
        lyricsBox.scrollTo(0, 0);
        tickLyrics();
    }

    private TextView line(String s, boolean on) {
        final TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(20);
        t.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        t.setPadding(dp(4), dp(6), dp(4), dp(6));
        t.setSelected(on);
        // Selected marks the lit line, so a recolour keeps it lit.
        Ui.themed(t, new Ui.Paint() { public void apply() { t.setTextColor(Ui.c(t.isSelected() ? 11 : 12)); } });
        return t;
    }

    private void light(int i, boolean on) {
        if (i < 0 || i >= lyricsCol.getChildCount()) return;
        TextView t = (TextView) lyricsCol.getChildAt(i);
        t.setSelected(on);
        t.setTextColor(Ui.c(on ? 11 : 12));
    }

    private void tickLyrics() {
        Lyrics.Result r = shownLyrics;
        if (svc == null || r == null || !r.synced || r.lines.isEmpty()) return;
        int idx = Lyrics.lineAt(r.lines, svc.resumePosition() + 250);
        if (idx == lit) return;
        light(lit, false);
        lit = idx;
        light(idx, true);
        // Posted, so lines just built are laid out first.
        final boolean smooth = lyricsPane.getVisibility() == VISIBLE && !App.lowPower();
        lyricsBox.post(() -> scrollToLit(smooth));
    }

    /** Scrolls the lit line to the middle of the pane. */
    private void scrollToLit(boolean smooth) {
        if (lit < 0 || lit >= lyricsCol.getChildCount()) return;
        View t = lyricsCol.getChildAt(lit);
        int y = Math.max(0, t.getTop() - (lyricsBox.getHeight() - t.getHeight()) / 2);
        if (smooth) lyricsBox.smoothScrollTo(0, y);
        else lyricsBox.scrollTo(0, y);
    }

    private void showLyrics(boolean on) {
        View in = on ? lyricsPane : cookie, out = on ? cookie : lyricsPane;
        out.setVisibility(GONE);
        in.setVisibility(VISIBLE);
        if (!App.lowPower()) { in.setAlpha(0f); in.animate().alpha(1f).setDuration(180).start(); }
        if (on) lyricsBox.post(() -> scrollToLit(false));
    }

    /** Moves the seek bar, the times and the lit lyric line to the current position. */
    public void tick() {
        if (svc == null) return;
        long d = svc.duration(), p = svc.resumePosition();
        seek.set(p, d);
        // While the thumb is held the position shows the drag instead.
        if (!seek.isPressed()) pos.setText(Draw.time(p));
        len.setText(Draw.time(d));
        tickLyrics();
    }
}
