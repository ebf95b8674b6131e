package com.belvonex.controlcenter.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

/** ConstraintLayout whose constraints (placeholders, visibilities) are changed at run time. */
public class BaseConstraintLayout extends ConstraintLayout {

    public BaseConstraintLayout(Context context) {
        super(context);
    }

    public BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Called before children change visibility: the next pass measures the hierarchy anew. */
    public void prepareLayoutChange() {
        requestLayout();
    }

    /** Re-applies changed constraints, e.g. a Placeholder's new content. */
    public void updateConstraints() {
        requestLayout();
    }
}
