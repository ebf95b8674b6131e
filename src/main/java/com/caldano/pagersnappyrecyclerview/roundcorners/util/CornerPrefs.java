/*
 * Reads the corner overlay settings from the default SharedPreferences, falling back to defaults
 * when a key is absent. The key strings double as local broadcast action names that the service
 * and view receivers filter on.
 */
package com.caldano.pagersnappyrecyclerview.roundcorners.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.nspace.launcher.os12.R;

public abstract class CornerPrefs {
    public static final String KEY_PREF_IS_PREMIUM = "KEY_PREF_IS_PREMIUM";
    public static final String KEY_PREF_CONTROL_NOTIFICATION_ENABLED = "KEY_PREF_CONTROL_NOTIFICATION_ENABLED";
    public static final String KEY_PREF_CORNERS_SIZE = "KEY_PREF_CORNERS_SIZE";
    public static final String KEY_PREF_CORNERS_ABOVE_STATUS = "KEY_PREF_CORNERS_ABOVE_STATUS";
    public static final String KEY_PREF_CORNERS_VISIBILITY = "KEY_PREF_CORNERS_VISIBILITY";
    /**
     * Name of the intent extra that carries the bit mask of the corners a visibility broadcast
     * applies to.
     */
    public static final String KEY_PREF_CORNERS_VISIBILITY_ID = "ID";
    public static final String KEY_PREF_CORNERS_COLOR = "KEY_PREF_CORNERS_COLOR";

    public static int getCornersSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains(KEY_PREF_CORNERS_SIZE)) {
            int size = preferences.getInt(KEY_PREF_CORNERS_SIZE, 0);
            // The stored value is scaled by screen density and truncated; for example 20 at
            // density 2.0 gives 40 pixels. Without a stored value the dimension resource is used.
            return (int) (size * context.getResources().getDisplayMetrics().density);
        } else {
            return context.getResources().getDimensionPixelSize(R.dimen.overlay_corners_size);
        }
    }

    public static int getCornersVisibility(Context context) {
        // Defaults to all four corners visible
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PREF_CORNERS_VISIBILITY, 15);
    }

    public static int getCornersColor(Context context) {
        // Black unless a colour has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PREF_CORNERS_COLOR, Color.BLACK);
    }

    public static boolean isPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_IS_PREMIUM, false);
    }
}
