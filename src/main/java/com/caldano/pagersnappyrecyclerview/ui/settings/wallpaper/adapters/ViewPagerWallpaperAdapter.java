/*
 * PagerAdapter that creates one ImageView per page and fills it from the wallpaper URL with
 * Picasso. The page's key is the view itself, so isViewFromObject compares identity and
 * destroyItem removes the key directly. A successful load tags the view with its position and
 * notifies the listener, and a failure notifies it too.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.WallpaperData;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One full-screen page per wallpaper. A page is tagged with its position once its image has loaded.
 */
public class ViewPagerWallpaperAdapter extends PagerAdapter {

    public interface ViewPagerWallpaperAdapterListener {
        void imageOnSuccess();

        void imageOnError();
    }

    private final Context context;
    private final List<WallpaperData> list;
    /**
     * Optional; while it is null, load results go unreported.
     */
    private ViewPagerWallpaperAdapterListener listener;

    public ViewPagerWallpaperAdapter(Context context, List<WallpaperData> list) {
        this.context = context;
        this.list = list;
    }

    public void setViewPagerWallpaperAdapterListener(ViewPagerWallpaperAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The view is added to the pager before loading starts, so the page exists while the image
        // is still loading.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Picasso.with(context).load(list.get(position).getUrl()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // The tag is set only on success, so an untagged page has no image shown yet or
                // failed to load. The position is stored boxed as an Integer.
                imageView.setTag(position);
                if (listener != null) listener.imageOnSuccess();
            }

            @Override
            public void onError() {
                if (listener != null) listener.imageOnError();
            }
        });
        // The view itself is returned as the page key.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Works because the key is the page's view.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
