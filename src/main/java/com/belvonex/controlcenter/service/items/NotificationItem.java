/*
 * Wraps one posted status bar notification as a list row and supplies what a diffing adapter needs
 * to compare old and new rows. getActiveNotification picks between the notification and its public
 * version, and actions and change payloads both read through it. isSameItem decides whether two
 * rows are the same notification, and isContentSame compares post times. getChangePayload builds a
 * Bundle holding only the extras that changed, plus markers for removed keys and a new icon level.
 */
package com.belvonex.controlcenter.service.items;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArraySet;
import android.widget.ImageView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.util.ValueUtils;

@SuppressWarnings("WeakerAccess")
public class NotificationItem extends ListItem {
    final StatusBarNotification notification;
    private final boolean usePublicVersion;
    /**
     * These keys share the payload Bundle with the notification's own extras keys.
     */
    static String ICON_LEVEL_KEY = "BUNDLE_CHANGE_NOTIFICATION_LEVEL";
    static String REMOVED_KEYS_EXTRA_KEY = "BUNDLE_CHANGE_REMOVED_NOTIFICATION_EXTRA_KEYS";

    public NotificationItem(StatusBarNotification notification) {
        this(notification, false);
    }

    public NotificationItem(StatusBarNotification notification, boolean usePublicVersion) {
        this.notification = notification;
        this.usePublicVersion = usePublicVersion;
    }

    public void loadIcon(ImageView view) {
        PackageManager pm = view.getContext().getPackageManager();
        Drawable appIcon;
        try {
            appIcon = pm.getApplicationIcon(notification.getPackageName());
            view.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getViewType() {
        return R.layout.vh_notification_normal;
    }

    public Notification.Action[] getActions() {
        return getActiveNotification().actions;
    }

    public String getPackageName() {
        return notification.getPackageName();
    }

    Notification getActiveNotification() {
        // The public version is used only on API 21 and above, only when it was requested, and
        // only when the posting app supplied one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usePublicVersion && notification.getNotification().publicVersion != null) {
            return notification.getNotification().publicVersion;
        }
        return notification.getNotification();
    }

    @Override
    boolean isSameItem(ListItem other) {
        if (!(other instanceof NotificationItem)) return false;
        final NotificationItem newNotification = (NotificationItem) other;
        // From API 20 on, the system key identifies a notification; on older versions the match
        // falls back to package and id, with tags compared through ValueUtils.equalsNullSafe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return notification.getKey().equals(newNotification.notification.getKey());
        } else if (notification.getPackageName().equals(newNotification.notification.getPackageName())
                && notification.getId() == newNotification.notification.getId()) {
            return ValueUtils.equalsNullSafe(notification.getTag(), newNotification.notification.getTag());
        } else return false;
    }

    @Override
    boolean isContentSame(ListItem other) {
        final NotificationItem newNotification = (NotificationItem) other;
        return notification.getPostTime() == newNotification.notification.getPostTime();
    }

    public boolean isUsePublicVersion() {
        return usePublicVersion;
    }

    @Override
    Bundle getChangePayload(ListItem other) {
        final NotificationItem newNotification = (NotificationItem) other;
        final Bundle oldExtras = getActiveNotification().extras;
        final Bundle newExtras = newNotification.getActiveNotification().extras;
        // The payload starts as a copy of all the new extras, and entries that did not change are
        // stripped from it, leaving only new or changed values.
        final Bundle changeBundle = (Bundle) newExtras.clone();

        // Every old key starts out marked as removed; the loop takes out each key that is still
        // present in the new extras.
        final ArraySet<String> removedKeys = new ArraySet<>(oldExtras.keySet());
        for (String key : newExtras.keySet()) {
            final Object newValue = newExtras.get(key);
            final Object oldValue = oldExtras.get(key);
            removedKeys.remove(key);
            // A key stays in the payload when its new value is null or differs from the old one:
            // an old title "A" and a new title "A" is dropped, while "A" changed to "B" is kept.
            if (newValue == null || !newValue.equals(oldValue)) continue;
            changeBundle.remove(key);
        }
        if (removedKeys.size() > 0) {
            final StringSetHolder strings = new StringSetHolder(removedKeys);
            changeBundle.putParcelable(REMOVED_KEYS_EXTRA_KEY, strings);
        }
        // The icon level lives outside the extras, so a changed level is added under its own key.
        if (getActiveNotification().iconLevel != newNotification.getActiveNotification().iconLevel) {
            changeBundle.putInt(ICON_LEVEL_KEY, newNotification.getActiveNotification().iconLevel);
        }
        return changeBundle;
    }

}
