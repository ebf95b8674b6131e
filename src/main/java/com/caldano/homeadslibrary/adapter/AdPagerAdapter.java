/*
 * Supplies the banner's image flipper with one ImageView for each URL in an AdItem's
 * semicolon-separated images string. Each view is built fresh and filled later by Picasso. getItem
 * and getItemId return fixed placeholders, so only the position matters to callers.
 */
package com.caldano.homeadslibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caldano.homeadslibrary.model.AdItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class AdPagerAdapter extends BaseAdapter {

    private final Context context;
    private String[] urls;

    public AdPagerAdapter(Context context, AdItem adItem){
        // Splitting "a.png;b.png" gives two pages, and String.split drops trailing empty entries,
        // so a trailing semicolon adds nothing. An empty images string still yields one empty
        // entry, which getView skips.
        urls = adItem.getImages().split(";");
        this.context = context;
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored, so a new ImageView is made on every call.
        final ImageView imageView = new ImageView(context);


        // An empty entry leaves the view blank instead of passing an empty path to Picasso.
        if(!urls[i].equals("")){
            Picasso.with(context)
                    .load(urls[i])

                    .fit()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Redraws the view once Picasso has set the bitmap.
                            imageView.invalidate();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        return imageView;
    }
}
