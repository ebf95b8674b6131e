/*
 * Owns a single OverlayView, reports it as its only overlay and returns it for state 1; every
 * other state falls back to the base class.
 */
package com.belvonex.controlcenter.service;

import com.belvonex.controlcenter.overlay.Overlay;

public class OverlayManager extends com.belvonex.controlcenter.overlay.OverlayManager<SlideOutService> {
    private final OverlayView overlay;

    public OverlayManager(final SlideOutService context) {
        super(context);
        overlay = new OverlayView(this);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[]{
                overlay
        };
    }

    @Override
    protected Overlay overlayForState(int state) {
        switch (state) {
            case 1:
                return overlay;
            default:
                return super.overlayForState(state);
        }
    }

    void finalizeRelease() {
        // Called by the service when the manager outlives a restart, so its existing overlay is
        // attached again.
        reattachOverlay(overlay);
    }
}
