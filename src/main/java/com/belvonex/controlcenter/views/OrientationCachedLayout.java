/*
 * Caches the measured size and child positions per screen orientation, so that after the first
 * pass in each orientation, measure and layout skip ConstraintLayout's solving. onMeasure stores
 * the size the first time an orientation is seen and reports it afterwards whatever the measure
 * specs. onLayout does the same for child bounds, but only when the orientation differs from the
 * previous layout pass. resetCache must be called when the children or their sizes change, or
 * stale sizes and positions are reused.
 */
package com.belvonex.controlcenter.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;

public class OrientationCachedLayout extends ConstraintLayout {
    /**
     * Indexed by Configuration.orientation, whose values 0 to 2 fit the three slots; it is created
     * lazily and set back to null by resetCache.
     */
    private Point[] orientationSizes;
    /**
     * For each orientation, one rect per child in child order; the rects are applied only while
     * the child count still matches.
     */
    private final Rect[][] childBounds = new Rect[3][];
    /**
     * -1 never equals a real orientation, so the first layout after creation or reset always runs
     * the cache logic.
     */
    private int lastOrientation = -1;

    public OrientationCachedLayout(Context context) {
        super(context);
    }

    public OrientationCachedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientationCachedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Measures once per orientation and reuses the cached size afterwards
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientationSizes == null){
            orientationSizes = new Point[3];
        }

        int orientation = getContext().getResources().getConfiguration().orientation;

        if (orientationSizes[orientation] == null){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            orientationSizes[orientation] = new Point(getMeasuredWidth(), getMeasuredHeight());
        } else {
            setMeasuredDimension(orientationSizes[orientation].x, orientationSizes[orientation].y);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int orientation = getContext().getResources().getConfiguration().orientation;
        // Within the same orientation nothing is laid out again, so children keep their current
        // positions even when a new layout pass is requested.
        if (orientation != lastOrientation) {
            if (childBounds[orientation] == null) {
                // perform layout normally on first measure
                super.onLayout(changed, left, top, right, bottom);

                // cache the bounds so that in a future layout pass we don't have to perform the
                // layout in super.onLayout().
                childBounds[orientation] = new Rect[getChildCount()];
                for (int j = 0; j < getChildCount(); j++) {
                    childBounds[orientation][j] = captureChildBounds(j);
                }
            } else if (childBounds[orientation] != null && childBounds[orientation].length == getChildCount()){
                // apply the cached rects so long as the number of children hasn't changed
                for (int j = 0; j < getChildCount(); j++) {
                    applyChildBounds(orientation,j);
                }
            } else if (childBounds[orientation] == null){
                Log.e("MeasureConstraint", "layoutChildren: missing bounds");
            } else {
                Log.e("MeasureConstraint", "layoutChildren: view count changed but measured cache was not invalidated");
            }
        }

        lastOrientation = orientation;
    }

    private Rect captureChildBounds(int index){
        return new Rect(
                getChildAt(index).getLeft(),
                getChildAt(index).getTop(),
                getChildAt(index).getRight(),
                getChildAt(index).getBottom()
        );
    }

    private void applyChildBounds(int orientation, int index){
        getChildAt(index).layout(
                childBounds[orientation][index].left,
                childBounds[orientation][index].top,
                childBounds[orientation][index].right,
                childBounds[orientation][index].bottom
        );
    }

    /**
     * Only the portrait and landscape slots of the child bounds are cleared; the undefined slot
     * keeps any cached rects.
     */
    public void resetCache(){
        orientationSizes = null;
        childBounds[Configuration.ORIENTATION_LANDSCAPE] = null;
        childBounds[Configuration.ORIENTATION_PORTRAIT] = null;

        lastOrientation = -1;
    }
}
