/*
 * A long-running service that keeps overlay managers alive: a SlideOutController always, and the
 * notification OverlayManager only while the preference enables it. onStartCommand checks the
 * overlay permission, creates or reconciles both managers and returns START_STICKY. A local
 * receiver registered in onCreate toggles the notification panel; on API 23 to 25 it also hides
 * the overlays while a permission is requested and can restore them after 30 seconds. onDestroy
 * releases the registered SlideOutListeners, and the recording methods move the service in and out
 * of the foreground.
 */
package com.belvonex.controlcenter.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.record.MediaPermissionHolder;
import com.belvonex.controlcenter.util.AppPreferences;
import com.belvonex.controlcenter.util.PermissionUtils;

import java.util.List;

public class SlideOutService extends Service {
    /**
     * An ArraySet ignores duplicates; add and remove return whether the set changed.
     */
    private final ArraySet<SlideOutListener> listeners = new ArraySet<>();
    private OverlayManager notificationOverlay;
    private SlideOutController controlCenterOverlay;
    private BroadcastReceiver toggleReceiver;
    private IntentFilter intentFilter;
    /**
     * Assigned only on Lollipop and later, and null on older versions.
     */
    private MediaPermissionHolder recordingManager;

    private RecordingNotificationContext recordingNotifier;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * service, which for a service is the main thread.
     */
    private Handler handler = new Handler();
    private Runnable showOverlaysRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            setOverlaysVisible(true);
        }
    };

    public SlideOutService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recordingManager = MediaPermissionHolder.getInstance();
        }

        // Built in the constructor but registered only in onCreate, once the service's context is
        // attached.
        toggleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                DebugLog.log("BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");
                if ("SlideOutService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR".equals(intent.getAction())) {
                    // Reconciles with the preference. If it is enabled and no manager exists, one
                    // is created in state 1 without animation; if it is disabled and a manager
                    // exists, that manager gets a delayed release; otherwise nothing changes.
                    if (AppPreferences.isNotificationPanelEnabled(SlideOutService.this)) {
                        if (notificationOverlay == null) {
                            notificationOverlay = new OverlayManager(SlideOutService.this);
                            try {
                                notificationOverlay.switchState(1, false);
                            } catch (SecurityException sec) {
                                // If the overlay cannot be added, a toast is shown and the new
                                // manager stays assigned.
                                Toast.makeText(context, "Missing DRAW_OVERLAY.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (notificationOverlay != null) {
                            notificationOverlay.releaseDelayed();
                            notificationOverlay = null;
                        }
                    }
                } else if ("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION".equals(intent.getAction())) {
                    setOverlaysVisible(false);
                } else if ("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED".equals(intent.getAction())) {
                    setOverlaysVisible(false);
                    // Hides now and shows again after 30000 ms. Any later setOverlaysVisible call,
                    // such as one from the END action, removes this pending runnable.
                    handler.postDelayed(showOverlaysRunnable, 30000);
                } else if ("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_END".equals(intent.getAction())) {
                    setOverlaysVisible(true);
                }
            }
        };
        intentFilter = new IntentFilter();
        intentFilter.addAction("SlideOutService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");
        // The permission actions are added only from M up to but not including O (API 23 to 25),
        // so those broadcasts reach the receiver only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intentFilter.addAction("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION");
            intentFilter.addAction("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED");
            intentFilter.addAction("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_END");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Listeners are released and dropped before the managers' delayed release starts.
        for (SlideOutListener l : listeners)
            l.release();
        listeners.clear();

        super.onDestroy();
        if (controlCenterOverlay != null) controlCenterOverlay.releaseDelayed();
        if (notificationOverlay != null) notificationOverlay.releaseDelayed();
        if (toggleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
            toggleReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without the overlay permission the service stops itself and returns START_NOT_STICKY, so
        // the system does not recreate it.
        if (!PermissionUtils.canDrawOverlays(this)) {
            Log.e("SlideOutService", "onStartCommand: missing overlay permission");
            Toast.makeText(this, getString(R.string.app_name) + ": No DRAW OVERLAY permission.", Toast.LENGTH_SHORT).show();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (notificationOverlay == null) {
            if (AppPreferences.isNotificationPanelEnabled(this)) {
                notificationOverlay = new OverlayManager(this);
                notificationOverlay.switchState(1, false);
            }
        } else {
            // When disabled, an existing manager is released at once here, unlike the delayed
            // release in the receiver; when enabled, it is reattached.
            if (!AppPreferences.isNotificationPanelEnabled(this)) {
                notificationOverlay.release();
                notificationOverlay = null;
            } else {
                notificationOverlay.finalizeRelease();
            }

        }

        // The controller is created whatever the preference says. On later start commands, the
        // overlays are made visible again and reattached.
        if (controlCenterOverlay == null) {
            controlCenterOverlay = new SlideOutController(this);
            controlCenterOverlay.switchState(1, false);
        } else {
            setOverlaysVisible(true);
            controlCenterOverlay.finalizeRelease();
        }

        return START_STICKY;
    }

    /**
     * Showing checks the permission first and moves each manager to state 1; hiding moves it to
     * state 0. Both animate and set the raw visibility. A SecurityException from the check or the
     * switch produces a toast.
     */
    private void setOverlaysVisible(boolean visible) {
        try {
            if (visible) {
                if (!PermissionUtils.canDrawOverlays(this)) {
                    throw new SecurityException("No overlay permission");
                }
                Log.e("SlideOutService", "setOverlaysVisible: showing overlays");
                if (notificationOverlay != null) {
                    notificationOverlay.switchState(1, true);
                    notificationOverlay.setRawOverlaysVisible(true);
                }
                if (controlCenterOverlay != null) {
                    controlCenterOverlay.switchState(1, true);
                    controlCenterOverlay.setRawOverlaysVisible(true);
                }
            } else {
                Log.e("SlideOutService", "setOverlaysVisible: hiding overlays");
                if (notificationOverlay != null) {
                    notificationOverlay.switchState(0, true);
                    notificationOverlay.setRawOverlaysVisible(false);
                }
                if (controlCenterOverlay != null) {
                    controlCenterOverlay.switchState(0, true);
                    controlCenterOverlay.setRawOverlaysVisible(false);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "Missing DRAW_OVERLAY permission.", Toast.LENGTH_LONG).show();
        }
        // Runs whether showing, hiding or failing, so an explicit call always cancels a pending
        // timed show.
        handler.removeCallbacks(showOverlaysRunnable);
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list. A null list, or no entry whose class name
        // matches, gives false.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) for (ActivityManager.RunningServiceInfo service : services) {
            if (SlideOutService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public void startRecording() {
        final Intent stopRecording = new Intent("SlideOutService.BROADCAST_STOP_RECORDING");
        // Request code 1 with FLAG_ONE_SHOT, so the stop broadcast can be sent only once.
        PendingIntent stopAction = PendingIntent.getBroadcast(this, 1, stopRecording, PendingIntent.FLAG_ONE_SHOT);
        // On O and later the channel must exist before the notification is posted; it is created
        // once and reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (recordingNotifier == null)
                recordingNotifier = new RecordingNotificationContext(this);

        }
        // Foreground notification id 1. It is ongoing, and tapping it sends the stop-recording
        // broadcast.
        startForeground(1, new NotificationCompat.Builder(this, RecordingNotificationContext.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_recording_icon)
                .setContentTitle("Control Panel is recording")
                .setContentText("Click to stop.")
                .setOngoing(true)
                .setContentIntent(stopAction)
                .build());
    }

    public void stopRecording() {
        // Passing true also removes the recording notification.
        stopForeground(true);
    }

    public boolean addListener(SlideOutListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(SlideOutListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Listeners are released from onDestroy, after which the set is cleared.
     */
    public interface SlideOutListener {
        void release();
    }
}
