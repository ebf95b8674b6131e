/*
 * LinearLayout that fills two side strips with a solid color from the sliding_layout_light
 * resource, after its normal drawing: one strip left of its first child and one right of its last
 * child.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;
import com.nspace.launcher.os12.R;

/**
 * Layout that paints the background beside its first and last children.
 */
public class BackgroundLayout extends LinearLayout {
    Paint paint;
    private int cornerRadius;
    private final int margin = 0;
    private boolean dirty = false;

    public BackgroundLayout(Context context) {
        super(context);
        init();
    }

    public BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSides(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void init() {
        // ViewGroups skip onDraw by default, so this flag must be cleared for drawSides to run.
        setWillNotDraw(false);
        cornerRadius = DisplayUtils.dpToPx(0);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.sliding_layout_light));
    }


    /**
     * Both strips span the full measured height. For example, width 1000, first child left 40 and
     * last child right 960 give rects 0–40 and 960–1000. Children flush with the edges give
     * zero-width rects.
     */
    private void drawSides(Canvas canvas) {
        canvas.drawRect(0, 0, getChildAt(0).getLeft(), getMeasuredHeight(), paint);
        canvas.drawRect(getChildAt(getChildCount() - 1)
                .getRight(), 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

}
