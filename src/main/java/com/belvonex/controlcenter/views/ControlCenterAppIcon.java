/*
 * Image button that swaps between two drawables and toggles the activated state to match.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** Round shortcut button of the panel; shows an on/off state. */
public class ControlCenterAppIcon extends AppCompatImageView {
    /**
     * 0 means no resources have been set yet.
     */
    private int normalRes;
    private int activeRes;
    private boolean active;

    public ControlCenterAppIcon(Context context) {
        super(context);
    }

    public ControlCenterAppIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the current state right away, so this call and setState can come in either order.
     */
    public void setIconResources(int normalRes, int activeRes) {
        this.normalRes = normalRes;
        this.activeRes = activeRes;
        setImageResource(active ? activeRes : normalRes);
    }

    public void setState(boolean active) {
        this.active = active;
        setActivated(active);
        // Before setIconResources, only the activated state changes and the image is left alone.
        if (normalRes != 0) {
            setImageResource(active ? activeRes : normalRes);
        }
    }
}
