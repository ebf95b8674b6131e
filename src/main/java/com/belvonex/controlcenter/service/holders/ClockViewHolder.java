/*
 * Holder for the clock layout; it binds no data and leaves the inflated views as they are.
 */
package com.belvonex.controlcenter.service.holders;

import android.view.View;

import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.ClockItem;

public class ClockViewHolder extends BaseViewHolder<ClockItem> {

    public ClockViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(callbacks, itemView);
    }

    /**
     * Nothing to update per item.
     */
    @Override
    public void bind(ClockItem listItem) {

    }
}
