/*
 * Lets the user edit the tags, cover and lyrics of one or more songs, or look up tags for many
 * songs at once through MusicBrainz, and writes the result back to the files. A caller hands the
 * songs over through the static PENDING list via open, and onCreate builds either the editor or
 * the batch screen depending on the "mode" extra. Tags are read on App.IO and filled into the form
 * on the UI thread. Save compares the form with the values that were read and maps every song to
 * the changes in plan. The batch screen instead fills plan per song with its matches. Both paths
 * call write only after withWriteAccess has obtained the system's permission, and write holds the
 * songs in the player while it works.
 */
package com.garvetec.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tag editor: fields are read from the files, the cover can come from the
 * gallery or from online sources, MusicBrainz can fill the fields, and writing
 * asks the system for write access first.
 */
public class TagEditorActivity extends Activity {

    /**
     * Values of the "mode" extra. MODE_EDIT and MODE_LYRICS both build the editor, and MODE_LYRICS
     * also scrolls to the lyrics field. MODE_MB opens the MusicBrainz dialog once the tags are
     * read. MODE_BATCH builds the batch lookup screen.
     */
    public static final int MODE_EDIT = 0, MODE_MB = 1, MODE_LYRICS = 2, MODE_BATCH = 3;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell apart the
     * image picker, the write grant on API 30+, the per-file recovery prompt on API 29 and the
     * legacy storage permission.
     */
    static final int REQ_IMAGE = 1, REQ_WRITE = 2, REQ_RECOVER = 3, REQ_LEGACY = 4;
    /**
     * Hands the songs from open to onCreate through a static field instead of the Intent, so a
     * second open before the first activity is created replaces the list that the first one will
     * read.
     */
    static List<Song> PENDING = new ArrayList<>();

    public static void open(Context ctx, List<Song> songs, int mode) {
        // Copied, so later changes to the caller's list don't reach the editor.
        PENDING = new ArrayList<>(songs);
        ctx.startActivity(new Intent(ctx, TagEditorActivity.class).putExtra("mode", mode));
    }

