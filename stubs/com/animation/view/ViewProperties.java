// Stand-in for com.animation.view.ViewProperties (a NineOldAndroids ViewHelper clone), not served here: delegates to View's own properties.
package com.animation.view;

import android.view.View;

public final class ViewProperties {
    private ViewProperties() {
    }

    public static float getX(View view) {
        return view.getX();
    }

    public static float getY(View view) {
        return view.getY();
    }

    public static void setX(View view, float x) {
        view.setX(x);
    }
}
