/*
 * Supplies the width-specific hooks of WidgetSizePicker: pixel bounds come from the widget's
 * AppWidgetProviderInfo, and the size is read from and written to the WidgetEntry's width.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;

/**
 * Picks the width of a widget, in cells.
 */
public class WidgetWidthPicker extends WidgetSizePicker {

    public WidgetWidthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMinPixels(WidgetEntry widget) {
        AppWidgetProviderInfo info = widget.getProviderInfo();
        // minResizeWidth is 0 when the provider declares none, so the declared minWidth serves as
        // the lower bound instead.
        return info.minResizeWidth > 0 ? info.minResizeWidth : info.minWidth;
    }

    @Override
    void applySize(WidgetEntry widget, int size) {
        widget.setWidth(size);
    }

    @Override
    int getMaxPixels(WidgetEntry widget) {
        return widget.getProviderInfo().minWidth;
    }

    @Override
    int getCurrentSize(WidgetEntry widget) {
        return widget.getWidth();
    }

    @Override
    int getResizeFlag() {
        return AppWidgetProviderInfo.RESIZE_HORIZONTAL;
    }
}
