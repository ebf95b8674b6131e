/*
 * Draws a three-point stroke whose middle sinks below its ends as progress rises, turning a
 * straight line into a downward-pointing chevron.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** The handle on top of the panel: a flat bar while dragging that bends into a chevron when open. */
public class DragOutThumb extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float progress;

    public DragOutThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 5 dp, e.g. 10 px at density 2.
        paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // invalidate schedules onDraw so the new progress is redrawn.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the round caps inside the view.
        float pad = paint.getStrokeWidth();
        float cy = getHeight() / 2f;
        // Negative progress is clamped to a flat line, with no upper clamp. For example, height 50
        // and progress 1 give a bend of 10, so the ends sit at y 15 and the middle at y 35.
        float bend = Math.max(0f, progress) * getHeight() / 5f;
        path.reset();
        path.moveTo(pad, cy - bend);
        path.lineTo(getWidth() / 2f, cy + bend);
        path.lineTo(getWidth() - pad, cy - bend);
        canvas.drawPath(path, paint);
    }
}
