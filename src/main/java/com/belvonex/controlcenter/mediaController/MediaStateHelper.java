/*
 * Static helpers for the media controls: one tells whether a playback state means playing, the
 * other puts a metadata's artwork into an image view.
 */
package com.belvonex.controlcenter.mediaController;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;

public final class MediaStateHelper {
    /**
     * Keys are tried in this order and the first one holding a bitmap wins, so album art beats
     * general art and the display icon comes last.
     */
    private static final String[] ART_KEYS = {MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
            MediaMetadataCompat.METADATA_KEY_ART, MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON};

    private MediaStateHelper() {
    }

    /**
     * A null state counts as not playing, and so does any state other than playing, such as paused
     * or buffering.
     */
    public static boolean isPlaying(PlaybackStateCompat state) {
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Shows the artwork of the metadata, returns false when it has none.
     */
    public static boolean loadArtwork(ImageView view, MediaMetadataCompat metadata) {
        // Metadata must be non-null; when no key has a bitmap, the view keeps whatever image it
        // had.
        for (String key : ART_KEYS) {
            Bitmap art = metadata.getBitmap(key);
            if (art != null) {
                view.setImageBitmap(art);
                return true;
            }
        }
        return false;
    }
}
