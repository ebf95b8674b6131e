/*
 * BaseAdapter for a grid of wallpaper thumbnails. Each cell is an ImageView imageWidth wide, with
 * a height scaled to the screen's aspect ratio. getView reuses recycled cells, sizes new ones
 * once, and starts a Picasso load of the thumbnail URL. The listener hears about every single
 * image that loads or fails.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.WallpaperData;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of wallpaper thumbnails, each {@code imageWidth} wide in the screen's proportions.
 */
public class WallpapersAdapter extends BaseAdapter {

    public interface WallpapersAdapterListener {
        void onImageLoaded();

        void onImageLoadingError();
    }

    private final int imageWidth;
    /**
     * Replaced by setList, which redraws the grid.
     */
    private List<WallpaperData> list;
    /**
     * Optional; it is called once for each image loaded or failed.
     */
    private WallpapersAdapterListener listener;

    public WallpapersAdapter(int imageWidth, List<WallpaperData> list) {
        this.imageWidth = imageWidth;
        this.list = list;
    }

    public void setWallpapersAdapterListener(WallpapersAdapterListener listener) {
        this.listener = listener;
    }

    public void setList(List<WallpaperData> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WallpaperData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps the size and scale type set when it was created.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(parent.getContext());
            // Multiplying first keeps precision. For example, width 300 on a 1080x1920 screen
            // gives 300*1920/1080, which is 533 after integer division.
            int height = imageWidth * parent.getResources().getDisplayMetrics().heightPixels
                    / parent.getResources().getDisplayMetrics().widthPixels;
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Every call starts a load, including for recycled cells. Picasso replaces an earlier
        // request made for the same ImageView.
        Picasso.with(parent.getContext()).load(getItem(position).getTurl()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (listener != null) listener.onImageLoaded();
            }

            @Override
            public void onError() {
                if (listener != null) listener.onImageLoadingError();
            }
        });
        return imageView;
    }
}
