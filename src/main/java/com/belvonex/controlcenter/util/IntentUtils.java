/*
 * Builds intents for quick-launch actions such as settings, timer, alarm, camera, calendar, maps
 * and calculator. Most methods return a new intent without checking whether any activity can
 * handle it. calculatorIntent first checks that its category intent resolves, then falls back to
 * scanning installed package names. It returns null when no package name matches.
 */
package com.belvonex.controlcenter.util;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.List;

/**
 * Simple utility for creating intents.
 */
@SuppressWarnings("ConstantConditions")
public class IntentUtils {

    public static Intent wirelessSettingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * The explicit ComponentName points at one activity in a named package, so starting this
     * intent throws ActivityNotFoundException if that package or activity is absent.
     */
    public static Intent launcherSettingsIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.nspace.launcher.os12", "com.caldano.pagersnappyrecyclerview.ui.settings.SettingsActivity"));
        return intent;
    }

    public static Intent timerIntent() {
        // ACTION_SET_TIMER exists only from API 19, so older devices get the set-alarm screen
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new Intent(AlarmClock.ACTION_SET_TIMER);
        } else {
            return new Intent(AlarmClock.ACTION_SET_ALARM);
        }
    }

    public static Intent calculatorIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        // The standard calculator category is tried first and used whenever a default activity
        // resolves for it.
        if (canResolve(context, intent)) {
            return intent;
        }

        // Fall back to the last installed package whose name mentions a calculator.
        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        String installedCalculatorPackage = null;
        for (PackageInfo packageInfo : packages) {
            // The match is a case-insensitive substring test. Each match overwrites the previous
            // one, so the last matching package in the list wins.
            if (packageInfo.packageName.toLowerCase().contains("calculator")) {
                installedCalculatorPackage = packageInfo.packageName;
            }
        }
        if (installedCalculatorPackage != null && !installedCalculatorPackage.isEmpty()) {
            // getLaunchIntentForPackage returns null for a package with no launcher activity, so
            // null can still come back on this path.
            intent = pm.getLaunchIntentForPackage(installedCalculatorPackage);
        } else {
            return null;
        }

        return intent;
    }

    public static Intent cameraIntent() {
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    }

    public static Intent calendarTimeIntent() {
        // Builds the calendar provider URI with a "time" segment and the current millis appended,
        // which opens the calendar at the present moment.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        return new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
    }

    public static Intent settingsIntent() {
        return new Intent(android.provider.Settings.ACTION_SETTINGS);
    }

    public static Intent mapsIntent() {
        // A plain ACTION_VIEW on a web URL, handled by whichever app claims that URL.
        return new Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("http://maps.google.com/maps"));
    }

    public static Intent alarmIntent() {
        return new Intent(AlarmClock.ACTION_SET_ALARM);
    }

    private static boolean canResolve(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what an
        // implicit startActivity needs.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
