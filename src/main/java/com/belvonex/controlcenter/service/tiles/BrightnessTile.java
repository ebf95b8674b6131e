/*
 * Keeps a brightness slider and an auto-brightness button in step with the system brightness
 * settings, and writes the user's changes back. start reads the current mode, then registers
 * content observers. Mode changes rerun refreshState, which sets the button and then the slider.
 * Brightness changes rerun applyBrightness, which only moves the slider. The slider's scale
 * depends on the mode: max 200 for the auto-brightness detail value, max 255 for manual
 * brightness. A trackingTouch flag keeps observer updates from moving the slider while the user
 * drags it.
 */
package com.belvonex.controlcenter.service.tiles;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.views.RoundedSeekBar;
import com.belvonex.controlcenter.views.ToolbarStateView;

public class BrightnessTile extends Tile.BaseTile
        implements View.OnClickListener, SlideOutService.SlideOutListener, RoundedSeekBar.OnRoundedProgressListener {
    private final RoundedSeekBar brightnessSlider;
    private final ToolbarStateView autoButton;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch, and while it is true
     * applyBrightness leaves the slider alone.
     */
    private boolean trackingTouch = false;
    /**
     * Non-null from construction until release, and unregisterObservers treats a null here as
     * "already released".
     */
    private ContentObserver modeObserver;
    private ContentObserver brightnessObserver;

    public BrightnessTile(SlideOutContent panel) {
        super(panel);
        autoButton = findView(R.id.control_round_autobrightness);
        autoButton.setOnClickListener(this);
        brightnessSlider = findView(R.id.control_brightness);
        brightnessSlider.setOnSeekBarChangeListener(this);
        // The Handler binds to the constructing thread's looper, so observer callbacks arrive on
        // that thread and can touch the views.
        modeObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshState();
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };
        // Registered for both SCREEN_BRIGHTNESS and auto_brightness_detail, so a change to either
        // value resyncs the slider.
        brightnessObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                applyBrightness();
            }
        };
        this.service().addListener(this);
    }

    @Override
    public void start() {
        ContentResolver contentResolver = context().getContentResolver();
        // Runs before registration so the views show the stored values even if no change
        // notification ever arrives.
        refreshState();
        contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, modeObserver);
        contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver);
        // This is the same key that applyBrightness reads while auto mode is on.
        contentResolver.registerContentObserver(Uri.withAppendedPath(Settings.System.CONTENT_URI, "auto_brightness_detail"), false, brightnessObserver);
    }

    @Override
    public void stop() {
        unregisterObservers();
    }

    @Override
    public void release() {
        unregisterObservers();

        // After nulling, unregisterObservers does nothing, so a later stop after release is a
        // no-op.
        modeObserver = null;
        brightnessObserver = null;
    }

    private void unregisterObservers() {
        if (modeObserver != null) {
            ContentResolver contentResolver = this.context().getContentResolver();
            contentResolver.unregisterContentObserver(modeObserver);
            contentResolver.unregisterContentObserver(brightnessObserver);
        }
    }

    private void toggleAutoBrightness() {
        ContentResolver contentResolver = context().getContentResolver();

        // A missing mode setting reads as manual, so the first click turns auto on. A failed
        // putInt is only logged, and the button changes only when modeObserver reports the new
        // mode.
        if (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            if (false == Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC))
                Log.e("BrightnessListener", "toggleAutoBrightnessState: failed to turn on autobrightness");
        } else {
            if (false == Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL))
                Log.e("BrightnessListener", "toggleAutoBrightnessState: failed to turn off autobrightness");
        }
    }

    private void setManualMode() {
        // The result is ignored; onStartTrackingTouch calls this only after checking the write
        // permission.
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private void refreshState() {
        // Any stored value other than AUTOMATIC, including a missing one, shows the button off.
        boolean autoApplied = Settings.System.getInt(context().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

        // The button is set first because applyBrightness picks the slider scale from the button's
        // state.
        autoButton.setState(autoApplied);
        applyBrightness();
    }

    private void applyBrightness() {
        // Do not move the slider while the user is dragging it
        if (trackingTouch)
            return;

        // In auto mode the slider shows auto_brightness_detail out of 200, defaulting to 100. In
        // manual mode it shows SCREEN_BRIGHTNESS out of 255, defaulting to 127.
        if (autoButton.isShowingCircle()) {
            brightnessSlider.setRoundedMax(200);
            brightnessSlider.setRoundedProgress(Settings.System.getInt(context().getContentResolver(), "auto_brightness_detail", 100));
        } else {
            brightnessSlider.setRoundedMax(255);
            brightnessSlider.setRoundedProgress(Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127));
        }
    }

    @Override
    public void onClick(View v) {
        // Without the permission only a toast appears, and both the mode and the button stay as
        // they were.
        if (PermissionUtils.canWriteSettings(context())) {
            toggleAutoBrightness();
        } else {
            Toast.makeText(context(), R.string.error_write_settings_missing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic updates from applyBrightness arrive with fromUser false and are not written
        // back, which avoids a write-observe loop. Without the permission putInt throws, the error
        // is swallowed, and onStopTrackingTouch restores the slider.
        if (fromUser) {
            try {
                Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            } catch (SecurityException ignored) {
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The flag is set before setManualMode so the mode change it triggers cannot reposition
        // the slider in the middle of the drag.
        trackingTouch = true;
        if (PermissionUtils.canWriteSettings(context())) {
            setManualMode();
            // The drag writes manual brightness, so the slider takes the manual scale
            brightnessSlider.setRoundedMax(255);
        } else {
            Toast.makeText(context(), R.string.error_write_settings_missing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        trackingTouch = false;
        // With the permission the stored value already matches the slider. Without it nothing was
        // written, so the slider snaps back to the stored value.
        if (!PermissionUtils.canWriteSettings(context()))
            applyBrightness();
    }
}
