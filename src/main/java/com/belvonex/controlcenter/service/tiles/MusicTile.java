/*
 * Shows a compact media player with title, artist and play/pause, previous and next buttons, and
 * opens a full MusicControlView on long press. Controller callbacks update the tile and are
 * forwarded to the open control view, if there is one. onViewDetached clears that view so the next
 * long press can open a new one. Touches on the background, title or artist enlarge the
 * background, schedule a simulated long press, and on release shrink it back and click.
 */
package com.belvonex.controlcenter.service.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MediaControllerCallback;
import com.belvonex.controlcenter.mediaController.MediaPlayerController;
import com.belvonex.controlcenter.mediaController.MediaStateHelper;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.views.ClippedView;
import com.belvonex.controlcenter.views.MusicControlView;

public class MusicTile extends Tile.BaseTile implements View.OnClickListener, View.OnTouchListener, MediaControllerCallback, StateTracker, SlideOutService.SlideOutListener {
    private ClippedView background;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView titleText;
    private TextView artistText;
    /**
     * Non-null only while a full control view is open; set by the long-click listener and cleared
     * by onViewDetached.
     */
    MusicControlView musicControlView;

    /**
     * Stays null if create throws SecurityException; start, release and onClick check for null
     * before using it.
     */
    private MediaPlayerController mediaController;
    /**
     * Posted on ACTION_DOWN after the system long-press timeout and removed on up or cancel, so a
     * quick tap never fires it.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            background.performLongClick();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public MusicTile(SlideOutContent panel) {
        super(panel);

        background = findView(R.id.music_background);
        background.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vibrator = (Vibrator) MusicTile.this.context().getSystemService(Context.VIBRATOR_SERVICE);
                // A 25 ms vibration confirms the long press.
                if (vibrator != null) vibrator.vibrate(25);

                // A second long press before onViewDetached has run fails here instead of
                // replacing the open view.
                if (musicControlView != null) throw new IllegalStateException("Old music controlview was not disconnected?");
                musicControlView = new MusicControlView(content, MusicTile.this, mediaController);
                content.showControlView(musicControlView);

                return false;
            }
        });
        playPauseButton = findView(R.id.control_play_pause);
        previousButton = findView(R.id.control_previous_song);
        nextButton = findView(R.id.control_next_song);
        titleText = findView(R.id.control_song_name);
        artistText = findView(R.id.control_song_artist);
        // Selecting the views lets text that is ellipsized with a marquee scroll.
        titleText.setSelected(true);
        artistText.setSelected(true);

        playPauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // All three views share one touch handler, and it always animates the background,
        // whichever view was touched.
        background.setOnTouchListener(this);
        titleText.setOnTouchListener(this);
        artistText.setOnTouchListener(this);
        try {
            mediaController = MediaPlayerController.create(context(), this, MusicNotificationService.class);
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void start() {
        if (mediaController != null) {
            // Reads the current state at start, because the callbacks only report later changes.
            onPlaybackStateChanged(mediaController.getPlaybackState());
            onMetadataChanged(mediaController.getMetadata());
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
        if (mediaController != null) mediaController.release();
    }

    @Override
    public void onClick(View v) {
        if (mediaController == null) return;

        if (v == playPauseButton) {
            // With no playback state the play/pause click does nothing.
            if (mediaController.getPlaybackState() != null) {
                if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaController.pause();
                } else {
                    mediaController.play();
                }
            }
        } else if (v == previousButton) {
            mediaController.skipToPrevious();
        } else if (v == nextButton) {
            mediaController.skipToNext();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Enlarges the background by 10 percent while it is pressed.
        final float SCALE_MULTIPLICATOR = 1.1f;
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN: {
                // This listener consumes the touch events, so the views' built-in click and
                // long-click detection never runs. The delayed runnable and the performClick on
                // ACTION_UP stand in for them. The pivot is set to the center so the background
                // grows evenly.
                background.getHandler().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                background.setPivotX(background.getWidth()/2);
                background.setPivotY(background.getHeight()/2);
                background.animate().scaleX(SCALE_MULTIPLICATOR).scaleY(SCALE_MULTIPLICATOR).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();

                return true;
            }
            case MotionEvent.ACTION_UP:
                // No break: ACTION_UP clicks the touched view and then falls through, so up and
                // cancel both drop the pending long press and shrink the background.
                view.performClick();
            case MotionEvent.ACTION_CANCEL: {
                background.getHandler().removeCallbacks(longPressRunnable);
                background.animate().scaleX(1).scaleY(1).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                return false;
            }
            // Returning true for move and other actions keeps the rest of the gesture coming to
            // this listener.
            case MotionEvent.ACTION_MOVE: return true;
            default: return true;
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        // Null metadata keeps the previous title and artist but is still forwarded to the control
        // view.
        if (metadata != null) {
            titleText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            artistText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        if (musicControlView != null) musicControlView.onMetadataChanged(metadata);
    }

    private void updatePlayPauseIcon(boolean isPlaying) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_toolbar_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_toolbar_play);
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        updatePlayPauseIcon(MediaStateHelper.isPlaying(state));
        if (musicControlView != null) musicControlView.onPlaybackStateChanged(state);
    }

    @Override
    public void onPositionChanged(long positionMillis, int speed) {
        if (musicControlView != null) musicControlView.onPositionChanged(positionMillis, speed);
    }

    @Override
    public void onSessionChanged(boolean sessionPresent) {
        if (musicControlView != null) musicControlView.onSessionChanged(sessionPresent);
    }

    /**
     * Must be called when the control view closes; otherwise the next long press throws.
     */
    public void onViewDetached() {
        musicControlView = null;
    }

}
