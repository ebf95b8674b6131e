/*
 * Background loader that downloads one wallpaper image with Picasso and writes it as a JPEG into
 * an "ioswallpapers" folder on external storage. It stores the file URI in AppPreferences under
 * the wallpaper or blurred-wallpaper setting, depending on the type. For the main wallpaper it
 * also sets the system wallpaper. The outcome is a SaveResult carrying success, type and, on
 * success, the data, and WallpaperFullActivity reads it in onLoadFinished. Cancellation is checked
 * after the download, before writing and after writing, and ends in a failed result marked
 * "cancelled".
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.OperationCanceledException;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.caldano.pagersnappyrecyclerview.util.AppPreferences;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class WallpaperSaveTask extends AsyncTaskLoader<WallpaperSaveTask.SaveResult> {

    private final WallpaperData wallpaperData;
    private final WallpaperFullActivity.WallpaperType wallpaperType;

    /**
     * Held only for the duration of one load. The finally block clears it on every exit path.
     */
    private Bitmap wallpaperBitmap;

    WallpaperSaveTask(Context context, WallpaperData wallpaper, WallpaperFullActivity.WallpaperType wallpaperType) {
        super(context);
        this.wallpaperData = wallpaper;
        this.wallpaperType = wallpaperType;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        takeContentChanged();
        forceLoad();
    }

    @Override
    public SaveResult loadInBackground() {
        try {

            Context applicationContext = getContext().getApplicationContext();

            String url;
            // The type picks the source: url for the wallpaper, burl for the blurred one. The
            // default branch lets Java's definite assignment see url set on every path.
            switch (wallpaperType) {
                case WALLPAPER:
                    url = wallpaperData.url;
                    break;
                case BLUR:
                    url = wallpaperData.burl;
                    break;
                default:
                    return new SaveResult(false, null, wallpaperType);
            }

            // Picasso's get() blocks on this background thread and throws IOException on failure.
            // The outer catch turns that into a failed result.
            wallpaperBitmap = Picasso.with(applicationContext)
                    .load(url)
                    .get();

            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }

            if (wallpaperBitmap == null) {
                return new SaveResult(false, null, wallpaperType).reason("Failed to download wall");
            }
            // Create a storage sub-directory if one does not yet exist.
            String rootStoragePath = Environment.getExternalStorageDirectory().toString();
            File storageDir =
                    new File(Environment.getExternalStorageDirectory() + "/ioswallpapers");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            String fileName;
            // File names are fixed, so each save of a type overwrites the previous file of that
            // type.
            switch (wallpaperType) {
                case WALLPAPER:
                    fileName = "wallpaper.jpg";
                    break;
                case BLUR:
                    fileName = "blurr.jpg";
                    break;
                default:
                    return new SaveResult(false, null, wallpaperType);
            }

            File file = new File(storageDir, fileName);
            OutputStream fOut = null;

            try {
                // The old file is deleted first, so a failed write cannot leave the previous image
                // behind under this name.
                if (file.exists()) {
                    file.delete();
                }
                fOut = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new SaveResult(false, null, wallpaperType);
            }

            if (isLoadInBackgroundCanceled()) {
                fOut.close();
                throw new OperationCanceledException();
            }
            // Write the bitmap to the file as JPEG.
            wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            if (isLoadInBackgroundCanceled()) {
                fOut.close();
                throw new OperationCanceledException();
            }
            Uri uri = Uri.fromFile(file);

            // Drops Picasso's cached image for this file URI, so later loads of the same URI read
            // the newly written file.
            Picasso.with(applicationContext).invalidate(uri);

            // Only the main wallpaper is also applied as the system wallpaper. The blurred one is
            // just recorded in preferences.
            if (wallpaperType == WallpaperFullActivity.WallpaperType.WALLPAPER) {
                AppPreferences.setWallpaper(applicationContext, uri.toString());
                WallpaperUtils.setSystemWallpaper(wallpaperBitmap, applicationContext);

            } else if (wallpaperType == WallpaperFullActivity.WallpaperType.BLUR) {

                AppPreferences.setBlurredWallpaper(applicationContext, uri.toString());
            }

            // A failure to flush or close is only logged, and the save still reports success.
            try {
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (OperationCanceledException e) {
            Log.d("WallSaveTask", "OperationCanceledException: cancelled " + wallpaperType);
            return new SaveResult(false, null, wallpaperType).reason("cancelled");
        } catch (IOException e) {
            Log.e("WallSaveTask", "IOException: picasso io " + wallpaperType);
            e.printStackTrace();
            return new SaveResult(false, null, wallpaperType).reason("cancelled");
        } finally {
            wallpaperBitmap = null;
        }
        Log.d("WallSaveTask", "loadInBackground: load finished! " + wallpaperType);
        return new SaveResult(true, wallpaperData, wallpaperType);
    }

    @Override
    public void deliverResult(SaveResult data) {
        super.deliverResult(data);
        // Pairs with takeContentChanged in onStartLoading, confirming that the change was handled
        // once a result is delivered.
        commitContentChanged();
    }

    /**
     * Result passed to onLoadFinished. wallpaperData is set only on success. reason may hold a
     * short text on some failures and is otherwise null.
     */
    static final class SaveResult {
        final boolean result;
        final WallpaperFullActivity.WallpaperType type;
        final WallpaperData wallpaperData;
        String reason;

        private SaveResult(boolean result, WallpaperData wallpaperData, WallpaperFullActivity.WallpaperType wallpaperType) {
            this.result = result;
            this.wallpaperData = wallpaperData;
            this.type = wallpaperType;
        }

        /**
         * Returns this, so a failed result can be built and labelled in one expression.
         */
        private SaveResult reason(String reason) {
            this.reason = reason;
            return this;
        }
    }

}
