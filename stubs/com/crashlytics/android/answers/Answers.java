// Stand-in for Answers (Fabric), not served here: logs the events to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit<Boolean> {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "contentView " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom " + event);
    }
}
