// Stands in for the house-ads loader (the ad list from Firebase Remote Config): no ads are served here,
// so loadAds() finds none and the listener is never called; the banner stays hidden.
package com.caldano.homeadslibrary;

import android.content.Context;

import com.caldano.homeadslibrary.model.AdItem;

public class AdLoader {

    public interface Listener {
        void onAdLoaded(AdItem adItem);
    }

    public AdLoader(Context context, Listener listener) {
    }

    public void loadAds() {
    }
}
