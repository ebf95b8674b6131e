package com.caldano.pagersnappyrecyclerview.ads;

import android.app.Activity;
import android.content.Context;

import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;

/**
 * Would show an ad before opening the dialer. Ads are not served in this build,
 * so every app opens directly.
 */
public class DialerAdActivity extends Activity {

    public static boolean canOpenApp(Context context, AppData app) {
        return true;
    }
}
