/*
 * Base for list rows: each row gives a layout id as its view type, and by default nothing matches
 * and no change payload is produced.
 */
package com.belvonex.controlcenter.service.items;

import android.os.Bundle;

abstract class ListItem {
    public abstract int getViewType();

    boolean isSameItem(ListItem other) {
        return false;
    }

    boolean isContentSame(ListItem other) {
        return false;
    }

    Bundle getChangePayload(ListItem other) {
        return null;
    }
}
