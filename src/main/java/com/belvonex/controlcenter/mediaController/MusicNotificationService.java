/*
 * Runs as the system's notification listener and passes each posted or removed notification to two
 * optional listeners. One listener gets the notification itself; the other gets per-package counts
 * taken fresh from the active notifications. Clients in the app bind with the DIRECT_BIND action
 * to get the service object, then register their listeners through the setters. Both listeners
 * start null, and every callback is skipped while its listener is unset. Counts are recomputed
 * from getActiveNotifications on each change rather than kept as running totals.
 */
package com.belvonex.controlcenter.mediaController;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.List;

/**
 * The app's notification listener: gives the media controller access to the active sessions, hands the posted
 * notifications to the notification shade and their counts per app to the launcher's badges. Bound with the
 * action {@link #DIRECT_BIND} it returns a {@link LocalBinder}.
 */
public class MusicNotificationService extends NotificationListenerService {
    public static final String DIRECT_BIND = "NotificationService.DIRECT_BIND";

    private final LocalBinder binder = new LocalBinder();
    private NotificationListener notificationListener;
    private Listener listener;

    public interface NotificationListener {
        void onNotificationPosted(StatusBarNotification notification);

        void onNotificationRemoved(StatusBarNotification notification);
    }

    public interface Listener {
        void onAppIconsChanged(HashMap<String, Integer> packages);

        void onAppIconChanged(String packageName);
    }

    public class LocalBinder extends Binder {
        public MusicNotificationService getService() {
            return MusicNotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only this action gets the in-process binder. Every other bind, including the system's
        // own, falls through to the superclass's listener binder, which the notification callbacks
        // depend on.
        if (intent != null && DIRECT_BIND.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sends the notification count of every app with notifications to the listener.
     */
    public void requestUpdate() {
        if (listener != null) listener.onAppIconsChanged(countNotifications(null));
    }

    /**
     * A null name counts every package. A given name counts only that package and is seeded with
     * 0, so the map still reports the package after its last notification goes. For example, two
     * active notifications of that package yield {pkg: 2}, and none yield {pkg: 0}. A null array
     * from getActiveNotifications leaves just the seed.
     */
    private HashMap<String, Integer> countNotifications(String packageName) {
        HashMap<String, Integer> counts = new HashMap<>();
        if (packageName != null) counts.put(packageName, 0);
        StatusBarNotification[] notifications = getActiveNotifications();
        if (notifications != null) for (StatusBarNotification notification : notifications) {
            String pkg = notification.getPackageName();
            if (packageName == null || packageName.equals(pkg)) {
                Integer count = counts.get(pkg);
                counts.put(pkg, count == null ? 1 : count + 1);
            }
        }
        return counts;
    }

    /**
     * The map holds only the changed package, yet it goes through the same onAppIconsChanged that
     * requestUpdate uses for the full refresh.
     */
    private void onCountChanged(String packageName) {
        if (listener != null) listener.onAppIconsChanged(countNotifications(packageName));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notificationListener != null) notificationListener.onNotificationPosted(notification);
        // Both posting and removal trigger a recount of the notification's own package.
        onCountChanged(notification.getPackageName());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        if (notificationListener != null) notificationListener.onNotificationRemoved(notification);
        onCountChanged(notification.getPackageName());
    }

    /**
     * Matches the fully qualified class name against the running services the ActivityManager
     * reports; Integer.MAX_VALUE asks for all of them rather than a limited count.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
}
