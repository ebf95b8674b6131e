/*
 * A LinearLayout that passes configuration changes to one optional listener. Register with
 * setOnConfigChangeListener; passing null stops the notifications.
 */
package com.belvonex.controlcenter.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutExt extends LinearLayout {
    private LinearLayoutExt.OnConfigChangeListener configListener;

    public LinearLayoutExt(Context context) {
        super(context);
    }

    public LinearLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinearLayoutExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The base handling runs first, then the listener receives the same Configuration; with no
     * listener set this is just the default behaviour.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (configListener != null) {
            configListener.onConfigChanged(newConfig);
        }
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    public void setOnConfigChangeListener(LinearLayoutExt.OnConfigChangeListener listener) {
        this.configListener = listener;
    }

    public interface OnConfigChangeListener {
        void onConfigChanged(Configuration newConfig);
    }
}
