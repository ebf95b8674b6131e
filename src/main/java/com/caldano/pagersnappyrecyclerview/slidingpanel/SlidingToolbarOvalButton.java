/*
 * Image button that paints a light frame around an oval cut-out and fills the oval by state:
 * enabledColor when ENABLED, the dark resource color when DISABLED. setButtonState switches both
 * the fill and the icon between the android:src resource and the custom src_enabled resource. The
 * frame path is cached until onSizeChanged clears it.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nspace.launcher.os12.R;

public class SlidingToolbarOvalButton extends AppCompatImageView implements View.OnTouchListener {
    private Path clipPath;
    private RectF ovalRect;
    private int iconRes;
    private int enabledIconRes;
    Paint fillPaint;
    Paint statePaint;

    public ImageButtonState state = ImageButtonState.ENABLED;
    /**
     * Overwritten in readAttributes; when the background_enabled attribute is absent it becomes 0,
     * a fully transparent color.
     */
    int enabledColor = Color.BLUE;

    public SlidingToolbarOvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SlidingToolbarOvalButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);
        initPaints();
        setOnTouchListener(this);
    }

    /**
     * Gap is 10% of width on every side: width 100 and height 60 give oval 10,10–90,50. EVEN_ODD
     * fill turns the oval into a hole, so only the frame takes fillPaint.
     */
    private Path buildPath() {
        int gap = (int) (getWidth() * 0.1);
        RectF outerRect = new RectF(0, 0, getWidth(), getHeight());
        ovalRect = new RectF(gap, gap, getWidth() - gap, getHeight() - gap);
        Path path = new Path();
        path.addRect(outerRect, Path.Direction.CCW);
        path.close();
        path.addOval(ovalRect, Path.Direction.CCW);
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
        String namespace_auto = "http://schemas.android.com/apk/res-auto";
        iconRes = attrs.getAttributeResourceValue(namespace, "src", 0);
        // Both resource ids default to 0 when their attributes are absent.
        enabledIconRes = attrs.getAttributeResourceValue(namespace_auto, "src_enabled", 0);
        enabledColor = attrs.getAttributeIntValue(namespace_auto, "background_enabled", 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the path makes onDraw rebuild it, and ovalRect with it, for the new size.
        clipPath = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (clipPath == null) {
            clipPath = buildPath();
        }
        canvas.drawPath(clipPath, fillPaint);

        // No color is set for TOUCH or the other states, so the oval keeps whatever color
        // statePaint last had.
        if (state == ImageButtonState.ENABLED) {
            statePaint.setColor(enabledColor);
        }
        if (state == ImageButtonState.DISABLED) {
            statePaint.setColor(getResources().getColor(R.color.sliding_layout_dark));
        }
        canvas.drawOval(ovalRect, statePaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view's own touch handling, and so its click listener, still
        // run. ACTION_UP only redraws; the TOUCH state stays until setButtonState changes it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                state = ImageButtonState.TOUCH;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                invalidate();
                break;
        }
        return false;
    }

    /**
     * ENABLED shows the src_enabled icon; any other state shows the src icon.
     */
    public void setButtonState(ImageButtonState state) {
        this.state = state;
        if (state == ImageButtonState.ENABLED) {
            setImageResource(enabledIconRes);
        } else {
            setImageResource(iconRes);
        }
        invalidate();
    }
}
