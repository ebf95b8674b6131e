/*
 * Decides when a touch gesture has turned into a drag along one axis, for use from an intercept
 * handler. shouldIntercept is given every event and returns true once the tracked pointer has
 * moved past a scaled touch slop. Between calls it keeps the tracked pointer id, the last
 * coordinate and the dragging flag. It hands tracking to another pointer when the tracked one
 * lifts, and clears its state on up, cancel or reset. Subclasses choose the axis;
 * VerticalDragHelper reads Y.
 */
package com.belvonex.controlcenter.views;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class TouchDragHelper {

    private float lastPosition;

    private final View view;
    private final int touchSlop;
    private boolean dragging;

    private int pointerId;

    public TouchDragHelper(final View view, float slopMultiplier) {
        this.view = view;
        // The product is truncated to whole pixels: a scaled slop of 16 gives 24 with multiplier
        // 1.5 and 14 with 0.9.
        this.touchSlop = (int)(ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * slopMultiplier);
    }

    public boolean shouldIntercept(MotionEvent e) {
        // The raw action equals ACTION_MOVE only when it carries no pointer-index bits, so a drag
        // already in progress returns here before any pointer lookup.
        if (e.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            return true;
        }

        final int action = e.getAction() & MotionEvent.ACTION_MASK;

        float position;
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index;
                if (action == MotionEvent.ACTION_DOWN) {
                    index = 0;
                } else {
                    index = e.getActionIndex();
                }
                lastPosition = getDownCoordinate(e);
                // A pointer that goes down later takes over tracking from the earlier one.
                pointerId = e.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (pointerId == -1) break;

                final int pointerIndex = e.findPointerIndex(pointerId);
                if(pointerIndex == -1) {
                    Log.e("TouchInterceptor", "Invalid pointerId=" + pointerId + " in onInterceptTouchEvent");
                } else {
                    position = getCoordinate(e, pointerIndex);
                    // lastPosition moves only once the slop is passed, so slow movement adds up
                    // against the down position until it crosses the slop.
                    final float delta = position - lastPosition;

                    if (Math.abs(delta) > touchSlop) {
                        dragging = true;
                        lastPosition = position;
                        if(view.getParent() != null) {
                            // Stops the view's ancestors from intercepting the rest of this
                            // gesture.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(e);
                // Rebases lastPosition onto the pointer tracked after the lift, so the switch does
                // not count as a jump.
                position = getCoordinate(e, e.findPointerIndex(pointerId));
                lastPosition = position;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                pointerId = -1;
                break;
        }

        return dragging;
    }

    private void handlePointerUp(final MotionEvent e) {
        final int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int activePointerId = e.getPointerId(pointerIndex);
        if (activePointerId == pointerId) {
            // Tracking moves to pointer index 1 if index 0 lifted, otherwise to index 0.
            final int newPointerIndex = (pointerIndex == 0 ? 1 : 0);
            lastPosition = getCoordinate(e, pointerIndex);
            pointerId = e.getPointerId(newPointerIndex);
        }
    }

    /**
     * Leaves the same state as ACTION_UP; lastPosition is kept and gets replaced at the next down.
     */
    public void reset() {
        dragging = false;
        pointerId = -1;
    }

    public boolean isDragging() {
        return dragging;
    }

    abstract float getDownCoordinate(MotionEvent event);

    abstract float getCoordinate(MotionEvent event, int pointerIndex);

    public static class VerticalDragHelper extends TouchDragHelper {

        public VerticalDragHelper(View view, float slopMultiplier) {
            super(view, slopMultiplier);
        }

        @Override
        float getDownCoordinate(MotionEvent event) {
            return event.getY();
        }

        @Override
        float getCoordinate(MotionEvent event, int pointerIndex) {
            return event.getY(pointerIndex);
        }
    }

}
