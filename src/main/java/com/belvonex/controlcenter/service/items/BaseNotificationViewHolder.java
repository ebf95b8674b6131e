/*
 * Holds the notification row's icon, title, app name, message, time, progress and count views. The
 * constructor looks each one up by id once, after the swipe base has set up the row, so subclasses
 * can fill them during every bind without repeated lookups.
 */
package com.belvonex.controlcenter.service.items;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;

import com.belvonex.controlcenter.R;

public abstract class BaseNotificationViewHolder<T extends NotificationItem> extends SwipeNotificationViewHolder<T> {
    final AppCompatImageView iconView;
    final AppCompatTextView titleView, appNameView, messageView;
    /**
     * A Chronometer serves either as a live ticking timer or as a plain relative-time label,
     * depending on the notification's extras.
     */
    final Chronometer timeView;
    final ProgressBar progressView;
    final AppCompatTextView numberView;

    BaseNotificationViewHolder(NotificationsAdapter adapter, View view) {
        super(adapter, view);

        iconView = view.findViewById(R.id.imgVHNotificationIcon);
        titleView = view.findViewById(R.id.txtVHNotificationTitle);
        appNameView = view.findViewById(R.id.txtVHNotificationAppName);
        messageView = view.findViewById(R.id.txtVHNotificationMessage);
        timeView = view.findViewById(R.id.txtVHNotificationTime);
        progressView = view.findViewById(R.id.prgVHNotificationProgress);
        numberView = view.findViewById(R.id.txtVHNotificationNumber);

   }
}
