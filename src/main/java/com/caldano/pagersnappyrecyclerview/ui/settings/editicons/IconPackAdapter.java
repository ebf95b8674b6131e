/*
 * Lists EditableIcon entries with a label and an icon. A tap goes to one of two listener calls: a
 * checked entry requests a reset to the default icon, and any other entry is a pack selection.
 * IconPackListFragment supplies the list and passes the host activity as the listener.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.ui.settings.editicons.model.EditableIcon;
import com.nspace.launcher.os12.R;

import java.util.List;

public class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapter.IconPackViewHolder> {

    /**
     * Entries in display order, shared with the fragment that built them; its size is the item
     * count.
     */
    private final List<EditableIcon> items;
    /**
     * May be null, in which case taps do nothing.
     */
    private final IconPackListFragment.OnIconPackSelectedListener listener;

    public IconPackAdapter(List<EditableIcon> items,IconPackListFragment.OnIconPackSelectedListener listener){
        this.items=items;
        this.listener=listener;
    }
    @Override
    public IconPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconPackViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(IconPackViewHolder holder, int position) {
        bindIconPackViewHolder(holder,position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public IconPackViewHolder createIconPackViewHolder(ViewGroup parent, int viewType){
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_iconpack, parent, false);
        return new IconPackViewHolder(view);
    }
    public void bindIconPackViewHolder(final IconPackViewHolder holder, final int position){
        // The holder keeps the bound entry so that a selection hands back the entry object itself.
        holder.item = items.get(position);
        holder.nameView.setText(items.get(position).label);
        holder.iconView.setImageDrawable(items.get(position).icon);

        holder.rootView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    Log.e("click", "rest: "+ items.get(position).label );
                    // isChecked is read when the item is tapped, from the list entry at the
                    // position captured at bind time.
                    if(items.get(position).isChecked) {
                        listener.onIconReset();
                    }else{
                        listener.onIconPackSelected(holder.item);
                    }
                }
            }
        });

    }
    public class IconPackViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        /**
         * Not final because it is replaced each time the holder is rebound to another entry.
         */
        public  EditableIcon item;
        public final TextView nameView;
        public final ImageView iconView;

        public IconPackViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(R.id.item_name);
            iconView = itemView.findViewById(R.id.item_icon);
        }

    }

}
