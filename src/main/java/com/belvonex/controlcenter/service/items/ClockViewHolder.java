/*
 * Header row of the notification list. Its hour and date texts start hidden. While the row is
 * attached, its view is registered with the owner's clock controller as page 1. Its clear button
 * asks the adapter to close every notification row.
 */
package com.belvonex.controlcenter.service.items;

import android.os.Bundle;
import android.view.View;

import com.belvonex.controlcenter.R;

/**
 * Clock header with a clear all notifications button
 */
public class ClockViewHolder extends ViewHolderBase<ClockItem>
        implements View.OnClickListener {
    final View clearButton;

    ClockViewHolder(NotificationsAdapter adapter, View itemView) {
        super(adapter, itemView);
        itemView.findViewById(R.id.txtVHClockHours).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.txtVHClockDate).setVisibility(View.INVISIBLE);
        clearButton = itemView.findViewById(R.id.txtVHClockClearNoti);
        clearButton.setOnClickListener(this);
    }

    @Override
    void bind(ClockItem data) {

    }

    @Override
    void bindPayload(ClockItem data, Bundle payload) {

    }

    @Override
    void recycle() {

    }

    @Override
    void onAttached() {
        // The registration under index 1 lasts only while the row is attached; onDetached passes
        // null for the same index.
        adapter.owner.clockController.registerPageView(1, itemView);
    }

    @Override
    void onDetached() {
        adapter.owner.clockController.registerPageView(1, null);
    }

    @Override
    public void onClick(View v) {
        adapter.closeAllNotifications();
    }
}
