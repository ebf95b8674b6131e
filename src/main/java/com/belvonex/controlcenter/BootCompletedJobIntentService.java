/*
 * Starts a service after boot. Below Android O it starts the service directly. On O and later it
 * queues the intent as job work, and the job then starts the service. If that start throws
 * IllegalStateException, the job retries up to three more times, each one second later on the main
 * thread. The retry count travels inside the intent as an extra, so each attempt sees how many
 * failures came before it.
 */
package com.belvonex.controlcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class BootCompletedJobIntentService extends JobIntentService {

    static void startOnBoot(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            // JobIntentService requires every enqueue for one service class to use the same job
            // id, so 100 must stay fixed for this class.
            enqueueWork(context, BootCompletedJobIntentService.class, 100, intent);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            startService(intent);
            Log.d("BootJobIntentService", "onHandleWork: service succesfully started.");
        } catch (IllegalStateException e) {
            // The count starts at 0 when the extra is absent. The first three failures give 1, 2
            // and 3 and schedule a retry; the fourth failure gives 4 and gives up.
            int retries = incrementRetryCount(intent);
            if(retries < 4) {
                Log.e("BootJobIntentService", "onHandleWork: " + retries + " retry, restarting...");
                Runnable runnable = new RetryRunnable(intent);
                try {
                    // The retry runs later on the main looper, outside the job's worker thread, so
                    // this onHandleWork returns without waiting for it.
                    new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000);
                } catch (RuntimeException ex) {
                    Crashlytics.logException(ex);
                }
            } else {
                Log.e("BootJobIntentService", "onHandleWork: " + retries + " retries exceeded," +
                        " restart failed.");
                e.printStackTrace();
            }
        }
    }

    private int incrementRetryCount(Intent intent) {
        int retries = intent.getIntExtra("EXTRA_RETRY_COUNT", 0);
        // The count is written into the same Intent object that RetryRunnable keeps, so the next
        // attempt reads the updated number.
        intent.putExtra("EXTRA_RETRY_COUNT", retries + 1);
        return retries + 1;
    }

    private final class RetryRunnable implements Runnable {
        private final Intent intent;

        private RetryRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                // Each retry re-enters onHandleWork directly rather than queueing new job work.
                BootCompletedJobIntentService.this.onHandleWork(intent);
            } catch (RuntimeException exception) {
                // Catching here keeps a failing retry from propagating out of the main looper's
                // message handling.
                Crashlytics.logException(exception);
            }
        }
    }
}
