/*
 * Shows a full-screen, non-touchable overlay window holding four corner images, driven by the
 * controller through the Overlay interface. The corners are inflated the first time animateIn
 * runs, then sized, given pivots, shown according to the stored visibility bit mask and coloured
 * from CornerPrefs. PrefsReceiver listens for local broadcasts named after preference keys and
 * re-applies size, window type, visibility or colour once the view is inflated. Show and hide
 * scale each corner and report back to the controller through onOverlayShown and onViewHidden.
 */
package com.caldano.pagersnappyrecyclerview.roundcorners;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.caldano.pagersnappyrecyclerview.roundcorners.util.overlay.Overlay;
import com.caldano.pagersnappyrecyclerview.roundcorners.util.CornerPrefs;
import com.caldano.pagersnappyrecyclerview.roundcorners.util.ViewUtils;
import com.caldano.pagersnappyrecyclerview.roundcorners.views.CornerImageView;
import com.nspace.launcher.os12.R;

@SuppressLint("ViewConstructor")
public class CornersView extends FrameLayout implements Overlay {
    private final CornersService.CornerOverlayController controller;

    /**
     * Filled in child order from the inflated layout; layoutCorners gives index 0 to 3 their
     * pivots by position in this array.
     */
    private CornerImageView[] corners = new CornerImageView[4];
    /**
     * Set only at the end of inflateCorners; it makes inflation run once and makes PrefsReceiver
     * ignore broadcasts while the array still holds nulls.
     */
    private boolean inflated = false;

    private PrefsReceiver prefsReceiver;
    private ValueAnimator colorAnimator;
    /**
     * Last colour applied, used as the start of the next colour animation; it is 0 until
     * updateColor first runs.
     */
    private int cornersColor;

    CornersView(CornersService.CornerOverlayController controller) {
        super(controller.getContext());
        this.controller = controller;
        // The receiver registers itself here, so broadcasts can arrive before inflation, which is
        // why onReceive checks inflated.
        this.prefsReceiver = new PrefsReceiver();
    }

    @Override
    public void animateIn(boolean animate) {
        if (!inflated) inflateCorners();
        // Animated: scales from 0 to 1 with overshoot and notifies the controller when the end
        // action runs; otherwise it sets full scale at once and notifies at once.
        if (animate) {
            animateCorners(0, 1, new OvershootInterpolator(), new Runnable() {
                @Override
                public void run() {
                    controller.onOverlayShown(CornersView.this, true);
                }
            });
        } else {
            for (CornerImageView corner : corners) corner.setScaleXY(1);
            controller.onOverlayShown(this, false);
        }
    }

    private void inflateCorners() {
        // The next lines cast this view's layout params to WindowManager.LayoutParams, so the
        // controller lays the view out first.
        controller.layoutOverlayView(this, false);

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // Touches pass through the overlay to the windows below.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        setAboveStatus(false);
        setLayoutParams(lp);

        // Children are added directly to this view, and fillChildren copies the first four into
        // corners starting at child 0.
        inflate(getContext(), R.layout.overlay_corners, this);
        ViewUtils.fillChildren(this, corners, 0);

        layoutCorners();
        // Applies stored visibility and colour without animation before inflated is set.
        setAllVisible(false);
        updateColor(false);

        inflated = true;
    }

    private void layoutCorners() {
        int cornerSize = CornerPrefs.getCornersSize(getContext());
        for (View corner : corners) {
            // Size each corner image to the corner size
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) corner.getLayoutParams();
            params.width = cornerSize;
            params.height = cornerSize;
            corner.setLayoutParams(params);
        }

