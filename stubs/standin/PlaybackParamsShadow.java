/*
 * Stand-in for the playback parameters of the head unit's media player (stubs/, not part of the
 * app). Robolectric's MediaPlayer, which plays the host's player here, takes none, so this shadow
 * keeps the speed the app sets and reports it back in fresh parameters, as the platform does.
 * Everything else, the pace of playback included, stays Robolectric's MediaPlayer.
 */
package standin;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class PlaybackParamsShadow extends ShadowMediaPlayer {
    private float speed = 1f;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
    }
}
