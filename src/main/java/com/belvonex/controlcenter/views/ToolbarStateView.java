/*
 * Draws an icon with an optional filled circle behind it in the stateColor attribute's color,
 * toggled by setState. The same circle path is the clip shape handed to ClippedView. It is built
 * lazily from the current size and padding and discarded on every layout, so both uses follow the
 * new bounds.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belvonex.controlcenter.R;

public class ToolbarStateView extends AppCompatImageView implements ClippedView.ClipProvider {

    private int stateColor;
    private Paint paint;

    private Path circlePath;

    private boolean showCircle = false;

    public ToolbarStateView(Context context) {
        super(context);
        loadAttributes(null);
    }

    public ToolbarStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public ToolbarStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs){
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarStateView);
        // A missing stateColor attribute falls back to 0, a fully transparent color.
        stateColor = ta.getColor(R.styleable.ToolbarStateView_stateColor, 0);
        ta.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(stateColor);
    }

    private void buildCirclePath(){
        circlePath = new Path();
        // Centred in the padded area with a radius of half its width; e.g. a width of 100 with
        // padding 10 on each side gives centre x 50 and radius 40. Integer division rounds odd
        // sizes down.
        circlePath.addCircle(getPaddingLeft()+getPaddedWidth()/2,getPaddingTop()+getPaddedHeight()/2, getPaddedWidth()/2, Path.Direction.CCW);
    }

    private int getPaddedWidth(){
        return getWidth()-getPaddingLeft()-getPaddingRight();
    }

    private int getPaddedHeight(){
        return getHeight()-getPaddingTop()-getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (circlePath == null){
            buildCirclePath();
        }

        // Drawn before super.onDraw so the icon appears on top of the circle.
        if (showCircle) {
            canvas.drawPath(circlePath, paint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        circlePath = null;
    }

    public void setState(boolean toActive){
        showCircle = toActive;
        invalidate();
    }

    public boolean isShowingCircle(){
        return showCircle;
    }

    @Override
    public Path getClipPath(ClippedView clippedView) {
        // May be called before the first draw, so it builds the path itself when it is missing.
        if (circlePath == null){
            buildCirclePath();
        }
        return circlePath;
    }
}
