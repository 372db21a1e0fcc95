/*
 * Stands in for the parts of the system that Robolectric leaves out and the app's start needs.
 * Robolectric's service manager records started services without running them and binds real ones
 * only when robolectric.bindRealServices is set; install() sets it, so binding MusicService
 * creates the service the manifest declares and hands back its own binder. install() also gives
 * the device its primary external storage volume (Environment.getExternalStorageDirectory), which
 * a phone always has, and makes frames come every 16 ms of the clock, as a display's do:
 * Robolectric otherwise advances the clock by itself for every posted frame, so a running
 * animation would make each idle of the main looper play on for ever (or until the song ends). As
 * a jump of the clock brings one frame only, advance() lets time pass a frame at a time. settle()
 * runs the app until it is idle: the main looper (short delays elapsing), the app's IO executor,
 * and each recorded start of MusicService delivered to the running service's onStartCommand (the
 * service is created first when none runs), as the system does. install() also clears the widget
 * animation's static loop state, stops the frame loop (Ticker) an earlier test left waiting for a
 * frame of its own Choreographer, and through forget() the playlists and play statistics held in
 * statics, as a new process would have them.
 */
package stubs;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.garvetec.player.App;
import com.garvetec.player.MusicService;
import com.garvetec.player.PlayStats;
import com.garvetec.player.Playlists;
import com.garvetec.player.Ticker;
import com.garvetec.player.Widgets;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class Platform {

    private static final long FRAME_MS = 16;
    private static int startId;

    private Platform() {}

    /** Call inside Robolectric, before the app starts. */
    public static void install() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        // A new process starts the widget animation afresh: Robolectric keeps the app's statics
        // from the last test but drops its queued tick and restarts the clock.
        ReflectionHelpers.setStaticField(Widgets.class, "anim", false);
        ReflectionHelpers.setStaticField(Widgets.class, "lastShape", 0L);
        ReflectionHelpers.setStaticField(Widgets.class, "lastWave", 0L);
        Object ticker = ReflectionHelpers.getStaticField(Ticker.class, "INSTANCE");
        ((Collection<?>) ReflectionHelpers.getField(ticker, "clients")).clear();
        ReflectionHelpers.setField(ticker, "running", false);
        // The last test's service goes with its process: its spectrum decode would hold App.HEAVY.
        if (MusicService.INSTANCE != null && MusicService.INSTANCE.spectrum != null) MusicService.INSTANCE.spectrum.stop();
        forget();
    }

    /** Drops the playlists and play statistics read from the app's files; first use reads them again. */
    public static void forget() {
        ReflectionHelpers.setStaticField(Playlists.class, "loaded", false);
        ((Collection<?>) ReflectionHelpers.getStaticField(Playlists.class, "ALL")).clear();
        ReflectionHelpers.setStaticField(PlayStats.class, "loaded", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PlayStats.class, "COUNTS")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PlayStats.class, "LAST")).clear();
        ((Collection<?>) ReflectionHelpers.getStaticField(PlayStats.class, "FAVS")).clear();
    }

    /** Hands every recorded start of MusicService to the service; true if there was one. */
    public static boolean deliver() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() == null || !MusicService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (MusicService.INSTANCE == null) Robolectric.buildService(MusicService.class, i).create();
            MusicService.INSTANCE.onStartCommand(i, 0, ++startId);
            any = true;
        }
        return any;
    }

    /** Lets ms of the clock pass on the main looper, a frame at a time. */
    public static void advance(long ms) {
        for (long t = 0; t < ms; t += FRAME_MS) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
    }

    /** Runs the app until the main looper, the IO executor and the service starts are all quiet. */
    public static void settle() {
        ThreadPoolExecutor io = (ThreadPoolExecutor) App.IO;
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 4; round++) {
            advance(FRAME_MS);
            boolean busy = deliver() | io.getActiveCount() > 0 | !io.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            if (busy) sleep();
        }
    }

    private static void sleep() {
        try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
