/*
 * Builds the shared list widgets: rounded cover images, a styled ListView, a bottom action sheet,
 * and two recycling adapters for group rows and song rows. Both adapters use a per-row holder to
 * reuse cells, and they load artwork through bindCover. bindCover tags each cover view with its
 * song, so late artwork for a recycled cell is dropped. Row taps go back to the caller through the
 * GroupClick and SongClick interfaces. The adapters' public fields (icon, playing, numbers) are
 * read on every bind, so changes show only after the list is redrawn.
 */
package com.garvetec.player;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.garvetec.player.Ui.c;
import static com.garvetec.player.Ui.clickable;
import static com.garvetec.player.Ui.col;
import static com.garvetec.player.Ui.dp;
import static com.garvetec.player.Ui.dpf;
import static com.garvetec.player.Ui.icon;
import static com.garvetec.player.Ui.iconButton;
import static com.garvetec.player.Ui.lpw;
import static com.garvetec.player.Ui.round;
import static com.garvetec.player.Ui.row;
import static com.garvetec.player.Ui.single;

/**
 * Reusable list pieces: group and song adapters, the bottom sheet (menus),
 * and small helpers for a consistently styled ListView.
 */
public final class Lists {
    /**
     * Only static helpers and nested types live here, so the class is never instantiated.
     */
    private Lists(){}

