/*
 * Reports whether the device runs API level 16 (Jelly Bean) or later.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.os.Build;

public class VersionUtils {

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
