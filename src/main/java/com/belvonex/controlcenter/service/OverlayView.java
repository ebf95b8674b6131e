/*
 * A full-width overlay anchored to the top and center, holding the drag handle for the
 * notification panel. It inflates the handle layout, handles touches on itself and creates a
 * NotificationView as its slide-out content, and it reports show and hide to its owning manager.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.overlay.Overlay;

@SuppressLint("ViewConstructor")
public class OverlayView extends SlideOutViewBase
        implements View.OnTouchListener, Overlay {
    private View thumbView;

    public OverlayView(final OverlayManager presenter) {
        super(presenter,
                isLargeScreen() ? R.dimen.drag_handle_noti_size_height_extra_large : R.dimen.drag_handle_noti_size_height,
                R.style.AppTheme);
        if (isLargeScreen()) {
            setBackgroundColor(0x550000FF);
        }
    }

    @Override
    public void animateShow(boolean animate) {
        super.animateShow(animate);
        host.onOverlayChanged(this, animate);
    }

    @Override
    void initViews() {
        ((WindowManager.LayoutParams) getLayoutParams()).width = WindowManager.LayoutParams.MATCH_PARENT;
        inflate(getContext(), R.layout.view_overlay_noti, this);
        thumbView = findViewById(R.id.viewThumb);
        setOnTouchListener(this);
    }

    @Override
    public void animateHide(boolean animate) {
        // Hiding reports to the host first and then cancels any running animation, while showing
        // animates first and then reports.
        host.onOverlayHidden(this, animate);
        cancelAnimation();
    }

    @Override
    SlideOutContentAbs createContent() {
        return createNotificationView();
    }

    NotificationView createNotificationView() {
        // The host is cast to OverlayManager, so this view must be built by that manager.
        return new NotificationView(this, (OverlayManager) host);
    }

    @Override
    protected View getDragThumb() {
        return thumbView;
    }

    private static boolean isLargeScreen() {
        return false;
    }

    @Override
    int getViewsGravity() {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }
}
