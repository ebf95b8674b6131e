/*
 * Reads screen-recording options from the app's default SharedPreferences, a different file from
 * the one AppPreferences uses. Video quality defaults to 2 when nothing is stored. Audio recording
 * needs both the stored microphone flag and a granted RECORD_AUDIO permission.
 */
package com.belvonex.controlcenter.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class RecordingSettings {
    public static int getVideoQuality(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 2 when no quality has been saved yet.
        return preferences.getInt("VIDEO_QUALITY", 2);
    }

    public static boolean canRecordAudio(Context context) {
        final boolean micEnabled = isMicRecordingEnabled(context);
        final boolean hasMicPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // Both checks must pass: the mic enabled without the permission, or the permission without
        // the mic enabled, gives false.
        return hasMicPermission && micEnabled;
    }

    public static boolean isMicRecordingEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("MIC_RECORDING_ENABLED", false);
    }
}