        // Set the image pivot depending on which corner it is
        corners[0].setPivot(0, 0);
        corners[1].setPivot(cornerSize, 0);
        corners[2].setPivot(0, cornerSize);
        corners[3].setPivot(cornerSize, cornerSize);
    }

    private void setAboveStatus(boolean redraw) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // API 26 and newer must use TYPE_APPLICATION_OVERLAY for app overlays; older versions get
        // TYPE_SYSTEM_OVERLAY.
        lp.type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        if (redraw) {
            setLayoutParams(lp);
            // Reattach the view so the window type is applied. Won't be executed on the initial inflation
            if (isAttachedToWindow()) controller.reattachCorners();
        }
    }

    private void setAllVisible(boolean animate) {
        // Bit mask covering all four corners
        setCornersVisible(15, animate);
    }

    /**
     * flags chooses which corners to update and the stored mask chooses shown or hidden. Example:
     * flags 15 and visibility 5 (binary 0101) show corners 0 and 2 and hide corners 1 and 3.
     */
    private void setCornersVisible(int flags, boolean animate) {
        int visibility = CornerPrefs.getCornersVisibility(getContext());
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
        AnticipateInterpolator anticipateInterpolator = new AnticipateInterpolator();
        for (int i = 0; i < corners.length; i++) {
            int flag = 1 << i;
            if ((flags & flag) > 0) corners[i].animateVisibility(
                    (flag & visibility) > 0, overshootInterpolator, anticipateInterpolator, animate
            );
        }
    }

    private void updateColor(boolean animated) {
        final int newColor = CornerPrefs.getCornersColor(getContext());
        // A running colour animation is read for its current value and cancelled, so a new change
        // starts from the colour on screen rather than jumping.
        if (colorAnimator != null) {
            cornersColor = (int) colorAnimator.getAnimatedValue();
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if (animated) {
            // ofArgb blends the alpha, red, green and blue channels from the old colour to the new
            // one.
            colorAnimator = ValueAnimator.ofArgb(cornersColor, newColor);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setCornersColor((int) animation.getAnimatedValue());
                }
            });
            colorAnimator.start();
        } else {
            setCornersColor(newColor);
        }
    }

    private void setCornersColor(int color) {
        for (int i = 0; i < this.corners.length; i++) {
            this.corners[i].setColor(color);
        }
        // Kept in step with what is drawn so the next animation starts from here.
        cornersColor = color;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Get the current display metrics
        DisplayMetrics metrics = controller.getMetrics();
        // Set the window size
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // Resizes the window to the current display, so after a rotation the width and height
        // follow the new metrics.
        lp.width = metrics.widthPixels;
        lp.height = metrics.heightPixels;
        controller.updateViewLayout(this);
    }

    private void animateCorners(float from, float to, TimeInterpolator interpolator, Runnable endAction) {
        for (CornerImageView corner : corners) corner.animateScale(from, to, interpolator, null);
        // The end action is attached to this view's alpha animation, not to the corner scale
        // animations.
        animate().alpha(1).withEndAction(endAction);
    }

    @Override
    public void animateOut(boolean animate) {
        if (animate) {
            animateCorners(-1, 0, new AnticipateInterpolator(), new Runnable() {
                @Override
                public void run() {
                    controller.onViewHidden(CornersView.this, true);
                }
            });
        } else {
            controller.onViewHidden(this, false);
        }
    }

    /**
     * Called from the service's onDestroy to balance the registration made in the constructor.
     */
    void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(prefsReceiver);
    }

    @Override
    public void release() {
        // Stops a running colour animation so its listener no longer recolours the corners.
        if (colorAnimator != null) colorAnimator.cancel();
    }

    @Override
    public int getDelayFor(Class<? extends Overlay> next) {
        // Returns no delay before any next overlay.
        return 0;
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    private class PrefsReceiver extends BroadcastReceiver {
        private PrefsReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CornerPrefs.KEY_PREF_CORNERS_SIZE);
            intentFilter.addAction(CornerPrefs.KEY_PREF_CORNERS_ABOVE_STATUS);
            intentFilter.addAction(CornerPrefs.KEY_PREF_CORNERS_VISIBILITY);
            intentFilter.addAction(CornerPrefs.KEY_PREF_CORNERS_COLOR);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !inflated) return;
            if (CornerPrefs.KEY_PREF_CORNERS_SIZE.equals(intent.getAction())) {
                Transition transition = new AutoTransition();
                transition.setDuration(50);
                // Starting the 50 ms transition before layoutCorners animates the size change
                // rather than snapping it.
                TransitionManager.beginDelayedTransition(CornersView.this, transition);
                layoutCorners();
            } else if (CornerPrefs.KEY_PREF_CORNERS_ABOVE_STATUS.equals(intent.getAction())) {
                setAboveStatus(true);
            } else if (CornerPrefs.KEY_PREF_CORNERS_VISIBILITY.equals(intent.getAction())) {
                // The ID extra is a bit mask of the corners to update; when it is missing, all
                // four are updated.
                int id = intent.getIntExtra(CornerPrefs.KEY_PREF_CORNERS_VISIBILITY_ID, -1);
                if (id != -1) setCornersVisible(id, true);
                else setAllVisible(true);
            } else if (CornerPrefs.KEY_PREF_CORNERS_COLOR.equals(intent.getAction())) {
                updateColor(true);
            }
        }
    }
}
