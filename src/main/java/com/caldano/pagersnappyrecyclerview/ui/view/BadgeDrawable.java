/*
 * Draws the red badge as a rounded rectangle whose corner radius is half the shorter side, so wide
 * bounds give a pill and square bounds a circle. Style 1 adds a white stroke inset inside the
 * bounds.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The red rounded background behind a notification count on an app icon.
 * Style 1 adds a thin white outline.
 */
public class BadgeDrawable extends Drawable {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * 0 is plain and 1 adds the outline; any other value draws like 0.
     */
    private int style = 0;

    public BadgeDrawable() {
        fill.setColor(Color.rgb(255, 59, 48));
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
    }

    public BadgeDrawable withStyle(int style) {
        this.style = style;
        // Redraws with the new style and returns this so calls can be chained.
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // Bounds of 40x24 give a radius of 12, which makes a pill shape.
        float radius = Math.min(rect.width(), rect.height()) / 2f;
        canvas.drawRoundRect(rect, radius, radius, fill);
        if (style == 1) {
            // The stroke scales with the badge, so a radius of 12 gives a 1.5 px outline.
            outline.setStrokeWidth(radius / 8f);
            // Strokes are centered on the path, so an inset of half the width keeps the outline
            // inside the bounds.
            rect.inset(outline.getStrokeWidth() / 2f, outline.getStrokeWidth() / 2f);
            canvas.drawRoundRect(rect, radius, radius, outline);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        outline.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill is filtered; the outline keeps its white.
        fill.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
