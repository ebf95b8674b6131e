/*
 * Connects the slide-out panel's buttons to system settings and hardware. The constructor
 * registers this object as both panel listeners and pushes the current rotation-lock and
 * do-not-disturb state into the panel. Each toggle changes the system state and then updates the
 * panel. Do-not-disturb uses the notification interruption filter on Android M and later, and the
 * ringer mode before that. The flashlight uses CameraManager torch mode on M and later, and the
 * legacy Camera in torch mode before that. Each open method builds an intent and hands it to the
 * IntentCallback, which must be set through setListener before any open method runs.
 */
package com.belvonex.controlcenter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.belvonex.controlcenter.otherapps.AppEntry;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.util.AppPreferences;
import com.belvonex.controlcenter.util.IntentUtils;
import com.belvonex.controlcenter.util.PermissionUtils;

import java.util.List;

public class SlidingPanelManager implements SlideOutContent.SlidingPanelActionListener, SlideOutContent.SlidingPanelAppsListener {

    private Context context;
    private SlideOutContent panel;
    private String logTag = "SlidingPanelManager";
    /**
     * Tracked only in memory and never read back from the hardware, so it starts false whatever
     * the torch's actual state is.
     */
    private boolean flashlightOn = false;
    /**
     * Fetched once in init; isRingerSilent and toggleRingerMode look up their own AudioManager
     * instead.
     */
    private AudioManager audioManager;
    /**
     * Stays null until setListener is called, and every open method calls through it.
     */
    private SlidingPanelManager.IntentCallback listener;
    /**
     * Holds the legacy camera opened below Android M so that disableFlashlight can stop its
     * preview and release it.
     */
    private Camera camera;

    public SlidingPanelManager(Context context, SlideOutContent panel) {
        this.context = context;
        this.panel = panel;
        this.panel.setSlidingPanelActionListener(this);
        this.panel.setSlidingPanelAppsListener(this);
        init();
    }

    public void setListener(IntentCallback listener) {
        this.listener = listener;
    }

    private void init() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        updateRotationState();
        updateDndStatus();
    }

    private void updateDndStatus() {
        panel.setDndStatus(isDndEnabled());
    }

    /**
     * On M and later, only the NONE filter (total silence) counts as enabled; priority-only or
     * alarms-only filters count as off.
     */
    private boolean isDndEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? isTotalSilenceMode() : isRingerSilent();
    }

    private boolean isRingerSilent() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    private boolean isTotalSilenceMode() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    private void updateRotationState() {
        panel.setScreenRotationState(isRotationLocked());
    }

    @Override
    public void toggleDnd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleDndMode();
        } else {
            toggleRingerMode();
        }
    }

    private void toggleRingerMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Normal and vibrate both switch to silent, and silent always returns to normal, so a
            // previous vibrate mode is not restored.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                panel.setDndStatus(true);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                panel.setDndStatus(false);
            }
        }
    }

    private void toggleDndMode() {
        // Both checks must pass before the filter is changed; each failing check shows a toast and
        // leaves the state untouched.
        if (!PermissionUtils.canWriteSettings(context)) {
            Toast.makeText(context, "WRITE_SETTINGS permission required.", Toast.LENGTH_SHORT).show();
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            Toast.makeText(context, "ACCESS_NOTIFICATION_POLICY permission required.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Any filter other than NONE becomes NONE, and NONE always returns to ALL, so an earlier
        // priority-only filter is not restored.
        if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            panel.setDndStatus(true);
        } else {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            panel.setDndStatus(false);
        }
    }

    @Override
    public void toggleRotation() {
        if (!PermissionUtils.canWriteSettings(context)) {
            Toast.makeText(context, "WRITE_SETTINGS permission required.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A value of 1 means auto-rotate is on. A locked screen therefore gets 1 and an unlocked
        // one gets 0.
        if (isRotationLocked()) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        }

        // Re-reads the setting rather than assuming the write took effect.
        panel.setScreenRotationState(isRotationLocked());
    }

    public boolean isRotationLocked() {
        // A missing setting defaults to 0, so it counts as locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    @Override
    public void toggleFlashlight() {
        // Without camera permission a tap does nothing and shows no message.
        if (PermissionUtils.hasCameraPermission(context)) {
            // The state flips even when enabling failed, because enableFlashlight catches and only
            // logs its exceptions.
            if (!flashlightOn) {
                enableFlashlight();
                flashlightOn = true;
                panel.setFlashLightStatus(true);
            } else {
                disableFlashlight();
                flashlightOn = false;
                panel.setFlashLightStatus(false);
            }
        }
    }

    public void enableFlashlight() {
        Log.d(logTag, "Enable flash light");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId;
                // Only the first camera id is used; any CameraAccessException or
                // IllegalArgumentException from it is logged and the torch stays as it was.
                String[] ids = cameraManager.getCameraIdList();
                if(ids != null && ids.length > 0) {
                    cameraId = ids[0];
                    cameraManager.setTorchMode(cameraId, true);
                }
            } catch (CameraAccessException | IllegalArgumentException e) {
                Log.e(logTag, "camera: " + e.getMessage());
            }
        } else {
            try {
                // Opens the default camera and applies torch mode, then starts a preview on it;
                // the camera stays open until disableFlashlight releases it.
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void disableFlashlight() {
        Log.d(logTag, "disableFlashlight");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId;
                String[] ids = cameraManager.getCameraIdList();
                if(ids != null && ids.length > 0) {
                    cameraId = ids[0];
                    cameraManager.setTorchMode(cameraId, false);
                }
            } catch (CameraAccessException | IllegalArgumentException ignored) {
            }
        } else {
            try {
                // The null check lets disable run harmlessly when enabling failed or never ran
                // below M.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Intent otherAppLaunchIntent(int index) {
        // The index selects from the stored list of chosen apps and must be within its bounds.
        List<AppEntry> appEntries = AppPreferences.getSelectedApps(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appEntries.get(index).getPackageName());
        // A package with no launch intent yields null, and launchPremiumApp passes that null on to
        // the listener.
        if (intent == null) return null;
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        com.debug.log.DebugLog.log(intent.getPackage());
        return intent;
    }

    @Override
    public void openStopwatch() {
        listener.onIntentReady(IntentUtils.timerIntent());
    }

    @Override
    public void openCalculator() {
        listener.onIntentReady(IntentUtils.calculatorIntent(this.context));
    }

    @Override
    public void openCamera() {
        listener.onIntentReady(IntentUtils.cameraIntent());
    }

    @Override
    public void openCalendar() {
        listener.onIntentReady(IntentUtils.calendarTimeIntent());
    }

    @Override
    public void openSettings() {
        listener.onIntentReady(IntentUtils.settingsIntent());
    }

    @Override
    public void openNavigation() {
        listener.onIntentReady(IntentUtils.mapsIntent());
    }

    @Override
    public void openAlarm() {
        listener.onIntentReady(IntentUtils.alarmIntent());
    }

    @Override
    public void openSystemSettings() {
        listener.onIntentReady(IntentUtils.launcherSettingsIntent(context));
    }

    @Override
    public void launchPremiumApp(int index) {
        listener.onIntentReady(otherAppLaunchIntent(index));
    }

    /**
     * Receives each intent built by the open methods; the intent from launchPremiumApp may be
     * null.
     */
    public interface IntentCallback {
        void onIntentReady(Intent intent);
    }
}
