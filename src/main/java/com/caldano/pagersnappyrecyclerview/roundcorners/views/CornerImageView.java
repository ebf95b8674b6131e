package com.caldano.pagersnappyrecyclerview.roundcorners.views;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * ImageView with a uniform scale helper and a color applied as an opaque tint plus view alpha.
 */
public class CornerImageView extends AppCompatImageView {
    private int color;

    public CornerImageView(Context context) {
        super(context);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPivot(float x, float y) {
        setPivotX(x);
        setPivotY(y);
    }

    public void setScaleXY(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Animate the visibility regularly, with two different interpolators for enter and exit.
     */
    public void animateVisibility(final boolean enter, final TimeInterpolator enterInterpolator,
                                  final TimeInterpolator exitInterpolator, final boolean animate) {
        if (enter) {
            if (getVisibility() == View.GONE) {
                // A view coming back from GONE grows from scale 0.
                setScaleXY(0);
            }

            // Show the view and animate
            setVisibility(View.VISIBLE);
            // Cancelling stops a running exit animation. Its end action runs only on a normal end,
            // so the view is not set GONE afterwards.
            if (animate && getScaleX() != 1f) {
                // Keep the current scale as the starting point
                animateScale(-1, 1, enterInterpolator, null);
            } else {
                // Skip the animation by just setting the view.
                animate().cancel();
                setScaleXY(1f);
            }
        } else {
            // Hide the view.
            if (animate && getScaleX() != 0f) {
                // The view becomes GONE only after the shrink completes.
                animateScale(-1, 0, exitInterpolator, new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            } else {
                // Skip the animation by just setting the view.
                animate().cancel();

                // Then forget it.
                setScaleXY(0f);
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scale the view to the provided scales. A negative initial scale keeps the current one.
     */
    public void animateScale(final float initialScale, final float target,
                             final TimeInterpolator interpolator, final Runnable action) {
        // A negative initial scale, such as -1, keeps the current scale as the start.
        if (initialScale >= 0)
            setScaleXY(initialScale);
        animate().scaleX(target).scaleY(target).setInterpolator(interpolator).withEndAction(action);
    }

    /**
     * Set the color of this view
     */
    public void setColor(final int color) {
        // Subtracting 0x01000000 from the masked RGB wraps the alpha byte to 0xFF. For example,
        // 0x80FF0000 gives 0x00FF0000 - 0x01000000 = 0xFFFF0000, opaque red.
        this.color = color;

        // Tint with the opaque color, the alpha is applied to the whole view
        setColorFilter((color & 0x00FFFFFF) - 0x01000000, PorterDuff.Mode.SRC_IN);
        // The original alpha goes to the whole view: 0x80 is 128 / 255, about 0.5.
        setAlpha(Color.alpha(color) / 255.f);
    }

    /**
     * Get the color of this view
     */
    public int getColor() {
        return color;
    }
}
