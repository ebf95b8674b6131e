package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * TextView that forces its layout within the parent's top and right bounds
 */
public class ForceInLayoutTextView extends AppCompatTextView {

    public ForceInLayoutTextView(Context context) {
        super(context);
    }

    public ForceInLayoutTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForceInLayoutTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        int parentWidth = ((ViewGroup)getParent()).getWidth();
        if (t < 0) {
            b -= t; t = 0;
        }
        if (r > parentWidth) {
            l -= r - parentWidth;
            r = parentWidth;
        }
        super.layout(l, t, r, b);
    }
}
