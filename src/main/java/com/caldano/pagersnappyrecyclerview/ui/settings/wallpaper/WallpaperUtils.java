/*
 * Applies an image as the device wallpaper through WallpaperManager, either from a Bitmap or from
 * a Uri that is first decoded through MediaStore and then passed to the Bitmap version.
 * IOExceptions are logged and not rethrown, so callers get no failure signal.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;

public class WallpaperUtils {

    private static final String TAG = "WallpaperUtils";

    public static void setSystemWallpaper(Bitmap bitmap, Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try {
            // On Android N and later, the bitmap is applied only when isSetWallpaperAllowed is
            // true. Otherwise nothing happens and nothing is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (manager.isSetWallpaperAllowed()) {
                    manager.setBitmap(bitmap);
                }
            } else manager.setBitmap(bitmap);
        } catch (IOException e) {
            Log.e(TAG, "can't set system wallpaper");
        }
    }

    public static void setSystemWallpaper(Uri uri, Context context) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            setSystemWallpaper(bitmap, context);
        } catch (IOException e) {
            Log.e(TAG, "load wallpaper failed: " + e.toString());
        }

    }
}
