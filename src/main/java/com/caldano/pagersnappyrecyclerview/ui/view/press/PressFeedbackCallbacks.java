/*
 * Declares the listener PressFeedback calls when a press or release animation finishes.
 */
package com.caldano.pagersnappyrecyclerview.ui.view.press;

import android.view.View;

public interface PressFeedbackCallbacks {
    interface PressListener {
        void onPressed(View view);

        void onReleased(View view);
    }
}
