/*
 * An image view that draws its picture through a RoundedBitmapDrawable so the corners can be
 * rounded. The corner style comes from XML attributes: a circular flag, a fixed radius in pixels,
 * or a radius given as a fraction of the view width, with -1 meaning unset. Each image setter
 * wraps or decodes the image into a RoundedBitmapDrawable and resets currentRadius. onDraw then
 * applies the corner setting lazily while currentRadius is negative, and onLayout forces it again
 * when the radius depends on the width.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belvonex.controlcenter.R;

import java.io.IOException;
import java.io.InputStream;

public class RoundCornersThumbnailView extends AppCompatImageView {

    private boolean circularCorners = false;
    private int cornerRadius = -1;
    private float cornerRadiusPercent = -1F;

    /**
     * Corner radius last applied to the drawable; negative when it has to be
     * applied again on the next draw.
     */
    float currentRadius = -1f;

    public RoundCornersThumbnailView(Context context) {
        this(context, null);
    }

    public RoundCornersThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RoundCornersThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // Attributes are read only when they are supplied; views built in code keep the -1 and
            // false defaults.
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.RoundCornersThumbnailView);
            circularCorners = t.getBoolean(R.styleable.RoundCornersThumbnailView_roundCornersThumbnailViewCornerCircular, false);
            cornerRadius = t.getDimensionPixelSize(R.styleable.RoundCornersThumbnailView_roundCornersThumbnailViewCornerRadius, -1);
            cornerRadiusPercent = t.getFloat(R.styleable.RoundCornersThumbnailView_roundCornersThumbnailViewCornerRadiusPercent, -1f);
            t.recycle();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is wrapped rather than handed to the superclass, so onDraw can round it.
        setImageDrawable(android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bm));
    }

    @Override
    public void setImageURI(Uri uri) {
        // A null Uri clears the image.
        if (uri == null) {
            setImageDrawable(null);
            return;
        }

        Drawable drawable = null;
        // The stream is decoded into a RoundedBitmapDrawable and closed by try-with-resources. If
        // opening or reading fails, the IOException is printed and the image is cleared by passing
        // null.
        try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {

            if (is != null) {
                drawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), is);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        setImageDrawable(drawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Anti-aliasing smooths the rounded edges; drawables of other types are shown as given and
        // are never rounded by onDraw.
        if (drawable instanceof RoundedBitmapDrawable) {
            ((RoundedBitmapDrawable) drawable).setAntiAlias(true);
        }
        // A new drawable still needs its corners applied, so the cached radius is invalidated.
        currentRadius = -1f;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // Update the corner radius if needed. This draw pass can happen before the view is
        // laid out; a later pass picks up the correct size of this view.
        if (currentRadius < 0 && drawable instanceof RoundedBitmapDrawable) {
            // The circular flag wins over both radius attributes, then the percentage, then the
            // fixed radius; 0 is stored only to mark the setting as applied.
            if (circularCorners) {
                currentRadius = 0.0f;
                ((RoundedBitmapDrawable) drawable).setCircular(true);
            } else {
                if (cornerRadiusPercent > -1) {
                    // For a 200 px wide view with a percentage of 0.1, the radius becomes 20 px.
                    currentRadius = getWidth() * cornerRadiusPercent;
                } else if (cornerRadius > -1) {
                    currentRadius = cornerRadius;
                }
                ((RoundedBitmapDrawable) drawable).setCornerRadius(currentRadius);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This always changes when the view dimension changes.
        if (cornerRadiusPercent > -1) {
            currentRadius = -1;
        }
    }
}
