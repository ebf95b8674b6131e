/*
 * Shows one pack's drawables by name in a grid, resolving each name against the pack's own
 * Resources. A tap is reported as the pack's package name plus the drawable name. The names come
 * from IconPreviewFragment, which keeps only names that resolve to a drawable, and the listener is
 * the host activity.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.List;

public class IconPreviewAdapter extends RecyclerView.Adapter<IconPreviewAdapter.IconPreviewViewHolder> {

    /**
     * Drawable names in display order; its size is the item count.
     */
    private final List<String> iconNames;
    private final IconPreviewFragment.IosIconSetListener listener;
    /**
     * Package whose resources hold the drawables; it is also sent back with each selection.
     */
    String packageName;
    /**
     * The pack's Resources, fetched once in the constructor; stays null if the package is not
     * found.
     */
    private Resources resources;

    public class IconPreviewViewHolder extends RecyclerView.ViewHolder{
        final View rootView;
        final ImageView iconView;

        IconPreviewViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.iconView = rootView.findViewById(R.id.v_prev_icon_item);
        }
    }

    public IconPreviewAdapter(Context context,ArrayList<String> iconNames, IconPreviewFragment.IosIconSetListener listener,String packageName) {
        this.iconNames = iconNames;
        this.listener = listener;
        this.packageName=packageName;
        try {
            resources = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public IconPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(IconPreviewViewHolder holder, int position) {
        bindIconViewHolder(holder,position);
    }

    @Override
    public int getItemCount() {
        return iconNames.size();
    }

    public IconPreviewViewHolder createIconViewHolder(ViewGroup parent, int viewType){
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_previewitem, parent, false);
        return new IconPreviewViewHolder(view);
    }
    public void bindIconViewHolder(final IconPreviewViewHolder holder, int position){
        // Looks the name up again as a drawable in the pack. Names whose id is 0 were already
        // dropped by the fragment.
        int iconRes = resources.getIdentifier(iconNames.get(position), "drawable", packageName);
        holder.iconView.setImageDrawable(resources.getDrawable(iconRes));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // getAdapterPosition gives the holder's position at tap time, not the position
                    // from bind time.
                    listener.onIconSelected(packageName, iconNames.get(holder.getAdapterPosition()));
                }
            }
        });
    }
}
