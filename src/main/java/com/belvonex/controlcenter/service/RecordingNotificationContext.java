package com.belvonex.controlcenter.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

/**
 * Only for Android O and later; SlideOutService constructs it only when SDK_INT >= O.
 */
@TargetApi(Build.VERSION_CODES.O)
public class RecordingNotificationContext extends ContextWrapper {

    /**
     * Must match the channel id used by SlideOutService.startRecording. A channel, once created,
     * keeps its user-facing settings on the device under this id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.belvonex.controlcenter.ScreenRecording";

    private NotificationManager notificationManager;

    /**
     * Creates the channel on every construction. Creating an existing id again does not reset
     * importance or light settings the system already holds.
     */
    public RecordingNotificationContext(Context base) {
        super(base);


        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.RED);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        androidChannel.setDescription("Notification shown when service is recording.");

        getNotificationManager().createNotificationChannel(androidChannel);
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
