package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Panel tile container; views that define a clip shape for it implement {@link ClipProvider}. */
public class ClippedView extends FrameLayout {

    public ClippedView(Context context) {
        super(context);
    }

    public ClippedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface ClipProvider {
        Path getClipPath(ClippedView clippedView);
    }
}
