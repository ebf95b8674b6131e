/*
 * Defines the lifecycle calls a panel tile receives (start, stop, show, hide and close request).
 * BaseTile gives subclasses the panel's context, service and views, and provides empty defaults
 * for every lifecycle call.
 */
package com.belvonex.controlcenter.service.tiles;

import android.content.Context;
import android.view.View;

import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;

public interface Tile {
    void start();

    void stop();

    void onShow();

    void onHide();

    void onCloseRequested();

    abstract class BaseTile implements Tile {
        final SlideOutContent content;

        public BaseTile(SlideOutContent panel) {
            this.content = panel;
        }

        /**
         * Looked up from the panel on each call instead of being cached.
         */
        public Context context() {
            return this.content.getContext();
        }

        public SlideOutService service() {
            return content.getService();
        }

        /**
         * The cast is unchecked, so a view of the wrong type fails with ClassCastException where
         * the result is assigned, not here.
         */
        public <T extends View> T findView(int id) {
            return (T) content.findViewById(id);
        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onCloseRequested() {
        }
    }
}
