/*
 * Receives the media button broadcasts the session routes here (headset, Bluetooth and keyboard
 * media keys) and turns each key press into one of MusicService's actions, starting the service
 * with it the way the widgets' buttons do: a foreground start from API 26, marked with EXTRA_FG.
 * Only the key-down of a press counts; held-key repeats and other keys are ignored. Stop pauses,
 * as the session's own onStop does.
 */
package com.garvetec.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent ev = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ev == null || ev.getAction() != KeyEvent.ACTION_DOWN || ev.getRepeatCount() > 0) return;
        String act = action(ev.getKeyCode());
        if (act == null) return;
        Intent i = new Intent(ctx, MusicService.class).setAction(act);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i.putExtra(MusicService.EXTRA_FG, true));
        else ctx.startService(i);
    }

    /** The service action for a media key, or null. */
    static String action(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return MusicService.ACT_TOGGLE;
            case KeyEvent.KEYCODE_MEDIA_PLAY: return MusicService.ACT_PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return MusicService.ACT_PAUSE;
            case KeyEvent.KEYCODE_MEDIA_NEXT: return MusicService.ACT_NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return MusicService.ACT_PREV;
            default: return null;
        }
    }
}
