/*
 * Runs one shared per-frame loop on the Choreographer and calls every registered client each frame
 * with the elapsed time in seconds. The loop starts when the first client is added and stops
 * itself at the first frame that finds the list empty. In low-power mode frames closer than about
 * 31 ms are skipped.
 */
package com.garvetec.player;

import android.view.Choreographer;

import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Ticker — ONE Choreographer callback feeding every registered client, so a single
 * frame loop drives them all.
 */
public final class Ticker implements Choreographer.FrameCallback {

    public interface Client { void frame(float dtSeconds, long frameTimeNanos); }

    private static final Ticker INSTANCE = new Ticker();
    /**
     * A copy-on-write list lets clients add or remove themselves inside frame() without disturbing
     * the loop over the list.
     */
    private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();
    private long last;
    private boolean running;
    private long minFrameNs;

    /** Start driving a client. Idempotent. */
    public static void add(Client c) {
        // start() posts to Choreographer.getInstance(), which is per-thread, so add() must run on
        // a thread with a Looper, normally the main thread.
        if (!INSTANCE.clients.contains(c)) { INSTANCE.clients.add(c); INSTANCE.start(); }
    }
    public static void remove(Client c) { INSTANCE.clients.remove(c); }

    private void start() {
        if (running) return;
        running = true;
        last = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // remove() never stops the loop directly; the next frame sees the empty list, clears
        // running and posts no new callback.
        if (clients.isEmpty()) { running = false; return; }   // stop the loop when idle
        // Low-power: cap to ~30fps.
        minFrameNs = App.lowPower() ? 31_000_000L : 0;
        // A frame that comes too soon is skipped but re-posted, and last is not updated, so the
        // next dt covers the whole gap.
        if (last != 0 && frameTimeNanos - last < minFrameNs) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        // The first frame after a start assumes 1/60 s. Later gaps are capped at 0.1 s, so a 250
        // ms stall still reports 0.1.
        float dt = (last == 0) ? 1f / 60f
                : Math.min(0.1f, (frameTimeNanos - last) / 1_000_000_000f);
        last = frameTimeNanos;
        for (Client c : clients) {
            try { c.frame(dt, frameTimeNanos); }
            catch (Exception ignored) { /* one bad client can't stall the rest */ }
        }
        Choreographer.getInstance().postFrameCallback(this);
    }
}
