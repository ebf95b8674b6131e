/*
 * Turns posted notifications into NotificationItem rows, keeping only the notifications that pass
 * every filter in the list. resetFilters rebuilds the list with a single PackageFilter that drops
 * notifications posted by the "android" package. Filtering, matching and resetting are
 * synchronized on the instance, so a reset cannot interleave with a filtering pass.
 */
package com.belvonex.controlcenter.service.items;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess, unused")
class NotificationListFilter {

    private final ArrayList<NotificationFilter> filters = new ArrayList<>();
    private boolean filtering;


    NotificationListFilter(Context context) {
        resetFilters(context);
    }

    synchronized void resetFilters(Context context) {
        filters.clear();
        filters.add(new PackageFilter("android"));
    }


    synchronized ArrayList<ListItem> filterNotifications(Context context, StatusBarNotification... notifications) {
        ArrayList<ListItem> list = new ArrayList<>();
        // A null array yields an empty list rather than null.
        if (notifications == null) return list;
        filtering = true;
        for (StatusBarNotification notification : notifications) {
            if (matches(notification)) {
                list.add(new NotificationItem(notification));
            }
        }
        filtering = false;
        return list;
    }

    synchronized boolean matches(StatusBarNotification notification) {
        for (NotificationFilter f : filters) {
            if (!f.matches(notification)) return false;
        }
        return true;
    }

    static abstract class NotificationFilter {

        abstract boolean matches(StatusBarNotification notification);
    }

    static class PackageFilter extends NotificationFilter {
        private final String packageName;

        PackageFilter(String packageName) {
            this.packageName = packageName;
        }

        @Override
        boolean matches(StatusBarNotification notification) {
            // This returns true for every package except the named one, so the filter excludes
            // that package rather than selecting it.
            return !notification.getPackageName().equals(packageName);
        }

    }
}
