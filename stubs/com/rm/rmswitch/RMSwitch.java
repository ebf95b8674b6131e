// Stand-in for RMSwitch (com.rm.rmswitch), not served here: a framework Switch that tells its observers when the user flips it (not on setChecked).
package com.rm.rmswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class RMSwitch extends Switch {
    public interface RMSwitchObserver {
        void onCheckStateChange(RMSwitch switchView, boolean isChecked);
    }

    private final List<RMSwitchObserver> observers = new ArrayList<>();
    private boolean inTouch;

    public RMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSwitchObserver(RMSwitchObserver observer) {
        observers.add(observer);
    }

    /** A click (performClick) toggles through here. */
    @Override
    public void toggle() {
        super.toggle();
        if (!inTouch) {
            notifyObservers();
        }
    }

    /** Dragging the thumb sets the state inside the touch event. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean wasChecked = isChecked();
        inTouch = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            inTouch = false;
            if (wasChecked != isChecked()) {
                notifyObservers();
            }
        }
    }

    private void notifyObservers() {
        for (RMSwitchObserver observer : new ArrayList<>(observers)) {
            observer.onCheckStateChange(this, isChecked());
        }
    }
}
