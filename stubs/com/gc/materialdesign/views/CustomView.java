// Stand-in for MaterialDesignLibrary's CustomView (com.gc.materialdesign), not served here: the RelativeLayout base of its widgets.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout {
    // Indicates whether the user touched this view last
    public boolean isLastTouch = false;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
