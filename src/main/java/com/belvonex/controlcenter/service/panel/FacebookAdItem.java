/*
 * Starts loading a native ad as soon as it is built and reacts through the NativeAdListener
 * callbacks. A loaded ad makes the adapter redraw the ad card. A click tells the adapter's host
 * that an activity was started. Errors, impressions and media downloads do nothing.
 */
package com.belvonex.controlcenter.service.panel;

import android.content.Context;

import com.belvonex.controlcenter.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

/**
 * The left page's native ad card; it shows once the ad has loaded.
 */
public class FacebookAdItem implements NativeAdListener {
    private final AdapterCallbacks adapter;
    private final NativeAd ad;

    FacebookAdItem(Context context, AdapterCallbacks adapter) {
        this.adapter = adapter;
        ad = new NativeAd(context, "YOUR_PLACEMENT_ID");
        ad.setAdListener(this);
        ad.loadAd();
    }

    public NativeAd getAd() {
        return ad;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adapter.notifyCardChanged(R.layout.vh_facebook_native_ad);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdClicked(Ad ad) {
        adapter.host.onActivityStarted();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }
}
