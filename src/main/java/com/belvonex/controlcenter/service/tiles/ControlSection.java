package com.belvonex.controlcenter.service.tiles;

import com.belvonex.controlcenter.service.SlideOutContent;

/** A section of the control panel; its {@link Presenter} binds the section's views and state. */
public final class ControlSection {

    /**
     * Not instantiable; this class only groups the Presenter.
     */
    private ControlSection() {
    }

    /**
     * Base for section presenters. Everything is inherited from the tile base.
     */
    public abstract static class Presenter extends Tile.BaseTile {
        public Presenter(SlideOutContent host) {
            super(host);
        }
    }
}
