/*
 * Base for slide-out panel content: a window-sized FrameLayout that follows the slide host's
 * offset and adds itself as an overlay when opened or removes itself when closed. It ties the
 * SlideOutLifecycle start and stop calls to window attachment, with a five-second grace period.
 * After a detach, stop runs only if the view stays detached that long. A reattach within five
 * seconds cancels it, and start is not called again.
 */
package com.belvonex.controlcenter.service;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.belvonex.controlcenter.util.LayoutUtils;
import com.belvonex.controlcenter.overlay.OverlayManager;

abstract class SlideOutContentAbs<OM extends OverlayManager> extends FrameLayout implements SlideOutLifecycle {
    protected final SlideOutViewBase<OM, ?> slideHost;
    protected final OM presenter;
    /**
     * True between start and stop; it keeps each from running twice.
     */
    private boolean childrenAttached;
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            if(childrenAttached) {
                cleanupChildren();
            }
        }
    };

    SlideOutContentAbs(SlideOutViewBase<OM, ?> slideHost, OM presenter) {
        super(presenter.getContext());
        this.slideHost = slideHost;
        this.presenter = presenter;
    }

    void onSlideOffset(int offset, float progress) {
        // Content moves only along the axis of a top or bottom gravity; for any other gravity it
        // is not translated.
        if (LayoutUtils.containsAnyFlag(slideHost.getViewsGravity(), new int[]{Gravity.BOTTOM, Gravity.TOP})) {
            translateChildren(0, offset);
        }
        // At progress 0 the view leaves the window unless the host is detached for dragging, and
        // any nonzero progress puts it back.
        if (progress == 0.0f) {
            if (isAttachedToWindow() && !slideHost.isDragDetached()) {
                presenter.removeRawOverlay(this);
            }
        } else if (!isAttachedToWindow()) {
            presenter.addRawOverlay(this);
        }
    }

    protected void translateChildren(int dx, int dy) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(dx);
            getChildAt(i).setTranslationY(dy);
        }
    }

    void onConfigChanged(Configuration newConfig) {
        //overridden by subclasses
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        slideHost.removeCallbacks(null);
        // The delay lets a quick reattach cancel the cleanup in onAttachedToWindow and skip a stop
        // and start cycle.
        slideHost.postDelayed(cleanupTask, 5000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        slideHost.removeCallbacks(cleanupTask);
        if(!childrenAttached) {
            start();
        }
        childrenAttached = true;
    }

    final void cleanupChildren() {
        slideHost.removeCallbacks(cleanupTask);
        if(!childrenAttached) {
            return;
        }
        Log.d("SlideOutContentAbs", "cleanupChildren: cleaning up");
        stop();
        childrenAttached = false;
    }

    /**
     * Stops the content at once instead of waiting for the delayed cleanup; it does nothing if
     * stop already ran.
     */
    public void releaseContent() {
        if(childrenAttached) {
            slideHost.removeCallbacks(cleanupTask);
            cleanupChildren();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given specs are ignored, and the view always measures exactly to the host's display
        // size.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(slideHost.getDisplayWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(slideHost.getDisplayHeight(), View.MeasureSpec.EXACTLY));
    }

    public void updateRotation() {}
}
