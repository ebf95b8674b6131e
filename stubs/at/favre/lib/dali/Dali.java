// Stand-in for Dali (at.favre.lib.dali), not served here as it needs the support RenderScript and native libs: blurs through the plain-Java v8 RenderScript stand-in.
package at.favre.lib.dali;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import at.favre.lib.dali.builder.blur.BlurBuilder;

public class Dali {
    private final Context context;

    private Dali(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Dali create(Context context) {
        return new Dali(context);
    }

    public BlurBuilder load(Bitmap bitmap) {
        return new BlurBuilder(context, bitmap);
    }

    public BlurBuilder load(BitmapDrawable drawable) {
        return new BlurBuilder(context, drawable == null ? null : drawable.getBitmap()); // no wallpaper under Robolectric
    }
}
