// Stand-in for MaterialDesignLibrary's Utils (com.gc.materialdesign), not served here.
package com.gc.materialdesign.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {
    public static int dpToPx(float dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
