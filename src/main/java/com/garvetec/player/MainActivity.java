/*
 * Hosts the whole app screen in one activity and routes user actions to a bound MusicService, to
 * the Library and to Playlists. onCreate builds every view by hand, registers this activity as a
 * listener, binds the service and starts the library scan once audio permission is granted. The
 * service, library and playlist callbacks then keep the mini bar, the library list, the playlist
 * page and the stack of detail pages in sync. Actions that need the service go through
 * withService, which runs them at once or holds the latest one until onServiceConnected. A 500 ms
 * uiTick loop, active only between onResume and onPause, advances the seek bars. Pickers started
 * for import and export hand their choices to onActivityResult through the export fields.
 */
package com.garvetec.player;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The whole UI in one activity: a FrameLayout root holding [library page, playlists page,
 * settings page, optional detail pages], the mini player bar, the bottom nav and — on top of it
 * all — the full NowPlaying screen.
 */
public class MainActivity extends Activity implements MusicService.Listener, Library.Listener, Playlists.Listener {

    /**
     * Request codes told apart in onRequestPermissionsResult and onActivityResult; REQ_TAGS is not
     * read anywhere in this class.
     */
    static final int REQ_PERMS = 1, REQ_IMPORT = 10, REQ_EXPORT_ONE = 11, REQ_EXPORT_ALL = 12, REQ_TAGS = 20;
    /**
     * Latest created instance, read by the static tagsEdited so it can refresh the lists of the
     * activity currently on screen.
     */
    static MainActivity CURRENT;

    // --- layout ---
    FrameLayout root, pages;
    /**
     * Top-level pages, all children of pages; showPage hides all but one of them.
     */
    View libraryPage, playlistsPage;
    SettingsPage settingsPage;
    /**
     * Detail pages in push order, the last one on top; each is also a child of pages and sits
     * above the main pages.
     */
    final List<View> stack = new ArrayList<>();
    LinearLayout nav, mini;
    NowPlaying player;

    // LibraryPage
    ListView libList;
    EditText search;
    LinearLayout tabs, plBox;
    TextView emptyMsg;
    /**
     * Both adapters take turns on libList: songAdapter for the Songs tab and search results,
     * groupAdapter for albums, artists and folders.
     */
    Lists.SongAdapter songAdapter;
    Lists.GroupAdapter groupAdapter;

    // mini player
    CookieView miniCookie;
    TextView miniTitle, miniArtist;
    PlayButton miniPlay;
    WavySeekBar miniSeek;

    // state
    MusicService svc;
    int page = 0;           // 0 library, 1 playlists, 2 settings
    int libTab;             // 0 Songs, 1 Albums, 2 Artists, 3 Folders
    String sortMode = "title";
    /**
     * At most one action waiting for the service connection; a second withService call made before
     * binding replaces the first.
     */
    Runnable pendingPlay;
    /**
     * System-bar insets from the window-insets listener, plus the bottom padding that lists need
     * so their last row clears the mini bar and nav.
     */
    int insetBottom, insetTop, listBottom;
    View bottomBar;
    BassShapeView bassShape;
    /**
     * Nav items in the order Library, Playlists, Settings, so their index matches page.
     */
    final List<View> navItems = new ArrayList<>();

    // ===================== lifecycle =====================

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before anything else so tagsEdited can reach this instance as soon as it exists.
        CURRENT = this;
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Lays content out behind the transparent status and navigation bars; the real inset sizes
        // come back later through the listener set in build.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Dark icons on the system bars are requested only for a light palette, and only from API
        // 26 for the navigation bar. These flags are set only here, which is why a day/night flip
        // recreates the activity.
        if (!App.I.palette.dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        w.getDecorView().setSystemUiVisibility(flags);

        // Reopens the library on the tab last chosen, because the tab click handler saves it under
        // "lib_tab".
        libTab = App.I.prefs.getInt("lib_tab", 0);
        // Views must exist before the listeners are added below, since every callback writes into
        // them.
        build();
        App.I.library.addListener(this);
        Playlists.addListener(this);
        // BIND_AUTO_CREATE creates the service if needed; conn fills svc once binding finishes, so
        // svc is null until then.
        bindService(new Intent(this, MusicService.class), conn, Context.BIND_AUTO_CREATE);
        // If the library finished loading before this activity existed, no change callback will
        // arrive, so the list is filled directly.
        if (App.I.library.loaded) fillLibrary();

        // Without permission the scan waits until onRequestPermissionsResult reports a grant.
        if (hasAudioPermission()) startLibrary();
        else requestPerms();
        // Handles the intent that launched the activity, for example a file to play or the request
        // to open the player.
        handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, and handleIntent strips its one-shot
        // data so it runs only once.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing first ensures only one uiTick loop runs even if onResume comes twice without
        // onPause in between.
        App.MAIN.removeCallbacks(uiTick);
        App.MAIN.post(uiTick);
        // The settings page is refreshed only when it is visible with no detail page covering it.
        if (settingsPage != null && page == 2 && stack.isEmpty()) settingsPage.refresh();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the 500 ms loop while the activity is not in the foreground.
        App.MAIN.removeCallbacks(uiTick);
    }

    @Override protected void onDestroy() {
        App.I.library.removeListener(this);
        Playlists.removeListener(this);
        // Unregisters from the service so it no longer calls into this destroyed activity.
        if (svc != null) svc.removeListener(this);
        // unbindService throws IllegalArgumentException when the service was never bound, so the
        // call is guarded.
        try { unbindService(conn); } catch (Exception ignored) {}
        // A newer instance may already have replaced CURRENT; clearing only our own reference
        // keeps that one reachable for tagsEdited.
        if (CURRENT == this) CURRENT = null;
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Day/night theme switched: rebuild the palette and recolour in place when possible.
        Palette old = App.I.palette;
        // With the "album" colour source the palette is seeded from the dominant colour of the
        // current art; otherwise, or with no art, a null seed is passed.
        Integer art = (svc != null && svc.art() != null && "album".equals(App.I.prefs.getStr("color_source", "system")))
                ? Palette.dominant(svc.art()) : null;
        App.I.palette = Palette.build(this, art);
        // A change in darkness needs the system-bar flags from onCreate again, so the activity is
        // recreated; otherwise the existing views are only recoloured.
        if (old.dark != App.I.palette.dark) recreate();
        else Ui.recolor();
    }

    /**
     * Runs r against the bound service, starting the service first. Before binding completes, r is
     * parked in pendingPlay and run from onServiceConnected.
     */
    void withService(Runnable r) {
        MusicService.ensureStarted(this);
        if (svc != null) r.run();
        else pendingPlay = r;
    }

    public static void toast(final String s) {
        // Posts through App.ui, so this may be called from any thread, including the IO tasks'
        // catch blocks.
        App.ui(() -> Toast.makeText(App.I, s, Toast.LENGTH_SHORT).show());
    }

    // ===================== permissions =====================

