/*
 * Holder for the edit row: tapping anywhere on it opens the widget settings screen, and it binds
 * no data.
 */
package com.belvonex.controlcenter.service.holders;

import android.content.Intent;
import android.view.View;

import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.widgets.WidgetSettingsActivity;

class EditViewHolder extends BaseViewHolder implements View.OnClickListener {
    public EditViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(callbacks, itemView);
        // The whole item view is the click target, set once at construction.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent openWidgetSettings = new Intent(itemView.getContext(), WidgetSettingsActivity.class);
        // NEW_TASK lets startActivity succeed when the view's context is not an Activity.
        openWidgetSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        itemView.getContext().startActivity(openWidgetSettings);
        callbacks.host.onActivityStarted();
    }

    /**
     * The raw base type makes this bind take Object; there is nothing to show.
     */
    @Override
    public void bind(Object listItem) {

    }
}
