/*
 * Runs the app's single music player as a media browser service: it owns the play queue, two
 * MediaPlayer instances that make track changes gapless or crossfaded, audio focus, the media
 * session, the playback notification and queue persistence. UI callers, notification and widget
 * intents, and media session clients all enter through the public transport methods or
 * handleAction. Those calls funnel into load(), startPlayback() and pause(). Every change then
 * fans out through notifyTrack, notifyState or notifyQueue to the session, the notification, the
 * widgets and registered Listeners. onCreate restores the queue from a JSON file without building
 * a player, and the first play() builds one at the saved position; timers are posted to App.MAIN
 * and the queue file is written on App.IO from copies taken beforehand.
 */
package com.garvetec.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The one player. Activity, widget and Auto all talk to this. */

public class MusicService extends MediaBrowserService
        implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Intent actions handled by handleAction; notification buttons, actionIntent callers and the
     * session's custom actions all send these strings. EXTRA_FG marks a start made through
     * startForegroundService, which has to reach startForeground promptly.
     */
    public static final String ACT_TOGGLE = "com.garvetec.player.TOGGLE";
    public static final String ACT_PLAY   = "com.garvetec.player.PLAY";
    public static final String ACT_PAUSE  = "com.garvetec.player.PAUSE";
    public static final String ACT_NEXT   = "com.garvetec.player.NEXT";
    public static final String ACT_PREV   = "com.garvetec.player.PREV";
    public static final String ACT_STOP   = "com.garvetec.player.STOP";
    public static final String ACT_FAV    = "com.garvetec.player.FAV";
    public static final String ACT_SHUFFLE   = "com.garvetec.player.SHUFFLE";
    public static final String ACT_REPEAT    = "com.garvetec.player.REPEAT";
    public static final String ACT_REFRESH   = "com.garvetec.player.REFRESH";
    public static final String EXTRA_FG   = "fg";

    /**
     * One id for both the foreground and the plain notification, so each notify() replaces the
     * same entry and a single cancel removes it.
     */
    static final int NOTIF_ID = 7;

    /** Set in onCreate, cleared in onDestroy. */
    public static MusicService INSTANCE;

    /**
     * Returned from onBind to in-process callers; media browser clients get the
     * MediaBrowserService binder instead.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so a listener may remove itself inside a callback loop without breaking the
     * iteration.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Callbacks fired after queue edits, track changes, play state changes and lyric loads; a
     * cover arriving later is also reported through onTrackChanged.
     */
    public interface Listener {
        void onQueueChanged();
        void onTrackChanged();
        void onStateChanged();
        void onLyrics();
    }

    public class LocalBinder extends Binder {
        public MusicService service() { return MusicService.this; }
    }

    // ----- queue state ------------------------------------------------------

    /** Play order. */
    private List<Song> queue = new ArrayList<>();
    /** The same tracks in library order. Shuffle is computed from this. */
    private List<Song> original = new ArrayList<>();
    /**
     * Position in queue of the current song; -1 means nothing is selected, and current() returns
     * null for any out-of-range value.
     */
    private int index = -1;

    private boolean shuffle;
    private int repeat;          // 0 off, 1 all, 2 one
    /**
     * Consumed by libListener, which starts a shuffled play once songs appear.
     */
    private boolean playWhenLibrary; // user hit play before the library loaded
    /**
     * Set by holdForEdit and cleared by resumeAfterEdit; heldPlaying and heldPos keep what to
     * restore.
     */
    private boolean held;        // editor has us released
    private boolean heldPlaying;
    private long heldPos;

    // ----- engine -----------------------------------------------------------

    // Two players is the whole gapless trick. Cur holds the track you're
    // hearing. Nxt is quietly prebuffered for whatever comes after. When
    // cur ends, nxt becomes cur and the cost of a track change is one
    // variable swap instead of a full player spinup from a dead state.
    private MediaPlayer cur, nxt;
    /**
     * curPrepared gates every call that needs a prepared player. nxtPrepared and nxtLinked say
     * whether nxt finished preparing and whether it was handed to cur.setNextMediaPlayer; the
     * completion handler promotes nxt only when both hold. nxtIndex is the queue index nxt was
     * built for, or -1 when there is none.
     */
    private boolean curPrepared, nxtPrepared, nxtLinked;
    private int nxtIndex = -1;
    /**
     * The wish to be playing; isPlaying() requires it as well as a running player, and onPrepared
     * starts playback only if it is still set.
     */
    private boolean playWhenReady;
    /**
     * Bumped to cancel any running ramp(); each ramp step compares its own copy against it.
     */
    private int fadeToken;
    /**
     * Consecutive load failures; reset on each successful prepare and on every manual track
     * choice.
     */
    private int errorStreak;
    /**
     * Used only by the ticker to check whether the screen is interactive.
     */
    private PowerManager pm;
    private AudioFocusRequest focusReq;
    /**
     * Seek target applied once cur is prepared; -1 or 0 means start from the beginning, and
     * position() reports it while preparing.
     */
    private long pendingSeek = -1;
    /**
     * 1 normally and 0.3 while ducked; multiplied into every volume that applyVolume sets.
     */
    private float duckVol = 1f;
    /**
     * Created in onCreate and released in onDestroy; updateSession and the notification builder
     * use it without a null check.
     */
    private MediaSession session;
    /**
     * Pauses on the becoming-noisy broadcast, such as headphones being unplugged, unless the
     * pause_detach preference is off. It is registered only from onStarted and dropped on pause
     * and stop.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())
                    && App.I.prefs.getBool("pause_detach", true)) pause();
        }
    };
    private boolean noisyRegistered;
    /**
     * Per-track listen flags, reset in beginListen: countedPlay and scrobbled keep tickListen from
     * reporting a track twice, listenedMs is the accumulated playing time and lastTick the
     * elapsedRealtime of the last accumulation.
     */
    private boolean countedPlay;
    private boolean scrobbled;
    private long listenedMs;
    private long lastTick;
    private boolean foreground;      // holding a real foreground notification
    private boolean notifShown;      // a real notification is visible right now (survives the foreground slot being reaped)
    private boolean selfStarted;     // startService() on ourselves has gone through once
    /**
     * Counts ticker beats so savePosition runs on every tenth one.
     */
    private int saveCounter;
    private int widgetLine = -2;     // lyric line last reported to the widget, -2 = unknown

    /**
     * Null when App.I is null at construction, so every use below checks it first.
     */
    public final Spectrum spectrum = App.I == null ? null : new Spectrum(App.I);

    // ----- lifecycle --------------------------------------------------------

    @Override public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        // Both system services are fetched before any playback path can run; requestFocus also
        // tolerates a null AudioManager.
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Shuffle and repeat survive restarts through prefs; setShuffle, playShuffled and
        // cycleRepeat write them back.
        shuffle = App.I.prefs.getBool("shuffle", false);
        repeat = App.I.prefs.getInt("repeat", 0);

        // The spectrum animates against pubPos.
        if (spectrum != null) spectrum.setClock(new Spectrum.Clock() {
            @Override public long positionMs() { return pubPos; }
        });

        // The flags opt the session into media button and transport control delivery; SessionCb
        // maps those onto the public transport methods.
        session = new MediaSession(this, "Mulberry");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new SessionCb());
        // SINGLE_TOP, so tapping the session or notification reuses a MainActivity already on top
        // instead of stacking a new one.
        Intent launch = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        session.setSessionActivity(PendingIntent.getActivity(this, 1, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Registers MediaButtonReceiver as the session's media button receiver, under its own
        // request code 2.
        Intent mb = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(this, MediaButtonReceiver.class);
        session.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 2, mb,
                PendingIntent.FLAG_IMMUTABLE));
        // Hands the session token to MediaBrowserService so browser clients control this same
        // session.
        setSessionToken(session.getSessionToken());

        // The queue is restored before updateSession so the first published metadata already shows
        // the saved track; no player is built here.
        restoreQueue();
        updateSession();
        // If play() is hit while the library is still empty, libListener starts playback once it
        // fills; a refresh is kicked off here when it never loaded.
        App.I.library.addListener(libListener);
        if (!App.I.library.loaded) App.I.library.refresh();
    }

    @Override public IBinder onBind(Intent intent) {
        // SERVICE_INTERFACE is the action media browser clients bind with; they get the browser
        // binder, while every other bind gets LocalBinder for direct method calls.
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return binder;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A foreground start must reach startForeground quickly, so it happens before the action
        // is handled, forced even when the service is already foreground.
        if (intent != null && intent.getBooleanExtra(EXTRA_FG, false)) goForeground(true);
        if (intent != null && intent.getAction() != null) handleAction(intent.getAction());
        else if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) toggle();
        // A foreground start with nothing to play drops the foreground state again.
        if (intent != null && intent.getBooleanExtra(EXTRA_FG, false)
                && !isPlaying() && !playWhenReady && !playWhenLibrary) stopFg(false);
        // If the system kills the process, the service is not recreated until another start
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Shared by onStartCommand and SessionCb.onCustomAction; unknown actions are ignored. ACT_FAV
     * flips the favourite flag of the current song and repaints without touching playback.
     */
    void handleAction(String a) {
        if      (ACT_TOGGLE.equals(a))   toggle();
        else if (ACT_PLAY.equals(a))     play();
        else if (ACT_PAUSE.equals(a))    pause();
        else if (ACT_NEXT.equals(a))     next();
        else if (ACT_PREV.equals(a))     prev();
        else if (ACT_SHUFFLE.equals(a))  setShuffle(!shuffle);
        else if (ACT_REPEAT.equals(a))   cycleRepeat();
        else if (ACT_FAV.equals(a))      { Song s = current(); if (s != null) { PlayStats.setFav(s, !PlayStats.fav(s)); refreshUi(); } }
        else if (ACT_STOP.equals(a))     stopAndQuit();
        else if (ACT_REFRESH.equals(a))  refreshUi();
    }

    // Swiped from the switcher while paused → get out of the way.
    @Override public void onTaskRemoved(Intent rootIntent) { if (!isPlaying()) stopAndQuit(); }

    @Override public void onDestroy() {
        // Queue and stats are saved first, while the player still exists for position() to read.
        saveQueue();
        PlayStats.save();
        // Pending ticker and sleep callbacks are removed so none runs against released players.
        App.MAIN.removeCallbacks(ticker);
        App.MAIN.removeCallbacks(sleepTask);
        releasePlayers();
        if (spectrum != null) spectrum.stop();
        abandonFocus();
        unregisterNoisy();
        App.I.library.removeListener(libListener);
        session.setActive(false);
        session.release();
        INSTANCE = null;
        // Only a notification not held as foreground is cancelled here.
        if (!foreground) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        }
        Widgets.updateAll(this); // paint the paused state (or blank)
        super.onDestroy();
    }

    // ----- public API (UI and widget call these) ----------------------------

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * A read-only view over the live list: it reflects later edits until queue is replaced by a
     * new list, after which the view keeps showing the old one.
     */
    public List<Song> queue() { return Collections.unmodifiableList(queue); }
    public int index() { return index; }
    /**
     * Bounds-checked, so an index of -1 or one left past a shrunk queue yields null rather than
     * throwing.
     */
    public Song current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    public boolean shuffle() { return shuffle; }
    public int repeat() { return repeat; }

    /** Start a new queue. Keeps the exact order you tapped unless shuffle is on. */
    public void playList(List<Song> songs, int startAt) {
        // A null or empty list is ignored and the current queue keeps playing. original and queue
        // get separate copies, so shuffling queue never reorders original, and startAt is clamped,
        // e.g. 9 on a 5-song list becomes 4.
        if (songs == null || songs.isEmpty()) return;
        original = new ArrayList<>(songs);
        queue = new ArrayList<>(songs);
        index = Math.max(0, Math.min(startAt, songs.size() - 1));
        // With shuffle on, the tapped song moves to position 0 and index becomes 0.
        if (shuffle) shuffleKeepingCurrent();
        // A fresh queue starts a fresh failure count so earlier errors cannot stop it early.
        errorStreak = 0;
        notifyQueue();
        load(index, true, 0);
    }

    public void playShuffled(List<Song> songs) {
        if (songs == null || songs.isEmpty()) return;
        // Turns shuffle on and persists it directly rather than through setShuffle, since playList
        // rebuilds the queue anyway.
        if (!shuffle) { shuffle = true; App.I.prefs.setBool("shuffle", true); }
        playList(songs, new Random().nextInt(songs.size())); // shuffleKeepingCurrent re-shuffles
    }

    public void playNext(List<Song> songs) {
        if (songs.isEmpty()) return;
        // An empty queue turns this into a normal start at the first given song.
        if (queue.isEmpty()) { playList(songs, 0); return; }
        queue.addAll(index + 1, songs);
        // In library order the songs go after the current song's entry, or at the end when it is
        // not found there.
        int oi = original.indexOf(current());
        original.addAll(oi < 0 ? original.size() : oi + 1, songs);
        afterQueueEdit();
    }

    public void enqueue(List<Song> songs) {
        if (songs.isEmpty()) return;
        if (queue.isEmpty()) { playList(songs, 0); return; }
        // Appended to both orders, so a later shuffle-off keeps them at the end.
        queue.addAll(songs);
        original.addAll(songs);
        afterQueueEdit();
    }

    public void removeAt(int i) {
        if (i < 0 || i >= queue.size()) return;
        Song removed = queue.remove(i);
        // List.remove(Object) drops the first entry equal to the removed song.
        original.remove(removed);
        // Removing before the current song shifts it down one; removing after it leaves index
        // unchanged.
        if (i < index) index--;
        else if (i == index) {
            // Removing the last remaining song stops everything and returns early, skipping
            // afterQueueEdit.
            if (queue.isEmpty()) { stopPlayback(); index = -1; notifyQueue(); notifyTrack(); return; }
            boolean play = isPlaying() || playWhenReady;
            // Removing the current song when it was last wraps to the first, which keeps playing
            // only under repeat-all: with 3 songs and index 2 removed, index becomes 0 and plays
            // only if repeat is 1.
            if (index >= queue.size()) { index = 0; if (repeat != 1) play = false; }
            load(index, play, 0);
        }
        afterQueueEdit();
    }

    /** Drag-reorder. */
    public void move(int from, int to) {
        // Out-of-range or no-op moves are ignored.
        if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size() || from == to) return;
        Song s = queue.remove(from);
        queue.add(to, s);
        // index follows the current song: with index 3, moving 1 to 5 shifts the songs between
        // down one, so the current song is now at 2; moving 5 to 1 shifts it up to 4.
        if (index == from) index = to;
        else if (from < index && to >= index) index--;
        else if (from > index && to <= index) index++;
        // Without shuffle, the dragged order becomes library order too, so a later shuffle-off
        // returns to it; under shuffle original stays untouched.
        if (!shuffle) original = new ArrayList<>(queue);
        afterQueueEdit();
    }

    public void clearQueue() {
        stopPlayback();
        queue = new ArrayList<>();
        original = new ArrayList<>();
        index = -1;
        // With no song left, the paused notification stopPlayback posted is taken down.
        stopFg(false);
        notifyQueue();
        notifyTrack();
        // Saved at once rather than debounced, so the empty queue reaches disk even if the process
        // dies right after.
        saveQueue();
    }

    public void jump(int i) {
        if (i < 0 || i >= queue.size()) return;
        index = i;
        // A user pick resets the failure streak.
        errorStreak = 0;
        load(i, true, 0);
    }

    private void afterQueueEdit() {
        // Common tail of every queue edit: the prebuffered player is rebuilt because what comes
        // next may have changed, listeners hear of it, a debounced save is scheduled and the
        // session queue is republished.
        prepareNext();
        notifyQueue();
        saveQueueLater();
        updateSessionQueue();
    }

    public void setShuffle(boolean on) {
        if (on == shuffle) return;
        shuffle = on;
        App.I.prefs.setBool("shuffle", on);
        Song cur = current(); // index is about to mean a different song
        if (on) shuffleKeepingCurrent();
        else { queue = new ArrayList<>(original); index = cur == null ? 0 : Math.max(0, queue.indexOf(cur)); }
        afterQueueEdit();
        refreshUi();
    }

    private void shuffleKeepingCurrent() {
        // The current song moves to the front; only the rest is shuffled.
        Song cur = current();
        // Removal is by index, not by value, so only the current entry goes even if the same song
        // appears twice. Example: A B C D at index 2 becomes C followed by A, B and D in random
        // order, with index 0.
        List<Song> rest = new ArrayList<>(queue);
        if (cur != null) rest.remove(index);
        Collections.shuffle(rest);
        queue = new ArrayList<>();
        if (cur != null) queue.add(cur);
        queue.addAll(rest);
        index = 0;
    }

    public void cycleRepeat() {
        // Cycles 0 off, 1 all, 2 one, then back to 0.
        repeat = (repeat + 1) % 3;
        App.I.prefs.setInt("repeat", repeat);
        // Repeat-one is done by the player's own looping, so it is switched on the live player
        // right away.
        if (cur != null) try { cur.setLooping(repeat == 2); } catch (Exception ignored) {}
        // The prebuffered next track was chosen under the OLD repeat rule.
        prepareNext();
        refreshUi();
    }

    // ----- player plumbing --------------------------------------------------

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // The player holds a partial wake lock while playing, so decoding continues with the
        // screen off.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        return mp;
    }

    private void releasePlayers() {
        // A running crossfade is torn down first so its outgoing player is released too; the
        // fadeToken bump stops any pause/resume ramp and gain returns to full.
        endCrossfade();
        fadeToken++;
        gain = 1f;
        if (cur != null) { try { cur.release(); } catch (Exception ignored) {} cur = null; }
        releaseNext();
        curPrepared = false;
    }

    private void releaseNext() {
        if (nxt != null) {
            // cur is unlinked from nxt before nxt is released, so cur does not hand over to a
            // released player when it ends.
            if (cur != null && nxtLinked) { try { cur.setNextMediaPlayer(null); } catch (Exception ignored) {} }
            try { nxt.release(); } catch (Exception ignored) {}
            nxt = null;
        }
        nxtPrepared = false;
        nxtLinked = false;
        nxtIndex = -1;
    }

    private void stopPlayback() {
        // Listening time so far is collected before the players go; stopFg(false) demotes the
        // service but keeps a paused notification while a song is current.
        finishListen(false);
        releasePlayers();
        playWhenReady = false;
        if (spectrum != null) spectrum.stop();
        abandonFocus();
        unregisterNoisy();
        stopFg(false);
        notifyState();
    }

    private void load(int i, boolean play, long seekTo) {
        // An out-of-range index is ignored and the current state stays.
        if (i < 0 || i >= queue.size()) return;
        // The outgoing song's time is collected before its player is released, since tickListen
        // reads isPlaying and duration from it.
        finishListen(false);
        releasePlayers();
        index = i;
        // Kept in fields rather than captured, so a pause() or seek() during preparation changes
        // what onPrepared does.
        playWhenReady = play;
        pendingSeek = seekTo;
        final Song song = queue.get(i);
        cur = newPlayer();
        curPrepared = false;
        cur.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // A late callback from a player that a newer load() has already replaced.
                if (mp != cur) return;
                curPrepared = true;
                errorStreak = 0;
                // A missing duration is filled from the decoder, so stats, the session and the
                // spectrum get a length.
                if (song.duration <= 0) song.duration = Math.max(0, mp.getDuration());
                mp.setLooping(repeat == 2);
                // The seek happens before start, so a restored position plays from there instead
                // of jumping after audio begins.
                if (pendingSeek > 0) { try { mp.seekTo((int) pendingSeek); } catch (Exception ignored) {} }
                pendingSeek = -1;
                if (spectrum != null) spectrum.start(song, Math.max(song.duration, mp.getDuration()));
                if (playWhenReady) startPlayback(); else notifyState();
                // The next track is prebuffered only now, because prepareNext returns early until
                // cur is prepared.
                prepareNext();
            }
        });
        cur.setOnCompletionListener(completion);
        cur.setOnErrorListener(errors);
        try {
            cur.setDataSource(getApplicationContext(), song.toUri());
            cur.prepareAsync();
        } catch (Exception e) {
            // A failed data source goes through the same skip logic as a runtime error.
            handleError(cur);
        }
        // Listen state, the track change notice, art and lyrics and a debounced save all run
        // before preparation finishes, so the UI switches at once.
        beginListen(song);
        notifyTrack();
        loadArtAndLyrics(song);
        saveQueueLater();
    }

    private final MediaPlayer.OnErrorListener errors = new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
            handleError(mp);
            return true; // handled here, so no completion callback follows
        }
    };

    private void handleError(MediaPlayer mp) {
        // A failing prebuffer only drops the prebuffer; the current track keeps playing.
        if (mp == nxt) { releaseNext(); return; }
        if (mp != cur) return;
        errorStreak++;
        Song s = current();
        // Listeners hear of the failure through App.ui before any skip is scheduled.
        App.ui(new Runnable() { @Override public void run() { for (Listener l : listeners) l.onStateChanged(); } });
        if (s != null) MainActivity.toast("Can't play “" + s.displayTitle() + "” — skipping");
        // Don't chase a queue that's entirely broken.
        if (errorStreak >= Math.min(8, Math.max(1, queue.size()))) { errorStreak = 0; stopPlayback(); return; }
        // The stop threshold above is the queue size capped at 8: with 3 songs playback stops
        // after 3 straight failures, with 50 after 8. Otherwise the skip keeps the play intent and
        // waits 300 ms, and is dropped if cur was replaced meanwhile.
        final boolean keep = playWhenReady || isPlaying();
        App.MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (cur != mp) return;
                // nextIndex(true) wraps at the end under repeat-one as well as repeat-all, and
                // never returns the same index, so a broken track is not retried in a loop.
                int next = nextIndex(true);
                if (next < 0) stopPlayback(); else load(next, keep, 0);
            }
        }, 300);
    }

    private final MediaPlayer.OnCompletionListener completion =
            new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mp) {
            // Only the current player's end counts; the crossfade's outgoing player has its own
            // completion listener.
            if (mp != cur) return;
            Song ended = current();
            // COMPLETE goes to ScrobbleBridge for the ended song before its listen time is
            // finalized.
            if (ended != null) ScrobbleBridge.send(MusicService.this, ended, ScrobbleBridge.COMPLETE);
            finishListen(true);
            // Sleep-at-end-of-track wins over everything; prepareNext built no successor while it
            // was set, so the next track is loaded fresh and left paused.
            if (sleepEndOfTrack) {
                // Sleep timer: load the next track paused, or stop.
                sleepEndOfTrack = false;
                sleepAt = 0;
                int next = nextIndex(false);
                // Left paused like a pause: focus, the noisy receiver and the foreground go.
                if (next >= 0) { load(next, false, 0); abandonFocus(); unregisterNoisy(); stopFg(false); } else stopPlayback();
                return;
            }
            // nxtLinked means setNextMediaPlayer already handed playback over, so only the
            // references change hands. With crossfade on this branch is never taken, because
            // prepareNext then leaves nxt unlinked.
            if (nxt != null && nxtPrepared && nxtLinked && nxtIndex >= 0) {
                // Promote the prebuffered player. This is the gapless moment:
                // no prepare(), no decode warm-up, essentially zero gap.
                MediaPlayer old = cur;
                cur = nxt;
                curPrepared = true;
                index = nxtIndex;
                nxt = null;
                nxtPrepared = false;
                nxtLinked = false;
                nxtIndex = -1;
                try { old.release(); } catch (Exception ignored) {}
                // nxt was built with only an error listener, so the completion listener is
                // attached now that it is cur.
                cur.setOnCompletionListener(completion);
                cur.setOnErrorListener(errors);
                try { cur.setLooping(repeat == 2); } catch (Exception ignored) {}
                Song s = current();
                if (s != null && s.duration <= 0) s.duration = Math.max(0, cur.getDuration());
                if (spectrum != null && s != null) spectrum.start(s, s.duration);
                beginListen(s);
                // onStarted refreshes the ticker, noisy receiver, foreground notification and
                // crossfade watch for the new track.
                onStarted();
                notifyTrack();
                loadArtAndLyrics(s);
                prepareNext();
                saveQueueLater();
            } else {
                // No linked successor, for example gapless off, a stream, or a prebuffer not yet
                // prepared: the next track is loaded from scratch, or playback parks at the end.
                int next = nextIndex(false);
                if (next < 0) {
                    // End of the road. Park on the first track in the paused
                    // state so the notification is still there to hit play on.
                    releasePlayers();
                    playWhenReady = false;
                    index = 0;
                    // Loading track 0 with play false prepares it paused, so a later play() starts
                    // the top straight away.
                    if (!queue.isEmpty()) load(0, false, 0);
                    abandonFocus();
                    stopFg(false);
                    notifyState();
                } else {
                    load(next, true, 0);
                }
            }
        }
    };

    /** What index does "next" mean right now. -1 = end of road. */
    private int nextIndex(boolean ignoreRepeat) {
        // Examples with 5 songs at index 4: repeat off gives -1 either way, repeat-all gives 0,
        // and repeat-one gives -1 for a natural advance but 0 when ignoreRepeat, as manual next
        // and error skips ask for.
        if (queue.isEmpty()) return -1;
        if (index + 1 < queue.size()) return index + 1;
        if (repeat == 1 || ignoreRepeat && repeat != 0) return 0;
        return -1;
    }

    private void prepareNext() {
        // The old prebuffer is always discarded first, so calling this after any change of queue,
        // repeat or settings rebuilds under the current rule.
        releaseNext();
        if (cur == null || !curPrepared) return;
        // Repeat-one loops cur, and sleep-at-end must stop after this track, so neither wants a
        // successor.
        if (repeat == 2 || sleepEndOfTrack) return;
        // Crossfade needs the prebuffered player as well as gapless does.
        if (crossfadeMs() <= 0 && !App.I.prefs.getBool("gapless", true)) return;
        int ni = nextIndex(false);
        // ni equals index with a one-song queue under repeat-all; that track then loops through a
        // fresh load on completion.
        if (ni < 0 || ni == index) return;
        final Song song = queue.get(ni);
        if (song.isStream()) return; // streams are not prebuffered
        final MediaPlayer p = newPlayer();
        nxt = p;
        nxtIndex = ni;
        p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // Ignores a prepare from a prebuffer that has since been replaced, or one
                // finishing after cur was released.
                if (mp != nxt || cur == null) return;
                nxtPrepared = true;
                // With crossfade on, beginCrossfade() starts this player itself.
                if (crossfadeMs() > 0) return;
                // Linking lets the platform start nxt the moment cur ends; a failed link leaves
                // nxt prepared but unlinked, so completion falls back to a fresh load.
                try { cur.setNextMediaPlayer(mp); nxtLinked = true; }
                catch (Exception e) { nxtLinked = false; }
            }
        });
        p.setOnErrorListener(errors);
        try {
            p.setDataSource(getApplicationContext(), song.toUri());
            p.prepareAsync();
        } catch (Exception e) { releaseNext(); }
    }

    public boolean isPlaying() {
        // All four conditions must hold; the try covers cur.isPlaying() throwing for a player in a
        // bad state.
        try { return playWhenReady && cur != null && curPrepared && cur.isPlaying(); }
        catch (Exception e) { return false; }
    }

    /**
     * True while the chosen track prepares with play requested; the session shows it as buffering
     * and toggle() treats it like playing.
     */
    public boolean isLoading() { return cur != null && !curPrepared && playWhenReady; }

    public long position() {
        try { if (cur != null && curPrepared) return cur.getCurrentPosition(); }
        catch (Exception ignored) {}
        // Before prepare, the pending seek is reported so a restored resume point shows in the UI;
        // otherwise 0.
        return pendingSeek > 0 ? pendingSeek : 0;
    }

    /** Position with a 250ms cache. While playing, the cached value is
     *  advanced by the time elapsed since it was sampled. */
    private long samplePos; private long sampleAt; private boolean samplePlaying;
    /**
     * Resamples when the cache is older than 250 ms, or when seek() reset sampleAt to 0. Between
     * samples the position is extrapolated: sampled at 10000 ms, a call 120 ms later returns 10120
     * while playing, and 10000 while paused.
     */
    public long positionFast() {
        long now = SystemClock.elapsedRealtime();
        if (now - sampleAt > 250 || sampleAt == 0) {
            samplePos = position(); samplePlaying = isPlaying(); sampleAt = now;
            pubPos = samplePos; // one source for the spectrum and the glow
            return samplePos;
        }
        return samplePlaying ? samplePos + (now - sampleAt) : samplePos;
    }
    /** Last published position; the spectrum clock reads it. Updated by the
     *  ticker while playing, and on seeks. */
    volatile long pubPos;

    public long duration() {
        Song s = current();
        // The decoder's length wins when known; before prepare, or when it reports 0 or less, the
        // song's stored duration is used.
        try { if (cur != null && curPrepared) { int d = cur.getDuration(); if (d > 0) return d; } }
        catch (Exception ignored) {}
        return s == null ? 0 : s.duration;
    }

    // ----- transport --------------------------------------------------------

    public void toggle() { if (isPlaying() || isLoading()) pause(); else play(); }

    public void play() {
        // Three cases: an empty queue plays the whole library shuffled or waits for it, a queue
        // without a player loads at the saved position, and an existing player resumes or waits
        // for its prepare.
        if (queue.isEmpty()) {
            List<Song> lib = App.I.library.songs;
            if (lib.isEmpty()) {
                // Nothing scanned yet. Wait for the library.
                playWhenLibrary = true;
                if (!App.I.library.loaded) App.I.library.refresh();
                else MainActivity.toast("No music found on this phone");
            } else {
                playShuffled(new ArrayList<>(lib));
            }
            return;
        }
        if (cur == null) {
            // lastSavedPos is used once, so a later rebuild of the player starts from 0.
            load(Math.max(0, index), true, lastSavedPos);
            lastSavedPos = 0;
            return;
        }
        playWhenReady = true;
        // Still preparing: onPrepared sees playWhenReady and starts playback itself.
        if (!curPrepared) { notifyState(); return; }
        startPlayback();
    }

    private void startPlayback() {
        // Refused focus cancels the play intent instead of playing without focus.
        if (!requestFocus()) { playWhenReady = false; notifyState(); return; }
        // Fade in when pause/resume fades are enabled.
        boolean fade = App.I.prefs.getBool("fade_pause", true) && !App.lowPower();
        fadeToken++; // cancels any running pause ramp, so a rapid play-pause-play cannot leave the track muted or pause after resuming
        // With fading on, the volume starts at 0 and rises to full over 350 ms after start().
        gain = fade ? 0f : 1f;
        try { applyVolume(); cur.start(); }
        catch (Exception e) { handleError(cur); return; }
        if (fade) ramp(0f, 1f, 350, null);
        onStarted();
    }

    /** A preference that changes the engine, not just the notification. */
    public void playbackSettingsChanged() {
        // The prebuffer is rebuilt because gapless and crossfade decide whether one exists and
        // whether it is linked; the crossfade watch restarts only while playing.
        prepareNext();
        App.MAIN.removeCallbacks(xfWatch);
        if (crossfadeMs() > 0 && isPlaying()) App.MAIN.post(xfWatch);
    }

    // Crossfade ----------------------------------------------------------------
    // Both volumes are set every tick, never relative, so a pause during the
    // fade cannot leave either one stranded.
    int crossfadeMs() { return Math.max(0, Math.min(12, App.I.prefs.getInt("crossfade", 0))) * 1000; }

    /**
     * gain is the pause/resume ramp, xfIn and xfOut the crossfade curves. crossfadeMs clamps the
     * crossfade preference to 0 to 12 seconds, so a stored 15 gives 12000 ms and a negative value
     * 0.
     */
    private float gain = 1f, xfIn = 1f, xfOut = 0f;
    /**
     * Start time and length of the running crossfade, read by xfRamp.
     */
    private long xfStart; private int xfMs;

    private void applyVolume() {
        // The incoming volume multiplies all three factors: ducked 0.3 with full gain and a
        // mid-fade xfIn of 0.707 gives about 0.21. The outgoing player is scaled only by ducking
        // and its own curve.
        float in = duckVol * gain * xfIn;
        if (cur != null) try { cur.setVolume(in, in); } catch (Exception ignored) {}
        if (fadingOut != null) {
            float out = duckVol * xfOut;
            try { fadingOut.setVolume(out, out); } catch (Exception ignored) {}
        }
    }

    /** Ramp the pause/resume gain. Any later bump of fadeToken cancels it. */
    private void ramp(float from, float to, int ms, final Runnable then) {
        // Taking a new token cancels any earlier ramp. Steps run every 25 ms with gain linear in
        // elapsed time, so 0 to 1 over 350 ms is 0.5 at 175 ms; then runs once the end is reached
        // and never for a cancelled ramp.
        final int tok = ++fadeToken;
        final long t0 = SystemClock.elapsedRealtime();
        App.MAIN.post(new Runnable() {
            @Override public void run() {
                if (tok != fadeToken) return;
                float f = Math.min(1f, (SystemClock.elapsedRealtime() - t0) / (float) ms);
                gain = from + (to - from) * f;
                applyVolume();
                if (f < 1f) App.MAIN.postDelayed(this, 25);
                else if (then != null) then.run();
            }
        });
    }

    // The outgoing player while a crossfade runs.
    private MediaPlayer fadingOut;

    private final Runnable xfWatch = new Runnable() {
        @Override public void run() {
            // Polls every 100 ms while playing with crossfade on, and stops itself when either
            // ends; onStarted and playbackSettingsChanged repost it.
            int xf = crossfadeMs();
            if (xf <= 0 || !isPlaying()) return;
            // A fade starts only when none runs, no loop or sleep-at-end forbids a successor and
            // the prebuffer is ready. With a 6000 ms fade, a 200000 ms track at 194500 ms has 5500
            // ms left and fades over 5500 ms; a 10000 ms track is never crossfaded; a fade never
            // lasts under 500 ms.
            if (fadingOut == null && repeat != 2 && !sleepEndOfTrack
                    && nxt != null && nxtPrepared && nxtIndex >= 0) {
                long dur = duration(), pos = position();
                // Only tracks longer than twice the fade get crossfaded.
                if (dur > xf * 2L && dur - pos <= xf) beginCrossfade((int) Math.max(500, dur - pos));
            }
            App.MAIN.postDelayed(this, 100);
        }
    };

    private final Runnable xfRamp = new Runnable() {
        @Override public void run() {
            if (fadingOut == null) return;
            // Equal-power curves: at the midpoint both volumes are about 0.707 rather than 0.5,
            // keeping loudness steady. Steps every 40 ms; at the end the old player is released
            // and a new successor is prebuffered.
            float f = Math.min(1f, (SystemClock.elapsedRealtime() - xfStart) / (float) Math.max(1, xfMs));
            xfIn = (float) Math.sin(f * Math.PI / 2);
            xfOut = (float) Math.cos(f * Math.PI / 2);
            applyVolume();
            if (f >= 1f) { endCrossfade(); prepareNext(); }
            else App.MAIN.postDelayed(this, 40); // 25fps is plenty for a volume ramp
        }
    };

    private void beginCrossfade(int xf) {
        // The ending song's report and listen time are closed out before the swap below makes
        // current() the new song.
        Song ended = current();
        if (ended != null) ScrobbleBridge.send(this, ended, ScrobbleBridge.COMPLETE);
        finishListen(true);
        // cur becomes the fading one. nxt becomes cur.
        fadingOut = cur;
        // The outgoing player gets its own listeners, so its end or failure only ends the fade and
        // never reaches the main completion or error handling.
        fadingOut.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) { if (mp == fadingOut) endCrossfade(); }
        });
        fadingOut.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int w, int e) { if (mp == fadingOut) endCrossfade(); return true; }
        });
        // Same promotion as the gapless path, except the new player is started here by hand
        // because it was never linked.
        cur = nxt;
        curPrepared = true;
        index = nxtIndex;
        nxt = null; nxtPrepared = false; nxtLinked = false; nxtIndex = -1;
        cur.setOnCompletionListener(completion);
        cur.setOnErrorListener(errors);
        try { cur.setLooping(repeat == 2); } catch (Exception ignored) {}
        // The new track starts silent and the old one at full; xfRamp then moves both along the
        // curves.
        xfIn = 0f; xfOut = 1f; gain = 1f;
        applyVolume();
        // If the new player will not start, the fade is abandoned and the new track goes through
        // normal error skipping.
        try { cur.start(); } catch (Exception e) { endCrossfade(); handleError(cur); return; }
        xfStart = SystemClock.elapsedRealtime(); xfMs = xf;
        App.MAIN.post(xfRamp);
        Song s = current();
        if (s != null && s.duration <= 0) s.duration = Math.max(0, cur.getDuration());
        if (spectrum != null && s != null) spectrum.start(s, s.duration);
        beginListen(s);
        onStarted();
        notifyTrack();
        loadArtAndLyrics(s);
        saveQueueLater();
    }

    private void endCrossfade() {
        // Also called when no fade runs, which then only resets the curves to full incoming
        // volume. The ramp callback is removed before the player it drives is released.
        App.MAIN.removeCallbacks(xfRamp);
        if (fadingOut != null) {
            try { fadingOut.release(); } catch (Exception ignored) {}
            fadingOut = null;
        }
        xfIn = 1f; xfOut = 0f;
        applyVolume();
    }

    private void onStarted() {
        // Runs for every real start: a play, a gapless hand-over or a crossfade.
        playWhenReady = true;
        // Make the service started, not just bound, once.
        if (!selfStarted) {
            // A started service keeps running after its binders unbind; attempted until it
            // succeeds once, with failures ignored.
            try { startService(new Intent(this, MusicService.class)); selfStarted = true; } catch (Exception ignored) {}
        }
        // The listen clock is reset so time spent paused is not counted.
        lastTick = SystemClock.elapsedRealtime();
        registerNoisy();
        goForeground(false);
        App.MAIN.removeCallbacks(ticker);
        App.MAIN.post(ticker);
        App.MAIN.removeCallbacks(xfWatch);
        if (crossfadeMs() > 0) App.MAIN.postDelayed(xfWatch, 200);
        Song s = current();
        // START when nothing of this track has been listened to yet, RESUME when resuming it.
        if (s != null) ScrobbleBridge.send(this, s, listenedMs <= 0 ? ScrobbleBridge.START : ScrobbleBridge.RESUME);
        notifyState();
    }

    public void pause() { pause(false); }

    void pause(boolean transientFocusLoss) {
        // Read before the clear below, as isPlaying() needs playWhenReady.
        boolean wasPlaying = isPlaying();
        // Cleared first, so an onPrepared still pending will not start playback.
        playWhenReady = false;
        // A pause mid-crossfade drops the outgoing track at once.
        endCrossfade();
        final MediaPlayer mp = cur;
        // A transient focus loss pauses at once, without a fade.
        boolean fade = !transientFocusLoss && App.I.prefs.getBool("fade_pause", true)
                && !App.lowPower() && wasPlaying;
        if (fade) ramp(gain, 0f, 220, new Runnable() { @Override public void run() {
            try { if (mp == cur && !playWhenReady && mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
        }});
        else { fadeToken++; try { if (cur != null && curPrepared && cur.isPlaying()) cur.pause(); } catch (Exception ignored) {} }
        tickListen();
        Song s = current();
        // PAUSE goes to ScrobbleBridge on pause.
        if (s != null) ScrobbleBridge.send(this, s, ScrobbleBridge.PAUSE);
        unregisterNoisy();
        // A transient focus loss keeps the foreground notification so the later focus gain can
        // resume; any other pause demotes the service but leaves the notification up.
        if (!transientFocusLoss) stopFg(false); else updateNotification();
        // Index and position go to prefs so a restart resumes here.
        savePosition();
        notifyState();
    }

    public void next() {
        // A manual next wraps to the start of the queue.
        int ni = nextIndex(true);
        // Manual next always wraps, even with repeat off: at the last of 5 songs nextIndex(true)
        // gives -1 under repeat off, and 0 is used.
        if (ni < 0) ni = 0;
        if (queue.isEmpty()) return;
        errorStreak = 0;
        load(ni, true, 0);
    }

    public void prev() {
        if (queue.isEmpty()) return;
        // Past 4 seconds prev means "restart this".
        if (position() > 4000) { seek(0); return; }
        // At the first song, prev wraps to the last only under repeat-all; otherwise the first
        // song is loaded again.
        int pi = index - 1;
        if (pi < 0) pi = repeat == 1 ? queue.size() - 1 : 0;
        errorStreak = 0;
        load(pi, true, 0);
    }

    public void seek(long ms) {
        // Before prepare the target is stored and applied in onPrepared; with no player yet (a
        // restored queue) it becomes the resume point; on a live player negative targets clamp
        // to 0.
        if (cur != null && curPrepared) { try { cur.seekTo((int) Math.max(0, ms)); } catch (Exception ignored) {} }
        else if (cur == null) lastSavedPos = Math.max(0, ms);
        else pendingSeek = ms;
        if (spectrum != null) spectrum.seek(ms);
        // sampleAt 0 forces positionFast to resample, pubPos moves the spectrum at once, and
        // lastTick restarts listen counting from the seek.
        sampleAt = 0;  pubPos = ms; lastTick = SystemClock.elapsedRealtime();
        widgetLine = -2; // the lyric line has to be found again for the new position
        notifyState();
    }

    public void stopAndQuit() {
        // Keeps the position as the resume point, stops, saves, removes the notification outright
        // and ends the service; with notifShown false, updateNotification posts again only once
        // play is wanted.
        lastSavedPos = position();
        stopPlayback();
        saveQueue();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ID);
        notifShown = false;
        stopSelf();
    }

    // ----- sleep timer ------------------------------------------------------

    private long sleepAt;          // elapsedRealtime target, 0 = off
    /**
     * While set, prepareNext builds no successor and the completion handler loads the next track
     * paused. The timed and end-of-track modes exclude each other.
     */
    private boolean sleepEndOfTrack;

    public void sleepIn(int minutes) {
        // A new timer replaces the old one and the end-of-track mode. Example: 30 minutes sets
        // sleepAt to now plus 1800000 ms and posts sleepTask for the same delay; 0 or less only
        // cancels.
        App.MAIN.removeCallbacks(sleepTask);
        boolean wasTrack = sleepEndOfTrack;
        sleepEndOfTrack = false;
        if (wasTrack) prepareNext(); // the next track may be prebuffered again
        if (minutes <= 0) { sleepAt = 0; return; }
        sleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L;
        App.MAIN.postDelayed(sleepTask, minutes * 60_000L);
    }

    public void sleepAtEndOfTrack() {
        // Cancels any timed sleep; this mode ends with the current track instead.
        App.MAIN.removeCallbacks(sleepTask);
        sleepAt = 0;
        sleepEndOfTrack = true;
        // Take the prebuffered next track out of the gapless link so playback stops with this track.
        releaseNext();
    }

    /** -1 = until end of track, 0 = off, >0 = ms left */
    public long sleepRemaining() {
        // Timed mode counts down from sleepAt and never goes below 0.
        if (sleepAt == 0) return sleepEndOfTrack ? -1 : 0;
        return Math.max(0, sleepAt - SystemClock.elapsedRealtime());
    }

    private final Runnable sleepTask = new Runnable() {
        @Override public void run() {
            // Cleared first so sleepRemaining reports off while the fade runs.
            sleepAt = 0;
            fadeOutAndPause();
        }
    };

    // 4 second fade, then pause.
    private void fadeOutAndPause() {
        // Nothing to fade when not playing; the timer simply expires.
        if (!isPlaying()) return;
        ramp(gain, 0f, 4000, new Runnable() {
            @Override public void run() { pause(); }
        });
    }

    // ----- listen tracking --------------------------------------------------

    private long startedSec;

    private void beginListen(Song s) {
        // Resets the per-track counters. startedSec is wall-clock seconds, the start time
        // LastFm.scrobble receives, while listening is measured on elapsedRealtime.
        listenedMs = 0;
        scrobbled = false;
        countedPlay = false;
        startedSec = System.currentTimeMillis() / 1000;
        lastTick = SystemClock.elapsedRealtime();
        // LastFm.nowPlaying is sent only when LastFm.enabled() returns true.
        if (s != null && LastFm.enabled()) LastFm.nowPlaying(s);
    }

    private void tickListen() {
        long now = SystemClock.elapsedRealtime();
        if (isPlaying()) listenedMs += Math.min(5000, now - lastTick); // ignore giant gaps (doze, seeking)
        lastTick = now;
        Song s = current();
        if (s == null) return;
        long dur = duration();
        // A play counts once listenedMs reaches half the track or 4 minutes, whichever is less: a
        // 3-minute track needs 90 s, a 10-minute track 4 minutes.
        if (!countedPlay && dur > 0 && listenedMs >= Math.min(dur / 2, 4 * 60_000L)) {
            countedPlay = true;
            PlayStats.played(s);
        }
        // Scrobbling uses the same threshold but skips tracks shorter than 30 seconds.
        if (!scrobbled && dur >= 30_000 && listenedMs >= Math.min(dur / 2, 4 * 60_000L)) {
            scrobbled = true;
            LastFm.scrobble(s, startedSec);
        }
    }

    private void finishListen(boolean completed) {
        tickListen(); // count whatever the ticker hadn't collected yet
        // Zeroed so a later tick cannot add more time to the finished song.
        listenedMs = 0;
    }

    /** True when the synced lyric line under the playhead differs from the last one reported. */
    boolean lyricLineChanged() {
        Lyrics.Result r = lyrics;
        // Looks 250 ms ahead of the playhead; unsynced or empty lyrics count as line -1.
        // widgetLine starts at -2, so the first call after a reset always reports a change.
        int line = r != null && r.synced && !r.lines.isEmpty() ? Lyrics.lineAt(r.lines, position() + 250) : -1;
        if (line == widgetLine) return false;
        widgetLine = line;
        return true;
    }

    // ----- the heartbeat ----------------------------------------------------

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Stops itself when playback stops; onStarted reposts it.
            if (!isPlaying()) return;
            pubPos = position(); // for the spectrum clock
            tickListen();
            // Widgets only tick while the screen is on.
            boolean screenOn = pm == null || pm.isInteractive();
            if (screenOn) Widgets.tick(MusicService.this);
            if (++saveCounter % 10 == 0) savePosition(); // every 10s, not every beat
            // One beat per second.
            App.MAIN.postDelayed(this, 1000);
        }
    };

    // ----- audio focus ------------------------------------------------------

    private AudioManager am;
    /**
     * Set when a transient focus loss paused playback; only then does regaining focus resume play.
     */
    private boolean focusLossTransient;

    private boolean requestFocus() {
        // Without an AudioManager, playback goes ahead as if focus were granted.
        if (am == null) return true;
        int r;
        if (Build.VERSION.SDK_INT >= 26) {
            // Duck, don't pause, for short stuff like turn-by-turn.
            if (focusReq == null) {
                // Built once and reused, so abandonAudioFocusRequest receives the same request
                // that was granted. willPauseWhenDucked false tells the system this player does
                // not pause on a duck.
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(this)
                        .setWillPauseWhenDucked(false).build();
            }
            r = am.requestAudioFocus(focusReq);
        } else {
            r = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Anything but GRANTED counts as refused.
        return r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= 26) { if (focusReq != null) am.abandonAudioFocusRequest(focusReq); }
        else am.abandonAudioFocus(this);
    }

    @Override public void onAudioFocusChange(int change) {
        switch (change) {
            // Regaining focus lifts any duck and resumes only when a transient loss did the
            // pausing.
            case AudioManager.AUDIOFOCUS_GAIN:
                duckVol = 1f;
                applyVolume();
                if (focusLossTransient) { focusLossTransient = false; play(); }
                break;
            // A permanent loss pauses normally and forgets any pending resume.
            case AudioManager.AUDIOFOCUS_LOSS: {
                boolean wasTransient = focusLossTransient;
                focusLossTransient = false;
                pause();
                if (wasTransient) stopFg(false);
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The transient flag is set only when something was playing, so a focus return
                // never starts music that was already paused.
                if (isPlaying()) { focusLossTransient = true; pause(true); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Duck to 30% and keep playing.
                duckVol = 0.3f;
                applyVolume();
                break;
        }
    }

    private void registerNoisy() {
        // The flag keeps the receiver from being registered twice, or unregistered when it never
        // was.
        if (!noisyRegistered) {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyRegistered = true;
        }
    }

    private void unregisterNoisy() {
        if (noisyRegistered) { try { unregisterReceiver(noisy); } catch (Exception ignored) {} noisyRegistered = false; }
    }

    // ----- art + lyrics -----------------------------------------------------

    private int artToken;
    /**
     * Cover of the current track; null until Covers.load answers and cleared on every track
     * change.
     */
    private Bitmap art;
    /**
     * Lyrics of the current track, null while loading or when none were found; read by the widget
     * and UI.
     */
    public Lyrics.Result lyrics;
    public Bitmap art() { return art; }

    private void loadArtAndLyrics(final Song song) {
        // Tokened so a slow load for track one cannot land after
        // track two has been skipped to and repaint with the wrong cover.
        final int token = ++artToken;
        // Old art and lyrics are cleared before loading, so nothing from the previous track shows
        // in the meantime.
        art = null;
        lyrics = null;
        widgetLine = -2;
        if (song == null) return;

        // Requested at size 400 on low-RAM devices, 800 otherwise.
        Covers.load(song, App.I.lowRam ? 400 : 800, true, new Covers.Cb() {
            @Override public void done(Bitmap bmp) {
                if (token != artToken) return;
                art = bmp;
                // With the album colour source, the app palette is rebuilt from the cover's
                // dominant colour, or from null when there is no cover.
                if ("album".equals(App.I.prefs.getStr("color_source", "system"))) {
                    Integer seed = bmp == null ? null : Palette.dominant(bmp);
                    App.I.palette = Palette.build(MusicService.this, seed);
                }
                // Only metadata changed, so session, notification and widgets repaint and
                // listeners get onTrackChanged.
                updateSession();
                updateNotification();
                Widgets.updateAll(MusicService.this);
                for (Listener l : listeners) l.onTrackChanged();
            }
        });
        Lyrics.load(song, false, new Lyrics.Cb() {
            @Override public void done(Lyrics.Result r) {
                if (token != artToken) return;
                lyrics = r;
                widgetLine = -2; // new lines: the current one has to be found again
                Widgets.updateAll(MusicService.this);
                for (Listener l : listeners) l.onLyrics();
            }
        });
    }

    /** Force a re-fetch for the current track. */
    public void reloadLyrics(boolean fromNet) {
        Song s = current();
        if (s == null) return;
        // Reuses the current token without bumping it: a track change in between makes this result
        // stale, while an art load still in flight stays valid.
        final int token = artToken;
        lyrics = null;
        // Listeners are told about the cleared lyrics before the fetch starts.
        for (Listener l : listeners) l.onLyrics();
        Lyrics.load(s, fromNet, new Lyrics.Cb() {
            @Override public void done(Lyrics.Result r) {
                if (token != artToken) return;
                lyrics = r;
                widgetLine = -2;
                Widgets.updateAll(MusicService.this);
                for (Listener l : listeners) l.onLyrics();
            }
        });
    }

    /** The track editor is about to rewrite the songs with these keys. */
    public void holdForEdit(Set<String> uris) {
        Song s = current();
        // A prebuffer of an edited song is dropped even when the current song is not being edited.
        if (nxtIndex >= 0 && nxtIndex < queue.size()
                && uris.contains(queue.get(nxtIndex).key())) releaseNext();
        // The player is released only when the current song is among the edited keys and a player
        // exists.
        if (s == null || !uris.contains(s.key()) || cur == null) return;
        held = true;
        // Whether to play and where, plus the listen time so far, are captured before the player
        // lets go of the file.
        heldPlaying = isPlaying() || playWhenReady;
        heldPos = position();
        tickListen();
        releasePlayers();
        if (spectrum != null) spectrum.stop();
        notifyState();
    }

    public void resumeAfterEdit() {
        if (held) {
            held = false;
            if (index >= 0 && index < queue.size()) {
                // load() resets the listen counters through beginListen, so they are saved and put
                // back; the edit does not restart the play count or the scrobble clock.
                long li = listenedMs; boolean sc = scrobbled, cp = countedPlay; long ss = startedSec;
                load(index, heldPlaying, heldPos);
                listenedMs = li; scrobbled = sc; countedPlay = cp; startedSec = ss;
            }
        } else {
            prepareNext(); // the tag may have changed what's next
        }
    }

    public void songEdited() {
        Song s = current();
        // Art and lyrics are reloaded since the edit may have changed them; this also bumps
        // artToken, voiding loads in flight.
        if (s != null) loadArtAndLyrics(s);
        refreshUi();
        notifyQueue();
    }

    // ----- notification + session -------------------------------------------

    private void notifyTrack() {
        updateSession(); updateNotification();
        Widgets.updateAll(this);
        for (Listener l : listeners) l.onTrackChanged();
    }

    private void notifyState() {
        updateSession(); updateNotification();
        Widgets.updateAll(this);
        for (Listener l : listeners) l.onStateChanged();
    }

    private void notifyQueue() {
        // Queue edits republish the session queue and tell listeners; they do not repaint the
        // notification or widgets.
        updateSessionQueue();
        for (Listener l : listeners) l.onQueueChanged();
    }

    /** For toggles that change neither track nor play state (shuffle, repeat). */
    public void refreshUi() {
        updateSession();
        updateNotification();
        Widgets.updateAll(this);
        for (Listener l : listeners) l.onStateChanged();
    }

    private void updateSession() {
        Song s = current();
        MediaMetadata.Builder mb = new MediaMetadata.Builder();
        // With no current song the metadata is empty and the state below is NONE.
        if (s != null) {
            mb.putString(MediaMetadata.METADATA_KEY_TITLE, s.displayTitle())
              .putString(MediaMetadata.METADATA_KEY_ARTIST, s.displayArtist())
              .putString(MediaMetadata.METADATA_KEY_ALBUM, s.album)
              .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
                      s.albumArtist.isEmpty() ? s.displayArtist() : s.albumArtist)
              .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, s.key())
              .putLong(MediaMetadata.METADATA_KEY_DURATION, duration());
            if (s.track > 0) mb.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, s.track);
            if (s.year > 0)  mb.putLong(MediaMetadata.METADATA_KEY_YEAR, s.year);
            // The queue length is published as the track count.
            mb.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, queue.size());
            if (art != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        }
        session.setMetadata(mb.build());

        // Playing beats buffering beats paused; a null current song gives NONE.
        int state = isPlaying() ? PlaybackState.STATE_PLAYING
                : isLoading() ? PlaybackState.STATE_BUFFERING
                : s == null ? PlaybackState.STATE_NONE : PlaybackState.STATE_PAUSED;
        // Speed 1 while playing plus the elapsedRealtime stamp let controllers extrapolate the
        // position between updates. The active queue item id is the queue index, matching
        // updateSessionQueue.
        PlaybackState.Builder ps = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM)
                .setState(state, position(), isPlaying() ? 1f : 0f, SystemClock.elapsedRealtime())
                .setActiveQueueItemId(index);
        // Shuffle and repeat appear as custom actions whose strings return through onCustomAction
        // to handleAction; the repeat icon changes for repeat-one.
        ps.addCustomAction(new PlaybackState.CustomAction.Builder(
                        ACT_SHUFFLE, "Shuffle", R.drawable.ic_shuffle).build());
        ps.addCustomAction(new PlaybackState.CustomAction.Builder(
                        ACT_REPEAT, "Repeat",
                        repeat == 2 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat).build());
        session.setPlaybackState(ps.build());
        // Activated once a song exists; onDestroy deactivates it.
        if (s != null && !session.isActive()) session.setActive(true);
    }

    /** Only a window of the queue around the current track: up to 20 before
     *  it and 100 rows in total. */
    private void updateSessionQueue() {
        List<MediaSession.QueueItem> items = new ArrayList<>();
        // Example: index 50 in a 500-song queue publishes items 30 to 129, index 5 publishes 0 to
        // 99, and an empty queue publishes nothing.
        int from = Math.max(0, index - 20), to = Math.min(queue.size(), from + 100);
        for (int i = from; i < to; i++) {
            Song s = queue.get(i);
            MediaDescription d = new MediaDescription.Builder()
                    .setMediaId(s.key()).setTitle(s.displayTitle()).setSubtitle(s.displayArtist()).build();
            // The item id is the real queue index, so onSkipToQueueItem can pass it straight to
            // jump().
            items.add(new MediaSession.QueueItem(d, i));
        }
        session.setQueue(items);
        session.setQueueTitle("Queue");
    }

    private PendingIntent svcIntent(String act, int code) {
        Intent i = new Intent(this, MusicService.class).setAction(act);
        // Notification buttons must be able to bring a stopped service back.
        // Stop deliberately does not, otherwise the button would turn around
        // and start the service it just shut down.
        if (Build.VERSION.SDK_INT >= 26 && !ACT_STOP.equals(act))
            return PendingIntent.getForegroundService(this, code, i.putExtra(EXTRA_FG, true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for the same
        // request code and intent.
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** For the remote view. Same intents as the Notification buttons. */
    public PendingIntent actionIntent(String act, int code) { return svcIntent(act, code); }

    Notification buildNotification() {
        Song s = current();
        // From API 26 the notification is posted on the playback channel.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "playback")
                : new Notification.Builder(this);
        // Loading counts as playing, so the button shows pause and the notification stays ongoing
        // while a track prepares.
        boolean playing = isPlaying() || isLoading();
        // Swiping the notification away sends ACT_STOP through the delete intent as a plain
        // service start, which stops and quits.
        b.setSmallIcon(R.drawable.ic_music_note)
         .setContentTitle(s == null ? "Mulberry" : s.displayTitle())
         .setContentText(s == null ? "" : s.displayArtist())
         .setSubText(s == null ? null : s.album)
         .setLargeIcon(art)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setShowWhen(false)
         .setOnlyAlertOnce(true)
         .setOngoing(playing)
         .setColor(App.I.palette.primary)
         .setContentIntent(session.getController().getSessionActivity())
         .setDeleteIntent(PendingIntent.getService(this, 20,
                 new Intent(this, MusicService.class).setAction(ACT_STOP),
                 PendingIntent.FLAG_IMMUTABLE));
        // The order of actions matters for the compact view below: 0 favourite, 1 previous, 2
        // play/pause, 3 next, 4 close. With no current song, PlayStats.fav is asked about a new
        // Song().
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        PlayStats.fav(s == null ? new Song() : s) ? R.drawable.ic_favorite_fill : R.drawable.ic_favorite),
                "Favourite", svcIntent(ACT_FAV, 15)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_skip_previous_fill),
                "Previous", svcIntent(ACT_PREV, 11)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        playing ? R.drawable.ic_pause_fill : R.drawable.ic_play_arrow_fill),
                playing ? "Pause" : "Play", svcIntent(ACT_TOGGLE, 12)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_skip_next_fill),
                "Next", svcIntent(ACT_NEXT, 13)).build());
        // Close uses a plain service start, so it never brings a stopped service back in the
        // foreground.
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_close),
                "Close", PendingIntent.getService(this, 14,
                new Intent(this, MusicService.class).setAction(ACT_STOP),
                PendingIntent.FLAG_IMMUTABLE)).build());
        // Compact view shows previous, play/pause and next.
        b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(1, 2, 3));
        // From API 31, shows the notification immediately rather than letting the system defer a
        // foreground service notification.
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    private void updateNotification() {
        // No song, no notification. Otherwise it is posted only when one is already visible, the
        // service is foreground or play is wanted, so state changes alone do not post one after
        // stopAndQuit cleared it.
        if (current() == null) return;
        if (!notifShown && !foreground && !playWhenReady) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // Notify failures are swallowed; playback does not depend on the notification.
            nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {}
    }

    private void goForeground(boolean force) {
        // When already foreground a refresh is enough; force calls startForeground again, which a
        // startForegroundService start requires.
        if (foreground && !force) { updateNotification(); return; }
        try {
            Notification n = buildNotification();
            // From API 29 the media playback service type is declared with the start.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, n);
            foreground = true;
            notifShown = true;
        } catch (Exception e) {
            // e.g. a foreground start refused from the background: show a plain notification instead.
            updateNotification();
        }
    }

    private void stopFg(boolean removeNotif) {
        if (foreground) {
            // DETACH leaves the notification showing but no longer tied to the service, so it can
            // be swiped away; REMOVE takes it down.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(removeNotif ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
            else stopForeground(removeNotif);
            foreground = false;
        }
        if (current() == null) {
            // Nothing loaded: no notification at all.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
            notifShown = false;
        } else if (!removeNotif) {
            updateNotification(); // stay visible after demotion, still controllable
        }
    }

    // ----- persisting the queue ---------------------------------------------

    private File queueFile() { return new File(getFilesDir(), "queue.json"); }
    /**
     * Resume position read in restoreQueue, or set by a seek with no player and by stopAndQuit;
     * play() uses it once for the first load, and resumePosition() reports it until a player
     * exists.
     */
    private long lastSavedPos;

    private final Runnable saveLater = new Runnable() {
        @Override public void run() { saveQueue(); }
    };

    private void saveQueueLater() {
        // Debounced: each call pushes the write 2 s out, so a burst of edits saves once.
        App.MAIN.removeCallbacks(saveLater);
        App.MAIN.postDelayed(saveLater, 2_000);
    }

    /** Index and position into prefs. Cheap, unlike the queue file. */
    void savePosition() {
        // apply() writes asynchronously; called on pause, every 10 s from the ticker and at the
        // start of saveQueue.
        App.I.prefs.raw().edit()
                .putInt("q_index", index)
                .putLong("q_pos", resumePosition()).apply();
    }

    /** Written on the IO thread; the class lock keeps two writers off the same tmp file. */
    void saveQueue() {
        savePosition();
        // Copies are taken on the calling thread so the background writer never sees later edits.
        final List<Song> q = new ArrayList<>(queue);
        final List<Song> o = new ArrayList<>(original);
        final int idx = index;
        final boolean shuffled = shuffle;
        // The position is read here rather than in the task because it queries the player.
        final long pos = resumePosition();
        App.IO.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject j = new JSONObject();
                JSONArray qa = new JSONArray();
                for (Song s : q) qa.put(s.toJson());
                j.put("q", qa);
                if (shuffled) {
                    // Original order as positions into the play order. Identity
                    // map, so the same object is matched, not an equal one.
                    IdentityHashMap<Song, Integer> pos_ = new IdentityHashMap<>();
                    // Only the first position of each object is recorded. Example: play order C A
                    // B with original A B C stores o as 1, 2, 0.
                    for (int i = 0; i < q.size(); i++) if (!pos_.containsKey(q.get(i))) pos_.put(q.get(i), i);
                    JSONArray oa = new JSONArray();
                    for (Song s : o) {
                        Integer p = pos_.get(s);
                        oa.put(p == null ? -1 : p);
                    }
                    j.put("o", oa);
                }
                j.put("i", idx).put("pos", pos);
                synchronized (MusicService.class) {
                    // Written to a temporary file and renamed over queue.json, so a crash
                    // mid-write leaves the previous file in place.
                    File tmp = new File(queueFile().getPath() + ".tmp");
                    try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(j.toString().getBytes("UTF-8")); }
                    tmp.renameTo(queueFile());
                }
            } catch (Exception ignored) {}
        }});
    }

    private void restoreQueue() {
        try {
            File f = queueFile();
            if (!f.exists()) return;
            FileInputStream fis = new FileInputStream(f);
            JSONObject j = new JSONObject(new String(Net.readAll(fis), "UTF-8"));
            fis.close();
            JSONArray qa = j.getJSONArray("q");
            List<Song> q = new ArrayList<>();
            // Each stored song is passed through Playlists.relink before use.
            for (int i = 0; i < qa.length(); i++) q.add(Playlists.relink(Song.fromJson(qa.getJSONObject(i))));
            List<Song> o = new ArrayList<>(q);
            JSONArray oa = j.optJSONArray("o");
            // Library order is rebuilt only when the stored list has the queue's length;
            // out-of-range entries are skipped, and if any were, play order is used for both.
            if (oa != null && oa.length() == q.size()) {
                o.clear();
                for (int i = 0; i < oa.length(); i++) { int p = oa.getInt(i); if (p >= 0 && p < q.size()) o.add(q.get(p)); }
                if (o.size() != q.size()) o = new ArrayList<>(q); // stale entries would silently drop songs
            }
            queue = q; original = o;
            // Prefs are saved more often than the file, so they win.
            int pri = App.I.prefs.getInt("q_index", -1);
            // The file index is clamped to the queue: a stored 9 with 5 songs gives 4, and an
            // empty queue gives -1, which skips the art and session loading below.
            index = pri >= 0 && pri < q.size() ? pri : Math.min(j.optInt("i", 0), q.size() - 1);
            long ppos = App.I.prefs.getLong("q_pos", -1);
            // With the resume preference off, the first play starts at 0.
            lastSavedPos = App.I.prefs.getBool("resume", true) ? (ppos >= 0 ? ppos : j.optLong("pos", 0)) : 0;
            if (index >= 0) { loadArtAndLyrics(current()); updateSessionQueue(); }
            // Deliberately NOT loading the player. Full state shows immediately
            // and the first second of audio waits for the first play.
        } catch (Exception ignored) {}
    }

    /**
     * Before any player exists this is the restored position, afterwards the live one.
     */
    public long resumePosition() { return cur == null ? lastSavedPos : position(); }

    // ----- library browsing (Android Auto, MediaBrowserService) -------------

    @Override public BrowserRoot onGetRoot(String client, int uid, Bundle hints) {
        // Every client gets the same root, with no extras.
        return new BrowserRoot("root", null);
    }

    @Override public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        Library lib = App.I.library;
        // Id scheme: the root lists shuffle_all and three folders; folder children are albums/N,
        // artists/N and pl/N by list position; songs are parentId#i, which playMediaId splits back
        // apart.
        if ("root".equals(parentId)) {
            items.add(browsable("shuffle_all", "Shuffle all", lib.songs.size() + " songs", true));
            items.add(browsable("albums", "Albums", null, false));
            items.add(browsable("artists", "Artists", null, false));
            items.add(browsable("playlists", "Playlists", null, false));
        } else if ("albums".equals(parentId) || "artists".equals(parentId)) {
            List<Library.Group> g = "albums".equals(parentId) ? lib.albums : lib.artists;
            // Albums, artists and song lists are capped at 500 entries each.
            for (int i = 0; i < g.size() && i < 500; i++)
                items.add(browsable(parentId + "/" + i, g.get(i).title, g.get(i).subtitle, false));
        } else if ("playlists".equals(parentId)) {
            List<Playlists.PL> pl = Playlists.all();
            for (int i = 0; i < pl.size(); i++)
                items.add(browsable("pl/" + i, pl.get(i).name, pl.get(i).songs.size() + " songs", false));
        } else {
            List<Song> songs = songsFor(parentId);
            for (int i = 0; i < songs.size() && i < 500; i++) {
                Song s = songs.get(i);
                MediaDescription d = new MediaDescription.Builder()
                        .setMediaId(parentId + "#" + i).setTitle(s.displayTitle()).setSubtitle(s.displayArtist()).build();
                items.add(new MediaBrowser.MediaItem(d, MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        }
        // Answered synchronously from the library lists as they are at this moment.
        result.sendResult(items);
    }

    private MediaBrowser.MediaItem browsable(String id, String title, String sub, boolean play) {
        // play selects FLAG_PLAYABLE; otherwise the item can only be browsed.
        MediaDescription d = new MediaDescription.Builder().setMediaId(id).setTitle(title).setSubtitle(sub).build();
        return new MediaBrowser.MediaItem(d, play ? MediaBrowser.MediaItem.FLAG_PLAYABLE : MediaBrowser.MediaItem.FLAG_BROWSABLE);
    }

    private List<Song> songsFor(String mediaId) {
        Library lib = App.I.library;
        try {
            // The number after the prefix is a list position, e.g. albums/12 reads lib.albums
            // index 12. Bad or out-of-range ids fall through to an empty list.
            if (mediaId.startsWith("albums/")) return lib.albums.get(Integer.parseInt(mediaId.substring(7))).songs;
            if (mediaId.startsWith("artists/")) return lib.artists.get(Integer.parseInt(mediaId.substring(8))).songs;
            if (mediaId.startsWith("pl/")) return Playlists.all().get(Integer.parseInt(mediaId.substring(3))).songs;
        } catch (Exception ignored) {}
        return new ArrayList<>();
    }

    private void playMediaId(String mediaId) {
        if (mediaId == null) return;
        if ("shuffle_all".equals(mediaId)) { playShuffled(App.I.library.songs); return; }
        // Example: albums/3#7 plays album 3's songs from song 7; an id without '#' plays the
        // folder from its start; a bad number after '#' is ignored.
        int h = mediaId.lastIndexOf('#');
        if (h > 0) {
            List<Song> s = songsFor(mediaId.substring(0, h));
            try { playList(s, Integer.parseInt(mediaId.substring(h + 1))); } catch (Exception ignored) {}
        } else {
            playList(songsFor(mediaId), 0);
        }
    }

    private class SessionCb extends MediaSession.Callback {
        @Override public void onPlay() { play(); }
        @Override public void onPause() { pause(); }
        @Override public void onSkipToNext() { next(); }
        @Override public void onSkipToPrevious() { prev(); }
        /**
         * Stop from a controller only pauses; quitting stays with ACT_STOP.
         */
        @Override public void onStop() { pause(); }
        @Override public void onSeekTo(long pos) { seek(pos); }
        @Override public void onSkipToQueueItem(long id) { jump((int) id); }
        @Override public void onCustomAction(String action, Bundle extras) { handleAction(action); }
        @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { playMediaId(mediaId); }
        @Override public void onPlayFromSearch(String query, Bundle extras) {
            // An empty query plays the whole library in order; a search with no match does
            // nothing.
            List<Song> s = query == null || query.length() == 0
                    ? App.I.library.songs : App.I.library.search(query);
            if (!s.isEmpty()) playList(s, 0);
        }
    }

    private final Library.Listener libListener = new Library.Listener() {
        @Override public void onLibraryChanged() {
            // Fires for a play requested before the library loaded, and only if nothing was queued
            // meanwhile; the flag is cleared so it happens once.
            if (playWhenLibrary && queue.isEmpty() && !App.I.library.songs.isEmpty()) {
                playWhenLibrary = false;
                playShuffled(new ArrayList<>(App.I.library.songs));
            }
        }
    };

    // ----- helpers for UI/service start -------------------------------------

    /** Starts the service; where a plain start is refused, falls back to a
     *  foreground start on O+. */
    public static void ensureStarted(Context ctx) {
        Intent i = new Intent(ctx, MusicService.class);
        // A plain start that works returns at once; it throws when the system refuses a background
        // service start.
        try { ctx.startService(i); return; } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= 26) {
            // The foreground start carries EXTRA_FG, so onStartCommand calls startForeground and
            // then drops back out of the foreground if there is nothing to play.
            try { ctx.startForegroundService(i.putExtra(EXTRA_FG, true)); } catch (Exception ignored) {}
        }
    }

    public static ComponentName component(Context ctx) {
        // Builds the ComponentName of this service from any context.
        return new ComponentName(ctx, MusicService.class);
    }
}
