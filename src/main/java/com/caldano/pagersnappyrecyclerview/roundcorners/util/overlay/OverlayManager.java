package com.caldano.pagersnappyrecyclerview.roundcorners.util.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArraySet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Set;

/**
 * Manages the sequential addition of views.
 */
public abstract class OverlayManager<CONTEXT_TYPE extends Context> {
    /**
     * The current state of the manager. 0 is the idle state, -10 marks a released manager.
     */
    private int state = 0;

    /**
     * The current visible view.
     */
    private Overlay currentOverlay = null;

    /**
     * Whether an animation is running.
     */
    private boolean transitioning = false;

    /**
     * Sleeping views that may be waiting for removal.
     */
    private Set<Overlay> detachingOverlays = null;

    /**
     * Views that are not managed as overlays, only removed on release.
     */
    private Set<View> rawViews = null;

    /**
     * Delayed runnable to release this Overlay Manager, if required by inner system.
     */
    private Runnable releaseRunnable = new Runnable() {
        // Fallback posted by releaseLazily. finalizeRelease cancels it, so the release runs only
        // once even when the transition finishes first.
        @Override
        public void run() {
            finalizeRelease();
        }
    };

    /**
     * Delayed runnable to finish the running transition.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the transition after the delay the old overlay asked for, even if it never
            // calls onViewHidden.
            finishTransition(true);
        }
    };

    /**
     * Delayed runnable to hide inactive subviews.
     */
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 1500 ms after a transition starts and detaches every overlay still waiting in
            // detachingOverlays.
            clearHiding();
        }
    };

    /**
     * A cached DisplayMetrics for multiple use without memset
     */
    private final DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Context of the Overlay Manager, will form the base context for all Overlays.
     */
    protected final CONTEXT_TYPE context;

    /**
     * The WindowManager that this manager belongs to.
     */
    private final WindowManager windowManager;

    /**
     * {@link Handler} to run delayed tasks.
     */
    private final Handler handler;

    /**
     * Creates a manager that adds its overlays through the WindowManager of the given context.
     */
    public OverlayManager(final CONTEXT_TYPE context) {
        this.context = context;
        // All overlays are added to and removed from this WindowManager, so the context must
        // provide WINDOW_SERVICE.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        detachingOverlays = new ArraySet<>();
        rawViews = new ArraySet<>();
        // A Handler made without a Looper binds to the constructing thread. That thread needs a
        // Looper, and every delayed runnable runs on it.
        handler = new Handler();
    }

    /**
     * Request the change of {@link #state}.
     * The new state will be put and the appropriate View will be shown.
     *
     * @param state      The state to be set
     * @param immediate  If true, the transition is always run and shown without animation
     */
    public final void setState(final int state, final boolean immediate) {
        // Asking again for the current state without immediate only calls onStateChanged. The base
        // onStateChanged still throws once released.
        if (!immediate && state == this.state) {
            this.onStateChanged(state);
            return;
        }

        ensureNotReleased();
        // The state is stored before the skip check, so a skipped transition still records the new
        // state.
        this.state = state;

        // An immediate change always transitions, whatever shouldSkipTransition returns.
        if (!immediate && shouldSkipTransition(currentOverlay)) {
            return;
        }

        // Apply entry animation from state, let subclasses choose what view to activate
        showOverlay(overlayForState(state), !immediate);
    }

    /**
     * Callback when the same state is requested again.
     * @param state     The state that was set.
     */
    protected void onStateChanged(final int state) {
        ensureNotReleased();
    }

    /**
     * Get the Overlay of the specified state.
     * @param state     Should be a valid, defined state. Generally pass {@link #state}
     * @return          The view of the state that is made concrete by this OverlayManager.
     * @throws          {@link IllegalArgumentException} for invalid states.
     */
    protected Overlay overlayForState(final int state) {
        switch (state) {
            case 0:
            case -10:
                return null;
        }
        throw new IllegalArgumentException("OverlayManager cannot assume state " + state);
    }

    /**
     * Get all overlays that are managed by this instance.
     * @return  The overlays that are involved in managing.
     */
    public abstract Overlay[] getOverlays();

    /**
     * Add an Overlay, with transition. The views generally will be added to the
     * {@link #windowManager} (the service bound view).
     *
     * @param viewToShow        The view to show
     */
    private void showOverlay(final Overlay viewToShow, final boolean animated) {
        // Remove any pending hide runnables
        clearHiding();
        boolean animateTransition = animated;

        // Guard against showing a view that is already shown
        final boolean sameViews = currentOverlay == viewToShow;
        // Passing the current overlay again re-runs the transition without animation.
        if (sameViews) {
            Log.w("OverlayManager", "show: showing view that is already shown! Skipping animations");
            animateTransition = false;
        }

        final Overlay oldView = currentOverlay;
        // currentOverlay switches at once. transitioning stays true until finishTransition runs.
        currentOverlay = viewToShow;
        transitioning = true;

        // Abnormal situation: a view is shown while the manager is releasing.
        if (state == -10 && viewToShow != null) {
            Log.e("OverlayManager", "show: overlay is already releasing, should be called with null");
        }

        // Animate out the old view, waiting as long as it asks for.
        if (oldView != null) {
            int delay = -1;

            if (viewToShow != null) {
                delay = oldView.getDelayFor(viewToShow.getClass());
            }

            // A null next overlay (hiding) or a requested delay below 1 ms falls back to 1500 ms.
            // For example, getDelayFor returning 0 gives 1500.
            if (delay < 1) delay = 1500;

                /*
                    Animate out now. When animation finishes, detach the view and proceed.
                 */
            handler.postDelayed(hideRunnable, delay);
            // clearHiding also finishes the transition, so a delay above 1500 ms is cut short
            // here, without animation.
            handler.postDelayed(cleanupRunnable, 1500);
            // Added before animateOut, so an onViewHidden called synchronously from animateOut can
            // remove it.
            detachingOverlays.add(oldView);
            oldView.animateOut(animateTransition);
        } else {
            // Simulate hiding so that we can animate in immediately.
            onViewHidden(null, animateTransition);
        }
    }

    /**
     * Callback when a View returns from hidden and has no animation starting. Directly handled cleanup.
     */
    public void onViewHidden(final Overlay hiddenView, final boolean animated) {
        // This only logs; detaching and finishing still go ahead.
        if (hiddenView == currentOverlay) {
            // When hiding a view that we think we should show, then...
            Log.e("OverlayManager", "onViewHidden: current view was hidden? Should be replaced by null instead.");
        }

        if (hiddenView != null) {
            try {
                // Removed from the set before removeView, so an overlay that was never attached
                // still leaves the set and the transition completes.
                detachingOverlays.remove(hiddenView);

                windowManager.removeView(hiddenView.getViewForOverlay());
            } catch (final IllegalArgumentException e) {
                // Trying to remove a not-added view?
                Log.e("OverlayManager", "onViewHidden: cannot detach the view: " + hiddenView.getClass().getSimpleName());
            }
        }

        // Complete the transition.
        finishTransition(animated);
    }

    /**
     * Handle after view transition, including released state.
     */
    private void finishTransition(final boolean animated) {
        // Only handle transitions once.
        if (transitioning) {
            // Remove any pending hiding views.
            handler.removeCallbacks(hideRunnable);
            // Cleared first so that hideRunnable, cleanupRunnable and onViewHidden together finish
            // a transition only once.
            transitioning = false;

            // While releasing, the end of the hide transition triggers the final release instead
            // of showing anything.
            if (state == -10) {
                finalizeRelease();
            } else if (currentOverlay != null) {
                currentOverlay.animateIn(animated);

                // Ensure all views are properly added to the view
                final View overlayView = currentOverlay.getViewForOverlay();
                // A null view is skipped. The layout params come from the view, normally set by
                // layoutOverlayView.
                if (overlayView != null)
                    windowManager.addView(overlayView, overlayView.getLayoutParams());
            }
        }
    }

    /**
     * Tell the Overlay Manager to prepare to release. The manager might not release immediately,
     * and the managed views might be immediately released too.
     * <p>
     *     If there is a view that should not be released (e.g. moved to a different view), you should
     *     detach it before calling this.
     * </p>
     */
    public void releaseLazily() {
        ensureNotReleased();
        // Set before hiding, so later setState calls throw and the pending transition ends in
        // finalizeRelease.
        state = -10;

        /*
            If there is no view to show, release it immediately.
            Otherwise the transition might not handle the release,
            resulting an unreleased Manager.
         */
        if (currentOverlay != null) {
            // Releases after 1500 ms even if the hide transition never finishes.
            handler.postDelayed(releaseRunnable, 1500);

            // Hide the views
            showOverlay(null, true);
        } else {
            Log.e("OverlayManager", "releaseLazy: no view to destroy, releasing instantly");
            finalizeRelease();
        }
    }

    /**
     * Release all managed views from the screen, and then dispose them safely.
     * Called once the current view is hidden, or directly when there is nothing to hide.
     */
    private void finalizeRelease() {
        // Ensure someone else doesn't destroy us when the view is actually let go.
        handler.removeCallbacks(releaseRunnable);
        handler.removeCallbacks(hideRunnable);

        // Every managed overlay is released, then its view is removed. Views that are not attached
        // raise IllegalArgumentException, which is ignored.
        for (final Overlay overlay : getOverlays()) {
            overlay.release();

            // Remove if it is a managed view
            try {
                windowManager.removeView(overlay.getViewForOverlay());
            } catch(final IllegalArgumentException ignored) {
            }
        }

        // Raw views are removed only here.
        for (final View raw : rawViews) {
            // Remove if it is a managed view
            try {
                windowManager.removeView(raw);
            } catch(final IllegalArgumentException ignored) {
                Log.e("OverlayManager", "finalizeRelease: raw view was not properly removed " + raw);
            }
        }
    }

    /**
     * Ensure this instance of manager is not already released.
     */
    protected void ensureNotReleased() {
        // -10 is the released state; from here on every guarded call throws.
        if (state == -10) {
            throw new IllegalStateException("OverlayManager was already released, create a new instance to use.");
        }
    }

    /**
     * Should be called when the child overlay is shown.
     * @param nowShowing    The overlay that is now shown
     * @param animated      Whether the animation was animated or not
     */
    public void onOverlayShown(final Overlay nowShowing, final boolean animated) {

    }

    /**
     * Reattach an Overlay to the WindowManager
     */
    protected void reattachOverlay(final Overlay managedOverlay) {
        final View viewForOverlay = managedOverlay.getViewForOverlay();
        if (viewForOverlay != null) {
            // Detach, then reattach.
            try {
                // removeViewImmediate detaches synchronously, so the addView below finds the view
                // fully removed.
                windowManager.removeViewImmediate(viewForOverlay);
            } catch (final IllegalArgumentException ex) {
                // A view that is not currently attached stays detached.
                Log.w("OverlayManager", "reattachOverlay: overlay was not attached, will not reattach.");
                return;
            }

            windowManager.addView(viewForOverlay, viewForOverlay.getLayoutParams());
        } else {
            Log.w("OverlayManager", "reattachOverlay: overlayView contained no View.");
        }
    }

    /**
     * Get the metrics of the default Display.
     * @return  DisplayMetrics for the Default display.
     */
    public DisplayMetrics getMetrics() {
        // Real metrics include the status and navigation bar areas. The same instance is returned
        // and overwritten on every call.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Layout the provided view to full screen overlay, a position where most system views reside.
     * <p>
     * Surfaces that should fill the entire screen (including Status Bar, Navigation Bar) may call this.
     * </p>
     * @param view                  The view to layout.
     * @param freshlyAddedView      If true and the view is the current overlay, its window layout is updated.
     */
    public void layoutOverlayView(final View view, final boolean freshlyAddedView) {
        int additionalFlags = 0;

        // FLAG_LAYOUT_ATTACHED_IN_DECOR exists only from API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            additionalFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR;
        }

        // Prepare in-service positioning
        final DisplayMetrics metrics = getMetrics();
        // The window covers the full real display at 0,0. TYPE_APPLICATION_OVERLAY replaces
        // TYPE_SYSTEM_ALERT from API 26, and FLAG_NOT_FOCUSABLE keeps key focus with other
        // windows.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                metrics.widthPixels,
                metrics.heightPixels,
                0,
                0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | additionalFlags,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.LEFT | Gravity.TOP;

        // Only the view's params change here; the window is updated just in the branch below.
        view.setLayoutParams(params);

        // Update the window layout if the view is the current overlay
        if (freshlyAddedView && view == currentOverlay) {
            // Reached only when the view object is itself the current Overlay; it must already be
            // attached to the WindowManager.
            updateViewLayout(view);
        }
    }

    /**
     * Get the Context of this Overlay Manager
     */
    public CONTEXT_TYPE getContext() {
        return context;
    }

    /**
     * Remove all hiding views.
     */
    private void clearHiding() {
        handler.removeCallbacks(cleanupRunnable);

        for (final Overlay overlay : detachingOverlays) {
            windowManager.removeView(overlay.getViewForOverlay());
        }

        detachingOverlays.clear();

        // Does nothing if the transition has already finished.
        finishTransition(false);
    }

    /**
     * Should we skip the transition when the state is changed?
     */
    protected boolean shouldSkipTransition(final Overlay currentOverlay) {
        // By default transitions are never skipped.
        return false;
    }

    /**
     * Update layout regularly.
     */
    public void updateViewLayout(final View v) {
        windowManager.updateViewLayout(v, v.getLayoutParams());
    }
}