    boolean hasAudioPermission() {
        // API 33 split storage access by media type, so audio needs READ_MEDIA_AUDIO there and
        // READ_EXTERNAL_STORAGE below it.
        String p = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPerms() {
        List<String> want = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            want.add(Manifest.permission.READ_MEDIA_AUDIO);
            want.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            want.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // WRITE_EXTERNAL_STORAGE is asked only up to API 28; from API 33 the notification
            // permission is asked alongside audio access.
            if (Build.VERSION.SDK_INT <= 28) want.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // All wanted permissions go in one system prompt; the outcome arrives in
        // onRequestPermissionsResult under REQ_PERMS.
        requestPermissions(want.toArray(new String[0]), REQ_PERMS);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == REQ_PERMS) {
            // Only the audio permission decides the outcome, so a denied notification permission
            // still starts the scan and the battery prompt.
            if (hasAudioPermission()) { startLibrary(); maybeAskBattery(); }
            else {
                emptyMsg.setText("Mulberry needs access to your music.\nTap here to allow it.");
                emptyMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts watching for media changes, then runs a full scan; the message stays until
     * fillLibrary hides it when songs arrive.
     */
    void startLibrary() {
        App.I.library.startObserving();
        App.I.library.refresh();
        emptyMsg.setText("Scanning your music…");
    }

    void maybeAskBattery() {
        // The flag is set before the dialog appears, so the prompt is offered at most once, even
        // if it is dismissed.
        if (App.I.prefs.getBool("asked_battery", false)) return;
        App.I.prefs.setBool("asked_battery", true);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The dialog appears only when the app is not already exempt from battery optimisation.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName()))
            Ui.show(Ui.dialog(this).setTitle("Keep playing in the background?")
                .setMessage("Some phones stop music apps in the background to save battery. Allow Mulberry to run unrestricted so playback, the notification and widgets keep working.")
                .setPositiveButton("Allow", (d, w) -> requestBatteryExemption())
                .setNegativeButton("Not now", null));
    }

    void requestBatteryExemption() {
        try {
            // Asks directly for this package's exemption; if no activity handles that intent, the
            // general optimisation settings list is opened instead.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }

    /** Broad / all-files access for libraries outside the standard music folders (SD card etc.). */
    void requestAllFiles() {
        // From API 30 all-files access is granted on a settings screen, tried first for this
        // package and then as the general list; older versions fall back to the normal permission
        // prompt.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try { startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); }
                catch (Exception ignored) {}
            }
        } else requestPerms();
    }

    // ===================== build =====================

    void build() {
        // Builds the view tree once: pages at the bottom, then the bottom bar, the bass shape and
        // finally the NowPlaying screen, so later children draw on top of earlier ones.
        root = new FrameLayout(this);
        Ui.plain(root, 6);

        pages = new FrameLayout(this);
        // Width and height of -1 mean MATCH_PARENT; -2 elsewhere means WRAP_CONTENT.
        root.addView(pages, new FrameLayout.LayoutParams(-1, -1));

        libraryPage = buildLibrary();
        playlistsPage = buildPlaylists();
        settingsPage = new SettingsPage(this);
        pages.addView(libraryPage);
        pages.addView(playlistsPage);
        pages.addView(settingsPage);

        LinearLayout bottom = Ui.col(this);
        mini = buildMini();
        bottom.addView(mini);
        nav = buildNav();
        bottom.addView(nav);
        // The mini bar and nav sit in one column pinned to the bottom, so their combined height
        // drives the list padding.
        root.addView(bottom, Ui.flp(-1, -2, Gravity.BOTTOM));
        bottomBar = bottom;
        // The lambda reads bassShape, which is assigned a few lines below; it only runs on layout
        // after setContentView, when the field is already set.
        bottom.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
            if (t != ot || bo != ob) {
                int h = bo - t;
                // The bar height plus 12 dp becomes every list's bottom padding; a 400 px bar at
                // density 2.0 gives 424 px.
                setListBottom(h + Ui.dp(this, 12));
                // The bass shape hugs the bottom-start corner, just above the bar.
                android.widget.FrameLayout.LayoutParams lp =
                    (android.widget.FrameLayout.LayoutParams) bassShape.getLayoutParams();
                // Keeps the bass shape 8 dp above whatever height the bar currently has, so it
                // follows the mini bar showing or hiding.
                lp.bottomMargin = h + Ui.dp(this, 8);
                lp.leftMargin = Ui.dp(this, 14);
                bassShape.setLayoutParams(lp);
            }
        });
        bassShape = new BassShapeView(this);
        bassShape.setOnClickListener(v -> openPlayer());
        // A fixed 64 dp square in the bottom-start corner; its margins are set by the layout
        // listener above.
        root.addView(bassShape, Ui.flp(Ui.dp(this, 64), Ui.dp(this, 64), Gravity.BOTTOM | Gravity.START));

        player = new NowPlaying(this);
        player.setVisibility(View.GONE);
        // Added last and kept GONE, so when opened it covers the pages and bars.
        root.addView(player, new FrameLayout.LayoutParams(-1, -1));

