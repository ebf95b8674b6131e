package com.belvonex.controlcenter.widgets;

import android.content.Context;

import com.belvonex.controlcenter.util.AppPreferences;

import java.util.ArrayList;

/**
 * A left-page card the user can switch on or off (kept as a Gson list in {@link AppPreferences}).
 */
public class WidgetItem {
    public static final String WEATHER = "weather";
    public static final String CALENDAR = "calendar";
    public static final String CONTACTS = "contacts";
    public static final String APPS = "apps";

    public final String name;
    public boolean enabled;

    public WidgetItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * The saved cards, or all of them enabled when nothing was saved yet.
     */
    public static ArrayList<WidgetItem> load(Context context) {
        ArrayList<WidgetItem> widgets = AppPreferences.getWidgetItems(context);
        if (widgets.isEmpty()) {
            for (String name : new String[]{WEATHER, CALENDAR, CONTACTS, APPS})
                widgets.add(new WidgetItem(name, true));
        }
        return widgets;
    }
}
