/*
 * Receives changes of the current media session: new metadata, a new playback state, the position
 * with its speed, and whether any session exists at all.
 */
package com.belvonex.controlcenter.mediaController;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public interface MediaControllerCallback {
    void onMetadataChanged(MediaMetadataCompat metadata);

    void onPlaybackStateChanged(PlaybackStateCompat state);

    void onPositionChanged(long positionMillis, int speed);

    void onSessionChanged(boolean sessionPresent);
}
