/*
 * Keeps a MATRIX-scaled image stretched to the view and turned to compensate when the display
 * rotates. updateMatrix records the display rotation and the scale factors from the drawable's
 * intrinsic size to the measured size. onMeasure later rebuilds the matrix with an added rotation
 * whenever the display rotation differs from the one last applied.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belvonex.controlcenter.util.LayoutUtils;

public class RotationAwareImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();

    /**
     * Display rotation when the base matrix was built; rotation amounts are counted from it.
     */
    private int rotation;

    /**
     * Display rotation that the current matrix reflects; onMeasure rebuilds only when this
     * differs.
     */
    private int lastRotation;

    private float scaleX;

    private float scaleY;

    private final RectF drawableRect = new RectF();

    public RotationAwareImageView(Context context) {
        super(context);
    }

    public RotationAwareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        if (getScaleType() == ScaleType.MATRIX) {
            updateMatrix();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getDrawable() != null && getScaleType() == ScaleType.MATRIX) {
            if (lastRotation != getDisplay().getRotation()) {
                drawableRect.set(getDrawable().getBounds());
                matrix.reset();
                matrix.preScale(scaleX, scaleY);
                // Rotates about the view centre, then maps the drawable bounds through the matrix
                // and shifts by the new top-left corner, so the rotated image starts at the
                // origin.
                matrix.postRotate(LayoutUtils.rotationDiff(rotation, getDisplay().getRotation()), getMeasuredWidth() / 2, getMeasuredHeight() / 2);
                lastRotation = getDisplay().getRotation();
                matrix.mapRect(drawableRect);
                matrix.postTranslate(-drawableRect.left, -drawableRect.top);
                setImageMatrix(matrix);
            }
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Only a switch into MATRIX from another type computes the matrix; setting MATRIX again
        // keeps the current one.
        final boolean needsMatrixUpdate = getScaleType() != ScaleType.MATRIX && scaleType == ScaleType.MATRIX;
        super.setScaleType(scaleType);

        if (needsMatrixUpdate) {
            updateMatrix();
        }
    }

    private void updateMatrix() {
        if (getDisplay() != null) {
            rotation = getDisplay().getRotation();
            lastRotation = rotation;
        }
        matrix.reset();
        if (getDrawable() != null) {
            // Stretches each axis on its own, e.g. a 200 by 100 drawable in a 400 by 400 view
            // gives scaleX 2 and scaleY 4.
            scaleX = (float) getMeasuredWidth() / getDrawableWidth();
            scaleY = (float) getMeasuredHeight() / getDrawableHeight();
            matrix.preScale(scaleX, scaleY);
            setImageMatrix(matrix);
        }
    }

    private int getDrawableWidth() {
        return getDrawable().getIntrinsicWidth();
    }

    private int getDrawableHeight() {
        return getDrawable().getIntrinsicHeight();
    }
}