        // Insets come back through this listener whenever they change, and applyInsets spreads
        // them over the nav, the player and every page.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            insetTop = ins.getSystemWindowInsetTop();
            insetBottom = ins.getSystemWindowInsetBottom();
            applyInsets();
            // The insets are consumed here, so child views do not receive them and pad themselves
            // a second time.
            return ins.consumeSystemWindowInsets();
        });
        setContentView(root);
        // Shows the library without animation and styles the nav for page 0.
        showPage(0, false);
        updateBassShape();
    }

    void applyInsets() {
        // Only the nav takes the bottom inset; the mini bar sits above it, so its height already
        // includes that space.
        nav.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8) + insetBottom);
        player.setPadding(0, insetTop, 0, insetBottom);
        // Main pages take only the top inset; their bottom is handled by setListBottom.
        for (int i = 0; i < pages.getChildCount(); i++) pages.getChildAt(i).setPadding(0, insetTop, 0, 0);
        // Detail pages get the same top inset as the main pages.
        for (View d : stack) d.setPadding(0, insetTop, 0, 0);
    }

    /**
     * Stores px so pages built later (detail pages, the rebuilt playlist box) use the same bottom
     * padding, then applies it to every list that exists now.
     */
    void setListBottom(int px) {
        listBottom = px;
        if (libList != null) libList.setPadding(libList.getPaddingLeft(), libList.getPaddingTop(), libList.getPaddingRight(), px);
        if (plBox != null) plBox.setPadding(plBox.getPaddingLeft(), plBox.getPaddingTop(), plBox.getPaddingRight(), px);
        // The settings page is built in the constructor, so it is never null here, unlike libList
        // and plBox.
        settingsPage.setBottomPad(px);
        for (View d : stack) {
            // Detail pages tag their list "list" in openGroup, which is how it is found here.
            ListView l = (ListView) d.findViewWithTag("list");
            if (l != null) l.setPadding(l.getPaddingLeft(), l.getPaddingTop(), l.getPaddingRight(), px);
        }
    }

    void updateBassShape() {
        // The shape appears only when both the "bass_shape" preference and Spectrum allow it; it
        // defaults to hidden.
        boolean shown = App.I.prefs.getBool("bass_shape", false) && Spectrum.enabled();
        bassShape.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    LinearLayout buildNav() {
        LinearLayout bar = Ui.row(this);
        Ui.plain(bar, 8);
        String[] names = {"Library", "Playlists", "Settings"};
        int[] icons = {R.drawable.ic_library_music, R.drawable.ic_queue_music, R.drawable.ic_settings};
        // Each item stacks an icon inside a 64x32 dp pill frame over a label; styleNav depends on
        // that child order.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            LinearLayout item = Ui.col(this);
            item.setGravity(Gravity.CENTER);
            // Icon in a rounded "active" pill.
            FrameLayout iconWrap = new FrameLayout(this);
            iconWrap.addView(Ui.icon(this, icons[i], 12, 24), Ui.flp(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
            item.addView(iconWrap, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 32)));
            TextView label = Ui.single(this, names[i], 12, 12, true);
            label.setPadding(0, Ui.dp(this, 4), 0, 0);
            label.setGravity(Gravity.CENTER);
            item.addView(label, new LinearLayout.LayoutParams(-2, -2));
            // Tapping a nav item clears any detail pages and switches page with an animation.
            item.setOnClickListener(v -> showPage(idx, true));
            // Weight 1 in a zero-width slot splits the bar into three equal parts.
            bar.addView(item, Ui.lpw(-2, 1));
            navItems.add(item);
        }
        return bar;
    }

    void styleNav() {
        for (int i = 0; i < navItems.size(); i++) {
            LinearLayout item = (LinearLayout) navItems.get(i);
            FrameLayout iconWrap = (FrameLayout) item.getChildAt(0);
            ImageView ico = (ImageView) iconWrap.getChildAt(0);
            TextView lab = (TextView) item.getChildAt(1);
            boolean on = i == page;
            // Only the active item gets a rounded pill behind its icon; the others get no
            // background.
            iconWrap.setBackground(on ? Ui.round(Ui.c(4), Ui.dpf(this, 16)) : null);
            ico.setImageTintList(ColorStateList.valueOf(Ui.c(on ? 5 : 12)));
            lab.setTextColor(Ui.c(on ? 11 : 12));
            // The active pill grows from 60% to full width over 260 ms; with App.lowPower() it
            // shows at full size at once.
            if (on && !App.lowPower()) {
                iconWrap.setScaleX(0.6f);
                iconWrap.animate().scaleX(1f).setDuration(260)
                    .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
            }
        }
    }

    /**
     * Pops every detail page without animation first, so the chosen page is never left covered,
     * then shows only that page.
     */
    void showPage(int idx, boolean animate) {
        while (!stack.isEmpty()) popDetail(false);
        page = idx;
        View[] all = {libraryPage, playlistsPage, settingsPage};
        for (int i = 0; i < all.length; i++) {
            View v = all[i];
            boolean on = i == idx;
            if (on) {
                v.setVisibility(View.VISIBLE);
                // The incoming page fades in and rises 16 dp over 220 ms; outgoing pages simply
                // become GONE.
                if (animate && !App.lowPower()) {
                    v.setAlpha(0f); v.setTranslationY(Ui.dp(this, 16));
                    v.animate().alpha(1f).translationY(0).setDuration(220)
                        .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
                }
            } else v.setVisibility(View.GONE);
        }
        // The playlist page is rebuilt each time it is shown, so smart lists reflect current play
        // statistics.
        if (idx == 1) rebuildPlaylists();
        if (idx == 2) settingsPage.refresh();
        styleNav();
    }

    // ===================== mini player =====================

    LinearLayout buildMini() {
        LinearLayout m = Ui.col(this);
        // The mini bar is a rounded card with a colour gradient, a content row, and the seek bar
        // below.
        m.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 2));
        // The painting is wrapped in Ui.themed so the gradient and ripple can be redrawn from the
        // current palette when colours change.
        Ui.themed(m, new Ui.Paint() {
            public void apply() {
                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Palette.mixC(Ui.c(9), Ui.c(2), 0.45f), Ui.c(9)});
                bg.setCornerRadius(Ui.dpf(MainActivity.this, 30));
                // The ripple is masked by a white rounded rectangle of the same 30 dp radius, so
                // touch feedback stays inside the rounded corners.
                m.setBackground(Ui.ripple(bg, Ui.c(11), Ui.round(Color.WHITE, Ui.dpf(MainActivity.this, 30))));
                m.setElevation(Ui.dpf(MainActivity.this, 6));
            }
        });
        LinearLayout.LayoutParams pk = new LinearLayout.LayoutParams(-1, -2);
        pk.leftMargin = pk.rightMargin = Ui.dp(this, 10);
        pk.bottomMargin = Ui.dp(this, 8);
        m.setLayoutParams(pk);

        LinearLayout row = Ui.row(this);
        // small is set before the view is added to the row.
        miniCookie = new CookieView(this); miniCookie.small = true;
        row.addView(miniCookie, new LinearLayout.LayoutParams(Ui.dp(this, 70), Ui.dp(this, 70)));
        LinearLayout text = Ui.col(this);
        text.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        // A 16.5 sp bold title over a 13.5 sp artist line; onTrackChanged fills both.
        miniTitle = Ui.single(this, "", 16.5f, 11, true);
        miniTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        miniArtist = Ui.single(this, "", 13.5f, 0, true);
        text.addView(miniTitle); text.addView(miniArtist);
        row.addView(text, Ui.lpw(-2, 1));
        miniPlay = new PlayButton(this);
        // Goes through withService, so play works even before the service is bound.
        miniPlay.setOnClickListener(v -> togglePlay());
        row.addView(miniPlay, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 50)));
        // Skip does nothing while the service is unbound.
        row.addView(Ui.iconButton(this, R.drawable.ic_skip_next_fill, 11, 46, v -> { if (svc != null) svc.next(); }));
        m.addView(row);

        miniSeek = new WavySeekBar(this);
        miniSeek.heightDp = 26;
        miniSeek.setOnSeek(new WavySeekBar.OnSeek() {
            public void dragging(float f) {}
            // The fraction of the bar is turned into milliseconds; 0.25 of a 200000 ms song seeks
            // to 50000 ms.
            public void seek(float f) { if (svc != null) svc.seek((long) (svc.duration() * f)); }
        });
        m.addView(miniSeek, Ui.lp(-1, -2));

        // open the player on tap or upward swipe, change tracks on horizontal swipe
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture;
            // otherwise tap and fling would never fire.
            public boolean onDown(MotionEvent e) { return true; }
            public boolean onSingleTapUp(MotionEvent e) { openPlayer(); return true; }
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || svc == null) return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                // A horizontal fling must be wider than tall and cover more than 60 dp; leftward
                // skips forward, rightward goes back.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > Ui.dp(MainActivity.this, 60)) {
                    if (dx < 0) svc.next(); else svc.prev();
                    // Slide the bar itself towards the swipe direction for feedback.
                    if (!App.lowPower()) {
                        // The bar jumps 40 dp toward the swipe at 40% opacity, then slides back
                        // over 260 ms.
                        mini.setTranslationX(dx < 0 ? -Ui.dp(MainActivity.this, 40) : Ui.dp(MainActivity.this, 40));
                        mini.setAlpha(0.4f);
                        mini.animate().translationX(0).alpha(1f).setDuration(260)
                            .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
                    }
                    return true;
                }
                // An upward fling of more than 40 dp opens the player; a mostly vertical downward
                // fling is ignored.
                if (dy < -Ui.dp(MainActivity.this, 40)) { openPlayer(); return true; }
                return false;
            }
        });
        // Only the content row gets gestures, so drags on the seek bar below still reach the seek
        // bar.
        row.setOnTouchListener((v, ev) -> gd.onTouchEvent(ev));
        // Starts hidden; onTrackChanged shows it once a current song exists.
        m.setVisibility(View.GONE);
        return m;
    }

    // ===================== library page =====================

    View buildLibrary() {
        LinearLayout page = Ui.col(this);

        LinearLayout head = Ui.row(this);
        head.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 6));
        head.addView(Ui.title(this, "Library"), Ui.lpw(-2, 1));
        head.addView(Ui.iconButton(this, R.drawable.ic_sort, 12, 44, v -> sortMenu()));
        head.addView(Ui.pill(this, R.drawable.ic_shuffle, "Shuffle", true, v -> {
            // Shuffles a snapshot of the library songs and does nothing on an empty library.
            final java.util.List<Song> all = new ArrayList<>(App.I.library.songs);
            if (!all.isEmpty()) withService(() -> svc.playShuffled(all));
        }));
        page.addView(head);

        LinearLayout sr = Ui.row(this);
        sr.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 8));
        search = Ui.field(this, "Search songs, artists, albums", "");
        search.setSingleLine(true);
        search.setCompoundDrawablePadding(Ui.dp(this, 10));
        search.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted(R.drawable.ic_search, 12, 20), null, null, null);
        Ui.themed(search, new Ui.Paint() { public void apply() {
            search.setBackground(Ui.round(Ui.c(9), Ui.dpf(MainActivity.this, 28)));
        }});
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) {
                // Typing reschedules the search, so quick typing of "abc" runs fillLibrary once,
                // 180 ms after the last key.
                App.MAIN.removeCallbacks(searchTask);
                App.MAIN.postDelayed(searchTask, 180);
            }
        });
        sr.addView(search, Ui.lpw(-2, 1));
        page.addView(sr);

        // tabs
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        tabs = Ui.row(this);
        tabs.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 6));
        String[] names = {"Songs", "Albums", "Artists", "Folders"};
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            TextView t = Ui.single(this, names[i], 14, 11, true);
            t.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = Ui.dp(this, 8);
            t.setOnClickListener(v -> {
                libTab = idx;
                App.I.prefs.setInt("lib_tab", idx);
                styleTabs();
                fillLibrary();
                // Jumps back to the first row, as the new tab's content has nothing to do with the
                // old scroll position.
                libList.setSelection(0);
            });
            tabs.addView(t, lp);
        }
        hs.addView(tabs);
        page.addView(hs);

        // list
        FrameLayout holder = new FrameLayout(this);
        libList = Lists.list(this);
        // A 140 dp bottom padding is a starting value until setListBottom measures the real bar.
        libList.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), Ui.dp(this, 140));
        songAdapter = new Lists.SongAdapter(this, songClick);
        groupAdapter = new Lists.GroupAdapter(this, groupClick);
        holder.addView(libList, new FrameLayout.LayoutParams(-1, -1));
        emptyMsg = Ui.text(this, "Scanning your music…", 15, 12, false);
        emptyMsg.setGravity(Gravity.CENTER);
        emptyMsg.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), Ui.dp(this, 120));
        // The empty message doubles as a button only while audio permission is missing.
        emptyMsg.setOnClickListener(v -> { if (!hasAudioPermission()) openAppSettingsOrAsk(); });
        holder.addView(emptyMsg, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 lets the list take whatever height the header, search field
        // and tabs leave.
        page.addView(holder, Ui.lp(-1, 0));
        ((LinearLayout.LayoutParams) holder.getLayoutParams()).weight = 1;

        styleTabs();
        return page;
    }

    /**
     * A single Runnable instance so removeCallbacks in the text watcher can cancel the previous
     * pending search.
     */
    final Runnable searchTask = () -> fillLibrary();

    void openAppSettingsOrAsk() {
        String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Settings open only after we asked once and the system no longer offers a rationale,
        // which is when the prompt will not show again; otherwise the prompt is tried.
        if (!shouldShowRequestPermissionRationale(perm) && App.I.prefs.getBool("asked_perm", false))
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        else { App.I.prefs.setBool("asked_perm", true); requestPerms(); }
    }

    Drawable tinted(int res, int c, int sizeDp) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable d = getDrawable(res).mutate();
        d.setTint(Ui.c(c));
        d.setBounds(0, 0, Ui.dp(this, sizeDp), Ui.dp(this, sizeDp));
        return d;
    }

    void styleTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView t = (TextView) tabs.getChildAt(i);
            boolean on = i == libTab;
            // The selected tab gets a filled pill; the others get an outlined chip from
            // strokeChip.
            t.setBackground(on ? Ui.round(Ui.c(4), Ui.dpf(this, 18)) : strokeChip());
            t.setTextColor(Ui.c(on ? 5 : 12));
        }
    }

    Drawable strokeChip() {
        // A transparent 18 dp rounded shape with a 1 dp outline.
        GradientDrawable g = Ui.round(Color.TRANSPARENT, Ui.dpf(this, 18));
        g.setStroke(Ui.dp(this, 1), Ui.c(14));
        return g;
    }

    void fillLibrary() {
        Library lib = App.I.library;
        // Any non-blank query overrides the tab: results always appear as songs, whatever tab is
        // selected.
        String q = search.getText().toString().trim();
        if (q.length() > 0) {
            // Song numbers are off for search results, and the message is shown only when nothing
            // matches.
            libList.setAdapter(songAdapter);
            songAdapter.numbers = false;
            songAdapter.set(lib.search(q));
            emptyMsg.setVisibility(songAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            // The text is set even when the message is hidden, so it is ready if a later query
            // finds nothing.
            emptyMsg.setText("Nothing matches “" + q + "”");
        } else {
            if (libTab == 0) {
                // Sorting a copy leaves the library's own song list in its original order.
                List<Song> s = new ArrayList<>(lib.songs);
                sortSongs(s);
                songAdapter.numbers = false;
                if (libList.getAdapter() != songAdapter) libList.setAdapter(songAdapter);
                songAdapter.set(s);
            } else {
                // Tab 1 shows albums, 2 artists and any other value folders; sortMode does not
                // apply to these groups.
                groupAdapter.icon = libTab == 1 ? R.drawable.ic_album
                    : libTab == 2 ? R.drawable.ic_artist : R.drawable.ic_folder;
                libList.setAdapter(groupAdapter);
                groupAdapter.set(libTab == 1 ? lib.albums : libTab == 2 ? lib.artists : lib.folders);
            }
            // The empty message depends on the whole library being empty, not on the group list
            // shown.
            boolean none = lib.songs.isEmpty();
            emptyMsg.setVisibility(none ? View.VISIBLE : View.GONE);
            if (none) emptyMsg.setText(!hasAudioPermission()
                ? "Mulberry needs access to your music.\nTap here to allow it."
                : lib.loaded ? "No music found.\nCopy songs to your phone (Music or Download folder) and they'll show up here."
                : "Scanning your music…");
        }
    }

    void sortSongs(List<Song> s) {
        // Picks a comparator from sortMode; any unknown value falls back to title order.
        Collections.sort(s, "artist".equals(sortMode) ? new Comparator<Song>() {
            public int compare(Song a, Song b) {
                int c = a.displayArtist().compareToIgnoreCase(b.displayArtist());
                // Artist order breaks ties by album, then ascending track number, so an album
                // plays in order.
                if (c == 0) { c = a.album.compareToIgnoreCase(b.album); if (c == 0) c = a.track - b.track; }
                return c;
            }
        } : "added".equals(sortMode) ? new Comparator<Song>() {
            // Newest first by dateAdded, and year and length below are also descending.
            public int compare(Song a, Song b) { return Long.compare(b.dateAdded, a.dateAdded); }
        } : "year".equals(sortMode) ? new Comparator<Song>() {
            public int compare(Song a, Song b) { return b.year - a.year; }
        } : "duration".equals(sortMode) ? new Comparator<Song>() {
            public int compare(Song a, Song b) { return Long.compare(b.duration, a.duration); }
        } : new Comparator<Song>() {
            public int compare(Song a, Song b) { return a.displayTitle().compareToIgnoreCase(b.displayTitle()); }
        });
    }

    void sortMenu() {
        List<Lists.Item> items = new ArrayList<>();
        String[][] modes = {{"title", "Title"}, {"artist", "Artist"}, {"added", "Recently added"},
            {"year", "Year"}, {"duration", "Length"}};
        // The current mode gets a check icon; picking any mode forces the Songs tab, since only
        // that tab is sorted.
        for (String[] m : modes)
            items.add(new Lists.Item(m[0].equals(sortMode) ? R.drawable.ic_check : R.drawable.ic_sort, m[1],
                () -> { sortMode = m[0]; libTab = 0; styleTabs(); fillLibrary(); }));
        // A rescan reports back through onLibraryChanged when it finishes.
        items.add(new Lists.Item(R.drawable.ic_refresh, "Rescan library", () -> {
            App.I.library.refresh(); toast("Rescanning…");
        }));
        Lists.sheet(this, "Sort songs by", null, items);
    }

    // Library callbacks
    @Override public void onLibraryChanged() {
        fillLibrary();
        if (page == 1) rebuildPlaylists();
        // With an empty queue, onTrackChanged runs again so the mini bar and lists match the
        // current state after the library reload.
        if (svc != null && svc.queue().isEmpty()) onTrackChanged();
    }

    final Lists.SongClick songClick = new Lists.SongClick() {
        public void click(List<Song> list, int pos) {
            // Snapshots the list shown, so the action that may wait for binding is not affected if
            // the adapter's list is replaced first.
            final List<Song> copy = new ArrayList<>(list);
            withService(() -> svc.playList(copy, pos));
        }
        public void longClick(List<Song> list, int pos, View anchor) {
            // Library rows pass no playlist and index -1, so the menu offers no playlist
            // reordering.
            songMenu(list.get(pos), null, -1);
        }
    };

    final Lists.GroupClick groupClick = new Lists.GroupClick() {
        // Album groups (tab 1) show track numbers; artist and folder groups do not.
        public void click(Library.Group g) { openGroup(g.title, g.subtitle, g.songs, libTab == 1, null); }
        public void longClick(Library.Group g) { groupMenu(g.title, g.songs); }
    };

    // ===================== song menus & actions =====================

    void songMenu(final Song s, final Playlists.PL inPl, final int idx) {
        List<Lists.Item> items = new ArrayList<>();
        // A one-song list lets the single-song actions reuse the list-based service and tag editor
        // calls.
        final List<Song> one = Collections.singletonList(s);
        items.add(new Lists.Item(R.drawable.ic_queue_play_next, "Play next", () ->
            withService(() -> { svc.playNext(one); toast("Plays next"); })));
        items.add(new Lists.Item(R.drawable.ic_queue_music, "Add to queue", () ->
            withService(() -> { svc.enqueue(one); toast("Added to queue"); })));
        items.add(new Lists.Item(R.drawable.ic_playlist_add, "Add to playlist…", () -> addToPlaylist(one)));
        items.add(new Lists.Item(R.drawable.ic_edit, "Edit tags…", () -> editTags(one)));
        items.add(new Lists.Item(R.drawable.ic_cloud_download, "Fetch tags (MusicBrainz)", () ->
            TagEditorActivity.open(this, one, TagEditorActivity.MODE_MB)));
        // The favourite state is read when the menu opens, and the item toggles it to the opposite
        // value.
        final boolean fav = PlayStats.fav(s);
        items.add(new Lists.Item(fav ? R.drawable.ic_favorite_fill : R.drawable.ic_favorite,
            fav ? "Remove from favourites" : "Add to favourites",
            () -> { PlayStats.setFav(s, !fav); if (svc != null) svc.refreshUi(); }));
        // Album and artist shortcuts appear only when the song has a non-empty value to look up.
        if (s.album.length() > 0) items.add(new Lists.Item(R.drawable.ic_album, "Go to album", () -> goToAlbum(s)));
        if (s.displayArtist().length() > 0) items.add(new Lists.Item(R.drawable.ic_artist, "Go to artist", () -> goToArtist(s)));
        if (inPl != null) {
            // Reorder and remove act on position idx in inPl, then reload every detail page so the
            // playlist page shows the new order.
            items.add(new Lists.Item(R.drawable.ic_expand_more, "Move down", () -> { Playlists.move(inPl, idx, idx + 1); refreshDetails(); }));
            items.add(new Lists.Item(R.drawable.ic_drag_indicator, "Move up", () -> { Playlists.move(inPl, idx, idx - 1); refreshDetails(); }));
            items.add(new Lists.Item(R.drawable.ic_delete, "Remove from playlist", () -> { Playlists.removeAt(inPl, idx); refreshDetails(); }));
        }
        items.add(new Lists.Item(R.drawable.ic_link, "Share", () -> share(s)));
        items.add(new Lists.Item(R.drawable.ic_info, "Details", () -> TagEditorActivity.open(this, one, TagEditorActivity.MODE_EDIT)));
        Lists.sheet(this, s.displayTitle(), s.displayArtist(), items);
    }

    void groupMenu(String title, final List<Song> songs) {
        List<Lists.Item> items = new ArrayList<>();
        final List<Song> copy = new ArrayList<>(songs);
        items.add(new Lists.Item(R.drawable.ic_play_arrow_fill, "Play", () -> withService(() -> svc.playList(copy, 0))));
        items.add(new Lists.Item(R.drawable.ic_shuffle, "Shuffle", () -> withService(() -> svc.playShuffled(copy))));
        items.add(new Lists.Item(R.drawable.ic_queue_play_next, "Play next", () -> withService(() -> svc.playNext(copy))));
        items.add(new Lists.Item(R.drawable.ic_queue_music, "Add to queue", () -> withService(() -> svc.enqueue(copy))));
        items.add(new Lists.Item(R.drawable.ic_playlist_add, "Add to playlist…", () -> addToPlaylist(copy)));
        items.add(new Lists.Item(R.drawable.ic_edit, "Edit tags (" + copy.size() + " songs)…", () -> editTags(copy)));
        items.add(new Lists.Item(R.drawable.ic_cloud_download, "Fetch tags for all (MusicBrainz)",
            () -> TagEditorActivity.open(this, copy, TagEditorActivity.MODE_BATCH)));
        Lists.sheet(this, title, copy.size() + " songs", items);
    }

    /** Opens the tag editor for those songs whose file format can carry tags. */
    void editTags(List<Song> songs) {
        List<Song> editable = new ArrayList<>();
        for (Song s : songs) if (Tagger.canTag(this, s)) editable.add(s);
        if (editable.isEmpty()) {
            toast("These files can't be tagged (supported: MP3, M4A, AAC, FLAC, OGG, Opus, WMA, WAV, AIFF)");
            return;
        }
        // Partial support tags only the supported files; three songs with one untaggable reports
        // one skipped and opens two.
        if (editable.size() < songs.size())
            toast((songs.size() - editable.size()) + " file(s) skipped — format can't be tagged");
        TagEditorActivity.open(this, editable, TagEditorActivity.MODE_EDIT);
    }

    void share(Song s) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(s.mime == null || s.mime.length() == 0 ? "audio/*" : s.mime);
            i.putExtra(Intent.EXTRA_STREAM, s.toUri());
            i.putExtra(Intent.EXTRA_TEXT, s.displayArtist() + " – " + s.displayTitle());
            // Lets the receiving app read the content URI for the duration of its task.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Share"));
        } catch (Exception e) { toast("Can't share this file"); }
    }

    void goToAlbum(Song s) {
        // Searches every album for a song with the same key and opens the first match; the player
        // is closed first so the new page is visible.
        for (Library.Group g : App.I.library.albums)
            for (Song x : g.songs) if (x.key().equals(s.key())) { closePlayer(); openGroup(g.title, g.subtitle, g.songs, true, null); return; }
    }

    void goToArtist(Song s) {
        for (Library.Group g : App.I.library.artists)
            for (Song x : g.songs) if (x.key().equals(s.key())) { closePlayer(); openGroup(g.title, g.subtitle, g.songs, false, null); return; }
    }

    // ----- playlist helpers -----

    void addToPlaylist(final List<Song> songs) {
        // The sheet lists "New playlist…" first, then every existing playlist; choosing one adds
        // all songs to it.
        final java.util.List<Playlists.PL> all = Playlists.all();
        List<Lists.Item> items = new ArrayList<>();
        items.add(new Lists.Item(R.drawable.ic_add, "New playlist…", () ->
            askText("New playlist", "Name", "", n -> { Playlists.create(n, songs); toast("Created “" + n + "”"); })));
        for (final Playlists.PL p : all)
            items.add(new Lists.Item(R.drawable.ic_queue_music, p.name, () -> {
                Playlists.add(p, songs); toast("Added to “" + p.name + "”"); }));
        // "1 song" but "2 songs".
        Lists.sheet(this, "Add to playlist", songs.size() + (songs.size() == 1 ? " song" : " songs"), items);
    }

    interface TextCb { void ok(String text); }

    /**
     * A one-line text dialog; blank or whitespace-only input is dropped, so cb only ever gets
     * trimmed, non-empty text.
     */
    void askText(String title, String hint, String initial, final TextCb cb) {
        final EditText e = Ui.field(this, hint, initial);
        e.setSingleLine(true);
        FrameLayout fr = new FrameLayout(this);
        fr.setPadding(Ui.dp(this, 22), Ui.dp(this, 8), Ui.dp(this, 22), 0);
        fr.addView(e);
        Ui.show(Ui.dialog(this).setTitle(title).setView(fr)
            .setPositiveButton("OK", (d, w) -> { String s = e.getText().toString().trim();
                // The trimmed text is checked here, so a name of spaces does not create a
                // playlist.
                if (s.length() > 0) cb.ok(s); })
            .setNegativeButton("Cancel", null));
    }

    // ===================== detail page (album / artist / playlist) =====================

    /** Pushes a list screen over the current page. pl is non-null for user playlists (which gives
     *  it reorder / remove / rename / export / delete actions and keeps the list live). */
    void openGroup(String title, String subtitle, final List<Song> songs, boolean numbers, final Playlists.PL pl) {
        // Builds a full-screen list page and pushes it on the stack; songs feed the header and
        // play buttons, while a non-null pl replaces the list contents.
        LinearLayout page = Ui.col(this);
        Ui.plain(page, 6);
        // Clickable so taps on empty areas are taken by this page and do not reach the page
        // underneath.
        page.setClickable(true);
        page.setPadding(0, insetTop, 0, 0);

        // top bar
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 10), 0);
        top.addView(Ui.iconButton(this, R.drawable.ic_arrow_back, 11, 44, v -> popDetail(true)));
        top.addView(new View(this), Ui.lpw(1, 1));
        // User playlists get the playlist menu, every other screen the ordinary group menu.
        // The group menu uses the top page's title when tapped; a playlist page passes its PL for
        // rename, export and delete.
        top.addView(Ui.iconButton(this, R.drawable.ic_more_vert, 11, 44, v -> {
            if (pl != null) playlistMenu(pl);
            else groupMenu(currentTitle(), songs);
        }));
        page.addView(top);

        // header
        LinearLayout head = Ui.row(this);
        head.setPadding(Ui.dp(this, 20), Ui.dp(this, 4), Ui.dp(this, 20), Ui.dp(this, 12));
        // The cover comes from the first song; an empty list shows no cover.
        if (!songs.isEmpty()) {
            ImageView cover = Lists.coverView(this, 112, 28);
            Lists.bindCover(cover, songs.get(0), 400);
            head.addView(cover);
        }
        LinearLayout meta = Ui.col(this);
        meta.setPadding(Ui.dp(this, 16), 0, 0, 0);
        TextView t = Ui.text(this, title, 24, 11, true);
        t.setMaxLines(3); t.setTag("title");
        meta.addView(t);
        meta.addView(Ui.single(this, subtitle == null ? songs.size() + " songs" : subtitle, 14, 12, false));
        // Adds up every song's duration; three songs of 180000 ms show 540000 ms through
        // Draw.time.
        long total = 0; for (Song s : songs) total += s.duration;
        meta.addView(Ui.single(this, Draw.time(total), 13, 12, false));
        head.addView(meta, Ui.lpw(-2, 1));
        page.addView(head);

        // actions
        LinearLayout act = Ui.row(this);
        act.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 8));
        act.addView(Ui.pill(this, R.drawable.ic_play_arrow_fill, "Play", true, v -> {
            final List<Song> c = new ArrayList<>(songs);
            // Shuffle is switched off before playing so "Play" starts at the first song in list
            // order.
            if (!c.isEmpty()) withService(() -> { if (svc.shuffle()) svc.setShuffle(false); svc.playList(c, 0); });
        }));
        act.addView(Ui.space(this, 10));
        act.addView(Ui.pill(this, R.drawable.ic_shuffle, "Shuffle", false, v -> {
            final List<Song> c = new ArrayList<>(songs);
            if (!c.isEmpty()) withService(() -> svc.playShuffled(c));
        }));
        page.addView(act);

        // list
        ListView list = Lists.list(this);
        list.setTag("list");
        // Uses the last measured bottom padding so the last row is not hidden under the bar.
        list.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), listBottom);
        Lists.SongAdapter ad = new Lists.SongAdapter(this, new Lists.SongClick() {
            public void click(List<Song> l, int p) {
                final List<Song> c = new ArrayList<>(l);
                withService(() -> svc.playList(c, p));
            }
            public void longClick(List<Song> l, int p, View anchor) { songMenu(l.get(p), pl, p); }
        });
        ad.numbers = numbers;
        // Marks the playing song; null before the service binds.
        ad.playing = svc == null ? null : svc.current();
        // A playlist page reads its songs from pl, so later playlist changes reach it through
        // refreshDetails.
        ad.set(new ArrayList<>(pl != null ? pl.songs : songs));
        list.setAdapter(ad);
        page.addView(list, Ui.lp(-1, 0));
        ((LinearLayout.LayoutParams) list.getLayoutParams()).weight = 1;

        // The adapter and playlist are stored on the page as tags so refreshDetails can find
        // them later.
        page.setTag(R.id.detail_adapter, ad);
        if (pl != null) page.setTag(R.id.detail_pl, pl);
        pushDetail(page);
    }

    /** @return the header title of the topmost detail page (used by the "more" menu). */
    String currentTitle() {
        // Reads the title TextView tagged "title" in openGroup; an empty stack gives an empty
        // string.
        if (stack.isEmpty()) return "";
        View d = stack.get(stack.size() - 1);
        TextView t = (TextView) d.findViewWithTag("title");
        return t == null ? "" : t.getText().toString();
    }

    void refreshDetails() {
        // Visits every page on the stack, not only the top one, updating its playing marker.
        for (View d : stack) {
            Object a = d.getTag(R.id.detail_adapter);
            if (a instanceof Lists.SongAdapter) {
                Lists.SongAdapter ad = (Lists.SongAdapter) a;
                ad.playing = svc == null ? null : svc.current();
                Object pl = d.getTag(R.id.detail_pl);
                // Playlist pages reload from the PL's current songs; other pages only redraw.
                if (pl instanceof Playlists.PL) ad.set(new ArrayList<>(((Playlists.PL) pl).songs));
                else ad.notifyDataSetChanged();
            }
        }
    }

    void pushDetail(final View d) {
        // The detail page goes into pages, so it sits above the main pages but below the mini bar,
        // nav and player.
        pages.addView(d, new FrameLayout.LayoutParams(-1, -1));
        stack.add(d);
        // Slides in from 60 dp right while fading in over 240 ms, unless App.lowPower().
        if (!App.lowPower()) {
            d.setTranslationX(Ui.dp(this, 60)); d.setAlpha(0f);
            d.animate().translationX(0).alpha(1f).setDuration(240)
                .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        }
    }

    void popDetail(boolean animate) {
        if (stack.isEmpty()) return;
        // The page leaves the stack at once, so the stack is correct even while its exit animation
        // runs.
        final View d = stack.remove(stack.size() - 1);
        // The view is removed only when the slide-out finishes; without animation it goes
        // immediately.
        if (animate && !App.lowPower())
            d.animate().translationX(Ui.dp(this, 60)).alpha(0f).setDuration(180)
                .withEndAction(() -> pages.removeView(d)).start();
        else pages.removeView(d);
    }

    @Override public void onBackPressed() {
        // Back closes the player first, then a detail page, then clears a library search, then
        // returns to the library, and only then sends the task to the background.
        if (player.open) closePlayer();
        else if (!stack.isEmpty()) popDetail(true);
        else if (search.getText().length() > 0 && page == 0) search.setText("");
        else if (page != 0) showPage(0, true);
        else moveTaskToBack(true);
    }

    // ===================== playlists page =====================

    View buildPlaylists() {
        ScrollView sv = new ScrollView(this);
        // Lets scrolled content show through the padding area instead of being clipped there.
        sv.setClipToPadding(false);
        plBox = Ui.col(this);
        plBox.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 140));
        sv.addView(plBox);
        return sv;
    }

    @Override public void onPlaylistsChanged() {
        if (page == 1) rebuildPlaylists();
        refreshDetails();
    }

    void rebuildPlaylists() {
        // The whole page is rebuilt each time, so nothing here keeps state between calls.
        plBox.removeAllViews();
        LinearLayout head = Ui.row(this);
        head.setPadding(Ui.dp(this, 8), Ui.dp(this, 14), 0, Ui.dp(this, 10));
        head.addView(Ui.title(this, "Playlists"), Ui.lpw(-2, 1));
        plBox.addView(head);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout actions = Ui.row(this);
        actions.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), Ui.dp(this, 12));
        actions.addView(Ui.pill(this, R.drawable.ic_add, "New", true, v ->
            askText("New playlist", "Name", "", n -> Playlists.create(n, null))));
        actions.addView(Ui.space(this, 8));
        actions.addView(Ui.pill(this, R.drawable.ic_download, "Import", false, v -> importPlaylist()));
        actions.addView(Ui.space(this, 8));
        actions.addView(Ui.pill(this, R.drawable.ic_upload, "Export all", false, v -> exportAllDialog()));
        actions.addView(Ui.space(this, 8));
        // Saving the queue needs a bound service with a non-empty queue; the name defaults to
        // "Queue".
        actions.addView(Ui.pill(this, R.drawable.ic_save, "Save queue", false, v -> {
            if (svc == null || svc.queue().isEmpty()) toast("The queue is empty");
            else askText("Save queue as playlist", "Name", "Queue",
                 n -> Playlists.create(n, new ArrayList<>(svc.queue())));
        }));
        hs.addView(actions);
        plBox.addView(hs);

        plBox.addView(section("Smart playlists"));
        // Smart playlists are computed from the current library songs on each rebuild; the
        // most/recent lists hold at most 100 songs.
        List<Song> all = App.I.library.songs;
        smart(R.drawable.ic_favorite_fill, "Favourites", PlayStats.favourites(all));
        smart(R.drawable.ic_trending_up, "Most played", PlayStats.mostPlayed(all, 100));
        smart(R.drawable.ic_history, "Recently played", PlayStats.recentlyPlayed(all, 100));
        smart(R.drawable.ic_auto_awesome, "Recently added", PlayStats.recentlyAdded(all, 100));
        smart(R.drawable.ic_visibility, "Never played", PlayStats.neverPlayed(all));

        java.util.List<Playlists.PL> user = Playlists.all();
        plBox.addView(section(user.isEmpty() ? "Your playlists — none yet" : "Your playlists"));
        // Playlist rows open a live detail page by passing p, so edits there change this playlist.
        for (final Playlists.PL p : user) {
            LinearLayout row = plRow(R.drawable.ic_queue_music, p.name,
                p.songs.size() + " songs", false);
            row.setOnClickListener(v -> openGroup(p.name, p.songs.size() + " songs", p.songs, false, p));
            row.setOnLongClickListener(v -> { playlistMenu(p); return true; });
            plBox.addView(row);
        }
        // Reapplies the measured bottom padding, which may have changed since buildPlaylists set
        // 140 dp.
        plBox.setPadding(plBox.getPaddingLeft(), plBox.getPaddingTop(), plBox.getPaddingRight(), listBottom);
    }

    TextView section(String t) {
        TextView s = Ui.single(this, t, 14, 0, true);
        s.setPadding(Ui.dp(this, 10), Ui.dp(this, 14), 0, Ui.dp(this, 6));
        return s;
    }

    void smart(int icon, final String name, final List<Song> songs) {
        LinearLayout row = plRow(icon, name, songs.size() + " songs", true);
        // Smart lists open with pl null, so their pages show a fixed snapshot and use the group
        // menu.
        row.setOnClickListener(v -> openGroup(name, songs.size() + " songs", songs, false, null));
        row.setOnLongClickListener(v -> { groupMenu(name, songs); return true; });
        plBox.addView(row);
    }

    LinearLayout plRow(int icon, String name, String sub, boolean smart) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        Ui.clickable(row, 18);
        // The smart flag selects different icon and background colours, setting smart lists apart
        // from user playlists.
        ImageView ico = Ui.icon(this, icon, smart ? 11 : 5, 52);
        int ip = Ui.dp(this, 14);
        ico.setPadding(ip, ip, ip, ip);
        ico.setBackground(Ui.round(Ui.c(smart ? 16 : 4), Ui.dpf(this, 16)));
        row.addView(ico);
        LinearLayout text = Ui.col(this);
        text.setPadding(Ui.dp(this, 14), 0, 0, 0);
        text.addView(Ui.single(this, name, 16, 11, true));
        text.addView(Ui.single(this, sub, 13, 12, false));
        row.addView(text, Ui.lpw(-2, 1));
        return row;
    }

    void playlistMenu(final Playlists.PL p) {
        List<Lists.Item> items = new ArrayList<>();
        items.add(new Lists.Item(R.drawable.ic_play_arrow_fill, "Play", () -> {
            // Play and queue actions take a snapshot and do nothing for an empty playlist.
            final List<Song> c = new ArrayList<>(p.songs); if (!c.isEmpty()) withService(() -> svc.playList(c, 0)); }));
        items.add(new Lists.Item(R.drawable.ic_queue_music, "Add to queue", () -> {
            final List<Song> c = new ArrayList<>(p.songs); if (!c.isEmpty()) withService(() -> svc.enqueue(c)); }));
        items.add(new Lists.Item(R.drawable.ic_edit, "Rename", () ->
            askText("Rename playlist", "Name", p.name, n -> Playlists.rename(p, n))));
        items.add(new Lists.Item(R.drawable.ic_upload, "Export…", () -> exportOne(p)));
        items.add(new Lists.Item(R.drawable.ic_label, "Edit tags of all songs…", () ->
            editTags(new ArrayList<>(p.songs))));
        // Deletion asks first and then pops the top detail page, which is this playlist when the
        // menu came from its page.
        items.add(new Lists.Item(R.drawable.ic_delete, "Delete playlist", () ->
            Ui.show(Ui.dialog(this).setTitle("Delete “" + p.name + "”?")
                .setMessage("The songs themselves are not deleted.")
                .setPositiveButton("Delete", (d, w) -> { Playlists.delete(p); popDetail(true); })
                .setNegativeButton("Cancel", null))));
        Lists.sheet(this, p.name, p.songs.size() + " songs", items);
    }

    // ----- import / export -----

    void importPlaylist() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/x-mpegurl", "audio/mpegurl",
            "application/vnd.apple.mpegurl", "audio/x-scpls", "application/octet-stream", "text/plain"});
        // Several files may be picked; onActivityResult imports each.
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, REQ_IMPORT); }
        catch (Exception e) { toast("No file picker available"); }
    }

    void doImport(final Uri u) {
        // Parses the file off the UI thread path, then creates the playlist through App.ui; the
        // toast in the catch also goes through App.ui.
        App.IO.execute(() -> {
            try {
                final Playlists.Parsed r = Playlists.importUri(this, u);
                App.ui(() -> {
                    // If none of the listed songs exist on the device, no playlist is created;
                    // otherwise the count of missing ones is reported.
                    if (r.songs.isEmpty())
                        toast("No songs from “" + r.name + "” were found on this phone");
                    else {
                        Playlists.create(r.name, r.songs);
                        toast("Imported “" + r.name + "”: " + r.songs.size() + " songs"
                            + (r.missing > 0 ? ", " + r.missing + " not found" : ""));
                    }
                });
            } catch (Exception e) { toast("Import failed: " + e.getMessage()); }
        });
    }

    /**
     * The export choice is kept in fields between starting the picker and onActivityResult; the
     * defaults are M3U8 with replacing existing files.
     */
    Playlists.PL exportPl; String exportFmt = "m3u8"; boolean exportReplace = true;

    void exportOne(Playlists.PL p) {
        String[] fmts = {"m3u8", "m3u", "pls"};
        Ui.show(Ui.dialog(this).setTitle("Export “" + p.name + "” as")
            .setItems(new String[]{"M3U8 (UTF-8, recommended)", "M3U", "PLS"}, (d, w) -> {
                // The clicked index w picks the format from fmts, matching the label order.
                exportPl = p; exportFmt = fmts[w];
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("pls".equals(exportFmt) ? "audio/x-scpls" : "audio/x-mpegurl");
                // The suggested file name is the playlist name passed through Playlists.safeName
                // plus the chosen extension.
                i.putExtra(Intent.EXTRA_TITLE, Playlists.safeName(p.name) + "." + exportFmt);
                try { startActivityForResult(i, REQ_EXPORT_ONE); }
                catch (Exception e) { toast("No file picker available"); }
            }));
    }

    void exportAllDialog() {
        final java.util.List<Playlists.PL> all = Playlists.all();
        if (all.isEmpty()) { toast("No playlists to export"); return; }
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 24), Ui.dp(this, 8), Ui.dp(this, 24), 0);
        col.addView(Ui.text(this, "File type", 14, 12, true));
        final RadioGroup rg = new RadioGroup(this);
        String[] labels = {"M3U8 (UTF-8, recommended)", "M3U", "PLS"};
        final String[] fmts = {"m3u8", "m3u", "pls"};
        for (int i = 0; i < 3; i++) {
            RadioButton rb = new RadioButton(this);
            // Ids are 1000 plus the index, so the checked id minus 1000 selects the format.
            rb.setText(labels[i]); rb.setId(1000 + i); rb.setTextColor(Ui.c(11));
            rb.setButtonTintList(ColorStateList.valueOf(Ui.c(0)));
            rg.addView(rb);
        }
        // M3U8 is preselected.
        rg.check(1000);
        col.addView(rg);
        final CheckBox replace = new CheckBox(this);
        replace.setText("Replace files that already exist"); replace.setChecked(true);
        replace.setTextColor(Ui.c(11)); replace.setButtonTintList(ColorStateList.valueOf(Ui.c(0)));
        col.addView(replace);
        col.addView(Ui.text(this, "Songs are written with full paths, so the lists open in Mulberry on "
            + "other phones and PCs too.", 13, 12, false));
        Ui.show(Ui.dialog(this).setTitle("Export all playlists").setView(col)
            .setPositiveButton("Choose folder", (d, w) -> {
                // With no button checked the id is -1, the difference is negative, and Math.max
                // falls back to index 0, M3U8.
                exportFmt = fmts[Math.max(0, rg.getCheckedRadioButtonId() - 1000)];
                exportReplace = replace.isChecked();
                // The folder picker result is handled under REQ_EXPORT_ALL.
                try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_EXPORT_ALL); }
                catch (Exception e) { toast("No folder picker available"); }
            }).setNegativeButton("Cancel", null));
    }

    @Override protected void onActivityResult(int req, int res, final Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers and empty results are dropped before any request code is checked.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_IMPORT) {
            // A multi-file pick arrives as ClipData; a single pick arrives as getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    doImport(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) doImport(data.getData());
        } else if (req == REQ_EXPORT_ONE && exportPl != null && data.getData() != null) {
            // Copies exportPl locally before the task starts, so the task writes the playlist
            // chosen for this result.
            final Playlists.PL p = exportPl;
            App.IO.execute(() -> {
                try { Playlists.writeTo(this, data.getData(), p, exportFmt);
                      toast("Exported “" + p.name + "”"); }
                catch (Exception e) { toast("Export failed: " + e.getMessage()); }
            });
        } else if (req == REQ_EXPORT_ALL && data.getData() != null) {
            final Uri tree = data.getData();
            // Tries to keep access to the chosen folder; a failure is ignored and the export still
            // runs.
            try { getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            catch (Exception ignored) {}
            App.IO.execute(() -> {
                try {
                    int n = Playlists.exportAll(this, tree, exportFmt, exportReplace);
                    toast("Exported " + n + " playlist" + (n == 1 ? "" : "s"));
                } catch (Exception e) { toast("Export failed: " + e.getMessage()); }
            });
        }
    }

    // ===================== player screen =====================

    void openPlayer() {
        // Does nothing without a bound service and a current song, so there is always a track to
        // show.
        if (svc == null || svc.current() == null) return;
        player.updateTrack();
        player.animateOpen(true);
        // INVISIBLE keeps the mini bar's space, so the bottom bar height and list padding stay
        // unchanged while the player is open.
        mini.setVisibility(View.INVISIBLE);
    }

    void closePlayer() {
        if (!player.open) return;
        player.animateOpen(false);
        // The mini bar returns only if something is still current.
        mini.setVisibility(svc == null || svc.current() == null ? View.GONE : View.VISIBLE);
    }

    void togglePlay() { withService(() -> svc.toggle()); }

    void toggleFav() {
        if (svc == null || svc.current() == null) return;
        Song s = svc.current();
        // Computes the new state as the opposite of the stored one and writes it back.
        boolean fav = !PlayStats.fav(s);
        PlayStats.setFav(s, fav);
        // Only adding a favourite is sent to LastFm.love, and only when it is enabled; removing
        // one is not.
        if (fav && LastFm.enabled()) LastFm.love(s, true);
        svc.refreshUi();
        player.updateTrack();
    }

    void playerMenu() {
        if (svc == null || svc.current() == null) return;
        final Song s = svc.current();
        List<Lists.Item> items = new ArrayList<>();
        items.add(new Lists.Item(R.drawable.ic_playlist_add, "Add to playlist…", () -> addToPlaylist(Collections.singletonList(s))));
        items.add(new Lists.Item(R.drawable.ic_edit, "Edit tags…", () -> editTags(Collections.singletonList(s))));
        items.add(new Lists.Item(R.drawable.ic_album, "Go to album", () -> goToAlbum(s)));
        items.add(new Lists.Item(R.drawable.ic_artist, "Go to artist", () -> goToArtist(s)));
        items.add(new Lists.Item(R.drawable.ic_history, "Sleep timer", this::sleepTimer));
        if (LastFm.enabled())
            items.add(new Lists.Item(R.drawable.ic_favorite, "Love on Last.fm", () -> { LastFm.love(s, true); toast("Loved on Last.fm"); }));
        items.add(new Lists.Item(R.drawable.ic_link, "Share", () -> share(s)));
        // Closes the player before stopping so the screen is not left showing a track that has
        // ended.
        items.add(new Lists.Item(R.drawable.ic_stop_fill, "Stop & close", () -> { closePlayer(); svc.stopAndQuit(); }));
        Lists.sheet(this, s.displayTitle(), s.displayArtist(), items);
    }

    void lyricsMenu() {
        String[][] srcs = {{"auto", "Auto (synced first, local last)"}, {"lrclib", "LRCLIB"},
            {"netease", "NetEase"}, {"local", "Local .lrc / embedded"}};
        String cur = App.I.prefs.getStr("lyrics_source", "auto");
        // plain is read once when the sheet opens; its item writes the opposite value and reloads
        // lyrics.
        boolean plain = App.I.prefs.getBool("lyrics_plain", false);
        List<Lists.Item> items = new ArrayList<>();
        for (final String[] s : srcs)
            items.add(new Lists.Item(s[0].equals(cur) ? R.drawable.ic_check : R.drawable.ic_lyrics, s[1],
                () -> { App.I.prefs.setStr("lyrics_source", s[0]);
                        if (svc != null) svc.reloadLyrics(false); }));
        // The check icon shows the current setting.
        items.add(new Lists.Item(plain ? R.drawable.ic_check : R.drawable.ic_text_snippet, "Plain text (no timing)", () -> {
            App.I.prefs.setBool("lyrics_plain", !plain);
            if (svc != null) svc.reloadLyrics(false);
        }));
        items.add(new Lists.Item(R.drawable.ic_refresh, "Search again", () -> { if (svc != null) svc.reloadLyrics(true); }));
        items.add(new Lists.Item(R.drawable.ic_edit, "Edit / save lyrics…", () -> {
            if (svc != null && svc.current() != null)
                TagEditorActivity.open(this, Collections.singletonList(svc.current()), TagEditorActivity.MODE_LYRICS); }));
        Lists.sheet(this, "Lyrics source", null, items);
    }

    void sleepTimer() {
        if (svc == null) return;
        long left = svc.sleepRemaining();
        // A positive remainder is shown as time left, a negative one means stop at the end of the
        // song, and zero means off.
        String head = left > 0 ? "Stops in " + Draw.time(left) : left < 0 ? "Stops after this song" : "Off";
        List<Lists.Item> items = new ArrayList<>();
        // Each preset passes the minutes to sleepIn; "Turn off" passes 0.
        for (final int m : new int[]{10, 15, 30, 45, 60, 90})
            items.add(new Lists.Item(R.drawable.ic_history, m + " minutes", () -> { svc.sleepIn(m); toast("Sleep timer: " + m + " min"); }));
        items.add(new Lists.Item(R.drawable.ic_music_note, "End of this song", () -> { svc.sleepAtEndOfTrack(); toast("Stops after this song"); }));
        items.add(new Lists.Item(R.drawable.ic_close, "Turn off", () -> { svc.sleepIn(0); toast("Sleep timer off"); }));
        Lists.sheet(this, "Sleep timer", head, items);
    }

    void showQueue() {
        if (svc == null) return;
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = Ui.col(this);
        Lists.sheetBackground(box, this);
        box.setPadding(Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 10));

        LinearLayout head = Ui.row(this);
        head.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 6), Ui.dp(this, 6));
        head.addView(Ui.single(this, "Up next · " + svc.queue().size() + " songs", 17, 11, true), Ui.lpw(-2, 1));
        // Dismisses the queue dialog first, then asks for a name; the queue is copied when the
        // name is confirmed.
        head.addView(Ui.iconButton(this, R.drawable.ic_save, 12, 40, v -> {
            d.dismiss();
            askText("Save queue as playlist", "Name", "Queue", n -> {
                Playlists.create(n, new ArrayList<>(svc.queue())); toast("Saved"); });
        }));
        head.addView(Ui.iconButton(this, R.drawable.ic_clear_all, 12, 40, v -> {
            // Closes the player before clearing, since the current track goes away with the queue.
            d.dismiss(); closePlayer(); svc.clearQueue();
        }));
        box.addView(head);

        final ListView lv = Lists.list(this);
        // A small holder so the adapter callbacks can refresh the same list.
        final Lists.SongAdapter[] holder = new Lists.SongAdapter[1];
        // The callbacks need the adapter that is still being constructed, so it is reached through
        // a one-element array filled right after.
        holder[0] = new Lists.SongAdapter(this, new Lists.SongClick() {
            // A tap jumps within the queue and moves the playing marker without reloading the
            // list.
            public void click(List<Song> list, int pos) { svc.jump(pos); holder[0].playing = svc.current(); holder[0].notifyDataSetChanged(); }
            public void longClick(List<Song> list, int pos, View anchor) {
                final Song s = list.get(pos);
                List<Lists.Item> items = new ArrayList<>();
                items.add(new Lists.Item(R.drawable.ic_play_arrow_fill, "Play now", () -> { svc.jump(pos); refresh(); }));
                items.add(new Lists.Item(R.drawable.ic_drag_indicator, "Move up", () -> { svc.move(pos, pos - 1); refresh(); }));
                items.add(new Lists.Item(R.drawable.ic_expand_more, "Move down", () -> { svc.move(pos, pos + 1); refresh(); }));
                items.add(new Lists.Item(R.drawable.ic_queue_play_next, "Play after current", () -> {
                    // The target position depends on whether the song comes after the current one:
                    // current 3 and song 7 gives 4, current 3 and song 1 gives 3.
                    int cur = svc.index(); svc.move(pos, cur + (pos > svc.index() ? 1 : 0)); refresh(); }));
                items.add(new Lists.Item(R.drawable.ic_delete, "Remove from queue", () -> { svc.removeAt(pos); refresh(); }));
                items.add(new Lists.Item(R.drawable.ic_edit, "Edit tags…", () -> editTags(Collections.singletonList(s))));
                Lists.sheet(MainActivity.this, s.displayTitle(), s.displayArtist(), items);
            }
            // Reloads the list from a fresh copy of the queue after each change.
            void refresh() { holder[0].playing = svc.current(); holder[0].set(new ArrayList<>(svc.queue())); }
        });
        holder[0].playing = svc.current();
        holder[0].set(new ArrayList<>(svc.queue()));
        lv.setAdapter(holder[0]);
        // The list takes 62% of the screen height, for example 1488 px on a 2400 px display.
        box.addView(lv, new LinearLayout.LayoutParams(-1, (int) (getResources().getDisplayMetrics().heightPixels * 0.62f)));

        // Scrolls so the current song sits second from the top with the previous one above it; at
        // index 0 it stays at the top.
        lv.setSelection(Math.max(0, svc.index() - 1));
        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent, full-width window pinned to the bottom, animated like an input method
            // panel.
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            w.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        d.show();
    }

    // ===================== service plumbing =====================

    final ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName n, IBinder b) {
            // From here svc is valid and every listener callback can run.
            svc = ((MusicService.LocalBinder) b).service();
            svc.addListener(MainActivity.this);
            player.bindService(svc);
            miniCookie.setService(svc);
            bassShape.setService(svc);
            // Runs the change callbacks once so the views show the service's current state, since
            // no change event fires for it.
            onTrackChanged();
            onQueueChanged();
            // The pending action is cleared before running, so any withService call inside it runs
            // directly.
            if (pendingPlay != null) { Runnable r = pendingPlay; pendingPlay = null; r.run(); }
        }
        // Makes later actions wait again in pendingPlay until the next connection.
        public void onServiceDisconnected(ComponentName n) { svc = null; }
    };

    final Runnable uiTick = new Runnable() {
        public void run() {
            if (svc != null) {
                // Updates the full player only while it is open and the mini seek bar only while
                // it is visible.
                if (player.open) player.tick();
                if (mini.getVisibility() == View.VISIBLE)
                    miniSeek.set(svc.position(), svc.duration());
            }
            // Reschedules itself every 500 ms until onPause removes it.
            App.MAIN.postDelayed(this, 500);
        }
    };

    public void onTrackChanged() {
        if (svc == null) return;
        Song s = svc.current();
        boolean any = s != null;
        // While the player is open the mini bar keeps the state closePlayer will set.
        if (!player.open) mini.setVisibility(any ? View.VISIBLE : View.GONE);
        // Reapplies insets to every page and player.
        applyInsets();
        if (any) {
            miniTitle.setText(s.displayTitle());
            miniArtist.setText(s.displayArtist());
            miniCookie.setCover(svc.art());
            miniSeek.set(svc.position(), svc.duration());
        }
        songAdapter.playing = s; songAdapter.notifyDataSetChanged();
        refreshDetails();
        // With the album colour source the colours follow the track's art, so the UI is recoloured
        // on every track change.
        if ("album".equals(App.I.prefs.getStr("color_source", "system"))) Ui.recolor();
        if (player.open) player.updateTrack();
        // The player closes itself once no current song is left.
        if (player.open && !any) closePlayer();
        onStateChanged();
    }

    public void onStateChanged() {
        if (svc == null) return;
        // The mini play button counts loading as playing, while the other views follow actual
        // playback only.
        boolean playing = svc.isPlaying() || svc.isLoading();
        miniPlay.setPlaying(playing);
        miniCookie.setPlaying(svc.isPlaying());
        miniSeek.setPlaying(svc.isPlaying());
        bassShape.setPlaying(svc.isPlaying());
        if (player.open) player.updateState();
    }

    public void onQueueChanged() {
        // Updates the playing marker on every detail page.
        refreshDetails();
    }

    public void onLyrics() { if (player.open) player.updateLyrics(); }

    // ===================== intents & tag changes =====================

    void handleIntent(Intent i) {
        if (i == null) return;
        // The flag is removed so a later call with the same intent does not reopen the player; the
        // open waits 300 ms.
        if (i.getBooleanExtra("open_player", false)) {
            i.removeExtra("open_player");
            App.MAIN.postDelayed(this::openPlayer, 300);
            return;
        }
        // VIEW intent for a file handed to the app
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            final Uri u = i.getData();
            String mime = i.getType() == null ? "" : i.getType();
            String name = Playlists.displayName(this, u).toLowerCase(java.util.Locale.ROOT);
            // The action is cleared so the same intent is not handled again by a later
            // handleIntent(getIntent()), for example after recreate.
            i.setAction(null);
            // Playlist files are recognised by MIME type or by extension, imported, and the
            // playlist page is shown.
            if (mime.contains("mpegurl") || mime.contains("scpls") || name.endsWith(".m3u")
                    || name.endsWith(".m3u8") || name.endsWith(".pls")) {
                doImport(u);
                showPage(1, false);
                return;
            }
            // a media file: play it, using the library entry when we can find it
            final Song s = new Song();
            s.uri = u.toString();
            s.title = Playlists.displayName(this, u);
            // Strips the extension from the display name: "song.mp3" gives "song", while ".hidden"
            // keeps its leading dot.
            int dot = s.title.lastIndexOf('.'); if (dot > 0) s.title = s.title.substring(0, dot);
            s.mime = mime;
            // A file URI is matched against the library by path first, so a known song plays with
            // its full library data.
            if ("file".equals(u.getScheme())) {
                s.path = u.getPath();
                Song match = App.I.library.byPath(s.path);
                if (match != null) { playOpened(match); return; }
            }
            // Otherwise the file's tags are read in a task; missing or failing fields keep the
            // name-based values, and the retriever is always released.
            App.IO.execute(() -> {
                android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
                try {
                    r.setDataSource(this, u);
                    String t = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String ar = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String al = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String du = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (t != null && t.length() > 0) s.title = t;
                    if (ar != null) s.artist = ar;
                    if (al != null) s.album = al;
                    // Duration is the retriever's string value in milliseconds, parsed into the
                    // song.
                    if (du != null) s.duration = Long.parseLong(du);
                } catch (Exception ignored) {} finally { try { r.release(); } catch (Exception ignored) {} }
                // The song is played through App.ui whether the tags were read or not.
                App.ui(() -> playOpened(s));
            });
        }
    }

    /**
     * Plays only this song, then opens the player 400 ms later.
     */
    void playOpened(final Song s) {
        withService(() -> {
            svc.playList(Collections.singletonList(s), 0);
            App.MAIN.postDelayed(MainActivity.this::openPlayer, 400);
        });
    }

    /** Refreshes the service, the library and the visible lists after tags were edited. */
    static void tagsEdited() {
        // Tells the running service, if any, about the edit and rescans the library before
        // refreshing the lists.
        if (MusicService.INSTANCE != null) MusicService.INSTANCE.songEdited();
        App.I.library.refresh();
        // Without an activity alive only the service and library are updated.
        if (CURRENT != null) {
            CURRENT.songAdapter.notifyDataSetChanged();
            CURRENT.groupAdapter.notifyDataSetChanged();
            CURRENT.refreshDetails();
        }
    }
}
