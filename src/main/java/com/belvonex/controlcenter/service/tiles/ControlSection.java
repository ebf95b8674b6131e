package com.belvonex.controlcenter.service.tiles;

import android.content.Context;

import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;

/** A section of the control panel; its {@link Presenter} binds the section's views and state. */
public final class ControlSection {

    private ControlSection() {
    }

    public abstract static class Presenter extends Tile.BaseTile {
        protected final SlideOutContent host;

        public Presenter(SlideOutContent host) {
            super(host);
            this.host = host;
        }

        public Context getContext() {
            return context();
        }

        public SlideOutService getService() {
            return service();
        }
    }
}
