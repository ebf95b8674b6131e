/*
 * A constraint layout that scrolls its children horizontally when they reach past its width, with
 * touch dragging, flinging, edge glow and fading edges. contentWidth, the right edge of the
 * furthest visible child or the view width if that is larger, is used at every step: it bounds
 * scrollTo, sets the fling and spring-back limits, and drives the fading edges and the scroll bar.
 * A gesture is picked up in onInterceptTouchEvent or onTouchEvent, which follow one active
 * pointer, wait until movement passes the touch slop and then move the content through
 * overScrollBy. On release an OverScroller either flings or springs back, and computeScroll
 * advances it on each frame until it finishes. Scroll changes are reported to an optional
 * ScrollListener.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

public class ScrollableConstraintLayout extends BaseConstraintLayout {
    private final Rect tempRect = new Rect();

    private OverScroller scroller;
    private EdgeEffect leftEdge;
    private EdgeEffect rightEdge;

    /**
     * contentWidth is the total scrollable width; the other values are read from ViewConfiguration
     * in initScroller, scaled for screen density.
     */
    private int contentWidth, touchSlop, minFlingVelocity, maxFlingVelocity, overscrollDistance, overflingDistance;

    /**
     * -1 means no pointer is tracked; otherwise this is the id of the pointer whose X position
     * drives scrolling.
     */
    private int activePointerId = -1;

    private VelocityTracker velocityTracker;

    /**
     * beingDragged becomes true once a horizontal drag, or a touch that catches a running fling,
     * is recognised; lastMotionX is the active pointer's X at the last processed event.
     */
    private boolean beingDragged = false;
    private int lastMotionX;

    private ScrollableConstraintLayout.ScrollListener scrollListener;

    public interface ScrollListener {
        /**
         * Called when the content is scrolled.
         *
         * @param contentView the scrolled view
         * @param l the new horizontal scroll position
         * @param oldl the previous horizontal scroll position
         */
        void onContentScrolled(ScrollableConstraintLayout contentView, int l, int oldl);
    }

    public ScrollableConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller();
    }

    public ScrollableConstraintLayout(Context context) {
        this(context, null);
    }

    public ScrollableConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns this so the call can be chained; only one listener is kept.
     */
    public ScrollableConstraintLayout setScrollListener(ScrollListener listener) {
        scrollListener = listener;
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sets a starting width only before the first layout, so the range and fading-edge math
        // have a value; updateScrollRange overwrites it on every layout.
        if (contentWidth == 0) {
            contentWidth = getMeasuredWidth();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout pass recomputes the range, since children can change size or visibility.
        updateScrollRange();
    }

    /**
     * Recomputes the scrollable content width from the visible children and
     * keeps the scroll position within it.
     */
    public void updateScrollRange() {
        // Starting from the view width keeps contentWidth from ever being smaller than the
        // viewport, and GONE children do not count. Example: a width of 1000 with visible children
        // ending at 800 and 1400 gives 1400.
        contentWidth = getWidth();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                contentWidth = Math.max(contentWidth, child.getRight());
            }
        }
        // With no overflow the position returns to the start; otherwise it is pulled back only
        // when the viewport would reach past the content. Continuing the example, scrollX 600 puts
        // the viewport's end at 1600, which is past 1400, so the view scrolls to 400.
        if (contentWidth == getWidth()) {
            scrollTo(0, 0);
        } else {
            final int scrollX = getScrollX() + getWidth();
            if (scrollX > contentWidth) {
                scrollTo(contentWidth - getWidth(), 0);
            }
        }
    }

    private void initScroller() {
        scroller = new OverScroller(getContext());
        // Children are offered focus before this view. setWillNotDraw(false) is needed because
        // draw paints the edge effects on top of the content.
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        overscrollDistance = configuration.getScaledOverscrollDistance();
        overflingDistance = configuration.getScaledOverflingDistance();
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        if (getChildCount() == 0) return 0.0f;

        // Strength ramps up linearly over the fading edge length: with a length of 100 and scrollX
        // 40 it is 0.4, and at the start it is 0, so no fade shows there.
        final int length = getHorizontalFadingEdgeLength();
        if (getScrollX() < length) {
            return getScrollX() / (float) length;
        }
        return 1.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        if (getChildCount() == 0) return 0.0f;

        final int length = getHorizontalFadingEdgeLength();
        int rightEdge = getWidth();
        // span is the content still hidden to the right; for contentWidth 1400, scrollX 300 and
        // width 1000 it is 100.
        final int span = contentWidth - getScrollX() - rightEdge;
        if (span < length) return span / (float) length;
        return 1.0f;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // When a child asks to keep the touch, this layout stops tracking velocity for the
        // gesture.
        if (disallowIntercept) {
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Used on ACTION_DOWN so a new gesture starts with an empty velocity history, whereas
     * ensureVelocityTracker keeps the existing samples.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */
        final int action = ev.getAction();

        // Once dragging, every further move is taken without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && (beingDragged)) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;

                if (activePointerId == -1) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    Log.e("GCL", "Invalid pointerId=" + activePointerId
                            + " in onInterceptTouchEvent");
                    break;
                }

                // Only X is compared, so vertical movement never starts a drag here.
                final int x = (int) ev.getX(pointerIndex);
                final int xDiff = Math.abs(x - lastMotionX);
                if (xDiff > touchSlop) {
                    beingDragged = true;
                    // lastMotionX is reset at the point where the slop is crossed, so onTouchEvent
                    // measures scroll distance from there. Parents are told not to intercept so
                    // they cannot take over the drag.
                    lastMotionX = x;
                    ensureVelocityTracker();
                    velocityTracker.addMovement(ev);

                    final ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                final int x = (int) ev.getX();
                lastMotionX = x;
                activePointerId = ev.getPointerId(0);
                resetVelocityTracker();
                velocityTracker.addMovement(ev);
                // A touch while the scroller is still moving is intercepted at once, so the user
                // can catch a fling.
                beingDragged = !scroller.isFinished();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                beingDragged = false;
                activePointerId = -1;
                // springBack returns true when the position lies outside 0..contentWidth and an
                // animation has started, which needs a redraw.
                if (scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth, 0, 0)) {
                    postInvalidateOnAnimation();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest finger becomes the active pointer.
                final int index = ev.getActionIndex();
                lastMotionX = (int) ev.getX(index);
                activePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                // handlePointerUp may switch the active pointer, so lastMotionX is read again from
                // whichever pointer is now active.
                lastMotionX = (int) ev.getX(ev.findPointerIndex(activePointerId));
                break;
        }

        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is recorded, including those the intercept step never saw, so the fling
        // velocity covers the whole gesture.
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The assignment sets beingDragged to whether a fling is still running; if so,
                // parents are blocked from intercepting and the fling is then stopped where it is.
                if (beingDragged = !scroller.isFinished()) {
                    final ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }

                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                lastMotionX = (int) ev.getX();
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    Log.e("GCL", "Invalid pointerId=" + activePointerId
                            + " in onTouchEvent");
                    break;
                }

                final int x = (int) ev.getX(activePointerIndex);
                // A positive deltaX means the finger moved left, which increases scrollX.
                int deltaX = lastMotionX - x;
                if (!beingDragged && Math.abs(deltaX) > touchSlop) {
                    final ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    beingDragged = true;
                    // The slop is subtracted so the content does not jump by the slop distance
                    // when dragging starts; with a slop of 16 and a deltaX of 30, the first move
                    // scrolls 14 px.
                    if (deltaX > 0) {
                        deltaX -= touchSlop;
                    } else {
                        deltaX += touchSlop;
                    }
                }
                if (beingDragged) {
                    lastMotionX = x;
                    final int oldX = getScrollX();
                    final int oldY = getScrollY();
                    // range is the largest in-content scroll position; overScrollBy may go past
                    // either end by up to overscrollDistance.
                    final int range = contentWidth - getWidth();

                    final int overscrollMode = getOverScrollMode();
                    final boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS
                            || (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0);

                    // When overScrollBy reports that the move was clamped at a limit, the velocity
                    // history is dropped, so releasing there does not fling.
                    if (overScrollBy(deltaX, 0, getScrollX(), 0, range, 0,
                            overscrollDistance, 0, true)) {
                        velocityTracker.clear();
                    }

                    if (canOverscroll) {
                        // The unclamped target decides which edge glows, and the glow on the
                        // opposite edge is released so that only one shows.
                        final int pulledToX = oldX + deltaX;
                        if (pulledToX < 0) {
                            // The drag distance is passed as a fraction of the width; the
                            // displacement is flipped for the left edge because that effect is
                            // drawn on a canvas rotated the other way.
                            pullEdge(leftEdge, deltaX / (float) getWidth(),
                                    1.f - ev.getY(activePointerIndex) / getHeight());
                            if (!rightEdge.isFinished()) {
                                rightEdge.onRelease();
                            }
                        } else if (pulledToX > range) {
                            pullEdge(rightEdge, deltaX / (float) getWidth(),
                                    ev.getY(activePointerIndex) / getHeight());
                            if (!leftEdge.isFinished()) {
                                leftEdge.onRelease();
                            }
                        }
                        // Checking leftEdge alone is enough because setOverScrollMode creates and
                        // clears both effects together.
                        if (leftEdge != null && (!leftEdge.isFinished() || !rightEdge.isFinished())) {
                            postInvalidateOnAnimation();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is measured in pixels per second and capped at maxFlingVelocity. It
                    // is negated because a finger moving left has negative velocity but must raise
                    // scrollX; for example, -2000 flings at 2000.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocity = (int) velocityTracker.getXVelocity(activePointerId);
                    if ((Math.abs(initialVelocity) > minFlingVelocity)) {
                        fling(-initialVelocity);
                    } else if (scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth, 0, 0)) {
                        postInvalidateOnAnimation();
                    }
                    activePointerId = -1;
                    beingDragged = false;
                    recycleVelocityTracker();
                    if (leftEdge != null) {
                        leftEdge.onRelease();
                        rightEdge.onRelease();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    // A cancelled drag never flings; it only springs back into range and resets
                    // the gesture state the same way ACTION_UP does.
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth, 0, 0)) {
                        postInvalidateOnAnimation();
                    }
                    activePointerId = -1;
                    beingDragged = false;
                    recycleVelocityTracker();
                    if (leftEdge != null) {
                        leftEdge.onRelease();
                        rightEdge.onRelease();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture, whatever action
        // started it.
        return true;
    }

    private void pullEdge(EdgeEffect edge, float deltaDistance, float displacement) {
        // The two-argument onPull, which also takes the touch position along the edge, exists only
        // from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edge.onPull(deltaDistance, displacement);
        } else {
            edge.onPull(deltaDistance);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Scroll bars size their thumb against the full content width.
        return contentWidth;
    }

    private void handlePointerUp(MotionEvent ev) {
        // The index of the lifted pointer is taken from the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = (int) ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    public void fling(int initialVelocity) {
        // The fling stops at the content width minus the padded viewport, and never below 0; for
        // contentWidth 1400, width 1000 and 20 px of padding on each side, the limit is 440.
        final int viewportWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        final int childSize = contentWidth;
        scroller.fling(getScrollX(), getScrollY(), initialVelocity, 0, 0, Math.max(0, childSize - viewportWidth), 0, 0, 0, 0);
        // Keep on drawing until the animation has finished.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // While the scroller runs, positions go through the clamping scrollTo, and a spring back
        // starts when a limit is hit. During a drag the scroller is idle, so super.scrollTo takes
        // the value straight from overScrollBy, which can lie up to overscrollDistance past either
        // end.
        if (!scroller.isFinished()) {
            scrollTo(scrollX, scrollY);
            if (clampedX) {
                scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth - getWidth(), 0, 0);
            }
        } else {
            super.scrollTo(scrollX, scrollY);
        }
        awakenScrollBars();
    }

    @Override
    public void scrollTo(int x, int y) {
        // x stays within 0..contentWidth minus width and y within 0..height; for contentWidth 1400
        // and width 1000, a request for 600 becomes 400. super.scrollTo is skipped when nothing
        // changes.
        int scrollX = android.support.v4.math.MathUtils.clamp(x, 0, Math.max(0, contentWidth - getWidth()));
        int scrollY = android.support.v4.math.MathUtils.clamp(y, 0, getHeight());
        if (scrollX != getScrollX() || scrollY != getScrollY()) {
            super.scrollTo(scrollX, scrollY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only horizontal positions are passed on; the vertical ones are dropped.
        if (scrollListener != null) {
            scrollListener.onContentScrolled(this, l, oldl);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Both effects are created or cleared together, which is why other methods null-check only
        // leftEdge.
        if (mode != OVER_SCROLL_NEVER) {
            if (leftEdge == null) {
                Context context = getContext();
                leftEdge = new EdgeEffect(context);
                rightEdge = new EdgeEffect(context);
            }
        } else {
            leftEdge = null;
            rightEdge = null;
        }
        super.setOverScrollMode(mode);
    }

    @Override
    public void draw(Canvas canvas) {
        // Edge effects are drawn after the content so they appear on top of it.
        super.draw(canvas);

        if (leftEdge != null) {
            final int scrollX = getScrollX();
            if (!leftEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getHeight() - getPaddingTop() - getPaddingBottom();

                // The canvas is rotated so the effect, which draws along a horizontal edge, lies
                // along the left side. draw returns true while the effect is still animating, so
                // another frame is requested.
                canvas.rotate(270);
                canvas.translate(-width + getPaddingTop(), Math.min(0, scrollX));
                leftEdge.setSize(width, getWidth());
                if (leftEdge.draw(canvas)) {
                    postInvalidateOnAnimation();
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!rightEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                // The canvas is rotated the other way and shifted by contentWidth so the effect
                // lies along the right end of the content.
                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -contentWidth);
                rightEdge.setSize(height, width);
                if (rightEdge.draw(canvas)) {
                    postInvalidateOnAnimation();
                }
                canvas.restoreToCount(restoreCount);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Runs on each frame while the scroller is animating; once it has finished, nothing
        // happens here.
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                final int range = contentWidth;
                final int overscrollMode = getOverScrollMode();
                final boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS || (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0);

                // The move is applied through overScrollBy with the fling overshoot limit, which
                // in turn calls onOverScrolled.
                overScrollBy(x - oldX, y - oldY, oldX, oldY, range, 0, overflingDistance, 0, false);
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);

                if (canOverscroll) {
                    // When the fling first crosses an end, the matching edge effect absorbs the
                    // current velocity; the checks on oldX limit this to once per crossing.
                    if ((x < 0) && (oldX >= 0)) {
                        leftEdge.onAbsorb((int) scroller.getCurrVelocity());
                    } else if ((x > range) && (oldX <= range)) {
                        rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                    }
                }
            }

            // awakenScrollBars returns true when it has already scheduled a redraw; otherwise one
            // is posted so the animation keeps running.
            if (!awakenScrollBars()) {
                // Keep on drawing until the animation has finished.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }
}
