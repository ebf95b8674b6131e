/*
 * Shows the current track's title, artist, artwork, position and duration over a blurred
 * wallpaper, and lets the user play, pause, skip, seek and change music volume. Media events
 * arrive through the MediaControllerCallback methods and volume changes through the volume
 * listener, and both only update widgets. User input flows the other way: button clicks call the
 * media controller, and seek bar drags call seekTo or setVolume. The seeking flag is set between
 * the start and stop of a position drag and is read by onPositionChanged, so playback updates
 * don't move the thumb under the finger. Detaching clears pending posts and unregisters from the
 * volume controller.
 */
package com.belvonex.controlcenter.views;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MediaControllerCallback;
import com.belvonex.controlcenter.mediaController.MediaPlayerController;
import com.belvonex.controlcenter.mediaController.MediaStateHelper;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.tiles.StateTracker;
import com.belvonex.controlcenter.service.tiles.VolumeController;

import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class MusicControlView extends WallpaperBackgroundLayout implements View.OnClickListener, MediaControllerCallback, VolumeController.VolumeListener, RoundedSeekBar.OnRoundedProgressListener {

    private String tag = "MUSIC CONTROL VIEW";

    private final MediaPlayerController mediaController;
    private final VolumeController volumeController;
    private final SlideOutContent panel;

    private final StateTracker stateTracker;

    private ImageView playButton;
    private View nextButton;
    private View prevButton;
    private TextView songNameText;
    private TextView artistNameText;
    private ImageView artImage;
    private SeekBar volumeSeekBar;
    private SeekBar positionSeekBar;
    private View backgroundClickView;

    /**
     * True only while the user drags the position bar; onPositionChanged skips its updates
     * meanwhile.
     */
    private boolean seeking = false;
    /**
     * Whether playback was running when a position drag began, so that onStopTrackingTouch resumes
     * only in that case.
     */
    private boolean playingBeforeSeek = false;

    private TextView positionText;
    private TextView durationText;

    /**
     * Runs the delayed marquee selection in setMetadata; all its callbacks are dropped in
     * onDetachedFromWindow.
     */
    private Handler handler = new Handler();

    public MusicControlView(SlideOutContent panel, StateTracker stateTracker, MediaPlayerController controller) {
        super(panel.getContext());
        this.panel = panel;
        this.stateTracker = stateTracker;
        mediaController = controller;
        // Must be assigned before initViews, which reads the music volume range and registers this
        // view as a volume listener.
        volumeController = panel.getVolumeController();
        initViews();
        // With a controller, clicks on the root itself, outside the child views, reach onClick,
        // which then asks the listener to close.
        if (controller != null) {
            setOnClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pulls the current metadata and play state on each attach, because the callbacks only
        // report later changes.
        refreshState();
    }

    private void refreshState(){
        if (mediaController != null){
            setMetadata(mediaController.getMetadata());
            setIsPlayingIcon(mediaController.isPlaying());
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_music_control, this);
        playButton = findViewById(R.id.playButton);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        songNameText = findViewById(R.id.song_name_text);
        artistNameText = findViewById(R.id.artist_name_text);
        artImage = findViewById(R.id.art_image);
        volumeSeekBar = findViewById(R.id.control_volume);
        positionSeekBar = findViewById(R.id.positionSeekBar);
        backgroundClickView = findViewById(R.id.imageView2);

        positionText = findViewById(R.id.positionTextView);
        durationText = findViewById(R.id.durationTextView);

        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backgroundClickView.setOnClickListener(this);

        configureVolumeBars();

        volumeSeekBar.setOnSeekBarChangeListener(this);
        positionSeekBar.setOnSeekBarChangeListener(this);
        volumeController.addVolumeListener(this);

        // On pre-Lollipop devices the position thumb is tinted white with a color filter instead.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            positionSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }

    }

    private void configureVolumeBars() {
        // The bar's range matches the music stream's own steps, so progress values pass straight
        // to setVolume.
        volumeSeekBar.setMax(volumeController.getMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(volumeController.getVolume(AudioManager.STREAM_MUSIC));

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Compatibility for android 20 and bellow to change colour of the seekbar correctly
            SeekBar[] seekBars = new SeekBar[]{positionSeekBar, volumeSeekBar};
            for (SeekBar seekBar : seekBars) {
                if (seekBar.getProgressDrawable() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) (seekBar.getProgressDrawable());
                    Drawable item = layerDrawable.findDrawableByLayerId(android.R.id.background);
                    if (item != null) {
                        item.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    /**
     * A null metadata leaves the previous title, art and duration on screen. The duration in
     * milliseconds becomes the position bar's max, narrowed to int, and progress restarts at 0 for
     * the new track.
     */
    private void setMetadata(final MediaMetadataCompat metaData) {
        if (metaData != null) {
            songNameText.setText(metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            artistNameText.setText(metaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            // When loadArtwork reports false, the previous track's art is cleared rather than left
            // showing.
            if (!MediaStateHelper.loadArtwork(artImage, metaData)) {
                artImage.setImageDrawable(null);
            }

            positionSeekBar.setMax((int) metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            positionSeekBar.setProgress(0);

            durationText.setText(formatDuration(metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));

            // A TextView must be selected for marquee scrolling; both are selected after the
            // delay, and the artist is also selected at once below.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    songNameText.setSelected(true);
                    artistNameText.setSelected(true);
                }
            }, 500);
            artistNameText.setSelected(true);
        }
    }

    private void setIsPlayingIcon(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_toolbar_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_toolbar_play);
        }
    }

    @SuppressLint("DefaultLocale")
    private String formatDuration(long duration) {
        return String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    @Override
    public void onSessionChanged(boolean ready) {

    }

    @Override
    public void onClick(View view) {
        // The child buttons get this listener even when the controller is null, so a tap there
        // logs the case and closes instead of calling a null controller.
        if (mediaController == null) {
            com.crashlytics.android.Crashlytics.log("OnClicks were set with mediaController being null?");
            getControlViewListener().onCloseRequested();
            return;
        }

        // Toggles from the controller's live state rather than from the icon; the icon changes
        // later through onPlaybackStateChanged.
        if (view == playButton) {
            if (mediaController.isPlaying()) {
                mediaController.pause();
            } else {
                mediaController.play();
            }
            return;
        }

        if (view == nextButton) {
            mediaController.skipToNext();
            return;
        }

        if (view == prevButton) {
            mediaController.skipToPrevious();
            return;
        }

        // Taps on the background image are swallowed. Any other view reaching here, in practice
        // the root itself, requests closing.
        if (view != backgroundClickView) {
            getControlViewListener().onCloseRequested();
        }


    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        setIsPlayingIcon(MediaStateHelper.isPlaying(state));
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metaData) {
        setMetadata(metaData);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending marquee posts so they don't touch the views after detach, then notifies
        // the state tracker and stops volume updates.
        handler.removeCallbacksAndMessages(null);
        stateTracker.onViewDetached();
        volumeController.removeVolumeListener(this);
    }

    @Override
    public void onPositionChanged(long position, int speed) {
        // Position reports are ignored during a drag so that the thumb and label follow the finger
        // instead.
        if (!seeking) {
            positionText.setText(formatDuration(position));
            positionSeekBar.setProgress((int) position);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are acted on; otherwise progress set from code, by position or volume
        // updates, would echo back as seeks or volume changes.
        if (fromUser){
            if (seekBar == positionSeekBar) {
                if (mediaController != null) {
                    mediaController.seekTo(progress);
                }
                positionText.setText(formatDuration(progress));
            } else if (seekBar == volumeSeekBar) {
                volumeController.setVolume(AudioManager.STREAM_MUSIC, progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == positionSeekBar) {
            // Playback is paused for the drag, and each onProgressChanged during it calls seekTo
            // with the thumb's millisecond position.
            seeking = true;
            if (mediaController != null) {
                playingBeforeSeek = mediaController.isPlaying();
                mediaController.pause();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == positionSeekBar) {
            seeking = false;
            // Resumes only if the track was playing when the drag began, so a paused track stays
            // paused after seeking.
            if (mediaController != null && playingBeforeSeek) {
                mediaController.play();
            }
        }
    }

    @Override
    public void onVolumeChanged(int streamType, int volume, int maxVolume) {
        // Other streams reach this listener too; only music volume moves this bar.
        if (streamType == AudioManager.STREAM_MUSIC) {
            volumeSeekBar.setProgress(volume);
        }
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {

    }
}
