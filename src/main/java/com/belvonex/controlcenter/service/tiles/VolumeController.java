/*
 * Backs the volume tile: it tracks ring, alarm and music volumes, drives one vertical seek bar for
 * the ring stream, and tells registered listeners about changes. start caches each stream's
 * current and maximum volume from AudioManager, registers a ContentObserver on system settings and
 * binds the seek bar. stop unregisters the observer and drops all listeners, while release only
 * unregisters the observer. Observed changes are compared with the cached volumes, and user drags
 * on the seek bar write the ring volume back through setVolume.
 */
package com.belvonex.controlcenter.service.tiles;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.views.RoundedSeekBar;
import com.belvonex.controlcenter.views.SoundControlView;
import com.belvonex.controlcenter.views.VerticalSeekbar;

import java.util.ArrayList;

public class VolumeController extends ControlSection.Presenter implements View.OnLongClickListener, SlideOutService.SlideOutListener,
        RoundedSeekBar.OnRoundedProgressListener {

    /**
     * The observer checks streams in this order and stops at the first change, so ring takes
     * precedence when several streams change together.
     */
    private static final int[] STREAM_TYPES = {AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC};

    /**
     * Per-stream caches keyed by AudioManager stream constants, filled in start and read by
     * bindSeekbar and notifyVolumeChanged.
     */
    private final SparseIntArray currentVolumes = new SparseIntArray();
    private final SparseIntArray maxVolumes = new SparseIntArray();
    private final VerticalSeekbar volumeSeekbar;
    private AudioManager audioManager;
    private VolumeObserver volumeObserver;
    /**
     * True while the user is dragging the seek bar, so observed ring changes do not move the thumb
     * under the user's finger.
     */
    private boolean seekbarTracking;
    private final ArrayList<VolumeListener> volumeListeners = new ArrayList<>();

    public VolumeController(SlideOutContent container) {
        super(container);
        service().addListener(this);
        volumeSeekbar = findView(R.id.control_volume);
        volumeSeekbar.setOnSeekBarChangeListener(this);
        volumeSeekbar.setOnLongClickListener(this);
    }


    @Override
    public void start() {
        // The AudioManager is fetched once and kept across start/stop cycles, while the volume
        // caches are refreshed on every start.
        if (audioManager == null) {
            audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        }

        for (int stream : STREAM_TYPES) {
            currentVolumes.put(stream, audioManager.getStreamVolume(stream));
            maxVolumes.put(stream, audioManager.getStreamMaxVolume(stream));
        }
        if (volumeObserver == null) {
            volumeObserver = new VolumeObserver(new Handler());
            // The observer watches all of Settings.System and its descendants, so unrelated
            // settings changes also trigger a volume scan; the null check prevents a second
            // registration.
            context().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        }
        bindSeekbar(AudioManager.STREAM_RING, volumeSeekbar);
    }

    @Override
    public void stop() {
        if (volumeObserver != null) {
            context().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
        volumeListeners.clear();
    }

    @Override
    public void release() {
        if (volumeObserver != null) {
            context().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }


    // Notifies volume observers that a stream's volume has changed
    private boolean notifyVolumeChanged(int newVolume, int stream) {
        // Don't notify the listeners if the volume isn't actually changing
        if (newVolume == currentVolumes.get(stream, newVolume)) {
            // For a stream missing from the cache, get falls back to newVolume, so that stream
            // also counts as unchanged; with ring cached at 5, a new 5 returns here and a new 6
            // goes on.
            return false;
        }
        currentVolumes.put(stream, newVolume);
        int maxVolume = maxVolumes.get(stream);
        com.debug.log.DebugLog.log("VolListener", stream, newVolume, maxVolume);
        for (VolumeListener listener : volumeListeners) {
            listener.onVolumeChanged(stream, newVolume, maxVolume);
        }
        // Listeners have already been told of the change; a detached view skips only the seek bar
        // update.
        if (!content.isAttachedToWindow()) {
            return true;
        }
        if (stream == AudioManager.STREAM_RING && !seekbarTracking) {
            volumeSeekbar.applyRoundedProgress(newVolume, true);
        }
        return true;
    }

    private final class VolumeObserver extends ContentObserver {
        public VolumeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // This also returns early when start has never set the AudioManager.
            if (!content.isAttachedToWindow() || VolumeController.this.audioManager == null) {
                return;
            }

            // Look for changes in any stream we care about
            for (int stream : STREAM_TYPES) {
                int volume = VolumeController.this.audioManager.getStreamVolume(stream);
                if (notifyVolumeChanged(volume, stream)) {
                    // Don't continue to check other streams if a change was detected
                    return;
                }
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The Uri variant runs the same full scan, so the Uri of the changed setting is not
            // used.
            onChange(selfChange);
        }
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int newProgress, boolean fromUser) {
        // Progress changes made from code are skipped, so only user drags write the ring volume.
        if (!fromUser)
            return;
        if (seekBar == volumeSeekbar) {
            // FLAG_REMOVE_SOUND_AND_VIBRATE asks the system to drop any queued or playing volume
            // sound or vibration for this change.
            setVolume(AudioManager.STREAM_RING, newProgress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekbarTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekbarTracking = false;
    }

    @Override
    public boolean onLongClick(View v) {
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        // A 25 ms vibration confirms the long press before the sound panel opens.
        if (vibrator != null) vibrator.vibrate(25L);
        content.showControlView(new SoundControlView(content));
        return true;
    }

    public void addVolumeListener(VolumeListener listener) {
        volumeListeners.add(listener);
    }

    public void removeVolumeListener(VolumeListener listener) {
        volumeListeners.remove(listener);
    }

    public int getVolume(int stream) {
        // Reads AudioManager directly rather than the cache, and needs start to have set the
        // AudioManager first.
        return audioManager.getStreamVolume(stream);
    }

    public int getMaxVolume(int stream) {
        return audioManager.getStreamMaxVolume(stream);
    }

    public void setVolume(int stream, int volume) {
        setVolume(stream, volume, 0);
    }

    public void setVolume(int stream, int volume, int flags) {
        try {
            // A SecurityException from AudioManager is reported to Crashlytics instead of reaching
            // the caller.
            audioManager.setStreamVolume(stream, volume, flags);
        } catch (SecurityException e) {
            Crashlytics.logException(e);
        }
    }

    public void bindSeekbar(int streamType, RoundedSeekBar seekBar) {
        // Uses the cached values, so a stream that start has not cached gets 0 for both the max
        // and the progress.
        seekBar.setRoundedMax(maxVolumes.get(streamType));
        seekBar.setRoundedProgress(currentVolumes.get(streamType));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    public interface VolumeListener {
        void onVolumeChanged(int stream, int newVolume, int maxVolume);
    }
}
