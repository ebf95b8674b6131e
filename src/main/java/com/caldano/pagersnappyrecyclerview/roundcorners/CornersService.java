/*
 * Runs a background service that keeps a rounded-corner overlay on screen and lets local
 * broadcasts switch it on and off. onCreate builds the overlay controller, which in turn creates
 * the CornersView and its preference receiver, and the ToggleReceiver, which registers itself as
 * it is built. onStartCommand then asks the controller for state 1, which overlayForState maps to
 * the corners view. The visible flag is kept only by toggleCorners, which maps true to state 1 and
 * false to state 0. onDestroy releases the controller and unregisters both receivers.
 */
package com.caldano.pagersnappyrecyclerview.roundcorners;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.roundcorners.util.overlay.OverlayManager;
import com.caldano.pagersnappyrecyclerview.roundcorners.util.overlay.Overlay;
import com.caldano.pagersnappyrecyclerview.roundcorners.util.CornerPrefs;

public class CornersService extends Service {
    private CornerOverlayController controller;
    private ToggleReceiver toggleReceiver;

    private boolean visible = true;

    /**
     * Scans every running service, using Integer.MAX_VALUE as the limit so none are cut off, and
     * matches on this class's fully qualified name; returns false when nothing matches.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CornersService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If setState throws either exception, the service shows a toast instead of crashing, and
        // still returns START_STICKY so the system may restart it.
        try {
            controller.setState(1, false);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Toast.makeText(this, "Missing overlay permission.", Toast.LENGTH_SHORT).show();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The controller must exist before onStartCommand uses it; building it also builds the
        // CornersView.
        controller = new CornerOverlayController(this);
        // Constructing the receiver is also what subscribes it to local broadcasts.
        toggleReceiver = new ToggleReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered when they were constructed, so each is unregistered here
        // to balance that.
        controller.releaseLazily();
        controller.cornersView.unregisterReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
    }

    private void toggleCorners() {
        // Example: the first toggle after start turns visible from true to false and requests
        // state 0; the next toggle requests state 1 again.
        visible = !visible;
        controller.setState(visible ? 1 : 0, false);
    }

    private void checkPremium() {
        if (!CornerPrefs.isPremium(this)) {
            return;
        }
    }

    class CornerOverlayController extends OverlayManager<CornersService> {
        /**
         * Field initializers run after super(service), so CornersView can already read this
         * controller's context in its constructor.
         */
        private final CornersView cornersView = new CornersView(this);

        private CornerOverlayController(CornersService service) {
            super(service);
        }

        @Override
        protected Overlay overlayForState(int state) {
            // State 1 shows the corners, any other state uses the default overlay
            if (state == 1) {
                return cornersView;
            }
            return super.overlayForState(state);
        }

        @Override
        public Overlay[] getOverlays() {
            return new Overlay[]{
                    cornersView
            };
        }

        /**
         * Package-visible so CornersView can re-add itself after changing its window type.
         */
        void reattachCorners() {
            reattachOverlay(cornersView);
        }
    }

    private class ToggleReceiver extends BroadcastReceiver {
        private ToggleReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.veara.roundcorners.GlobalBroadcastReceiver.BROADCAST_ACTION_TOGGLE_CORNERS");
            intentFilter.addAction(CornerPrefs.KEY_PREF_IS_PREMIUM);
            intentFilter.addAction(CornerPrefs.KEY_PREF_CONTROL_NOTIFICATION_ENABLED);
            LocalBroadcastManager.getInstance(CornersService.this).registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action are ignored, and the rest are dispatched by comparing the
            // action string.
            if (intent == null || intent.getAction() == null) return;
            if ("com.veara.roundcorners.GlobalBroadcastReceiver.BROADCAST_ACTION_TOGGLE_CORNERS".equals(intent.getAction())) {
                toggleCorners();
            } else if (CornerPrefs.KEY_PREF_IS_PREMIUM.equals(intent.getAction())) {
                checkPremium();
            } else if (CornerPrefs.KEY_PREF_CONTROL_NOTIFICATION_ENABLED.equals(intent.getAction())) {
            }
        }
    }
}
