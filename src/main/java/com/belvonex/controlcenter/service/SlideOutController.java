/*
 * Overlay manager for the slide-out service that owns one thumb overlay and returns it both as its
 * only overlay and for state 1. Any other state is handled by the parent class, and
 * finalizeRelease reattaches the thumb.
 */
package com.belvonex.controlcenter.service;

import com.belvonex.controlcenter.overlay.Overlay;
import com.belvonex.controlcenter.overlay.OverlayManager;

public class SlideOutController extends OverlayManager<SlideOutService> {
    private final SlideOutThumbView thumbView;

    public SlideOutController(SlideOutService service) {
        super(service);
        thumbView = new SlideOutThumbView(this);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[] {
                thumbView
        };
    }

    @Override
    protected Overlay overlayForState(int state) {
        if(state == 1) {
            return thumbView;
        }
        return super.overlayForState(state);
    }

    void finalizeRelease() {
        reattachOverlay(thumbView);
    }
}
