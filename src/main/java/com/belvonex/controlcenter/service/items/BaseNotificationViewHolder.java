package com.belvonex.controlcenter.service.items;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;

import com.belvonex.controlcenter.AppResources;

public abstract class BaseNotificationViewHolder<T extends NotificationItem> extends SwipeNotificationViewHolder<T> {
    final AppCompatImageView iconView;
    final AppCompatTextView titleView, appNameView, messageView;
    final Chronometer timeView;
    final ProgressBar progressView;
    final AppCompatTextView numberView;

    BaseNotificationViewHolder(NotificationsAdapter adapter, View view) {
        super(adapter, view);

        iconView = view.findViewById(AppResources.IdRes.imgVHNotificationIcon);
        titleView = view.findViewById(AppResources.IdRes.txtVHNotificationTitle);
        appNameView = view.findViewById(AppResources.IdRes.txtVHNotificationAppName);
        messageView = view.findViewById(AppResources.IdRes.txtVHNotificationMessage);
        timeView = view.findViewById(AppResources.IdRes.txtVHNotificationTime);
        progressView = view.findViewById(AppResources.IdRes.prgVHNotificationProgress);
        numberView = view.findViewById(AppResources.IdRes.txtVHNotificationNumber);

   }
}
