/*
 * Binds a grid of this app's drawable resource ids to item views. On a tap it reports the
 * drawable's resource entry name rather than its numeric id. The ids come from IconListFragment,
 * and the listener is the host activity.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nspace.launcher.os12.R;

import java.util.ArrayList;

public class IconListAdapter extends RecyclerView.Adapter<IconListAdapter.IconListViewHolder> {

    /**
     * Drawable resource ids in display order, kept as passed in; its size is the item count.
     */
    private final ArrayList<Integer> iconResIds;
    /**
     * May be null, in which case taps do nothing.
     */
    private final IconListFragment.IconNameListener listener;


    public IconListAdapter(ArrayList<Integer> iconResIds, IconListFragment.IconNameListener listener) {
        this.iconResIds = iconResIds;
        this.listener=listener;
    }
    @Override
    public IconListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewtype) {
        return createResIconViewHolder(viewGroup,viewtype);
    }

    @Override
    public void onBindViewHolder(IconListViewHolder iconViewHolder, int position) {
        bindResIconViewHolder(iconViewHolder,position);
    }

    @Override
    public int getItemCount() {
        return iconResIds.size();
    }

    public class IconListViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        public final ImageView iconView;

        public IconListViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.iconView = rootView.findViewById(R.id.v_prev_icon_item);
        }
    }

    public IconListViewHolder createResIconViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        return new IconListViewHolder(view);
    }
    /**
     * The click listener captures the position from bind time and looks the id up again when
     * tapped.
     */
    public void bindResIconViewHolder(final IconListViewHolder holder, final int position){
        holder.iconView.setImageResource(iconResIds.get(position));
        holder.rootView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    Context context=holder.iconView.getContext();
                    int iconId=iconResIds.get(position);
                    // Turns the id into its entry name. For example, the id of res/drawable/ic_x
                    // gives "ic_x". The name is what the host puts in the result.
                    String resName= context.getResources().getResourceEntryName(iconId);
                    listener.onIconNameSelected(resName);
                }
            }
        });
    }
}
