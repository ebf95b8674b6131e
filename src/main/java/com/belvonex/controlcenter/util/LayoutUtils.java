/*
 * Static helpers for layout code: copying view visibilities into a ConstraintSet, turning display
 * rotation constants into degree differences, and testing bit flags.
 */
package com.belvonex.controlcenter.util;

import android.support.constraint.ConstraintSet;
import android.view.Surface;
import android.view.View;

public abstract class LayoutUtils {

    /**
     * views1 and views2 must be non-null arrays, while views3 may be omitted, in which case it
     * arrives as an empty array.
     */
    public static void applyVisibilityAll(ConstraintSet set, View[] views1, View[] views2, View... views3) {
        applyVisibility(set, views1);
        applyVisibility(set, views2);
        applyVisibility(set, views3);
    }

    public static void applyVisibility(ConstraintSet set, View... views) {
        for(View v : views)
            set.setVisibility(v.getId(), v.getVisibility());
    }

    /**
     * The result is old minus new degrees and is not normalized: ROTATION_90 to ROTATION_270 gives
     * 90 - 270 = -180, and ROTATION_270 to ROTATION_0 gives 270.
     */
    public static int rotationDiff(int oldRotation, int newRotation) {
        int start = rotationToDegrees(oldRotation);
        int stop = rotationToDegrees(newRotation);
        return start - stop;
    }

    public static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                throw new IllegalArgumentException("Invalid rotation argument");
        }
    }

    /**
     * With no flags to check the result is false.
     */
    public static boolean containsAnyFlag(int flags, int ...flagsToCheck) {
        for(int flag : flagsToCheck)
            if(hasFlag(flags, flag))
                return true;
        return false;
    }

    public static boolean hasFlag(int flags, int flag) {
        // True only when every bit of flag is set: flags 0b0110 with flag 0b0010 is true, with
        // 0b0011 false, and a flag of 0 always matches.
        return (flags & flag) == flag;
    }

}
