package com.caldano.pagersnappyrecyclerview.hover;

import android.os.Handler;
import android.os.Looper;

/**
 * Reports the side of a cell that a dragged icon hovers over, once it has rested there for a moment.
 */
public class HoverTrigger implements Runnable {

    private static final int HOVER_DELAY_MS = 350;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int side = 0;

    public HoverTrigger(Listener listener) {
        this.listener = listener;
    }

    public void trigger(int side) {
        if (side == this.side)
            return;
        cancel();
        this.side = side;
        if (side != 0)
            handler.postDelayed(this, HOVER_DELAY_MS);
    }

    public void cancel() {
        handler.removeCallbacks(this);
        side = 0;
    }

    @Override
    public void run() {
        listener.onSideChanged(side);
    }

    public interface Listener {
        void onSideChanged(int side);
    }
}
