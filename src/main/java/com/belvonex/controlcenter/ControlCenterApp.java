/*
 * Application subclass that installs MultiDex as soon as the base context is attached, which
 * happens before onCreate. It then starts Fabric with Crashlytics and Answers for crash and event
 * reporting.
 */
package com.belvonex.controlcenter;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class ControlCenterApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(getApplicationContext(), new Crashlytics(), new Answers());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
