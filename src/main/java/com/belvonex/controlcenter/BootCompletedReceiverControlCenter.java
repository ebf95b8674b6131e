/*
 * Answers a broadcast by building an intent for SlideOutService and passing it to
 * BootCompletedJobIntentService.startOnBoot, which picks a direct start or a queued job depending
 * on the Android version.
 */
package com.belvonex.controlcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvonex.controlcenter.service.SlideOutService;

public class BootCompletedReceiverControlCenter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        com.debug.log.DebugLog.trace();
        BootCompletedJobIntentService.startOnBoot(context, new Intent(context, SlideOutService.class));
    }
}
