/*
 * Tweens an overlay color toward 0x77000000 when the view is pressed and back to 0 when it is
 * released, alongside a scale value that both animations drive to 1; the view reads both through
 * getColor and getScale. Callers invoke refresh whenever the view's pressed flag may have changed,
 * and animateTo compares that flag with the state field so that at most one animator runs at a
 * time. The end of a press animation reports onPressed and starts the release if the touch has
 * already lifted, and the end of a release reports onReleased. Nothing animates until
 * setEnabled(true) is called or a non-null listener is set.
 */
package com.caldano.pagersnappyrecyclerview.ui.view.press;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;

public class PressFeedback implements ValueAnimator.AnimatorUpdateListener, PressFeedbackCallbacks {
    private static final String PROP_COLOR = "PROP_COLOR";
    private static final String PROP_SCALE = "PROP_SCALE";
    /**
     * Interpolates each ARGB channel on its own rather than the packed int. For example, going
     * from 0 to 0x77000000 at fraction 0.5 gives alpha 0 + (int)(0.5 * 119) = 59, while R, G and B
     * stay 0.
     */
    private static final TypeEvaluator<Integer> COLOR_EVALUATOR = new TypeEvaluator() {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return evaluateColor(fraction, (Integer) startValue, (Integer) endValue);
        }

        public Integer evaluateColor(float fraction, Integer startValue, Integer endValue) {
            int startInt = startValue;
            int startA = (startInt >>> 24) & 0xff;
            int startR = (startInt >>> 16) & 0xff;
            int startG = (startInt >>> 8) & 0xff;
            int startB = startInt & 0xff;

            int endInt = endValue;
            int endA = (endInt >>> 24) & 0xff;
            int endR = (endInt >>> 16) & 0xff;
            int endG = (endInt >>> 8) & 0xff;
            int endB = endInt & 0xff;

            // The int casts truncate, so a channel reaches its end value exactly only at fraction
            // 1.
            return (startA + (int)(fraction * (endA - startA))) << 24
                    | (startR + (int)(fraction * (endR - startR))) << 16
                    | (startG + (int)(fraction * (endG - startG))) << 8
                    |  startB + (int)(fraction * (endB - startB));
        }
    };

    private final View view;
    private PressListener listener;

    /**
     * Only the two end listeners set 2 and 0, and animateToPressed and animateToReleased set 1 and
     * 3 just before their animator starts.
     */
    private int state = 0;                         // 0 released, 1 pressing, 2 pressed, 3 releasing
    private int color = 0;                          // fully transparent
    private float scale = 1f;                    // 1 = 100%
    /**
     * Holds the single running animation, which is cancelled and replaced on every transition.
     */
    private ValueAnimator animator;
    /**
     * While false, refresh does nothing. setListener also turns this on when it is given a
     * non-null listener.
     */
    private boolean enabled = false;

    /**
     * Both listeners are created lazily on first use and then reused for every later animator.
     */
    private AnimatorListenerAdapter pressAnimatorListener;
    private AnimatorListenerAdapter releaseAnimatorListener;

    public PressFeedback(View view) {
        this.view = view;
    }

    /**
     * Drives the feedback toward the view's current isPressed value, so it must be called after
     * each change of the pressed state.
     */
    public void refresh() {
        if (enabled)
            animateTo(view.isPressed());
    }

    /**
     * While state is 1, every request is ignored, so a release during the press animation waits
     * for the press-end listener to re-check isPressed. A press during a release cancels that
     * animator, and cancelling fires its onAnimationEnd, which reports onReleased and sets state 0
     * just before the new press sets 1.
     */
    private void animateTo(boolean pressed) {
        if (state == 1)          // pressing
            return;
        if (pressed && state == 2)   // already pressed
            return;
        if (!pressed && (state == 0 || state == 3))   // already released
            return;

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        if (pressed)
            animateToPressed();
        else
            animateToReleased();

        // This object is registered before the view, so color and scale are already updated when
        // the view's own update callback runs for the same frame.
        animator.addUpdateListener(this);
        if (view instanceof ValueAnimator.AnimatorUpdateListener)
            animator.addUpdateListener((ValueAnimator.AnimatorUpdateListener)view);
        animator.start();
    }

    /**
     * The animation starts from the current color and scale, so a release that is interrupted
     * continues smoothly from where it stopped.
     */
    private void animateToPressed() {
        animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat(PROP_SCALE, scale, 1f),
                PropertyValuesHolder.ofObject(PROP_COLOR, COLOR_EVALUATOR, color, 0x77000000));

        if (pressAnimatorListener == null) {
            pressAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null)
                        listener.onPressed(view);
                    // State must be 2 before the check, otherwise animateTo(false) would hit the
                    // state-1 guard and return.
                    state = 2;
                    if (!view.isPressed()) {
                        // if the touch was released too early, 'release' PressFeedback
                        animateTo(false);
                    }
                }
            };
        }

        // Set before animateTo starts the animator, so further refresh calls are ignored until the
        // press finishes.
        state = 1;
        animator.addListener(pressAnimatorListener);
        animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
    }

    private void animateToReleased() {
        animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat(PROP_SCALE, scale, 1f),
                PropertyValuesHolder.ofObject(PROP_COLOR, COLOR_EVALUATOR, color, 0));

        if (releaseAnimatorListener == null) {
            releaseAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null)
                        listener.onReleased(view);
                    // Back to 0, so the next press passes the guards in animateTo.
                    state = 0;
                }
            };
        }

        state = 3;
        animator.addListener(releaseAnimatorListener);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Passing null clears the listener but leaves enabled as it was.
     */
    public void setListener(PressListener listener) {
        if (listener != null)
            this.enabled = true;
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Keys must match the property names given to the PropertyValuesHolders.
        color = (Integer) animation.getAnimatedValue(PROP_COLOR);
        scale = (Float) animation.getAnimatedValue(PROP_SCALE);
    }

    public int getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }
}
