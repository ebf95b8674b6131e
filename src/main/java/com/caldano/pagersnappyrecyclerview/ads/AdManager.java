package com.caldano.pagersnappyrecyclerview.ads;

import android.app.Activity;

/**
 * Loads the Facebook / AdMob ads of a screen. Ads are not served in this build:
 * nothing is loaded and the screen shows its no-ad path.
 */
public class AdManager {

    private Activity activity;
    private final String facebookPlacementId;
    private final String admobUnitId;

    public AdManager(Activity activity, String facebookPlacementId, String admobUnitId) {
        this.activity = activity;
        this.facebookPlacementId = facebookPlacementId;
        this.admobUnitId = admobUnitId;
    }

    /**
     * Always false here, so every caller takes the no-ad path.
     */
    public boolean isLoaded() {
        return false;
    }

    public void load() {
        // no ad network: nothing to load
    }

    /**
     * Drops the activity reference so this object no longer holds the screen after it is gone.
     */
    public void destroy() {
        activity = null;
    }
}
