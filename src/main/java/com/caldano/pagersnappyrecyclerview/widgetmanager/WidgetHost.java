package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * The launcher's AppWidgetHost for the widget page.
 */
public class WidgetHost extends AppWidgetHost {

    public WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    /**
     * Drops the host views created so far; the widgets are created again when shown.
     */
    public void clearWidgets() {
        clearViews();
    }
}
