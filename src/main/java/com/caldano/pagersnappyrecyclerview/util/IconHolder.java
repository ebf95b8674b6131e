/*
 * Lets callers treat adaptive icons, which have separate foreground and background layers from API
 * 26, and plain drawables the same way. wrap converts an existing Drawable, while loadIcon looks
 * an icon up through PackageManager, either by package alone or by package plus activity class.
 * Before API 26 it reads the icon resource directly. hasBackground, isBitmap and getBitmap let a
 * caller choose between drawing two layers and using a raw bitmap.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.List;

public abstract class IconHolder {
    /**
     * The private constructor means only the nested wrappers can extend this class.
     */
    private IconHolder() {
    }

    public final boolean hasBackground() {
        return getBackground() != null;
    }

    /**
     * True only for a single-layer icon whose drawable is a BitmapDrawable.
     */
    public final boolean isBitmap() {
        return !hasBackground() && getForeground() instanceof BitmapDrawable;
    }

    /**
     * Precondition: isBitmap() is true, otherwise the cast throws ClassCastException.
     */
    public final Bitmap getBitmap() {
        return ((BitmapDrawable) getForeground()).getBitmap();
    }

    public abstract Drawable getForeground();

    public abstract Drawable getBackground();

    /**
     * Exposes the adaptive icon's two layers through the common getters.
     */
    public static class AdaptiveIconWrapper extends IconHolder {
        private final AdaptiveIconDrawable icon;

        public AdaptiveIconWrapper(AdaptiveIconDrawable icon) {
            this.icon = icon;
        }

        @Override
        public Drawable getForeground() {
            return icon.getForeground();
        }

        @Override
        public Drawable getBackground() {
            return icon.getBackground();
        }
    }

    /**
     * Has no background, so hasBackground is always false and the drawable is the whole icon.
     */
    public static class DrawableWrapper extends IconHolder {
        private final Drawable drawable;

        public DrawableWrapper(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public Drawable getForeground() {
            return drawable;
        }

        @Override
        public Drawable getBackground() {
            return null;
        }
    }

    /**
     * A null drawable returns null. The SDK check comes first because AdaptiveIconDrawable exists
     * only from API 26.
     */
    public static IconHolder wrap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            return new AdaptiveIconWrapper((AdaptiveIconDrawable) drawable);
        } else {
            return new DrawableWrapper(drawable);
        }
    }

    /**
     * A null or empty className loads the package's application icon, and any other value loads
     * that activity's icon. Throws NameNotFoundException when PackageManager does not know the
     * package.
     */
    public static IconHolder loadIcon(PackageManager packageManager, String packageName, String className) throws PackageManager.NameNotFoundException {
        if (className == null || className.isEmpty()) {
            // load icon from PackageInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Drawable appIcon = packageManager.getApplicationIcon(packageName);
                if (appIcon instanceof AdaptiveIconDrawable) {
                    return new AdaptiveIconWrapper((AdaptiveIconDrawable) appIcon);
                } else {
                    return new DrawableWrapper(appIcon);
                }
            } else {
                // Below API 26, the icon resource id from ApplicationInfo is loaded directly. If
                // that resource is missing, the code falls back to PackageManager's application
                // icon.
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    return loadIconFromResources(packageManager, packageInfo.applicationInfo, packageInfo.applicationInfo.icon);
                } catch (Resources.NotFoundException e) {
                    Drawable appIcon = packageManager.getApplicationIcon(packageName);
                    return new DrawableWrapper(appIcon);
                }
            }
        } else {
            // load icon from ResolveInfo and ComponentName
            Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
            // The component is explicit, so the query returns at most the named activity; the loop
            // still checks the name before using it.
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);

            for (ResolveInfo resolveInfo : resInfoList) {
                if (className.equals(resolveInfo.activityInfo.name)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // load adaptive icon
                        Drawable appIcon = resolveInfo.loadIcon(packageManager);
                        if (appIcon instanceof AdaptiveIconDrawable) {
                            return new AdaptiveIconWrapper((AdaptiveIconDrawable) appIcon);
                        } else {
                            return new DrawableWrapper(appIcon);
                        }
                    } else {
                        return loadIconFromResources(packageManager, resolveInfo.activityInfo.applicationInfo, resolveInfo.activityInfo.icon);
                    }
                }
            }
            // Used when no resolved activity matches className, for example when that activity
            // does not exist or is not visible to this app.
            Drawable appIcon = packageManager.getApplicationIcon(packageName);
            return new DrawableWrapper(appIcon);
        }
    }

    /**
     * A resource id of 0 means no icon was declared, so PackageManager's default application icon
     * is used instead. A missing resource throws Resources.NotFoundException.
     */
    private static IconHolder loadIconFromResources(PackageManager packageManager, ApplicationInfo applicationInfo, int iconResourceId) throws PackageManager.NameNotFoundException {
        Drawable drawable;
        Resources res = packageManager.getResourcesForApplication(applicationInfo);

        if (iconResourceId != 0) {
            drawable = res.getDrawable(iconResourceId);
        } else {
            drawable = packageManager.getApplicationIcon(applicationInfo);
        }
        return new DrawableWrapper(drawable);
    }
}
