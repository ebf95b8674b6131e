/*
 * Configures drag-and-drop for the widget editor list: only vertical drags, started by long press,
 * with swiping disabled. Each move step passes the source and target adapter positions to
 * adapter.moveItem and returns true, so the helper treats the move as done. When a drag settles,
 * clearView hands the holder to adapter.onDragFinished.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

public class WidgetTouchCallback extends ItemTouchHelper.Callback {


    private WidgetEditorAdapter adapter;

    WidgetTouchCallback(WidgetEditorAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {

        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // SectionViewHolder extends WidgetViewHolder, so this cast holds for both holder types in
        // the editor.
        adapter.onDragFinished((WidgetEntry.WidgetViewHolder) viewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
}
