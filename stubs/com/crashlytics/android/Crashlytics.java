// Stand-in for Crashlytics (Fabric), not served here: logs to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    /**
     * Only writes a warning to logcat; real Crashlytics records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
