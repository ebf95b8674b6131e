/*
 * Supplies one Picasso-loaded ImageView per image address of a remote banner, for display in an
 * adapter-driven view. The addresses come from splitting the banner's image field on semicolons
 * once, in the constructor, so the item count is fixed for the adapter's lifetime.
 */
package com.belvonex.controlcenter.banner.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belvonex.controlcenter.banner.model.RemoteBanner;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class BannerAdapter extends BaseAdapter {
	private String[] urls;
	private final Context context;

	public BannerAdapter(Context context,RemoteBanner remoteBanner) {
		// An image field of "a.png;b.png;" yields two entries, because String.split drops trailing
		// empty strings; an empty middle entry, as in "a;;b", is kept.
		urls = remoteBanner.getImage().split(";");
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
		// A fresh ImageView is built on every call and the recycled view argument is not reused,
		// so each position starts its own asynchronous load.
		final ImageView imageView = new ImageView(context);
		Picasso.with(context)
				.load(urls[i])
				.into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						imageView.invalidate();
					}

					@Override
					public void onError() {

					}
				});
		return imageView;
	}
}
