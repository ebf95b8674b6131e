/*
 * An error row holding a message; any two error rows count as the same slot, and their content
 * matches only when the messages are equal.
 */
package com.belvonex.controlcenter.service.items;

import com.belvonex.controlcenter.R;

class ErrorItem extends ListItem {
    final String message;

    ErrorItem(String message) {
        this.message = message;
    }

    @Override
    public int getViewType() {
        return R.layout.vh_notification_error;
    }

    @Override
    boolean isSameItem(ListItem other) {
        return other instanceof ErrorItem;
    }

    @Override
    boolean isContentSame(ListItem other) {
        return other instanceof ErrorItem && message.equals(((ErrorItem) other).message);
    }
}
