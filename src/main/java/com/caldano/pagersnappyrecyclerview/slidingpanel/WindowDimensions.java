/*
 * Reads the default display's metrics through the WindowManager on every call and caches nothing.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Size of the window in pixels.
 */
public class WindowDimensions {

    public static int getWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * A fresh DisplayMetrics is filled per call, so getWidth and getHeight each query the display
     * separately.
     */
    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
