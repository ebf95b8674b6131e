// Stand-in for Google Mobile Ads' MobileAds (play-services-ads), not served here: no ad SDK starts.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "ads stand-in: nothing to initialize");
    }
}
