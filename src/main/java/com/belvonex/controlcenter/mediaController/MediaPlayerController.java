/*
 * Follows the first active media session, which is requested under a notification listener
 * component, and passes its presence, metadata, playback state and position to the
 * MediaControllerCallback. The constructor reads the current sessions and registers for later
 * changes. Each change moves this object's session callback to the new first controller and pushes
 * fresh state through the same path. While playing, a self-rescheduling tick reports an
 * extrapolated position once a second. Transport methods forward to the current controller and do
 * nothing without one. release() undoes the registrations.
 */
package com.belvonex.controlcenter.mediaController;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

/**
 * Follows the active media session (found through the app's notification listener) and forwards its transport
 * controls; changes go to the {@link MediaControllerCallback}.
 */
public class MediaPlayerController extends MediaController.Callback
        implements MediaSessionManager.OnActiveSessionsChangedListener {
    private final MediaControllerCallback callback;
    /**
     * Session changes and session callbacks are delivered through this main-looper handler, and
     * the position tick is posted on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaSessionManager manager;
    /**
     * The session currently followed, or null when there is none; it is replaced on every session
     * change.
     */
    private MediaController controller;

    /**
     * Reports the position once. It reschedules itself only while playing, so ticks stop on pause
     * or when the session goes away.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // Drops any pending tick first. onPlaybackStateChanged calls run() directly, and
            // without this a second one-second chain would start.
            handler.removeCallbacks(this);
            PlaybackStateCompat state = getPlaybackState();
            // With no session, nothing is reported and no tick is rescheduled.
            if (state == null) return;
            long position = state.getPosition();
            if (MediaStateHelper.isPlaying(state)) {
                // The stored position is only as fresh as its last update. For example, 60000 ms
                // saved 5000 ms ago at speed 1.0 gives 65000, and at speed 2.0 it gives 70000.
                position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
                handler.postDelayed(this, 1000);
            }
            // The speed is cast to int, so 1.5 is reported as 1 and 0.5 as 0.
            callback.onPositionChanged(position, (int) state.getPlaybackSpeed());
        }
    };

    /**
     * Private; instances come from create().
     */
    private MediaPlayerController(Context context, MediaControllerCallback callback, ComponentName listener) {
        this.callback = callback;
        manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // both throw SecurityException while the notification listener is not enabled
        List<MediaController> sessions = manager.getActiveSessions(listener);
        manager.addOnActiveSessionsChangedListener(this, listener, handler);
        // Pushes the initial state through the same method as later changes, so the callback gets
        // the session flag, metadata and playback state at once.
        onActiveSessionsChanged(sessions);
    }

    public static MediaPlayerController create(Context context, MediaControllerCallback callback,
                                               Class<? extends NotificationListenerService> listenerService) {
        return new MediaPlayerController(context, callback, new ComponentName(context, listenerService));
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        // Only the first controller in the list is followed. A null or empty list means no
        // session.
        MediaController active = controllers == null || controllers.isEmpty() ? null : controllers.get(0);
        // The old session is unregistered before the swap so its callbacks stop reaching this
        // object.
        if (controller != null) controller.unregisterCallback(this);
        controller = active;
        if (controller != null) controller.registerCallback(this, handler);
        callback.onSessionChanged(controller != null);
        callback.onMetadataChanged(getMetadata());
        // Reuses onPlaybackStateChanged so the state and the position tick are updated together.
        onPlaybackStateChanged(controller == null ? null : controller.getPlaybackState());
    }

    @Override
    public void onSessionDestroyed() {
        // A destroyed session is treated like an empty session list until the next change arrives.
        onActiveSessionsChanged(null);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        callback.onPlaybackStateChanged(PlaybackStateCompat.fromPlaybackState(state));
        // Reports the position right away and starts or stops the one-second chain to match the
        // new state.
        positionTick.run();
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        callback.onMetadataChanged(MediaMetadataCompat.fromMediaMetadata(metadata));
    }

    /** Stops following the sessions: removes the listener, the session callback and the position ticks. */
    public void release() {
        manager.removeOnActiveSessionsChangedListener(this);
        if (controller != null) controller.unregisterCallback(this);
        // Without this, a tick scheduled while playing would keep firing after release.
        handler.removeCallbacks(positionTick);
    }

    public PlaybackStateCompat getPlaybackState() {
        // Converts the controller's current state on every call instead of caching it.
        return controller == null ? null : PlaybackStateCompat.fromPlaybackState(controller.getPlaybackState());
    }

    public MediaMetadataCompat getMetadata() {
        return controller == null ? null : MediaMetadataCompat.fromMediaMetadata(controller.getMetadata());
    }

    public boolean isPlaying() {
        return MediaStateHelper.isPlaying(getPlaybackState());
    }

    public void play() {
        // All transport calls do nothing while no session is followed.
        if (controller != null) controller.getTransportControls().play();
    }

    public void pause() {
        if (controller != null) controller.getTransportControls().pause();
    }

    public void skipToNext() {
        if (controller != null) controller.getTransportControls().skipToNext();
    }

    public void skipToPrevious() {
        if (controller != null) controller.getTransportControls().skipToPrevious();
    }

    public void seekTo(long position) {
        // The position is in milliseconds, like the platform's seekTo.
        if (controller != null) controller.getTransportControls().seekTo(position);
    }
}
