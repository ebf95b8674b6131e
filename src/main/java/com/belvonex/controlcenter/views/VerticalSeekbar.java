/*
 * Turns the rounded seek bar into a vertical one. The base bar is measured and sized with width
 * and height swapped and drawn rotated a quarter turn, then an upright icon bitmap is painted over
 * it. Touches are handled here: a drag past the touch slop starts tracking and maps finger height
 * to progress, with the top as the maximum. A press held without such a drag triggers a long
 * click. Presses scale the view up slightly about its centre, and releases scale it back.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.belvonex.controlcenter.R;

public class VerticalSeekbar extends RoundedSeekBar {

    /**
     * The iconSeekBar attribute overrides the default icon. touchSlop is how far a finger must
     * move before a drag counts.
     */
    private int thumbResId = R.drawable.ic_info_primary, touchSlop;

    private float touchStartY;

    private Bitmap thumbBitmap;

    /**
     * True from the first move past the slop until up or cancel; it decides whether
     * onStopTrackingTouch is sent.
     */
    private boolean tracking;

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            performLongClick();
        }
    };

    public VerticalSeekbar(Context context) {
        this(context, null);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null){
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalSeekbar);
            thumbResId = ta.getResourceId(R.styleable.VerticalSeekbar_iconSeekBar, R.drawable.ic_info_primary);
            ta.recycle();
        }

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void loadThumb(){
        thumbBitmap = createBitmapFromDrawable(thumbResId);
    }

    private Bitmap createBitmapFromDrawable(int drawableRes) {
        // Render the drawable into a bitmap of its intrinsic size.
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(getContext(), drawableRes);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base bar measures itself as if horizontal, with the specs swapped, and the result is
        // swapped back for this view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-90);
        // Rotating by -90 and then shifting by the height maps the base bar's horizontal length
        // onto this view's height, with its start at the bottom.
        canvas.translate(-getHeight(), 0);
        if (thumbBitmap == null){
            loadThumb();
        }
        super.onDraw(canvas);
        canvas.restore();
        // Drawn after restore so the icon stays upright, centred horizontally at 80% of the
        // height.
        canvas.drawBitmap(thumbBitmap,getWidth()/2-thumbBitmap.getWidth()/2,getHeight()*(0.8f)-thumbBitmap.getHeight()/2,null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes swapped sizes so the base bar works with its rotated length and thickness.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                // Stops a scrolling parent from taking the gesture; returning true makes this view
                // receive the following moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchStartY = event.getY();
                getHandler().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (tracking) {
                    tracking = false;
                    internalListener.onStopTrackingTouch(this);
                }
                getHandler().removeCallbacks(longPressRunnable);
                animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!tracking && Math.abs(event.getY() - touchStartY) > touchSlop){
                    internalListener.onStartTrackingTouch(this);
                    getHandler().removeCallbacks(longPressRunnable);
                    tracking = true;
                    return true;
                } else if (tracking){
                    // Progress counts down as y grows: y of 0 gives getMax(), and lower points
                    // subtract INNER_MAX times the fraction of the height. The clamp keeps the
                    // result between 0 and getMax().
                    int newProgress = android.support.v4.math.MathUtils.clamp(getMax()-((int)(INNER_MAX * event.getY() / getHeight())), 0, getMax());
                    markUserChange();
                    if (newProgress >= 0) {
                        setProgress(newProgress);
                    } else {
                        setProgress(0);
                    }
                    // Re-runs the swapped size handling with the current size after each change.
                    onSizeChanged(getWidth(),getHeight(),0,0);
                    return true;
                } else {
                    return true;
                }
            }
            default:
                return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the pivot so the press scale animation grows evenly about the middle.
        setPivotX(getWidth()/2);
        setPivotY(getHeight()/2);
    }
}
