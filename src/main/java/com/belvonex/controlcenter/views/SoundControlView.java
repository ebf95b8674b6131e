/*
 * Builds a panel of three rounded seek bars for the alarm, music and ring streams and keeps them
 * in step with a VolumeController taken from the parent content. Volume changes reported by the
 * controller are pushed into the matching bar with animation. Rounded changes the user makes are
 * written back as stream volumes, and programmatic updates are not, so the two directions do not
 * feed each other. A tap on the panel itself asks the control view listener to close it, and the
 * volume listener is dropped when the view leaves the window.
 */
package com.belvonex.controlcenter.views;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.tiles.VolumeController;

@SuppressLint("ViewConstructor")
public class SoundControlView extends WallpaperBackgroundLayout implements View.OnClickListener,
        VolumeController.VolumeListener,
        RoundedSeekBar.OnRoundedProgressListener
{
    private final VolumeController volumeController;
    private RoundedSeekBar alarmBar;
    private RoundedSeekBar musicBar;
    private RoundedSeekBar ringtoneBar;

    public SoundControlView(SlideOutContent parent)
    {
        super(parent.getContext());
        volumeController = parent.getVolumeController();
        volumeController.addVolumeListener(this);
        inflate(getContext(), R.layout.view_sound_control, this);
        setOnClickListener(this);
        alarmBar = (RoundedSeekBar) findViewById(R.id.control_alarm);
        musicBar = (RoundedSeekBar) findViewById(R.id.control_music);
        ringtoneBar = (RoundedSeekBar) findViewById(R.id.control_ringtone);
        // This view is each bar's listener; because it implements OnRoundedProgressListener, the
        // bars pass it rounded callbacks as well as raw ones.
        alarmBar.setOnSeekBarChangeListener(this);
        musicBar.setOnSeekBarChangeListener(this);
        ringtoneBar.setOnSeekBarChangeListener(this);
        volumeController.bindSeekbar(AudioManager.STREAM_ALARM, alarmBar);
        volumeController.bindSeekbar(AudioManager.STREAM_MUSIC, musicBar);
        volumeController.bindSeekbar(AudioManager.STREAM_RING, ringtoneBar);

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Undoes the registration made in the constructor.
        volumeController.removeVolumeListener(this);
    }

    @Override
    public void onClick(View v)
    {
        getControlViewListener().onCloseRequested();

    }

    @Override
    public void onVolumeChanged(int streamType, int newVolume, int streamMaxVolume)
    {
        // Streams other than these three are ignored; newVolume is applied on the bar's rounded
        // scale and clamped to its rounded max.
        switch (streamType) {
            case AudioManager.STREAM_ALARM:
                alarmBar.applyRoundedProgress(newVolume,true);
                break;
            case AudioManager.STREAM_MUSIC:
                musicBar.applyRoundedProgress(newVolume,true);
                break;
            case AudioManager.STREAM_RING:
                ringtoneBar.applyRoundedProgress(newVolume,true);
                break;
        }
    }

    /**
     * Raw progress is ignored; volume is handled per rounded step in onRoundedProgressChanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int roundedProgress, boolean fromUser) {
        // Only changes flagged as coming from the user are written back, so values pushed in by
        // onVolumeChanged are not sent to the controller again.
        if (fromUser) {
            if (seekBar == alarmBar) {
                volumeController.setVolume(AudioManager.STREAM_ALARM, roundedProgress);
            } else if (seekBar == musicBar) {
                volumeController.setVolume(AudioManager.STREAM_MUSIC, roundedProgress);
            } else if (seekBar == ringtoneBar) {
                // Only the ring stream passes AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE along
                // with the new volume.
                volumeController.setVolume(AudioManager.STREAM_RING, roundedProgress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }
}
