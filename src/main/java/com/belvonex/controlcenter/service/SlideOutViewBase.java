/*
 * Implements an overlay panel that the user drags up or down by its handle, then settles onto a
 * snapped position. The first animateShow runs a one-time setup: the host applies a default
 * layout, the subclass builds the content and views, and the window is placed at the top or bottom
 * edge. Touch moves change the window's y, which setThumbPosition turns into a 0..1 opening
 * progress for the content. On release, the fling velocity projects a landing point that settle
 * snaps and a ValueAnimator reaches, reattaching the overlay on each frame. The window gravity is
 * always TOP, so y is measured from the screen top whichever edge the panel slides from.
 */
package com.belvonex.controlcenter.service;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.controlcenter.util.AppPreferences;
import com.belvonex.controlcenter.util.SnapPoints;
import com.belvonex.controlcenter.overlay.Overlay;
import com.belvonex.controlcenter.overlay.OverlayManager;

import static com.belvonex.controlcenter.util.LayoutUtils.hasFlag;

abstract class SlideOutViewBase<OM extends OverlayManager, CONTENT extends SlideOutContentAbs<OM>> extends
        ConstraintLayout implements View.OnTouchListener, Overlay {

    protected final OM host;
    protected final int thumbSize;
    /**
     * Non-null only while a drag is in progress; startDrag and finishDrag use it to reject a
     * repeated start or an unmatched finish.
     */
    private View dragView;
    /**
     * Window y when the drag began.
     */
    private int startY;
    /**
     * Finger's screen y at drag start; moves are measured against it, so the window moving under
     * the finger does not feed back into the offset.
     */
    private float startRawY;
    private VelocityTracker velocityTracker;
    private CONTENT content;
    /**
     * Screen height taken in animateShow and onConfigurationChanged; every drag range and slide
     * target is derived from it.
     */
    private int displayHeight;
    private Animator animator;
    /**
     * Replaced by getViewsGravity() on each updateLayoutParams, and stays BOTTOM until then.
     */
    private int gravity = Gravity.BOTTOM;
    private boolean attached = false;
    /**
     * Posted to the content while the panel opens, so the handle hides on the content's next
     * message-loop pass.
     */
    private Runnable hideThumbTask = new Runnable() {
        @Override
        public void run() {
            getDragThumb().setVisibility(INVISIBLE);
        }
    };

    SlideOutViewBase(final OM host, int thumbHeightRes, int defStyleAttr) {
        super(host.getContext(), null, defStyleAttr);
        this.host = host;
        this.thumbSize = getContext().getResources().getDimensionPixelSize(thumbHeightRes);
    }

    SlideOutViewBase(final OM host, int thumbHeightRes) {
        this(host, thumbHeightRes, 0);
    }

    abstract void initViews();

    public void onSlideFinished() {
    }

    abstract CONTENT createContent();

    @Override
    public void animateShow(boolean animate) {
        // Refreshed on every show, so the position limits match the current screen even though
        // setup runs only once.
        this.displayHeight = host.getScreenRect().height();
        // The setup order matters: the host must supply layout params before updateLayoutParams
        // casts them, and the content must exist before initViews, where subclasses read it.
        if (!attached) {
            host.applyDefaultLayout(this);
            content = createContent();
            initViews();
            updateLayoutParams(false);
            attached = true;
        }
    }

    private int getHorizontalGravity() {
        // Only an exact CENTER is mapped directly, and combined gravities go through the masks.
        if (gravity == Gravity.CENTER) {
            return Gravity.CENTER_HORIZONTAL;
        } else {
            // Worked through: for END|TOP the masks keep END; for CENTER|BOTTOM each mask leaves
            // only the CENTER_HORIZONTAL bit, so CENTER_HORIZONTAL results.
            return gravity & Gravity.CENTER_HORIZONTAL
                    | gravity & Gravity.START
                    | gravity & Gravity.END
                    | gravity & Gravity.LEFT
                    | gravity & Gravity.RIGHT;
        }
    }

    /**
     * The window gravity is always TOP plus the horizontal part, so y alone sets the vertical
     * position for both edges.
     */
    private void updateLayoutParams(boolean reAttach) {
        gravity = getViewsGravity();
        int horizontalGravity = getHorizontalGravity();
        ((WindowManager.LayoutParams) getLayoutParams()).gravity = Gravity.TOP | horizontalGravity;
        getLayoutParams().height = thumbSize;
        if (hasFlag(gravity, Gravity.BOTTOM)) {
            // A bottom panel starts collapsed, with its handle one thumb height above the bottom
            // of the screen rect.
            Rect r = host.getScreenRect();
            ((WindowManager.LayoutParams) getLayoutParams()).y = r.bottom - thumbSize;
        } else if (hasFlag(gravity, Gravity.TOP)) {
            ((WindowManager.LayoutParams) getLayoutParams()).y = 0;
        } else {
            // Only the top and bottom edges are handled, and any other gravity stops here.
            throw new IllegalArgumentException("Gravity top or bottom required (sliding to sides NYI");
        }
        // Skipped during first setup, because the view is not yet in a window.
        if (reAttach && isAttachedToWindow()) {
            host.reattachOverlay(this);
        }
    }

    public final void collapse() {
        // Any settle animation is stopped, the panel jumps closed without animation, and only then
        // are the gravity and window re-read, so a changed edge applies to the collapsed position.
        cancelAnimation();
        animateSlide(true, false);
        updateLayoutParams(true);
        onSlideFinished();
        if (content != null) {
            content.updateRotation();
        }
    }


    @Override
    public void release() {
        cancelAnimation();
        if (content != null) {
            content.releaseContent();
        }
    }

    final boolean isDragDetached() {
        if (dragView == null) {
            return false;
        }
        // A drag counts as detached when the view that started it is no longer a direct child of
        // this layout.
        return !isChildOf(dragView);
    }

    boolean isChildOf(View view) {
        return view.getParent() == this;
    }

    public int getDisplayWidth() {
        Rect r = host.getScreenRect();
        return r.width();
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    protected CONTENT getSlideOutContent() {
        return content;
    }

    protected void cancelAnimation() {
        // Only a running animator is cancelled and cleared; a finished one stays referenced until
        // it is replaced.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    public void vibrate() {
        com.debug.log.DebugLog.log("VIBRATOR: " + AppPreferences.isVibrationOn(getContext()));
        // No vibration when the preference is off or the device has no vibrator service.
        if (!AppPreferences.isVibrationOn(getContext()))
            return;
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(50);
    }

    /**
     * DOWN, MOVE, UP and CANCEL are consumed, and other actions return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(v, event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no earlier down on this listener still starts a drag.
                if (dragView == null) {// Start drag if needed
                    startDrag(v, event);
                }
                // For example, with displayHeight 2000, thumbSize 100 and startY 1900, a finger
                // moved up 500 gives 1400, always kept within 0..1900.
                int maxY = displayHeight - thumbSize;
                int deltaTotal = (int) (event.getRawY() - startRawY);
                setThumbPosition(android.support.v4.math.MathUtils.clamp(startY + deltaTotal, 0, maxY));
                // The layout params were changed in place, so the overlay is reattached to apply
                // them.
                host.reattachOverlay(this);
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishDrag();
                return true;
        }
        return false;
    }

    private synchronized void startDrag(View v, MotionEvent event) {
        // Synchronized with finishDrag, and a second start while dragging is logged and ignored.
        if (dragView != null) {
            Log.e("SlideOutViewAbs", "startDragEvent: drag event is already active! Triggered by " + dragView);
            return;
        }
        vibrate();

        velocityTracker = VelocityTracker.obtain();
        // Capped at the lowest handle position, so the drag begins inside the range that onTouch
        // clamps to.
        startY = Math.min(getParamsY(), displayHeight - thumbSize);
        startRawY = event.getRawY();
        dragView = v;
        cancelAnimation();
        // Stops parents from intercepting the rest of the gesture.
        if (v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void setThumbPosition(Integer pos) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (pos == null) {
            return;
        }
        params.y = pos;
        float progress;
        if (hasFlag(gravity, Gravity.BOTTOM)) {
            // Bottom edge: y 1400 with displayHeight 2000 and thumbSize 100 gives progress 1 -
            // 1400/1900, about 0.26; y 0 means fully open.
            progress = 1 - (float) pos / (displayHeight - thumbSize);
            content.onSlideOffset(pos, progress);
        } else {
            progress = (float) pos / (displayHeight - thumbSize);
            // Top edge: y 950 gives progress 0.5 and realTopY 950 + 50 - 2000 = -1000, the
            // content's top offset above the screen.
            int realTopY = pos + (int) (thumbSize * progress) - displayHeight;
            content.onSlideOffset(realTopY, progress);
        }
        // Any opening hides the handle, but only if the content is in a window to run the posted
        // task; fully closed shows it again.
        if (progress > 0) {// Opening
            if (content.isAttachedToWindow()) {
                content.post(hideThumbTask);
            }
        } else {
            getDragThumb().setVisibility(VISIBLE);
        }
    }

    protected abstract View getDragThumb();

    private int getParamsY() {
        return ((WindowManager.LayoutParams) getLayoutParams()).y;
    }

    private SettleAnimation settle(int offsetY, float vel, boolean animate) {
        Rect r = host.getScreenRect();
        ValueAnimator animator;
        // Flings slower than 575 count as plain releases; faster ones add their velocity to the
        // offset as a projected landing point, which is snapped within 0..r.bottom - thumbSize.
        if (Math.abs(vel) < 575) {
            vel = 0;
        }
        final int newY = SnapPoints.snapToPoint((int) (offsetY + vel), 0, r.bottom - thumbSize);
        if (animate) {
            // Runs from the current window y, not from offsetY.
            animator = ValueAnimator.ofInt(getParamsY(), newY);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setThumbPosition((Integer) animation.getAnimatedValue());
                    // If the view has left its parent mid-animation, the animation stops instead
                    // of reattaching the overlay.
                    if (getParent() != null) {
                        host.reattachOverlay(SlideOutViewBase.this);
                    } else {
                        cancelAnimation();
                    }
                }
            });

            animator.setInterpolator(new LinearOutSlowInInterpolator());
        } else {
            // Without animation, the position is applied at once and the caller reattaches.
            setThumbPosition(newY);
            animator = null;
        }
        return new SettleAnimation(newY, animator);
    }

    private synchronized void finishDrag() {
        if (dragView == null) {
            Log.e("SlideOutViewAbs", "finishDragAndFling: No view - illegal state");
            return; // No view
        }
        dragView = null;
        // With units of 1150 the velocity is in pixels per 1150 ms, and settle adds it straight to
        // y.
        velocityTracker.computeCurrentVelocity(1150);
        final SettleAnimation animation = settle(getParamsY(), velocityTracker.getYVelocity(), true);
        if (animation.animator != null) {
            animator = animation.animator;
            animator.start();
        } else {
            host.reattachOverlay(this);
            cancelAnimation();
        }
        // A recycle failure is ignored, and the tracker is cleared anyway, so the next drag
        // obtains a fresh one.
        try {
            velocityTracker.recycle();
        } catch (IllegalStateException e) {
            // Ignored
        }
        velocityTracker = null;
    }

    public void animateSlide(final boolean closing, boolean animate) {
        final int targetY;
        // A bottom-edge panel is closed at displayHeight and open at 0, and a top-edge panel is
        // the reverse; settle snaps these into its range.
        if (hasFlag(gravity, Gravity.BOTTOM)) {
            targetY = closing ? displayHeight : 0;
        } else {
            targetY = closing ? 0 : displayHeight;
        }

        final SettleAnimation animation = settle(targetY, 0, animate);
        if (animation.animator != null) {
            animator = animation.animator;
            animator.start();
        } else {
            host.reattachOverlay(this);
            cancelAnimation();
        }
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }


    // CONFIG
    abstract int getViewsGravity();

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        cancelAnimation();
        boolean open;
        // The open state is judged from the old height, before displayHeight is refreshed; for
        // example, a bottom-edge panel at y 0 is open.
        if (hasFlag(gravity, Gravity.TOP)) {
            open = getParamsY() >= displayHeight - thumbSize;
        } else {
            open = getParamsY() <= 0;
        }
        this.displayHeight = host.getScreenRect().height();

        content.onConfigChanged(newConfig);
        // Restores the same open or closed state at the new screen size, without animation.
        animateSlide(!open, false);

    }

    /**
     * Pairs the snapped target y with its animator, which is null when the move was applied
     * without animation.
     */
    private static final class SettleAnimation {
        final int position;
        final ValueAnimator animator;

        public SettleAnimation(int position, ValueAnimator animator) {
            this.position = position;
            this.animator = animator;
        }
    }

    /**
     * Reports no transition time toward any other overlay.
     */
    @Override
    public int getDurationFor(Class<? extends Overlay> to) {
        return 0;
    }
}
