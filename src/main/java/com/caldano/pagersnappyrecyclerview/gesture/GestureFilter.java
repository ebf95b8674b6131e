package com.caldano.pagersnappyrecyclerview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener that claims a scroll or fling only when {@link #accept} says so.
 */
public abstract class GestureFilter extends GestureDetector.SimpleOnGestureListener {

    public abstract boolean accept(MotionEvent down, MotionEvent current);

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return Math.abs(distanceX) > Math.abs(distanceY) && accept(e1, e2);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return accept(e1, e2);
    }
}
