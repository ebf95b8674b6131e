/*
 * Turns an app icon into a Drawable on demand, taking it from one of three sources: an int
 * resource id in the caller's context, a named drawable or mipmap in another installed package, or
 * an image file path. The static factory methods pick the subclass. Each subclass writes its
 * simple class name into a Parcel first and then its fields, and CREATOR reads that name back to
 * choose the matching private Parcel constructor. The write order and read order of each subclass
 * must therefore stay in step. Equality compares the stored fields of the same subclass.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class AppIcon implements Parcelable {

    public static AppIcon forResId(int resId) {
        return new ResourceIdIcon(resId);
    }

    public static AppIcon forResource(String packageId, String resourceId) {
        return new ResourceIcon(packageId, resourceId);
    }

    public static AppIcon forPath(String path) {
        return new PathIcon(path);
    }

    public abstract Drawable getDrawable(Context context);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The leading tag is the runtime simple class name, so a parcel only reads back into classes
     * that still have the same names.
     */
    public static final Parcelable.Creator<AppIcon> CREATOR
            = new Parcelable.Creator<AppIcon>() {
        public AppIcon createFromParcel(Parcel in) {
            String className = in.readString();

            // A null or empty tag gives a null icon rather than an exception, so callers reading
            // an optional icon must handle null.
            if (className != null && !className.isEmpty()) {
                AppIcon icon = null;

                if (className.equals(ResourceIdIcon.class.getSimpleName())) {
                    icon = new ResourceIdIcon(in);
                }
                else if (className.equals(ResourceIcon.class.getSimpleName())) {
                    icon = new ResourceIcon(in);
                }
                else if (className.equals(PathIcon.class.getSimpleName())) {
                    icon = new PathIcon(in);
                }
                else {
                    // An unknown tag throws because the layout of the remaining parcel bytes
                    // cannot be known.
                    throw new IllegalArgumentException("Invalid parcelable argument");
                }

                return icon;
            }
            return null;
        }

        public AppIcon[] newArray(int size) {
            return new AppIcon[size];
        }
    };

    public static final class ResourceIdIcon extends AppIcon {
        private final int resId;

        private ResourceIdIcon(int resId) {
            this.resId = resId;
        }

        private ResourceIdIcon(Parcel in) {
            this.resId = in.readInt();
        }

        @Override
        public Drawable getDrawable(Context context) {
            // The id is resolved against the given context's resources, so it must be valid in
            // that context's package.
            return android.support.v4.content.ContextCompat.getDrawable(context, resId);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(ResourceIdIcon.class.getSimpleName());
            out.writeInt(resId);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ResourceIdIcon && resId == ((ResourceIdIcon)obj).resId;
        }
    }

    public static final class PathIcon extends AppIcon {
        private final String path;

        private PathIcon(String path) {
            this.path = path;
        }

        private PathIcon(Parcel in) {
            this.path = in.readString();
        }

        @Override
        public Drawable getDrawable(Context context) {
            // The file is decoded again on each call, and the result is null when the path cannot
            // be decoded as an image.
            return BitmapDrawable.createFromPath(path);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(PathIcon.class.getSimpleName());
            out.writeString(path);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PathIcon && path.equals(((PathIcon)obj).path);
        }
    }

    public static final class ResourceIcon extends AppIcon {
        private final String packageName;
        private final String resourceName;

        private ResourceIcon(String packageName, String resourceName) {
            this.packageName = packageName;
            this.resourceName = resourceName;
        }

        private ResourceIcon(Parcel in) {
            this.packageName = in.readString();
            this.resourceName = in.readString();
        }

        @Override
        public Drawable getDrawable(Context context) {
            try {
                // Loads the other package's Resources; a package that is not installed throws
                // NameNotFoundException, and the method then returns null.
                Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                // getIdentifier returns 0 when no resource matches. The lookup tries the drawable
                // type first and falls back to mipmap, so a name present only as a mipmap launcher
                // icon is still found.
                int resId = res.getIdentifier(resourceName, "drawable", packageName);

                if (resId == 0) {
                    resId = res.getIdentifier(resourceName, "mipmap", packageName);
                }

                // If neither type holds the name, the method falls through to return null.
                if (resId != 0)
                    return res.getDrawable(resId);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(ResourceIcon.class.getSimpleName());
            out.writeString(packageName);
            out.writeString(resourceName);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ResourceIcon && packageName.equals(((ResourceIcon)obj).packageName)
                    && resourceName.equals(((ResourceIcon)obj).resourceName);
        }
    }
}
