/*
 * Shows a seek bar whose steps are a coarse range 0..roundedMax, while the underlying ProgressBar
 * always runs on the fixed fine scale INNER_MAX, so the thumb moves smoothly between steps. The
 * constructor installs a private listener and the fine max, and after that setMax refuses any
 * other value. The public listener setter only stores the caller's listener, which the private one
 * forwards to. Rounded values go in through applyRoundedProgress, which converts them to the fine
 * scale, and come out through OnRoundedProgressListener only when the rounded value changes.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.os.Build;
import android.support.v4.math.MathUtils;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class RoundedSeekBar extends AppCompatSeekBar {
    private SeekBar.OnSeekBarChangeListener externalListener;
    /**
     * Last rounded value, set by applyRoundedProgress or by the internal listener; comparing
     * against it suppresses repeated rounded callbacks.
     */
    private int roundedProgress;
    /**
     * Zero until setRoundedMax is called; while it is zero, every rounded value clamps and
     * converts to 0.
     */
    private int roundedMax;
    /**
     * Set by markUserChange so that the next progress callback reports fromUser as true even for a
     * programmatic change; it is cleared after every callback.
     */
    private boolean userChange;
    private boolean initialized = false;

    protected final SeekBar.OnSeekBarChangeListener internalListener = new SeekBar.OnSeekBarChangeListener() {
        int lastRounded;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            lastRounded = toRoundedProgress(progress);
            if (lastRounded != roundedProgress) {
                roundedProgress = lastRounded;
                // Listeners that implement only the plain SeekBar interface get no rounded
                // callback, but they still receive every raw change below.
                if (externalListener instanceof OnRoundedProgressListener) {
                    ((OnRoundedProgressListener) externalListener)
                            .onRoundedProgressChanged(RoundedSeekBar.this, roundedProgress, userChange || fromUser);
                }
            }
            if (externalListener != null) {
                externalListener.onProgressChanged(seekBar, progress, userChange || fromUser);
            }
            userChange = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (externalListener != null) externalListener.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (externalListener != null) externalListener.onStopTrackingTouch(seekBar);
        }
    };

    protected static final int INNER_MAX = 10000;

    public RoundedSeekBar(Context context) {
        this(context, null);
    }

    public RoundedSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(internalListener);
        super.setMax(INNER_MAX);
        // initialized is still false while the superclass constructor runs, so any setMax made
        // from there goes through; it becomes true only after the fine max is installed.
        initialized = true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        externalListener = onSeekBarChangeListener;
    }

    public synchronized void setRoundedProgress(int roundedProgress) {
        applyRoundedProgress(roundedProgress, false);
    }

    public void applyRoundedProgress(int roundedProgress, boolean animate) {
        final int target = MathUtils.clamp(roundedProgress, 0, roundedMax);
        // The stored value is updated before the fine progress, so the internal listener normally
        // sees no rounded change and does not echo a programmatic update. Example: roundedMax 15
        // and value 7 give round(7/15 * 10000) = 4667, which toRoundedProgress turns back into 7.
        if (target != this.roundedProgress) {
            this.roundedProgress = target;
            final int inner = Math.round(((float) this.roundedProgress / roundedMax) * INNER_MAX);
            // Animated setProgress exists only from API 24; older versions jump straight to the
            // value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.setProgress(inner, animate);
            } else {
                super.setProgress(inner);
            }
        }
    }

    public int getRoundedProgress() {
        return roundedProgress;
    }

    public synchronized void setRoundedMax(int roundedMax) {
        this.roundedMax = roundedMax;
    }

    public int getRoundedMax() {
        return roundedMax;
    }

    /**
     * Example: fine progress 5100 with roundedMax 15 gives 7.65, which rounds to 8.
     */
    public int toRoundedProgress(int inProgress) {
        return Math.round(((float) inProgress / INNER_MAX) * roundedMax);
    }

    @Override
    public synchronized void setMax(int max) {
        //Only do internal updates
        final boolean isMaxForbidden = initialized && max != INNER_MAX;
        if (isMaxForbidden) {
            throw new IllegalArgumentException("max value cannot be modified - must be equal to INNER_MAX (10000). Use setRoundedMax and setRoundedProgress instead.");
        }
        super.setMax(max);
    }

    @Override
    public synchronized void setProgress(int progress) {
            super.setProgress(progress);
    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress();
    }

    @Override
    public synchronized int getMax() {
        return super.getMax();
    }
    protected void markUserChange() {
        this.userChange = true;
    }
    
    public interface OnRoundedProgressListener extends SeekBar.OnSeekBarChangeListener {
        void onRoundedProgressChanged(RoundedSeekBar seekBar, int roundedProgress, boolean fromUser);
    }

}
