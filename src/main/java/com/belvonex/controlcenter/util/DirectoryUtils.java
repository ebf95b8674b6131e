/*
 * Builds output paths for recordings under the public Movies directory. A "ControlCenter"
 * subfolder is created on demand, and the Movies directory itself is used if that fails. File
 * names are an optional prefix followed by a timestamp and ".mp4".
 */
package com.belvonex.controlcenter.util;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

public abstract class DirectoryUtils {

    public static String getMovieDirectory() {
        String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "ControlCenter";
        File file = new File(dirName);
        // mkdirs also creates any missing parent folders. If creation fails, the plain Movies path
        // is returned so callers still get a directory.
        if (!file.exists()) {
            boolean created = file.mkdirs();
            if (!created) {
                Log.e("DirectoryUtils", "getMovieOutputDirectory: FAILED TO CREATE OUTPUT DIR");
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            }
        }
        return dirName;
    }

    public static String getMovieFilePath(final @Nullable String fileName) {
        // A name like "Clip" gives ".../ControlCenter/Clip <yyyy-MM-dd HH_mm_ss>.mp4". A null or
        // blank name drops both the prefix and its trailing space.
        return getMovieDirectory() + File.separator +
                (fileName == null || fileName.trim().isEmpty() ? "" : (fileName + " ")) + timestamp()
                + ".mp4";
    }

    private static CharSequence timestamp() {
        // Underscores take the place of colons in the time part, so the generated name holds no
        // colon characters.
        return DateFormat.format("yyyy-MM-dd HH_mm_ss", new Date());
    }
}
