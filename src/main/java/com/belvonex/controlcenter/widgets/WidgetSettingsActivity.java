/*
 * Builds a full-screen multiple-choice ListView from WidgetItem.load and checks each row from its
 * enabled flag. A tap copies the row's new checked state into the matching WidgetItem, then saves
 * the whole list and sends a local broadcast.
 */
package com.belvonex.controlcenter.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvonex.controlcenter.util.AppPreferences;

import java.util.ArrayList;

/**
 * Switches the left page's cards on and off; every change is saved and announced with
 * {@link #BROADCAST_WIDGETS_CHANGED}.
 */
public class WidgetSettingsActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String BROADCAST_WIDGETS_CHANGED = "WidgetSettingsActivity.BROADCAST_WIDGETS_CHANGED";

    private ArrayList<WidgetItem> widgets;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgets = WidgetItem.load(this);
        ArrayList<String> names = new ArrayList<>();
        for (WidgetItem widget : widgets) names.add(widget.name);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Row i is widgets.get(i) because names were added in the same order as widgets, which is
        // what lets onItemClick index widgets by position.
        for (int i = 0; i < widgets.size(); i++) list.setItemChecked(i, widgets.get(i).enabled);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In CHOICE_MODE_MULTIPLE the ListView toggles the row before calling this listener, so
        // isItemChecked already returns the new state.
        widgets.get(position).enabled = list.isItemChecked(position);
        AppPreferences.saveWidgetItems(this, widgets);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WIDGETS_CHANGED));
    }
}