    List<Song> songs;
    int mode;
    View rootView;
    /**
     * Set in onDestroy and read by the background loops in load and buildBatch, hence volatile. It
     * stops further reads and lookups, but write does not check it.
     */
    volatile boolean cancelled;
    LinearLayout form;
    ImageView coverView;
    TextView status, infoText;
    /**
     * One EditText per key of TagCore.FIELDS, in field order. save walks this map, and text and
     * set look fields up in it.
     */
    final Map<String, EditText> edits = new LinkedHashMap<>();
    /**
     * The value each field had when it was read. A non-mixed field counts as changed only when its
     * trimmed text differs from this value. Mixed fields hold "".
     */
    final Map<String, String> orig = new HashMap<>();
    /**
     * Keys whose values differed across the songs. For these, an empty field means each file keeps
     * its own value, and only typed text is written.
     */
    final Set<String> multi = new LinkedHashSet<>();
    /**
     * Lyrics as read from the single song. save writes lyrics only when the trimmed edited text
     * differs from this value, also trimmed.
     */
    String origLyrics = "";
    EditText lyricsEdit;
    CheckBox saveLrc;
    /**
     * MusicBrainz ids of the applied match, or "" when none was applied. save adds them as
     * mb_trackid and mb_albumid. mbTrack is only set when one song is edited.
     */
    String mbTrack = "", mbAlbum = "";
    /**
     * Cover bytes from normalizeImage, or null when the cover is unchanged. Setting a cover clears
     * removeCover, and removing one clears newCover, so at most one of the two is active.
     */
    byte[] newCover;
    boolean removeCover;
    int insetTop, insetBottom;
    /**
     * Action to run once write access is granted. It lives in a field because the grant arrives
     * later in onActivityResult or onRequestPermissionsResult, and it is cleared before it runs.
     */
    Runnable afterGrant;
    /**
     * Tag values to write, per song. The editor maps every song to the same map, while the batch
     * screen adds only songs with a confident match. Its keys are exactly the songs that write
     * touches.
     */
    final Map<Song, Map<String, String>> plan = new LinkedHashMap<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        songs = PENDING;
        mode = getIntent().getIntExtra("mode", MODE_EDIT);
        // With no songs there is nothing to show, so the activity closes before building any
        // views.
        if (songs == null || songs.isEmpty()) { finish(); return; }
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Lays the content out under the status and navigation bars; the inset listener in frame
        // pads it back. Only when the palette is light is the light-status-bar flag added, giving
        // dark status icons.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | (App.I.palette.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        if (mode == MODE_BATCH) buildBatch();
        else buildEditor();
    }

    /**
     * Lets the background loops in load and buildBatch stop at their next song once the screen is
     * gone.
     */
    @Override protected void onDestroy() { cancelled = true; super.onDestroy(); }

    /* ---------------- editor ---------------- */

    LinearLayout frame(String title, String sub, String saveLabel, View.OnClickListener onSave) {
        // Builds the shared screen: a top bar with close, title, subtitle and an optional save
        // pill, above a column the caller fills. The column is returned.
        FrameLayout fr = new FrameLayout(this);
        Ui.plain(fr, 6);
        LinearLayout col = Ui.col(this);
        fr.addView(col, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        bar.addView(Ui.iconButton(this, R.drawable.ic_close, 11, 44, new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }));
        LinearLayout t = Ui.col(this);
        t.setPadding(Ui.dp(this, 8), 0, 0, 0);
        t.addView(Ui.single(this, title, 20, 11, true));
        t.addView(Ui.single(this, sub, 13, 12, false));
        bar.addView(t, Ui.lpw(-2, 1));
        // The batch screen passes a null label, so its top bar has no save button.
        if (saveLabel != null)
            bar.addView(Ui.pill(this, R.drawable.ic_save, saveLabel, true, onSave));
        col.addView(bar);
        // The window is laid out under the system bars, so the column is padded by their heights.
        // Consuming the insets keeps the children from applying them a second time.
        fr.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                col.setPadding(0, ins.getSystemWindowInsetTop(), 0, ins.getSystemWindowInsetBottom());
                return ins.consumeSystemWindowInsets();
            }
        });
        setContentView(fr);
        rootView = fr;
        return col;
    }

    void buildEditor() {
        // The subtitle names the song when only one is edited, and otherwise gives a count, e.g.
        // "4 files".
        final String head = songs.size() == 1 ? songs.get(0).displayTitle()
                : songs.size() + " files";
        LinearLayout col = frame(mode == MODE_LYRICS ? "Edit lyrics" : "Edit tags", head,
                "Save", new View.OnClickListener() {
            @Override public void onClick(View v) { save(); }
        });

        final ScrollView sv = new ScrollView(this);
        sv.setClipToPadding(false);
        form = Ui.col(this);
        form.setPadding(Ui.dp(this, 18), Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 40));
        sv.addView(form);
        // Height 0 together with the weight 1 set on the next line lets the scroll view take
        // whatever space is left below the top bar.
        col.addView(sv, Ui.lp(-1, 0));
        ((LinearLayout.LayoutParams) sv.getLayoutParams()).weight = 1;

        // cover row
        LinearLayout coverRow = Ui.row(this);
        coverRow.setGravity(Gravity.TOP);
        coverView = Lists.coverView(this, 132, 28);
        coverRow.addView(coverView);
        LinearLayout cb = Ui.col(this);
        cb.setPadding(Ui.dp(this, 14), 0, 0, 0);
        cb.addView(smallBtn(R.drawable.ic_image, "Load image…", new View.OnClickListener() {
            @Override public void onClick(View v) { pickImage(); }
        }));
        cb.addView(smallBtn(R.drawable.ic_search, "Search online…", new View.OnClickListener() {
            @Override public void onClick(View v) { searchCovers(); }
        }));
        cb.addView(smallBtn(R.drawable.ic_delete, "Remove cover", new View.OnClickListener() {
            // Clears any picked cover so that save sees only the removal request, and shows the
            // placeholder.
            @Override public void onClick(View v) { newCover = null; removeCover = true; showCover(null); }
        }));
        coverRow.addView(cb, Ui.lpw(-2, 1));
        form.addView(coverRow);

        LinearLayout mb = Ui.row(this);
        mb.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
        mb.addView(Ui.pill(this, R.drawable.ic_cloud_download, "Fetch from MusicBrainz", true,
                new View.OnClickListener() {
                    @Override public void onClick(View v) { musicBrainz(); }
                }));
        form.addView(mb);

        status = Ui.text(this, "Reading tags…", 13, 12, false);
        form.addView(status);

        // Adds a label and a field for each entry, where f[0] is the key used in edits, orig and
        // the written map, and f[1] is the label. Fields start disabled until fill has set them,
        // so text typed early is not overwritten.
        for (final String[] f : TagCore.FIELDS) {
            TextView lab = Ui.single(this, f[1], 13, 0, true);
            lab.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), 0, Ui.dp(this, 4));
            form.addView(lab);
            EditText e = Ui.field(this, "", "");
            // Only the comment field allows several lines.
            e.setSingleLine(!"comment".equals(f[0]));
            if ("year".equals(f[0])) e.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Track and disc take plain text so that values such as "3/12" can be typed; a
            // number-only input would reject the slash.
            if ("track".equals(f[0]) || "disc".equals(f[0])) {
                e.setInputType(InputType.TYPE_CLASS_TEXT);
                e.setHint("e.g. 3 or 3/12");
            }
            e.setEnabled(false);
            edits.put(f[0], e);
            form.addView(e);
        }

        // Lyrics, the .lrc option and the file info exist only for a single song. With several
        // songs, lyricsEdit, saveLrc and infoText stay null, and save and fill check for that.
        if (songs.size() == 1) {
            TextView lab = Ui.single(this, "Lyrics", 13, 0, true);
            lab.setPadding(Ui.dp(this, 6), Ui.dp(this, 16), 0, Ui.dp(this, 4));
            form.addView(lab);
            lyricsEdit = Ui.field(this, "Paste plain or synced (.lrc) lyrics", "");
            lyricsEdit.setSingleLine(false);
            lyricsEdit.setMinLines(6);
            lyricsEdit.setGravity(Gravity.TOP);
            lyricsEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            lyricsEdit.setEnabled(false);
            form.addView(lyricsEdit);

            LinearLayout lrow = Ui.row(this);
            lrow.setPadding(0, Ui.dp(this, 8), 0, 0);
            lrow.addView(smallBtn(R.drawable.ic_lyrics, "Use found lyrics", new View.OnClickListener() {
                @Override public void onClick(View v) { useFoundLyrics(); }
            }));
            form.addView(lrow);

            saveLrc = new CheckBox(this);
            saveLrc.setText("Also save as .lrc next to the song");
            saveLrc.setTextColor(Ui.c(11));
            saveLrc.setButtonTintList(ColorStateList.valueOf(Ui.c(0)));
            form.addView(saveLrc);

            infoText = Ui.text(this, "", 12.5f, 12, false);
            infoText.setPadding(Ui.dp(this, 6), Ui.dp(this, 16), 0, 0);
            infoText.setTextIsSelectable(true);
            form.addView(infoText);
        }

        // Runs after all views exist, because its UI callback fills edits, lyricsEdit and
        // infoText.
        load();

        // open straight at lyrics when that's what was asked
        if (mode == MODE_LYRICS && lyricsEdit != null)
            sv.post(new Runnable() { @Override public void run() {
                // Posted so it runs after layout, when getTop holds the field's real position. The
                // 40 dp offset keeps the label above the field in view.
                sv.smoothScrollTo(0, lyricsEdit.getTop() - Ui.dp(TagEditorActivity.this, 40));
            }});
    }

    /**
     * A non-primary pill sized to its content, with an 8 dp gap below, so the cover buttons stack
     * neatly.
     */
    View smallBtn(int icon, String label, View.OnClickListener cb) {
        LinearLayout b = Ui.pill(this, icon, label, false, cb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.bottomMargin = Ui.dp(this, 8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * null shows the placeholder. A bitmap resets padding and tint so the image fills the view
     * untinted.
     */
    void showCover(Bitmap bm) {
        if (bm == null) {
            Lists.placeholder(coverView);
        } else {
            coverView.setPadding(0, 0, 0, 0);
            coverView.setImageTintList(null);
            coverView.setImageBitmap(bm);
        }
    }

    /**
     * Reads every song's tags on App.IO, adding exactly one entry per song (null on failure) so
     * that infos lines up with songs, then fills the form on the UI thread.
     */
    void load() {
        App.IO.execute(new Runnable() { @Override public void run() {
            final List<TagCore.Info> infos = new ArrayList<>();
            final List<String> errors = new ArrayList<>();
            // Stops early once cancelled. infos may then be shorter than songs, but the UI step
            // returns because the activity is destroyed.
            for (int i = 0; i < songs.size() && !cancelled; i++) {
                final int n = i + 1;
                // Per-file progress is shown only when more than three songs are read.
                if (songs.size() > 3)
                    App.ui(new Runnable() { @Override public void run() {
                        status.setText("Reading tags " + n + "/" + songs.size() + "…");
                    }});
                try {
                    infos.add(Tagger.read(TagEditorActivity.this, songs.get(i)));
                } catch (Throwable e) {
                    // The null keeps positions aligned, and fill treats it as all fields empty.
                    // Example: song one has artist "A" and song two failed, so the values are
                    // {"A", ""} and artist becomes mixed.
                    infos.add(null);
                    errors.add(songs.get(i).displayTitle() + ": " + e.getMessage());
                }
            }
            // The cover comes from the first song only. Its embedded picture is decoded at 400; if
            // there is none, Covers.loadBlocking is used for that song. Both run here on the IO
            // thread.
            TagCore.Info first = infos.isEmpty() ? null : infos.get(0);
            Bitmap cv = (first != null && first.cover != null)
                    ? Covers.decodeStream(first.cover, 400) : null;
            if (cv == null) cv = Covers.loadBlocking(songs.get(0), 400, false);
            final Bitmap coverF = cv;
            App.ui(new Runnable() { @Override public void run() {
                // The activity may have closed while the tags were read, so its views are left
                // alone.
                if (isFinishing() || isDestroyed()) return;
                fill(infos);
                showCover(coverF);
                // Only the first error is shown. With one song and no errors the text is empty,
                // and the status line is hidden below.
                status.setText(errors.isEmpty()
                        ? (songs.size() > 1
                        ? "Editing " + songs.size() + " files — fields that differ are empty; "
                        + "type to change them for all." : "")
                        : "Some files couldn't be read: " + errors.get(0));
                if (status.getText().length() == 0)
                    status.setVisibility(View.GONE);
                // MODE_MB opens the dialog only now, so its search fields start from the tags that
                // were read.
                if (mode == MODE_MB)
                    musicBrainz();
            }});
        }});
    }

    /**
     * For each field, collects the distinct values across songs, treating a missing key as "". One
     * value means all files agree: it becomes the text and orig. More than one means the field is
     * mixed: the text stays empty, orig is "" and the key goes into multi. Example: artists "A",
     * "A", "B" give {"A", "B"}, so artist is mixed.
     */
    void fill(List<TagCore.Info> infos) {
        for (String[] f : TagCore.FIELDS) {
            Set<String> vals = new LinkedHashSet<>();
            for (int i = 0; i < infos.size(); i++) {
                TagCore.Info in = infos.get(i);
                vals.add(in == null ? "" : in.fields.containsKey(f[0]) ? in.fields.get(f[0]) : "");
            }
            EditText e = edits.get(f[0]);
            // Enabled even when reading failed, so values can still be typed.
            e.setEnabled(true);
            if (vals.size() == 1) {
                String v = vals.iterator().next();
                e.setText(v);
                orig.put(f[0], v);
            } else { // mixed values — never wipe them accidentally
                e.setText("");
                e.setHint("(multiple values — leave empty to keep)");
                orig.put(f[0], "");
                multi.add(f[0]);
            }
        }
        // Builds the technical line for a single readable song, then adds the format and the path
        // on their own lines. Example: a bitrate of "~256" is shown as "256 kbps".
        if (songs.size() == 1 && infos.get(0) != null) {
            TagCore.Info in = infos.get(0);
            origLyrics = in.lyrics == null ? "" : in.lyrics;
            lyricsEdit.setText(origLyrics);
            lyricsEdit.setEnabled(true);
            Song s = songs.get(0);
            String tech = Tagger.ext(this, s).toUpperCase();
            // The upper-cased file extension is used in preference to in.format; the format
            // appears here only when the extension is empty.
            StringBuilder sb = new StringBuilder().append(tech.length() > 0 ? tech : in.format);
            if (in.lengthSec > 0) sb.append(" · ").append(Draw.time(in.lengthSec * 1000L));
            if (in.bitrate != null && in.bitrate.length() > 0)
                sb.append(" · ").append(in.bitrate.replace("~", "")).append(" kbps");
            if (in.sampleRate > 0) sb.append(" · ").append(in.sampleRate).append(" Hz");
            if (in.channels != null && in.channels.length() > 0)
                sb.append(" · ").append(in.channels.toLowerCase().contains("stereo")
                        ? "stereo" : in.channels);
            sb.append("\n").append(in.format);
            if (s.path.length() > 0) sb.append("\n").append(s.path);
            infoText.setText(sb.toString());
        } else if (songs.size() == 1) {
            lyricsEdit.setEnabled(true);
        }
    }

    /** Put the lyrics already found for the playing song into the editor, or search for them. */
    void useFoundLyrics() {
        // Reuses the player's lyrics only when its current song has the same key as the edited
        // song and those lyrics have lines. Otherwise it searches with Lyrics.load. Either way the
        // result replaces whatever was typed in the field.
        MusicService svc = MusicService.INSTANCE;
        Song s = songs.get(0);
        if (svc != null && svc.current() != null && svc.current().key().equals(s.key())
                && svc.lyrics != null && !svc.lyrics.lines.isEmpty()) {
            lyricsEdit.setText(toLrc(svc.lyrics));
            return;
        }
        MainActivity.toast("Searching lyrics…");
        Lyrics.load(s, false, new Lyrics.Cb() {
            // An empty result shows its own message, or a default when that message is empty, and
            // the field is left unchanged.
            @Override public void done(Lyrics.Result r) {
                if (r.lines.isEmpty())
                    MainActivity.toast(r.message.length() > 0 ? r.message : "No lyrics found");
                else lyricsEdit.setText(toLrc(r));
            }
        });
    }

    /** Back to .lrc text when the chosen lyrics were synced. */
    static String toLrc(Lyrics.Result r) {
        // Each line becomes "[mm:ss.xx]text" when the result is synced, and plain text otherwise.
        // Example: 83456 ms gives 83456/60000 = 1, 83 % 60 = 23 and 8345 % 100 = 45, so
        // "[01:23.45]". Minutes are not capped, so long tracks get three digits. trim drops the
        // last newline.
        StringBuilder sb = new StringBuilder();
        for (Lyrics.Line l : r.lines) {
            if (r.synced) {
                long ms = l.ms;
                sb.append(String.format(Locale.ROOT, "[%02d:%02d.%02d]",
                        (ms / 60000), (ms / 1000) % 60, (ms / 10) % 100));
            }
            sb.append(l.text).append('\n');
        }
        return sb.toString().trim();
    }

    void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // If starting the chooser throws, a toast says no picker is available and nothing else
        // changes.
        try { startActivityForResult(Intent.createChooser(i, "Choose cover"), REQ_IMAGE); }
        catch (Exception e) { MainActivity.toast("No image picker"); }
    }

    /** Shrink huge / WebP covers into a plain JPEG. */
    static byte[] normalizeImage(byte[] src) {
        // The first decode reads only the size, and bytes that don't decode give null. An image of
        // at most 1,500,000 bytes and 1600 px on its longest side that isn't WebP is returned
        // unchanged. Anything else is decoded with a power-of-two sample size, scaled to at most
        // 1400 px and re-encoded as JPEG at quality 90. Any failure returns null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(src, 0, src.length, o);
            if (o.outWidth <= 0) return null;
            String mime = TagCore.sniffMime(src);
            if (src.length <= 1500000 && Math.max(o.outWidth, o.outHeight) <= 1600
                    && !"image/webp".equals(mime))
                return src;
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= 1200) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            Bitmap bm = BitmapFactory.decodeByteArray(src, 0, src.length, o2);
            if (bm == null) return null;
            int big = Math.max(bm.getWidth(), bm.getHeight());
            // Example: a 2000 px image gets sample 1 (2000/2 = 1000 < 1200), decodes at 2000 and
            // is scaled by k = 0.7 down to 1400 px.
            if (big > 1400) {
                float k = 1400f / big;
                bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * k),
                        Math.round(bm.getHeight() * k), true);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // JPEG has no transparency, and WebP input always ends up here, so the result is
            // always JPEG.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bo);
            return bo.toByteArray();
        } catch (Throwable t) { return null; }
    }

    /**
     * Normalises the image and decodes a preview off the UI thread. newCover is set and
     * removeCover cleared only when the image was readable; otherwise the current choice stays.
     */
    void setNewCover(final byte[] bytes) {
        App.IO.execute(new Runnable() { @Override public void run() {
            final byte[] img = normalizeImage(bytes);
            final Bitmap bm = img == null ? null : Covers.decodeStream(img, 400);
            App.ui(new Runnable() { @Override public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (img == null) {
                    MainActivity.toast("That image couldn't be read");
                    return;
                }
                newCover = img;
                removeCover = false;
                showCover(bm);
            }});
        }});
    }

    /**
     * Search terms come from the form first, then from the first song. Artist tries albumartist,
     * then artist, then the song's artist; album and title fall back the same way.
     */
    void searchCovers() {
        final Song song = songs.get(0);
        final String artist = text("albumartist").length() > 0 ? text("albumartist")
                : text("artist").length() > 0 ? text("artist") : song.displayArtist();
        final String album = text("album").length() > 0 ? text("album") : song.album;
        final String title = text("title").length() > 0 ? text("title") : song.displayTitle();
        // A one-element array, so the inner runnables can reach a dialog that is created after
        // them.
        final AlertDialog[] dlg = new AlertDialog[1];

        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), 0);
        final TextView status = Ui.text(this,
                "Searching iTunes, Deezer, Cover Art Archive and Last.fm…", 13, 12, false);
        status.setPadding(Ui.dp(this, 8), 0, 0, Ui.dp(this, 8));
        col.addView(status);
        final GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setVerticalSpacing(Ui.dp(this, 8));
        grid.setHorizontalSpacing(Ui.dp(this, 8));
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The grid takes half the screen height, so the dialog keeps a fixed size while results
        // load.
        col.addView(grid, new LinearLayout.LayoutParams(-1,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.5f)));
        dlg[0] = Ui.show(Ui.dialog(this).setTitle("Find a cover").setView(col)
                .setNegativeButton("Close", null));

        App.IO.execute(new Runnable() { @Override public void run() {
            final List<MusicBrainz.CoverCand> cands = MusicBrainz.covers(artist, album, title);
            App.ui(new Runnable() { @Override public void run() {
                // Results that arrive after the dialog was closed are dropped.
                if (!dlg[0].isShowing()) return;
                status.setText(cands.isEmpty()
                        ? "No covers found — try editing the artist/album fields first."
                        : cands.size() + " covers found · tap one");
                grid.setAdapter(new CoverAdapter(cands));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                        final MusicBrainz.CoverCand c = cands.get(pos);
                        status.setText("Downloading…");
                        App.IO.execute(new Runnable() { @Override public void run() {
                            byte[] b = null;
                            // Tries the full-size URL first. When that fails or yields fewer than
                            // 1000 bytes, it tries the thumbnail.
                            try { b = Net.getBytes(c.url, null); } catch (Exception ignored) {}
                            if (b == null || b.length < 1000) {
                                try { b = Net.getBytes(c.thumb, null); } catch (Exception ignored) {}
                            }
                            final byte[] fin = b;
                            App.ui(new Runnable() { @Override public void run() {
                                // Still under 1000 bytes after both attempts counts as failed; the
                                // dialog stays open so another cover can be picked.
                                if (fin == null || fin.length < 1000) {
                                    status.setText("Download failed — try another");
                                    return;
                                }
                                // setNewCover still runs normalizeImage, so a download that isn't
                                // an image ends in a toast even though the dialog has already
                                // closed.
                                setNewCover(fin);
                                dlg[0].dismiss();
                            }});
                        }});
                    }
                });
            }});
        }});
    }

    /**
     * The trimmed text of a field, or "" for an unknown key. It is used to seed searches from what
     * the form currently holds.
     */
    String text(String k) {
        EditText e = edits.get(k);
        return e == null ? "" : e.getText().toString().trim();
    }

    /**
     * The search fields are seeded from the form. Title stays empty when several songs are edited,
     * and in that case duration is passed as 0. The Search button gets its own listener after the
     * dialog is built, so a search does not dismiss the dialog. search also runs once right away.
     */
    void musicBrainz() {
        final Song song = songs.get(0);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), 0);
        final EditText art = Ui.field(this, "Artist",
                text("artist").length() > 0 ? text("artist") : song.displayArtist());
        final EditText tit = Ui.field(this, "Title",
                songs.size() == 1 ? (text("title").length() > 0 ? text("title") : song.displayTitle()) : "");
        final EditText alb = Ui.field(this, "Album",
                text("album").length() > 0 ? text("album") : song.album);
        for (EditText e : new EditText[]{art, tit, alb}) {
            e.setSingleLine(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 6);
            col.addView(e, lp);
        }
        final CheckBox genre = new CheckBox(this);
        genre.setText("Also fetch genre");
        genre.setChecked(true);
        genre.setTextColor(Ui.c(11));
        genre.setButtonTintList(ColorStateList.valueOf(Ui.c(0)));
        col.addView(genre);
        final TextView status = Ui.text(this, "", 13, 12, false);
        col.addView(status);
        final ListView lv = Lists.list(this);
        col.addView(lv, new LinearLayout.LayoutParams(-1,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.38f)));

        final AlertDialog dialog = Ui.show(Ui.dialog(this).setTitle("MusicBrainz").setView(col)
                .setPositiveButton("Search", null).setNegativeButton("Close", null));

        // Reads the query on the UI thread and searches on App.IO for at most 15 results. An
        // exception gives an empty list plus its message, which the status then shows.
        final Runnable search = new Runnable() { @Override public void run() {
            status.setText("Searching MusicBrainz…");
            final String qa = art.getText().toString().trim();
            final String qt = tit.getText().toString().trim();
            final String qb = alb.getText().toString().trim();
            App.IO.execute(new Runnable() { @Override public void run() {
                List<MusicBrainz.Cand> cands;
                String err = null;
                try {
                    cands = MusicBrainz.search(qt, qa, qb,
                            songs.size() == 1 ? song.duration : 0, 15);
                } catch (Exception e) {
                    cands = new ArrayList<MusicBrainz.Cand>();
                    err = e.getMessage();
                }
                final List<MusicBrainz.Cand> fc = cands;
                final String fe = err;
                App.ui(new Runnable() { @Override public void run() {
                    // Results that arrive after the dialog was closed are dropped.
                    if (!dialog.isShowing()) return;
                    status.setText(fe != null ? "Couldn't reach MusicBrainz: " + fe
                            : fc.isEmpty() ? "No matches — try editing the search."
                            : fc.size() + " results · tap one to use it");
                    lv.setAdapter(new MbAdapter(fc));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                            // Applying only fills the form; nothing is written until Save.
                            applyCandidate(fc.get(pos), genre.isChecked());
                            dialog.dismiss();
                        }
                    });
                }});
            }});
        }};
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { search.run(); }
        });
        search.run();
    }

    /**
     * Artist, album, album artist and year are applied for all songs; title, track, disc and track
     * id only for a single song. set skips empty values, so blanks in the match leave the form as
     * it is. The genre is fetched afterwards on App.IO and replaces the field's text only if
     * non-empty, even if the user typed there in the meantime.
     */
    void applyCandidate(final MusicBrainz.Cand c, boolean fetchGenre) {
        boolean single = songs.size() == 1;
        set("artist", c.artist);
        set("album", c.album);
        set("albumartist", c.albumArtist);
        // A year of 0 means none, so the field is left as it is.
        if (c.year > 0) set("year", String.valueOf(c.year));
        if (single) {
            set("title", c.title);
            if (c.track > 0) set("track", String.valueOf(c.track));
            if (c.disc > 0) set("disc", String.valueOf(c.disc));
            mbTrack = c.mbTrack;
        }
        mbAlbum = c.mbAlbum;
        if (fetchGenre && c.mbAlbum.length() > 0) {
            MainActivity.toast("Fetching genre…");
            App.IO.execute(new Runnable() { @Override public void run() {
                final String g = MusicBrainz.genre(c.mbAlbum);
                App.ui(new Runnable() { @Override public void run() {
                    if (g.length() > 0) set("genre", g);
                }});
            }});
        }
    }

    /**
     * Ignores null or empty values and keys that have no field.
     */
    void set(String k, String v) {
        if (v != null && v.length() > 0 && edits.containsKey(k)) edits.get(k).setText(v);
    }

    /* ---------------- save ---------------- */

    void save() {
        // Builds one map of changes. A mixed field is written only when text was typed into it.
        // Any other field is written when it differs from orig, so clearing a field writes "".
        // Example: orig artist "A", field cleared, gives artist → "".
        Map<String, String> single = new LinkedHashMap<>();
        for (Map.Entry<String, EditText> en : edits.entrySet()) {
            String v = en.getValue().getText().toString().trim();
            String o = orig.containsKey(en.getKey()) ? orig.get(en.getKey()) : "";
            if (multi.contains(en.getKey())) {
                if (v.length() > 0) single.put(en.getKey(), v);
            } else if (!v.equals(o)) single.put(en.getKey(), v);
        }
        // The MusicBrainz ids are added whenever a match was applied, even if no field text
        // changed.
        if (mbTrack.length() > 0) single.put("mb_trackid", mbTrack);
        if (mbAlbum.length() > 0) single.put("mb_albumid", mbAlbum);

        String newLyrics = null;
        if (lyricsEdit != null) {
            String cur = lyricsEdit.getText().toString().trim();
            // null means the file's lyrics are not touched; clearing the field gives "", which is
            // written.
            if (!cur.equals(origLyrics.trim())) newLyrics = cur;
        }
        // The .lrc uses the untrimmed field text, and only when the box is ticked and the field is
        // not empty.
        boolean writeLrc = saveLrc != null && saveLrc.isChecked()
                && lyricsEdit != null && lyricsEdit.getText().length() > 0;

        // Nothing changed, so the screen closes without asking for write access.
        if (single.isEmpty() && newCover == null && !removeCover && newLyrics == null && !writeLrc) {
            finish();
            return;
        }
        plan.clear();
        // Every song shares this same map, so all files receive the same values.
        for (Song s : songs) plan.put(s, single);
        final String ly = newLyrics;
        final String lrc = writeLrc ? lyricsEdit.getText().toString() : null;
        withWriteAccess(new Runnable() { @Override public void run() {
            write(newCover, removeCover, ly, lrc);
        }});
    }

    /** Ask the system for write access to the planned songs, then run the given action. */
    void withWriteAccess(Runnable then) {
        // On API 30+, asks once for a write grant that covers all targets. On API 29, starts the
        // first recovery prompt that any song returns, and onActivityResult calls this method
        // again after each grant. Below 29, requests WRITE_EXTERNAL_STORAGE if it isn't held. When
        // no prompt starts, or starting one fails, the action runs at once.
        afterGrant = then;
        List<Song> targets = new ArrayList<>(plan.keySet());
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent req = Tagger.writeRequest(this, targets);
            if (req != null) {
                try {
                    // The answer arrives in onActivityResult as REQ_WRITE.
                    startIntentSenderForResult(req.getIntentSender(), REQ_WRITE, null, 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException ignored) { }
            }
        } else if (Build.VERSION.SDK_INT == 29) {
            for (Song s : targets) {
                IntentSender is = Tagger.recoverable(this, s);
                if (is != null) {
                    try {
                        startIntentSenderForResult(is, REQ_RECOVER, null, 0, 0, 0);
                        return;
                    } catch (Exception ignored) { }
                }
            }
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_LEGACY);
            return;
        }
        // no prompt was needed: go ahead right away
        Runnable g = afterGrant;
        // Cleared before it runs, so a late result cannot run it a second time.
        afterGrant = null;
        g.run();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perm, int[] res) {
        if (code == REQ_LEGACY) {
            // The pending action runs only when the permission was granted and an action is still
            // waiting.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED
                    && afterGrant != null) {
                Runnable g = afterGrant;
                afterGrant = null;
                g.run();
            } else MainActivity.toast("Mulberry needs storage permission to save tags");
        }
    }

    /**
     * Shows a progress dialog that can't be cancelled and tells the player to hold the target
     * songs. Then, on App.IO, writes each song with its plan values plus the shared cover, removal
     * flag and lyrics. Successes are counted and messages collected, and a failing song does not
     * stop the rest.
     */
    void write(final byte[] cover, final boolean rm, final String lyrics, final String lrcText) {
        final AlertDialog prog = progress("Saving tags…");
        // A snapshot of the songs to write, taken before the background loop starts; the values
        // are still read from plan per song.
        final List<Song> targets = new ArrayList<>(plan.keySet());
        // hold the edited songs in the player until writing is done
        MusicService svc = MusicService.INSTANCE;
        if (svc != null) {
            Set<String> keys = new HashSet<>();
            for (Song s : targets) keys.add(s.key());
            // The held songs are released by resumeAfterEdit once writing ends, whatever the
            // outcome.
            svc.holdForEdit(keys);
        }

        App.IO.execute(new Runnable() { @Override public void run() {
            final List<String> errs = new ArrayList<>();
            int ok = 0;
            for (int i = 0; i < targets.size(); i++) {
                final Song s = targets.get(i);
                final int n = i + 1;
                App.ui(new Runnable() { @Override public void run() {
                    setProgress(prog, "Saving " + n + "/" + targets.size() + "…");
                }});
                try {
                    Map<String, String> vals = plan.get(s);
                    Tagger.write(TagEditorActivity.this, s,
                            vals != null ? vals : new HashMap<String, String>(),
                            cover, rm, lyrics);
                    ok++;
                } catch (Throwable t) {
                    errs.add(s.displayTitle() + ": " + friendly(t));
                }
                // Runs only when the box was ticked in the editor, and even if the tag write for
                // this song failed. Its error is reported on a separate line.
                if (lrcText != null) {
                    try {
                        Tagger.saveLrc(s, lrcText);
                        Lyrics.clearCache(s, "auto");
                    } catch (Throwable t) {
                        errs.add(".lrc file: " + friendly(t) + " (needs All files access)");
                    }
                }
            }
            final int okF = ok;
            App.ui(new Runnable() { @Override public void run() {
                // The dialog's window may already be gone, so any error from dismissing is
                // ignored.
                try { prog.dismiss(); } catch (Exception ignored) { }
                MusicService sv = MusicService.INSTANCE;
                if (sv != null) sv.resumeAfterEdit();
                MainActivity.tagsEdited();
                // The player and MainActivity are notified before this check, so they learn of the
                // changes even when the activity closed during the write.
                if (isFinishing() || isDestroyed()) return;
                if (errs.isEmpty()) {
                    MainActivity.toast("Saved tags for " + okF + " file"
                            + (okF == 1 ? "" : "s"));
                    finish();
                } else {
                    StringBuilder sb = new StringBuilder();
                    // At most 12 messages are listed. okF picks the title: with 3 songs and 1
                    // failure it is "Some files were not saved", and with none saved it is
                    // "Couldn't save".
                    for (int i = 0; i < errs.size() && i < 12; i++)
                        sb.append(errs.get(i)).append("\n");
                    Ui.show(Ui.dialog(TagEditorActivity.this)
                            .setTitle(okF > 0 ? "Some files were not saved" : "Couldn't save")
                            .setMessage(sb.toString().trim())
                            .setPositiveButton("OK", null));
                }
            }});
        }});
    }

    /**
     * A SecurityException always becomes a fixed permission message. Otherwise the exception's
     * message is used, or the class's simple name when the message is null or empty.
     */
    static String friendly(Throwable t) {
        String m = t.getMessage();
        if (t instanceof SecurityException) return "no permission to change this file";
        return m == null || m.length() == 0 ? t.getClass().getSimpleName() : m;
    }

    /**
     * The message view is tagged "msg" so setProgress can find it later. The dialog can't be
     * cancelled, so it stays until write dismisses it.
     */
    AlertDialog progress(String msg) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20));
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.c(0)));
        row.addView(pb, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        TextView t = Ui.text(this, msg, 15, 11, false);
        t.setTag("msg");
        t.setPadding(Ui.dp(this, 16), 0, 0, 0);
        row.addView(t);
        AlertDialog d = Ui.dialog(this).setView(row).setCancelable(false).create();
        Ui.styleDialog(d);
        d.show();
        return d;
    }

    void setProgress(AlertDialog d, String msg) {
        // Finds the tagged view in the dialog's window; if the window or the view is missing,
        // nothing happens.
        View v = d.getWindow() == null ? null : d.getWindow().getDecorView().findViewWithTag("msg");
        if (v instanceof TextView) ((TextView) v).setText(msg);
    }

    @Override protected void onActivityResult(int req, int res, final Intent data) {
        super.onActivityResult(req, res, data);
        // Reads the picked image fully on App.IO and hands the bytes to setNewCover, or shows a
        // toast when it can't be opened.
        if (req == REQ_IMAGE && res == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            App.IO.execute(new Runnable() { @Override public void run() {
                byte[] b = null;
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    if (in != null) { b = Net.readAll(in); in.close(); }
                } catch (Exception ignored) {}
                final byte[] fb = b;
                App.ui(new Runnable() { @Override public void run() {
                    if (fb != null) setNewCover(fb);
                    else MainActivity.toast("Couldn't open that image");
                }});
            }});
        } else if (req == REQ_WRITE || req == REQ_RECOVER) {
            if (res == RESULT_OK && afterGrant != null) {
                if (req == REQ_RECOVER) {
                    // Starts the per-song check again from the first target, and the action runs
                    // once no song yields a prompt.
                    withWriteAccess(afterGrant);
                } else {
                    Runnable g = afterGrant;
                    afterGrant = null;
                    g.run();
                }
            } else {
                // Any refusal drops the pending action, so nothing is written.
                afterGrant = null;
                MainActivity.toast("Tags weren't saved — permission was not given");
            }
        }
    }

    /* ---------------- batch auto-identify ---------------- */

    void buildBatch() {
        // No save label is passed, so the top bar has only close; the Apply button is added at the
        // bottom once the lookups end.
        LinearLayout col = frame("Fetch tags", songs.size() + " songs · MusicBrainz",
                null, null);
        final LinearLayout rows = Ui.col(this);
        rows.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), Ui.dp(this, 20));
        final TextView head = Ui.text(this,
                "Looking up each song (MusicBrainz allows about one lookup per second)…", 14, 12, false);
        head.setPadding(0, 0, 0, Ui.dp(this, 10));
        rows.addView(head);
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // One step per song; the progress is set to each song's 1-based position.
        bar.setMax(songs.size());
        bar.setProgressTintList(ColorStateList.valueOf(Ui.c(0)));
        rows.addView(bar);
        ScrollView sv = new ScrollView(this);
        sv.addView(rows);
        col.addView(sv, Ui.lp(-1, 0));
        ((LinearLayout.LayoutParams) sv.getLayoutParams()).weight = 1;
        final LinearLayout bottom = Ui.row(this);
        bottom.setGravity(Gravity.END);
        bottom.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 12));
        // Hidden until all lookups end, so nothing can be applied from a partial plan.
        bottom.setVisibility(View.GONE);
        col.addView(bottom);

        App.IO.execute(new Runnable() { @Override public void run() {
            // One search per song using its title, artist, album and duration, asking for 5
            // results. Only the first result counts, and only when its score is at least 80; a top
            // score of 79 leaves the song unmatched. Search errors also count as no match.
            for (int i = 0; i < songs.size() && !cancelled; i++) {
                Song s = songs.get(i);
                MusicBrainz.Cand best = null;
                try {
                    List<MusicBrainz.Cand> c = MusicBrainz.search(s.displayTitle(),
                            s.displayArtist(), s.album, s.duration, 5);
                    if (!c.isEmpty() && c.get(0).score >= 80) best = c.get(0);
                } catch (Exception ignored) { }
                final int n = i + 1;
                final MusicBrainz.Cand ch = best;
                if (ch != null) {
                    // Only non-empty strings and positive numbers go in, so a match never clears a
                    // field. Unlike the editor, title, track and disc are set for every song.
                    Map<String, String> v = new LinkedHashMap<>();
                    put(v, "title", ch.title); put(v, "artist", ch.artist);
                    put(v, "album", ch.album); put(v, "albumartist", ch.albumArtist);
                    if (ch.year > 0) v.put("year", String.valueOf(ch.year));
                    if (ch.track > 0) v.put("track", String.valueOf(ch.track));
                    if (ch.disc > 0) v.put("disc", String.valueOf(ch.disc));
                    put(v, "mb_trackid", ch.mbTrack);
                    put(v, "mb_albumid", ch.mbAlbum);
                    // Filled from the App.IO thread under plan's lock.
                    synchronized (plan) { plan.put(s, v); }
                }
                // Adds a row for each song on the UI thread: a check with the chosen match, or a
                // cross with "kept as is".
                App.ui(new Runnable() { @Override public void run() {
                    bar.setProgress(n);
                    LinearLayout r = Ui.row(TagEditorActivity.this);
                    r.setPadding(0, Ui.dp(TagEditorActivity.this, 8), 0, Ui.dp(TagEditorActivity.this, 8));
                    r.addView(Ui.icon(TagEditorActivity.this,
                            ch != null ? R.drawable.ic_check : R.drawable.ic_close,
                            ch != null ? 0 : 17, 20));
                    LinearLayout t = Ui.col(TagEditorActivity.this);
                    t.setPadding(Ui.dp(TagEditorActivity.this, 12), 0, 0, 0);
                    t.addView(Ui.single(TagEditorActivity.this,
                            s.displayArtist() + " – " + s.displayTitle(), 14, 11, true));
                    t.addView(Ui.single(TagEditorActivity.this,
                            ch != null ? "→ " + ch.artist + " – " + ch.title + " · " + ch.album
                                    + (ch.year > 0 ? " (" + ch.year + ")" : "")
                                    : "no confident match (kept as is)", 12.5f, 12, false));
                    r.addView(t, Ui.lpw(-2, 1));
                    rows.addView(r);
                }});
            }
            App.ui(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                // plan holds only the matched songs here, so its size is the match count, e.g. "7
                // of 10".
                int found = plan.size();
                head.setText(found == 0
                        ? "No confident matches. Try editing the songs one by one "
                        + "(long-press › Edit tags › Fetch from MusicBrainz)."
                        : "Found good matches for " + found + " of " + songs.size() + " songs.");
                bottom.setVisibility(View.VISIBLE);
                bottom.addView(Ui.pill(TagEditorActivity.this, 0, "Close", false,
                        new View.OnClickListener() {
                            @Override public void onClick(View v) { finish(); }
                        }));
                if (found > 0) {
                    bottom.addView(Ui.space(TagEditorActivity.this, 10));
                    bottom.addView(Ui.pill(TagEditorActivity.this, R.drawable.ic_save,
                            "Apply to " + found, true, new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // No cover, no removal and no lyrics are passed, so only each
                                    // song's own plan values are written.
                                    withWriteAccess(new Runnable() { @Override public void run() {
                                        write(null, false, null, null);
                                    }});
                                }
                            }));
                }
            }});
        }});
    }

    /**
     * Adds the value only when it is non-null and non-empty.
     */
    static void put(Map<String, String> m, String k, String v) {
        if (v != null && v.length() > 0) m.put(k, v);
    }

    /* ---------------- adapters ---------------- */

    class MbAdapter extends BaseAdapter {
        final List<MusicBrainz.Cand> items;
        MbAdapter(List<MusicBrainz.Cand> l) { items = l; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * Recycled rows keep their two text lines and only their texts change. The second line
         * lists the album, year, track, disc (only when above 1), release status and score, e.g.
         * "Album (2001) · track 3 · score 95".
         */
        @Override public View getView(int pos, View cv, ViewGroup p) {
            LinearLayout col = cv == null ? Ui.col(TagEditorActivity.this) : (LinearLayout) cv;
            if (cv == null) {
                col.setPadding(Ui.dp(TagEditorActivity.this, 8), Ui.dp(TagEditorActivity.this, 10),
                        Ui.dp(TagEditorActivity.this, 8), Ui.dp(TagEditorActivity.this, 10));
                Ui.clickable(col, 14);
                col.addView(Ui.single(TagEditorActivity.this, "", 15, 11, true));
                col.addView(Ui.single(TagEditorActivity.this, "", 13, 12, false));
            }
            MusicBrainz.Cand c = items.get(pos);
            ((TextView) col.getChildAt(0)).setText(c.title + " — " + c.artist);
            StringBuilder sb = new StringBuilder(c.album);
            if (c.year > 0) sb.append(" (").append(c.year).append(")");
            if (c.track > 0) sb.append(" · track ").append(c.track);
            if (c.disc > 1) sb.append(" · disc ").append(c.disc);
            if (c.status.length() > 0) sb.append(" · ").append(c.status);
            sb.append(" · score ").append(c.score);
            ((TextView) col.getChildAt(1)).setText(sb.toString());
            col.setClickable(false); // let the ListView row handle taps
            return col;
        }
    }

    class CoverAdapter extends BaseAdapter {
        final List<MusicBrainz.CoverCand> items;
        CoverAdapter(List<MusicBrainz.CoverCand> l) { items = l; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * Each cell holds an image and its source name. Its thumbnail is loaded on App.IO every
         * time the cell is bound.
         */
        @Override public View getView(int pos, View cv, ViewGroup p) {
            LinearLayout col = cv == null ? Ui.col(TagEditorActivity.this) : (LinearLayout) cv;
            final ImageView iv;
            if (cv == null) {
                iv = new ImageView(TagEditorActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(Ui.round(Ui.c(10), Ui.dpf(TagEditorActivity.this, 14)));
                iv.setClipToOutline(true);
                // A third of the grid width minus two 8 dp gaps, but at least 80 dp. It is
                // measured only when the cell is created, so a width of 0 before layout gives 80
                // dp.
                int side = (p.getWidth() - Ui.dp(TagEditorActivity.this, 16)) / 3;
                col.addView(iv, new LinearLayout.LayoutParams(-1, Math.max(Ui.dp(TagEditorActivity.this, 80), side)));
                col.addView(Ui.single(TagEditorActivity.this, "", 11, 12, false));
            } else iv = (ImageView) col.getChildAt(0);
            final MusicBrainz.CoverCand c = items.get(pos);
            ((TextView) col.getChildAt(1)).setText(c.source);
            // The tag records which candidate the cell shows now. A thumbnail that arrives after
            // the cell was reused fails the identity check below and is dropped.
            iv.setTag(c);
            // Clears the old picture so a recycled cell doesn't show the previous cover while the
            // new one loads.
            iv.setImageDrawable(null);
            App.IO.execute(new Runnable() { @Override public void run() {
                Bitmap b = null;
                // A failed download leaves b null, so the cell stays empty.
                try { b = Covers.decodeStream(Net.getBytes(c.thumb, null), 300); }
                catch (Exception ignored) { }
                final Bitmap fb = b;
                App.ui(new Runnable() { @Override public void run() {
                    if (iv.getTag() == c) iv.setImageBitmap(fb);
                }});
            }});
            return col;
        }
    }
}
