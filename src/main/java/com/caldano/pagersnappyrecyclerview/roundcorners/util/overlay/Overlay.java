package com.caldano.pagersnappyrecyclerview.roundcorners.util.overlay;

import android.view.View;

/**
 * Represents an inactive thing that might be overlaid.
 */
public interface Overlay {
    /**
     * Animate the View Into the screen
     * @param animated  Whether to animate
     */
    void animateIn(boolean animated);

    /**
     * Animate the View Out of the screen.
     * Subclasses should call
     *      {@link com.caldano.pagersnappyrecyclerview.roundcorners.util.overlay.OverlayManager#onViewHidden(Overlay, boolean)}
     * once the animation is done.
     * @param animated Whether to animate
     */
    void animateOut(boolean animated);

    /**
     * Get how much delay this Overlay wishes to perform when transitioning to {@code next}.
     * @param next The next Overlay the manager is transitioning to
     */
    int getDelayFor(final Class<? extends Overlay> next);

    /**
     * Completely release the view and make it unusable.
     */
    void release();

    /**
     * Get the view to be added to the system. May or may not be already added to the system.
     */
    View getViewForOverlay();
}
