/*
 * Copies a parent's children, starting at index offset, into the array in order, stopping when
 * either the children or the array slots run out.
 */
package com.caldano.pagersnappyrecyclerview.roundcorners.util;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewUtils {
    public static <T extends View> void fillChildren(ViewGroup parent, T[] children, int offset) {
        for (int i = 0; i + offset < parent.getChildCount(); i++) {
            if (i >= children.length) return;
            children[i] = ((T) parent.getChildAt(i + offset));
        }
    }
}
