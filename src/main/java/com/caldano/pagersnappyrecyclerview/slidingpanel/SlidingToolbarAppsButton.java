/*
 * Image button that paints a light frame around a rounded inner panel, then draws its image on
 * top. The panel's color follows the public state field. Touch events set it to ENABLED while
 * pressed and to DISABLED on release or cancel, and release also fires the click. The frame path
 * is built on the first draw and rebuilt whenever the view's size differs from the size it was
 * built for.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nspace.launcher.os12.R;

public class SlidingToolbarAppsButton extends AppCompatImageView implements View.OnTouchListener {
    private Path clipPath;
    private RectF outerRect;
    private RectF innerRect;
    private int iconRes;
    private Bitmap icon;
    Paint fillPaint;
    Paint statePaint;
    int cornerRadius;

    public ImageButtonState state = ImageButtonState.DISABLED;

    /**
     * Only attribute-taking constructors exist because init reads the icon straight from the
     * AttributeSet.
     */
    public SlidingToolbarAppsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SlidingToolbarAppsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);
        initPaints();
        setOnTouchListener(this);
    }

    /**
     * Gap and corner radius both scale with width only: width 100 and height 80 give gap 5, radius
     * 20 and inner rect 5,5–95,75. With EVEN_ODD fill the inner rounded rect becomes a hole, so
     * fillPaint covers just the frame and the corners outside the rounding.
     */
    private Path buildPath() {
        int gap = (int) (getWidth() * 0.05);
        cornerRadius = (int) (getWidth() * 0.2);
        outerRect = new RectF(0, 0, getWidth(), getHeight());
        innerRect = new RectF(gap, gap, getWidth() - gap, getHeight() - gap);
        Path path = new Path();
        path.addRect(outerRect, Path.Direction.CCW);
        path.close();
        path.addRoundRect(innerRect, cornerRadius, cornerRadius, Path.Direction.CCW);
        path.setFillType(Path.FillType.EVEN_ODD);

        return path;
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.sliding_layout_light));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        statePaint = new Paint();
        statePaint.setColor(Color.WHITE);
        statePaint.setAlpha(215);
        statePaint.setAntiAlias(true);
    }

    private void readAttributes(AttributeSet attrs) {
        String namespace = "http://schemas.android.com/apk/res/android";
        // Resource id of android:src, or 0 when the attribute is absent.
        iconRes = attrs.getAttributeResourceValue(namespace, "src", 0);
        icon = BitmapFactory.decodeResource(getContext().getResources(), iconRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // outerRect is only read after clipPath is known to be non-null, since both are first set
        // by buildPath.
        if (clipPath == null || outerRect.width() != getWidth() || outerRect.height() != getHeight()) {
            clipPath = buildPath();
        }
        canvas.drawPath(clipPath, fillPaint);

        if (state == ImageButtonState.ENABLED) {
            statePaint.setColor(Color.rgb(250, 250, 250));
            statePaint.setAlpha(215);
        }
        if (state == ImageButtonState.TOUCH) {
            statePaint.setColor(Color.rgb(194, 194, 194));
            statePaint.setAlpha(170);
        }
        if (state == ImageButtonState.DISABLED) {
            // setColor replaces alpha too, so here the resource color's own alpha applies instead
            // of the 215 or 170 set for the other states.
            statePaint.setColor(getResources().getColor(R.color.sliding_layout_dark));
        }

        canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, statePaint);
        // Drawing the image last keeps it above the panel.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the whole gesture, which bypasses the view's own click handling,
        // so performClick has to be called on ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("SlidingApps", "down");
                state = ImageButtonState.ENABLED;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                Log.e("SlidingApps", "up");
                state = ImageButtonState.DISABLED;
                performClick();
                invalidate();

                break;

            case MotionEvent.ACTION_CANCEL:
                state = ImageButtonState.DISABLED;
                invalidate();
                break;
        }
        return true;
    }

}
