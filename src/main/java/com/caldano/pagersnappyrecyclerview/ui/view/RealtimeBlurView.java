package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Backdrop behind an open folder: dims what lies under it while the blur is enabled.
 */
public class RealtimeBlurView extends View {

    private static final int DIM_COLOR = Color.argb(110, 20, 20, 20);
    private boolean blurEnabled;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurEnabled)
            canvas.drawColor(DIM_COLOR);
    }
}
