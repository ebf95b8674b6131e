/*
 * A clock row for the list: every ClockItem counts as the same item as any other, and its content
 * never differs.
 */
package com.belvonex.controlcenter.service.items;

import com.belvonex.controlcenter.R;

public class ClockItem extends ListItem {
    @Override
    public int getViewType() {
        return R.layout.vh_clock;
    }

    @Override
    boolean isSameItem(ListItem other) {
        return other instanceof ClockItem;
    }

    @Override
    boolean isContentSame(ListItem other) {
        return true;
    }
}
