/*
 * Shows a draggable handle in an overlay window that pulls out a SlideOutContent panel, and relies
 * on the base class for dragging, settling and window placement. On the first show the base class
 * calls initViews, which inflates the layout, makes this view its own touch listener and registers
 * one local broadcast receiver; release unregisters it. Showing and hiding scale the handle in or
 * out, and the host controller is told once that animation ends. A stored preference decides
 * whether the handle sits at the top right or the bottom centre. Intents handed over by a
 * SlidingPanelManager are launched as activities.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.SlidingPanelManager;
import com.belvonex.controlcenter.util.AppPreferences;
import com.belvonex.controlcenter.overlay.Overlay;

@SuppressLint("ViewConstructor")
public class SlideOutThumbView extends SlideOutViewBase<SlideOutController, SlideOutContent>
        implements SlidingPanelManager.IntentCallback {

    /**
     * The handle that is scaled on show and hide, and that the base class hides while the panel is
     * open.
     */
    private View dragThumb;
    private View thumbView;
    /**
     * Set in initViews and nulled in release, so the receiver is unregistered at most once.
     */
    private BroadcastReceiver thumbReceiver;

    //ctr
    public SlideOutThumbView(final SlideOutController host) {
        super(host, R.dimen.drag_handle_size_height);
    }

    @Override
    public void animateShow(boolean animate) {
        super.animateShow(animate);
        // The handle starts from zero scale, so the overshoot grows it past full size before it
        // settles; the host hears of the show only when the animation ends.
        if (animate) {
            dragThumb.setScaleX(0f);
            dragThumb.setScaleY(0f);
            dragThumb.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            host.onOverlayChanged(SlideOutThumbView.this, true);
                        }
                    });

        } else {
            // Without animation, the scale is reset and the host is told straight away.
            setScaleX(1f);
            setScaleY(1f);
            host.onOverlayChanged(this, false);
        }
    }

    @Override
    void initViews() {

        inflate(getContext(), R.layout.view_overlay, this);
        dragThumb = findViewById(R.id.viewDragThumb);
        setOnTouchListener(this);
        thumbView = findViewById(R.id.viewThumb);
        // The stored visibility is applied at once, without a transition, because the layout has
        // only just been inflated.
        updateThumbVisibility(false);

        // The manager hands ready intents back through onIntentReady.
        SlidingPanelManager slidingPanelManager = new SlidingPanelManager(getContext(), getSlideOutContent());
        slidingPanelManager.setListener(this);

        thumbReceiver = new ThumbReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "SlideOutService.BROADCAST_ACTION_THUMB_VISIBILITY");
        intentFilter.addAction("SlideOutService.BROADCAST_ACTION_THUMB_GRAVITY");
        // Both actions share this receiver, and local broadcasts reach only receivers in this
        // process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(thumbReceiver, intentFilter);
    }

    @Override
    protected SlideOutContent createContent() {
        return newSlideOutContent();
    }

    protected SlideOutContent newSlideOutContent() {
        return new SlideOutContent(this, host);
    }

    @Override
    int getViewsGravity() {
        // A top preference puts the handle at the top right, and anything else centres it at the
        // bottom; the base class turns this into the window gravity and y.
        return AppPreferences.isGravityTop(getContext()) ? Gravity.END | Gravity.TOP : Gravity.CENTER |
                Gravity.BOTTOM;
    }

    @Override
    protected View getDragThumb() {
        return dragThumb;
    }

    /**
     * The visibility action re-reads the preference with a transition, and the gravity action
     * collapses the panel; collapse re-reads getViewsGravity and reattaches the window, so a
     * changed edge takes effect there.
     */
    private class ThumbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if ("SlideOutService.BROADCAST_ACTION_THUMB_VISIBILITY".equals(intent.getAction())) {
                updateThumbVisibility(true);
            } else if ("SlideOutService.BROADCAST_ACTION_THUMB_GRAVITY".equals(intent.getAction())) {
                //Collapse
                collapse();
            }
        }
    }

    private void updateThumbVisibility(boolean animate){
        // Delayed transitions need API 21 or later, and older versions switch visibility
        // instantly.
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionManager.beginDelayedTransition(this);
        }

        // INVISIBLE rather than GONE keeps the space the thumb takes in the layout.
        thumbView.setVisibility(AppPreferences.isThumbVisible(getContext()) ? VISIBLE : INVISIBLE);
    }

    @Override
    public int getDurationFor(Class<? extends Overlay> to) {
        return super.getDurationFor(to);
    }

    @Override
    public void animateHide(boolean animate) {
        // Both branches notify the host, drop the content's children and stop any settle
        // animation; the animated branch first waits for the handle to shrink to zero with an
        // anticipate curve.
        if (animate) {
            dragThumb.animate().scaleX(0f).scaleY(0f).setInterpolator(new AnticipateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            host.onOverlayHidden(SlideOutThumbView.this, true);
                            getSlideOutContent().cleanupChildren();
                            cancelAnimation();
                        }
                    });
        } else {
            host.onOverlayHidden(SlideOutThumbView.this, false);
            getSlideOutContent().cleanupChildren();
            cancelAnimation();
        }
    }

    @Override
    public void animateSlide(boolean closing, boolean animate) {
        super.animateSlide(closing, animate);
    }

    @Override
    public void vibrate() {
        super.vibrate();
    }

    @Override
    public void onSlideFinished() {
        super.onSlideFinished();
    }

    @Override
    public void release() {
        super.release();
        if (thumbReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(thumbReceiver);
            thumbReceiver = null;
        }
    }

    @Override
    public View getViewForOverlay() {
        return super.getViewForOverlay();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

    @Override
    public int getDisplayHeight() {
        return super.getDisplayHeight();
    }

    @Override
    public int getDisplayWidth() {
        return super.getDisplayWidth();
    }

    @Override
    public void onIntentReady(Intent data) {
        // A null intent is ignored.
        if (data != null) {
            // Starting an activity from a non-activity context needs the new-task flag.
            data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(data);
            } catch (ActivityNotFoundException exception) {
                Crashlytics.logException(exception);
            }
        }
    }
}
