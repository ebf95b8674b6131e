package com.caldano.pagersnappyrecyclerview.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Fires {@link Listener#onAutoScroll(int)} once a direction has been held for a delay,
 * e.g. while a dragged icon rests on the edge of a page.
 */
public class EdgeAutoScroller implements Runnable {

    private final Listener listener;
    private final int delayMs;
    private final boolean repeat;
    private final boolean restartOnChange;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int direction = 0;

    /**
     * @param repeat          keep firing every delay while the direction is held
     * @param restartOnChange a new direction restarts the delay
     */
    public EdgeAutoScroller(Listener listener, int delayMs, boolean repeat, boolean restartOnChange) {
        this.listener = listener;
        this.delayMs = delayMs;
        this.repeat = repeat;
        this.restartOnChange = restartOnChange;
    }

    /**
     * Holds the given direction (-1, 1); 0 stops. Returns whether a scroll is pending.
     */
    public boolean scrollTowards(int direction) {
        if (direction == 0) {
            stop();
            return false;
        }
        if (direction != this.direction && (restartOnChange || this.direction == 0)) {
            stop();
            start(direction);
        }
        return true;
    }

    public void start(int direction) {
        handler.removeCallbacks(this);
        this.direction = direction;
        handler.postDelayed(this, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(this);
        direction = 0;
    }

    @Override
    public void run() {
        int fired = direction;
        if (fired == 0)
            return;
        if (repeat)
            handler.postDelayed(this, delayMs);
        else
            direction = 0;
        listener.onAutoScroll(fired);
    }

    public interface Listener {
        void onAutoScroll(int direction);
    }
}
