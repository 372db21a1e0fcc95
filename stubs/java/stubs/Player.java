/*
 * Stands in for the device player's gapless hand-over, which Robolectric's own player shadow lacks
 * (setNextMediaPlayer is native there and does nothing): the player linked with setNextMediaPlayer
 * starts at the moment this one plays to its end, before this one reports completion, as the
 * platform does. All else stays with Robolectric's shadow, which Device gives each song's length:
 * a store row's, or for the content URI of any other provider that the app's ContentResolver
 * opens, the length read from the bytes it serves. Registered in robolectric.properties.
 */
package stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class Player extends ShadowMediaPlayer {

    private MediaPlayer next;

    @Implementation
    protected void setNextMediaPlayer(MediaPlayer next) { this.next = next; }

    @Override public void invokeCompletionListener() {
        if (next != null) next.start();
        super.invokeCompletionListener();
    }
}
