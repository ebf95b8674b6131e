/*
 * A list row that holds a native ad, starting the ad load as soon as the row is built and
 * prompting the adapter when the ad arrives. The constructor stores the context and adapter before
 * loadNativeAd runs, because both the ad and its listener use them. Once the ad has loaded, the
 * adapter redraws position 1. A click on the ad calls onActivityStarted on the adapter's owner.
 */
package com.belvonex.controlcenter.service.items;

import android.content.Context;

import com.belvonex.controlcenter.R;

public class FacebookAdItem extends ListItem {
    private final NotificationsAdapter adapter;
    private final Context context;
    private com.facebook.ads.NativeAd nativeAd;

    public FacebookAdItem(Context context, NotificationsAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        loadNativeAd();
    }

    @Override
    public int getViewType() {
        return R.layout.vh_facebook_native_ad;
    }

    private void loadNativeAd() {
        com.debug.log.DebugLog.log("loadNativeAD");
        nativeAd = new com.facebook.ads.NativeAd(context, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new com.facebook.ads.NativeAdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // This refreshes position 1 rather than looking up this item's own index, so the
                // ad is redrawn only when it sits second in the list.
                adapter.notifyItemChanged(1);
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                adapter.owner.onActivityStarted();
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onMediaDownloaded(com.facebook.ads.Ad ad) {
            }

        });
        nativeAd.loadAd();
    }

    public com.facebook.ads.NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    boolean isSameItem(ListItem other) {
        return other instanceof FacebookAdItem;
    }

    @Override
    boolean isContentSame(ListItem other) {
        return true;
    }
}
