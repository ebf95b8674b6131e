/*
 * Supplies the height-specific hooks of WidgetSizePicker: pixel bounds come from the widget's
 * AppWidgetProviderInfo, and the size is read from and written to the WidgetEntry's height.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;

/**
 * Picks the height of a widget, in cells.
 */
public class WidgetHeightPicker extends WidgetSizePicker {

    public WidgetHeightPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMinPixels(WidgetEntry widget) {
        AppWidgetProviderInfo info = widget.getProviderInfo();
        // minResizeHeight is 0 when the provider declares none, so the declared minHeight serves
        // as the lower bound instead.
        return info.minResizeHeight > 0 ? info.minResizeHeight : info.minHeight;
    }

    @Override
    void applySize(WidgetEntry widget, int size) {
        widget.setHeight(size);
    }

    @Override
    int getMaxPixels(WidgetEntry widget) {
        return widget.getProviderInfo().minHeight;
    }

    @Override
    int getCurrentSize(WidgetEntry widget) {
        return widget.getHeight();
    }

    @Override
    int getResizeFlag() {
        return AppWidgetProviderInfo.RESIZE_VERTICAL;
    }
}
