package com.caldano.pagersnappyrecyclerview.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caldano.pagersnappyrecyclerview.ui.view.press.PressFeedback;
import com.caldano.pagersnappyrecyclerview.ui.view.press.PressFeedbackCallbacks;

public class BitmapImageView extends AppCompatImageView implements ValueAnimator.AnimatorUpdateListener, PressFeedbackCallbacks {

    private Bitmap currentBitmap;

    private final PressFeedback pressAnimator = new PressFeedback(this);
    private View[] animatedViews;

    public BitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BitmapImageView(Context context) {
        this(context, null);
    }

    public BitmapImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        currentBitmap = bitmap;
        if (bitmap != null && bitmap.isRecycled()) {
            Log.e("BMPImageView", "setImageBitmap: was bound a recycled bitmap!");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentBitmap != null && currentBitmap.isRecycled()) {
            Log.e("BMPImageView", "onDraw: skipped drawing! bitmap is recycled!");
            return;
        }
        super.onDraw(canvas);
    }

    public Bitmap getBitmap() {
        return currentBitmap;
    }

    public void copyBitmapFrom(BitmapImageView otherBIV) {
        setImageBitmap(otherBIV.currentBitmap);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        this.pressAnimator.refresh();
    }

    public void setDoIconPressAnimation(boolean animate) {
        pressAnimator.setEnabled(animate);
    }

    public void setOnIconPressAnimationListener(PressFeedbackCallbacks.PressListener listener) {
        pressAnimator.setListener(listener);
    }

    public BitmapImageView setAnimatedViews(View... views) {
        animatedViews = views;
        return this;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setColorFilter(pressAnimator.getColor());
        setScaleX(pressAnimator.getScale());
        setScaleY(pressAnimator.getScale());
        if (animatedViews != null && animatedViews.length > 0) {
            for (View view : animatedViews) {
                view.setScaleX(pressAnimator.getScale());
                view.setScaleY(pressAnimator.getScale());
                if (view instanceof ImageView) {
                    ((ImageView)view).setColorFilter(pressAnimator.getColor());
                }
            }
        }
    }

}
