/*
 * Pairs a remote banner with a mutable selection flag. Equality compares only the banners' url
 * values, so two entries for the same url count as equal whatever their flags.
 */
package com.belvonex.controlcenter.banner.items;

import android.util.Log;

import com.belvonex.controlcenter.banner.model.RemoteBanner;

public class BannerSelection {
	private String tag = BannerSelection.class.getSimpleName();
	public RemoteBanner banner;
	public boolean selected;

	public BannerSelection(RemoteBanner banner, boolean selected) {
		this.banner = banner;
		this.selected = selected;
	}

	public RemoteBanner getBanner() {
		return banner;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	@Override
	public boolean equals(Object obj) {
		Log.e("TEST", "equals check");
		return (this.getBanner().getUrl().equals(((BannerSelection) obj).getBanner().getUrl()));
	}
}
