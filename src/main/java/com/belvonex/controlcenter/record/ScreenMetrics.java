/*
 * Takes a snapshot of the default display when constructed: its real metrics, its real pixel size
 * and its rotation in degrees, plus an integer divisor for a reduced size. Nothing is read again
 * later, so a new instance is needed after the display rotates or changes.
 */
package com.belvonex.controlcenter.record;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Used to store display information calculated from actual screen
 */
public final class ScreenMetrics {
    private final DisplayMetrics displayMetrics;
    private final Point realSize;
    private final int rotation;
    /**
     * Integer divisor used by the scaled getters; the one-argument constructor sets it to 1.
     */
    private final int scale;

    public ScreenMetrics(Context context) {
        this(context, 1);
    }

    public ScreenMetrics(Context context, int scale) {
        WindowManager winMgr = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = 0;

        displayMetrics = new DisplayMetrics();
        // The real metrics and real size describe the full display, including the areas taken by
        // system bars.
        winMgr.getDefaultDisplay().getRealMetrics(displayMetrics);

        realSize = new Point();
        winMgr.getDefaultDisplay().getRealSize(realSize);

        // Maps the Surface constant to degrees, for example ROTATION_90 to 90; any other value
        // leaves 0.
        switch (winMgr.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                displayRotation = 0;
                break;
            case Surface.ROTATION_90:
                displayRotation = 90;
                break;
            case Surface.ROTATION_180:
                displayRotation = 180;
                break;
            case Surface.ROTATION_270:
                displayRotation = 270;
                break;
        }
        rotation = displayRotation;
        this.scale = scale;
    }

    public int getWidthPixels() {
        return displayMetrics.widthPixels;
    }

    public int getHeightPixels() {
        return displayMetrics.heightPixels;
    }

    public int getDensityDpi() {
        return displayMetrics.densityDpi;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRealWidth() {
        return realSize.x;
    }

    public int getRealHeight() {
        return realSize.y;
    }

    public int getScaledWidth() {
        // Integer division truncates: 1080 with scale 2 gives 540, and so does 1081. A scale of 0
        // throws ArithmeticException here rather than in the constructor.
        return realSize.x / scale;
    }

    public int getScaledHeight() {
        return realSize.y / scale;
    }
}
