/*
 * Lets the panel's record button start and stop screen recording through a shared ScreenRecorder,
 * and asks for screen-capture permission when there is no projection. Clicks do nothing when there
 * is no recorder or the platform is below Lollipop. A receiver for the stop-recording broadcast is
 * registered in the constructor and unregistered only in release. A successful start closes the
 * control view, lights the button and tells the service; onRecordingSaved reverses the button and
 * service state.
 */
package com.belvonex.controlcenter.service.tiles;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.record.MediaPermissionHolder;
import com.belvonex.controlcenter.record.ScreenRecorder;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.views.ControlCenterAppIcon;

public class RecordTile extends Tile.BaseTile implements View.OnClickListener, MediaPermissionHolder.ProjectionCallback, ScreenRecorder.RecordingListener, SlideOutService.SlideOutListener {
    private final ControlCenterAppIcon recordButton;
    private final ScreenRecorder recorder;
    private BroadcastReceiver stopReceiver;

    public RecordTile(SlideOutContent panel, ScreenRecorder recorder) {
        super(panel);
        recordButton = findView(R.id.control_settings);
        recordButton.setOnClickListener(this);
        recordButton.setIconResources(R.drawable.ic_toolbar_recording, R.drawable.ic_toolbar_recording_active);

        this.recorder = recorder;
        // The listener is attached only on Lollipop or later, matching the guard in onClick.
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            recorder.setRecordingListener(this);

        service().addListener(this);

        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (recorder != null && recorder.isRecording()) recorder.stopRecording();

            }
        };
        // Registered at construction rather than in start, so the stop broadcast is heard even
        // while the panel is stopped.
        service().registerReceiver(stopReceiver, new IntentFilter("SlideOutService.BROADCAST_STOP_RECORDING"));
    }

    @Override
    public void onClick(View v) {
        if (recorder == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        // If the recorder is ready and idle, recording starts; if ready and in the RECORDING
        // state, it stops. If it is not ready and lacks a projection, the panel closes and
        // permission is requested. Any other state is ignored.
        if (recorder.isReadyForVideo()) {
            if (!recorder.isRecording()) {
                beginRecording();
            } else if (recorder.getState() == ScreenRecorder.RECORDER_STATE_RECORDING) {
                recorder.stopRecording();
            }
        } else if (recorder.isProjectionMissing()) {
            // Ask for the screen capture permission first
            this.content.closePanel();
            MediaPermissionHolder.getInstance().requestPermission(context(), this);
        }
    }

    @Override
    public void onRecordingSaved(String path) {
        // Runs for both outcomes, and a null path means the recording failed.
        recordButton.setState(false);
        service().stopRecording();

        if (path == null) {
            Toast.makeText(context(), "Video recording failed", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context(), "Video @ " + path, Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onProjectionReady(MediaProjection projection) {
        recorder.setMediaProjection(projection);
        // A null projection (for example, when permission is refused) is still handed to the
        // recorder, but no recording starts.
        if (projection != null) beginRecording();
    }

    private void beginRecording() {
        // If startRecording returns false, the button, control view and service are left
        // unchanged.
        if (recorder.startRecording()) {
            this.content.closeControlView(false);
            recordButton.setState(true);
            service().startRecording();
        }
    }

    @Override
    public void release() {
        service().unregisterReceiver(stopReceiver);
    }
}
