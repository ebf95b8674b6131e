/*
 * Fills an empty grid cell with the fill layout and binds nothing. Its matchesId returns false for
 * every id, so id lookups never land on a placeholder.
 */
package com.caldano.pagersnappyrecyclerview.recycler.drag;

import android.view.View;

import com.nspace.launcher.os12.R;

public class EmptyData extends IconData {

    public EmptyData(long id) {
        super(id);
    }

    @Override
    public int getItemType() {
        return R.layout.recyclerview_fill;
    }

    @Override
    public boolean matchesId(long id) {
        return false;
    }

    @Override
    public String toString() {
        return "EmptyData";
    }

    static class EmptyViewHolder extends IconViewHolder<EmptyData> {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void onBind(EmptyData item, int position) {
            // Do nothing
        }
    }

}
