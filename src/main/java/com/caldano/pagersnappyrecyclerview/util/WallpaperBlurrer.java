/*
 * Makes a blurred copy of a wallpaper image on a background thread and records where it was saved.
 * SaveBlurTask opens ioslock/blurred.jpg in external storage, decodes the source URI at a quarter
 * of its width and height, blurs it through blurBitmap, and writes the result. It then stores the
 * file URI in AppPreferences and clears Picasso's cache entry for it. If opening the file or
 * decoding fails, the error is logged and the task ends without changing the preference.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WallpaperBlurrer {

    /**
     * Returns at once; the work runs in an AsyncTask. The uri must be one that the ContentResolver
     * can open.
     */
    public static void saveBlurredWallpaper(Context context, String uri) {
        new SaveBlurTask(context, uri).execute();
    }

    public static class SaveBlurTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final String wallpaperUri;

        public SaveBlurTask(Context context, String uri) {
            this.context = context;
            this.wallpaperUri = uri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            OutputStream fOut = null;
            String FileName = "blurred.jpg";
            String RootDir = Environment.getExternalStorageDirectory().toString();
            File file;
            File myDir = new File(Environment.getExternalStorageDirectory() + "/ioslock");
            // mkdir creates only the last directory level, under the external storage root.
            if (!myDir.exists()) {
                myDir.mkdir();
            }

            file = new File(RootDir + "/ioslock", FileName);

            if (file.exists()) {
                file.delete();
            }

            try {
                // The output file is opened before decoding, so the previous blurred image is
                // already gone if decoding later fails.
                fOut = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            Bitmap bitmap = null;
            try {
                bitmap = decodeBitmap(Uri.parse(wallpaperUri), context);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Blurs at 1/8 of the decoded size with radius 20. For example, a 4000x3000 source
            // decodes to 1000x750, shrinks to 125x93 (750 / 8 rounds down), is blurred, and is
            // scaled back to 1000x750.
            if (bitmap != null) bitmap = blurBitmap(bitmap, 8, 20f, context);
            if (bitmap == null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            try {
                fOut.flush();
                fOut.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri uri = Uri.fromFile(file);
            AppPreferences.setBlurredWallpaper(context, uri.toString());
            // Picasso caches by URI, and the file path never changes, so without this the old
            // image would be shown again.
            Picasso.with(context).invalidate(uri);
            Log.e("PATH", "PATH: " + file.getAbsolutePath());

            return null;
        }

        /**
         * The first pass only reads the image bounds. The stream is then reopened because that
         * pass used it up. An inSampleSize of 4 keeps a quarter of each dimension, which is 1/16
         * of the pixels.
         */
        private Bitmap decodeBitmap(Uri uri, Context context) throws IOException {
            Bitmap bitmap = null;
            InputStream is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            BitmapFactory.decodeStream(is, null, options);
            is.close();

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = 4;
            options2.inDither = true;
            options2.inPreferredConfig = Bitmap.Config.ARGB_8888;

            is = context.getContentResolver().openInputStream(uri);

            bitmap = BitmapFactory.decodeStream(is, null, options2);

            is.close();
            return bitmap;
        }
    }

    /**
     * Divides both dimensions by SCALE, blurs with ScriptIntrinsicBlur, and scales the result back
     * to the input size. ScriptIntrinsicBlur accepts radii above 0 up to 25. A dimension smaller
     * than SCALE becomes 0, and createScaledBitmap then throws IllegalArgumentException. On a
     * caught exception the method returns outBitmap, which is null if the failure came before it
     * was created, or else the small unscaled bitmap.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int SCALE, float radius, Context context) {
        RenderScript rs = RenderScript.create(context);
        Bitmap outBitmap = null;
        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / SCALE, bitmap.getHeight() / SCALE, false);
            outBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation tmpIn = Allocation.createFromBitmap(rs, scaledBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, tmpIn.getElement());
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outBitmap);
            // scale the blurred result back up to the original size
            return Bitmap.createScaledBitmap(outBitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RSIllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // Releases the RenderScript context on every path, including the return inside try.
            rs.destroy();
        }
        return outBitmap;
    }

}
