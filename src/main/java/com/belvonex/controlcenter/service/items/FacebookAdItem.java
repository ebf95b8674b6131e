package com.belvonex.controlcenter.service.items;

import android.content.Context;

import com.belvonex.controlcenter.R;

public class FacebookAdItem extends ListItem {
    private final NotificationsAdapter listener;
    private final Context context;
    private com.facebook.ads.m nativeAd;

    public FacebookAdItem(Context context, NotificationsAdapter listener) {
        this.listener = listener;
        this.context = context;
        loadNativeAd();
    }

    @Override
    public int getViewType() {
        return R.layout.vh_facebook_native_ad;
    }

    private void loadNativeAd() {
        com.c.a.a_2.b("loadNativeAD");
        nativeAd = new com.facebook.ads.m(context, "YOUR_PLACEMENT_ID");
        nativeAd.a(new com.facebook.ads.n() {
            @Override
            public void a(com.facebook.ads.a_2 ad) {
                listener.notifyItemChanged(1);
            }

            @Override
            public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c adError) {

            }

            @Override
            public void b(com.facebook.ads.a_2 ad) {
                listener.owner.refresh();
            }

            @Override
            public void c(com.facebook.ads.a_2 ad) {
            }

            @Override
            public void d(com.facebook.ads.a_2 ad) {
            }

        });
        nativeAd.i();
    }

    public com.facebook.ads.m getNativeAd() {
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
