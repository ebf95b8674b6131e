package com.belvonex.controlcenter.service;

import com.belvonex.controlcenter.overlay.Overlay;
import com.belvonex.controlcenter.overlay.OverlayManager;

public class SlideOutController extends OverlayManager<SlideOutService> {
    private final SlideOutThumbView controller;

    public SlideOutController(SlideOutService masterView) {
        super(masterView);
        controller = new SlideOutThumbView(this);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[] {
                controller
        };
    }

    @Override
    protected Overlay overlayForState(int state) {
        if(state == 1) {
            return controller;
        }
        return super.overlayForState(state);
    }

    void finalizeRelease() {
        reattachOverlay((Overlay) controller);
    }
}
