/*
 * Draws a rotation-aware image cut off below a settable height; clipHeight starts at 0, so nothing
 * shows until setClipHeight is called.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;

public class ClipHeightImageView extends RotationAwareImageView{

    private int clipHeight;

    public ClipHeightImageView(Context context, int defStyleAttr) {
        super(context, null, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipRect(0,0,canvas.getWidth(), clipHeight);
        super.onDraw(canvas);
    }

    /**
     * Invalidates so the next onDraw uses the new clip height.
     */
    public void setClipHeight(int height){
        clipHeight = height;
        invalidate();
    }
}
