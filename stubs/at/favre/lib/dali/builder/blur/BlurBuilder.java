// Stand-in for Dali's BlurBuilder, not served here: downscales, then blurs with the v8 RenderScript stand-in's ScriptIntrinsicBlur.
package at.favre.lib.dali.builder.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

/**
 * Each getAsBitmap call divides both sides by the downscale factor, with a floor of 1 (a 1000x500
 * source at factor 4 becomes 250x125), blurs that at the set radius and returns the small result.
 */
public class BlurBuilder {
    private final Context context;
    private final Bitmap source;
    private int blurRadius = 16;
    private int downScale = 1;

    public BlurBuilder(Context context, Bitmap source) {
        this.context = context;
        this.source = source;
    }

    public BlurBuilder blurRadius(int radius) {
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("Valid blur radius must be between (inclusive) 1 and 25");
        }
        blurRadius = radius;
        return this;
    }

    public BlurBuilder downScale(int scale) {
        downScale = Math.max(1, scale);
        return this;
    }

    /** The source is never changed here: the result is always a new bitmap. */
    public BlurBuilder copyBitmapBeforeProcess() {
        return this;
    }

    /** Nothing is cached here. */
    public BlurBuilder skipCache() {
        return this;
    }

    public BitmapDrawable get() {
        return source == null ? null : new BitmapDrawable(context.getResources(), getAsBitmap());
    }

    public Bitmap getAsBitmap() {
        int w = Math.max(1, source.getWidth() / downScale), h = Math.max(1, source.getHeight() / downScale);
        Bitmap in = Bitmap.createScaledBitmap(source, w, h, true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, in);
        Allocation output = Allocation.createFromBitmap(rs, out);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, input.getElement());
        blur.setRadius(blurRadius);
        blur.setInput(input);
        blur.forEach(output);
        output.copyTo(out);
        rs.destroy();
        return out;
    }
}