    // ---- covers ----
    // A fixed-size rounded artwork view. Padding is reset on every bind
    // because a cell is reused across rows of different cover state.
    static ImageView coverView(Context ctx, int sizeDp, float radiusDp){
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx,sizeDp), dp(ctx,sizeDp)));
        // setClipToOutline clips the bitmap to the rounded background's outline, so square art
        // gets rounded corners.
        iv.setBackground(round(c(10), dpf(ctx,radiusDp)));
        iv.setClipToOutline(true);
        return iv;
    }

    // placeholder "no art" state: the music-note icon with breathing room
    static void placeholder(ImageView iv){
        // Padding is a quarter of the laid-out width, e.g. a 160px-wide cell gets 40px on each
        // side; without layout params it falls back to 12px.
        int p = iv.getLayoutParams()!=null ? iv.getLayoutParams().width/4 : 12;
        iv.setPadding(p,p,p,p);
        iv.setImageResource(R.drawable.ic_music_note);
        iv.setImageTintList(ColorStateList.valueOf(c(12)));
        iv.setBackground(round(c(10), dpf(iv.getContext(),12)));
    }

    // Cached hits bind synchronously. Misses show the placeholder and fade the
    // art in only if the view is STILL bound to the same song (tagged).
    static void bindCover(final ImageView iv, final Song s, final int px){
        // The tag is set first, so any earlier load still pending for this cell sees a different
        // song and gives up.
        iv.setTag(s);
        Bitmap cached = Covers.cached(s,px);
        if (cached!=null){ iv.setImageBitmap(cached); iv.setPadding(0,0,0,0); iv.setImageTintList(null); return; }
        placeholder(iv);
        // still() reads the view through a weak reference and answers false once the view is gone
        // or retagged, so Covers can ask whether the result is still wanted.
        final WeakReference<ImageView> wr = new WeakReference<ImageView>(iv);
        Covers.loadThumb(s, px, new Covers.Wanted(){
            @Override public boolean still(){ ImageView v=wr.get(); return v!=null && v.getTag()==s; }
        }, new Covers.Cb(){
            @Override public void done(Bitmap b){
                // The tag is checked again on delivery because the cell may have been rebound to
                // another song while loading.
                if (iv.getTag()==s && b!=null){
                    iv.setPadding(0,0,0,0);
                    iv.setImageTintList(null);
                    iv.setImageBitmap(b);
                    // Only the async path fades in, and not in low-power mode; cached hits appear
                    // at once.
                    if (!App.lowPower()){ iv.setAlpha(0f); iv.animate().alpha(1f).setDuration(180).start(); }
                }
            }
        });
    }

    /**
     * The selector and cache hint are transparent so the ListView paints no highlight or fade
     * colour of its own. With clipToPadding off, rows scroll through any padding set later.
     */
    public static ListView list(Context ctx){
        ListView lv = new ListView(ctx);
        lv.setDivider(null);
        lv.setSelector(new ColorDrawable(0x00000000));
        lv.setClipToPadding(false);
        lv.setFastScrollEnabled(true);
        lv.setVerticalScrollBarEnabled(false);
        lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        lv.setCacheColorHint(0x00000000);
        return lv;
    }

    /**
     * A sheet entry holding a drawable resource, its label, and the action run after the sheet
     * closes.
     */
    public static final class Item {
        final int icon; final String label; final Runnable action;
        public Item(int icon, String label, Runnable action){ this.icon=icon; this.label=label; this.action=action; }
    }

    /** Bottom sheet of actions, shown over a dim scrim. */
    public static Dialog sheet(Context ctx, String title, String sub, List<Item> items){
        // The dialog is shown here and also returned, so the caller can dismiss it. items must be
        // non-null, and so must each action.
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout col = col(ctx);
        col.setPadding(dp(ctx,8), dp(ctx,10), dp(ctx,8), dp(ctx,18));
        sheetBackground(col, ctx);

        // A 36x4dp pill centred above the title as a drag-handle graphic.
        View grab = new View(ctx);
        grab.setBackground(round(c(14), dpf(ctx,2)));
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(dp(ctx,36), dp(ctx,4));
        gl.gravity = Gravity.CENTER_HORIZONTAL;
        gl.bottomMargin = dp(ctx,10);
        col.addView(grab, gl);
        if (title!=null){
            TextView t = single(ctx,title,17,11,true);
            t.setPadding(dp(ctx,16),0,dp(ctx,16),0);
            col.addView(t);
        }
        // A null title is skipped; a subtitle is skipped when null or empty.
        if (sub!=null && sub.length()>0){
            TextView t = single(ctx,sub,13,12,false);
            t.setPadding(dp(ctx,16),dp(ctx,2),dp(ctx,16),dp(ctx,8));
            col.addView(t);
        }
        for (final Item it : items){
            LinearLayout row = row(ctx);
            row.setPadding(dp(ctx,16),dp(ctx,13),dp(ctx,16),dp(ctx,13));
            clickable(row, 16);
            row.addView(icon(ctx, it.icon, 12, 22));
            TextView tv = single(ctx,it.label,15,11,false);
            tv.setPadding(dp(ctx,18),0,0,0);
            row.addView(tv);
            // The sheet is dismissed before the action runs, so it is already closed when the
            // action starts.
            row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ d.dismiss(); it.action.run(); } });
            col.addView(row);
        }
        // The ScrollView lets a long item list scroll instead of growing past the screen.
        ScrollView sv = new ScrollView(ctx);
        sv.addView(col);
        d.setContentView(sv);
        Window w = d.getWindow();
        // getWindow can return null, so the window styling is skipped in that case.
        if (w!=null){
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            w.setGravity(Gravity.BOTTOM);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the content.
            w.setLayout(-1,-2);
            w.setWindowAnimations(android.R.style.Animation_InputMethod);
            w.setDimAmount(0.35f);
        }
        d.show();
        return d;
    }
    static void sheetBackground(View v, Context ctx){
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(c(8));
        float r = dpf(ctx,28);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded for a panel docked at the bottom.
        gd.setCornerRadii(new float[]{r,r, r,r, 0,0, 0,0});
        v.setBackground(gd);
    }

    /** Adapter recycling (cover,title,sub) rows for an arbitrary list of groups. */
    public static class GroupAdapter extends BaseAdapter {
        /**
         * set() keeps the caller's list by reference and maps null to an empty list.
         */
        List<Library.Group> items = new ArrayList<Library.Group>();
        final Context ctx; final GroupClick click;
        /**
         * Picks the cover style: ic_folder draws a fixed folder glyph, ic_artist gives circular
         * covers, and anything else gives rounded squares.
         */
        public int icon = R.drawable.ic_album;
        public GroupAdapter(Context ctx, GroupClick click){ this.ctx=ctx; this.click=click; }
        public void set(List<Library.Group> l){ items=l==null?new ArrayList<Library.Group>():l; notifyDataSetChanged(); }
        @Override public int getCount(){ return items.size(); }
        @Override public Object getItem(int p){ return items.get(p); }
        /**
         * Ids are just positions, so they do not follow a group after set() swaps the list.
         */
        @Override public long getItemId(int p){ return p; }
        @Override public View getView(int pos, View cv, ViewGroup parent){
            // A fresh cell is built only when there is nothing to recycle; its holder H is stored
            // as the view tag and fetched back on reuse.
            final H h; View v = cv;
            if (v==null){
                LinearLayout r = row(ctx);
                v = r;
                int pad=dp(ctx,8);
                v.setPadding(dp(ctx,12),pad,dp(ctx,12),pad);
                clickable(v,18);
                h = new H();
                // A 28dp radius on a 56dp cover makes a circle; 14dp gives a rounded square.
                h.cover = coverView(ctx,56, icon==R.drawable.ic_artist ? 28 : 14);
                r.addView(h.cover);
                LinearLayout col = col(ctx);
                col.setPadding(dp(ctx,14),0,0,0);
                h.title = single(ctx,"",16,11,true);
                h.sub = single(ctx,"",13,12,false);
                col.addView(h.title); col.addView(h.sub);
                // Weight 1 lets the text column take the leftover width between the cover and the
                // row edge.
                r.addView(col, lpw(-2,1));
                v.setTag(h);
            } else h = (H)v.getTag();
            final Library.Group g = items.get(pos);
            h.title.setText(g.title);
            h.sub.setText(g.subtitle);
            if (icon==R.drawable.ic_folder){
                // Clearing the tag makes any pending load for an earlier song fail its check, so
                // it cannot paint over the folder icon.
                h.cover.setTag(null);
                h.cover.setImageResource(R.drawable.ic_folder);
                int p=dp(ctx,14); h.cover.setPadding(p,p,p,p);
                h.cover.setImageTintList(ColorStateList.valueOf(c(5)));
                h.cover.setBackground(round(c(4), dpf(ctx,14)));
            } else if (!g.songs.isEmpty()){
                // The group's first song supplies the artwork, requested at 160px.
                bindCover(h.cover, g.songs.get(0), 160);
                // Set after bindCover, whose placeholder background would clip the art square.
                h.cover.setBackground(round(c(10), dpf(ctx, icon==R.drawable.ic_artist?28:14)));
            } else { h.cover.setTag(null); placeholder(h.cover); }
            // Listeners are replaced on every bind because a reused cell now stands for a
            // different group.
            v.setOnClickListener(new View.OnClickListener(){ public void onClick(View w){ click.click(g); } });
            v.setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View w){ click.longClick(g); return true; } });
            return v;
        }
        static final class H { ImageView cover; TextView title, sub; }
    }

    /** Song row: [track#] cover title/artist duration ⋮ */
    public static class SongAdapter extends BaseAdapter {
        List<Song> items = new ArrayList<Song>();
        final Context ctx; final SongClick click;
        /**
         * playing marks the highlighted song, and numbers switches from covers to track numbers.
         */
        public Song playing; public boolean numbers;
        public SongAdapter(Context ctx, SongClick click){ this.ctx=ctx; this.click=click; }
        public void set(List<Song> l){ items=l==null?new ArrayList<Song>():l; notifyDataSetChanged(); }
        @Override public int getCount(){ return items.size(); }
        @Override public Object getItem(int p){ return items.get(p); }
        @Override public long getItemId(int p){ return p; }
        @Override public View getView(final int pos, View cv, ViewGroup parent){
            final H h; View v=cv;
            if (v==null){
                LinearLayout r = row(ctx);
                v = r;
                int pad=dp(ctx,8);
                v.setPadding(dp(ctx,12),pad,dp(ctx,4),pad);
                clickable(v,18);
                h=new H();
                h.num = single(ctx,"",13,12,true);
                h.num.setGravity(Gravity.CENTER);
                h.num.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx,28), -2));
                r.addView(h.num);
                h.cover = coverView(ctx,48,12);
                r.addView(h.cover);
                LinearLayout col = col(ctx);
                col.setPadding(dp(ctx,14),0,dp(ctx,8),0);
                h.title = single(ctx,"",15.5f,11,true);
                h.sub = single(ctx,"",13,12,false);
                col.addView(h.title); col.addView(h.sub);
                r.addView(col, lpw(-2,1));
                h.dur = single(ctx,"",12,12,false);
                r.addView(h.dur);
                h.more = iconButton(ctx, R.drawable.ic_more_vert, 12, 40, null);
                r.addView(h.more);
                v.setTag(h);
            } else h=(H)v.getTag();
            final Song s = items.get(pos);
            // Matching by key() rather than by identity highlights the playing track even when the
            // list holds a different Song object for it.
            boolean cur = playing!=null && playing.key().equals(s.key());
            h.title.setText(s.displayTitle());
            h.title.setTextColor(cur ? c(0) : c(11));
            String sub = s.displayArtist();
            // With artist "A" and album "B" the subtitle is "A · B"; with no artist it is just
            // "B"; in numbered mode the album is left out.
            if (!numbers && s.album.length()>0) sub = sub.length()>0 ? sub+" · "+s.album : s.album;
            h.sub.setText(sub);
            // A zero or negative duration leaves the field blank.
            h.dur.setText(s.duration>0 ? Draw.time(s.duration) : "");
            h.num.setVisibility(numbers?View.VISIBLE:View.GONE);
            h.cover.setVisibility(numbers?View.GONE:View.VISIBLE);
            // A missing track number (0 or less) shows a dash.
            if (numbers) h.num.setText(s.track>0?String.valueOf(s.track):"–");
            else bindCover(h.cover, s, 160);
            // The callback receives the adapter's current list and the row position, not just the
            // song.
            final List<Song> list = items;
            v.setOnClickListener(new View.OnClickListener(){ public void onClick(View w){ click.click(list,pos); } });
            v.setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View w){ click.longClick(list,pos,w); return true; } });
            // The overflow button runs the same long-click path, with the button itself as the
            // anchor.
            h.more.setOnClickListener(new View.OnClickListener(){ public void onClick(View w){ click.longClick(list,pos,w); } });
            return v;
        }
        /**
         * Holder for one song cell, kept in the row's tag.
         */
        static final class H { TextView num, title, sub, dur; ImageView cover, more; }
    }
    /**
     * q is the adapter's list at bind time, and anchor is the view the menu should attach to.
     */
    public interface SongClick { void click(List<Song> q, int pos); void longClick(List<Song> q, int pos, View anchor); }
    /**
     * Callbacks for group rows; the adapter always treats a long click as handled.
     */
    public interface GroupClick { void click(Library.Group g); void longClick(Library.Group g); }
}
