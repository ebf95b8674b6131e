/*
 * Immutable holder for one app shown in the apps row: package name, display label and icon
 * drawable.
 */
package com.belvonex.controlcenter.service.data;

import android.graphics.drawable.Drawable;

public class AppInfo {

    public final String packageName;
    public final String label;
    public final Drawable icon;

    public AppInfo(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }
}
