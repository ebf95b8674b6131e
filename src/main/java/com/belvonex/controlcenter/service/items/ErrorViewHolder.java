/*
 * Row that shows a connection error: the message view is looked up once at creation, and bind
 * copies the ErrorItem's message into it, while payload updates and recycling do nothing.
 */
package com.belvonex.controlcenter.service.items;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.belvonex.controlcenter.R;

class ErrorViewHolder extends ViewHolderBase<ErrorItem> {
    final AppCompatTextView messageView;

    ErrorViewHolder(NotificationsAdapter adapter, View itemView) {
        super(adapter, itemView);
        messageView = (AppCompatTextView) itemView.findViewById(R.id.txtVHNotificationErrorMessage);
    }

    @Override
    void bind(ErrorItem data) {
        messageView.setText(data.message);
    }

    @Override
    void bindPayload(ErrorItem data, Bundle payload) {

    }

    @Override
    void recycle() {

    }
}
