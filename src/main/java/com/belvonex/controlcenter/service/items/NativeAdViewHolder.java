/*
 * Row that shows a Facebook native ad. The ad root starts hidden, and bind fills it only once the
 * item's ad reports that it has loaded. bindAd unregisters any earlier interaction registration
 * and copies the title, social context, call-to-action and body text. It then replaces the
 * AdChoices badge, registers the root with the title, button and media as click targets, and only
 * after that makes the root visible.
 */
package com.belvonex.controlcenter.service.items;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.debug.log.DebugLog;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.belvonex.controlcenter.R;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewHolder extends ViewHolderBase<FacebookAdItem> {

    private LinearLayout adChoicesContainer;
    private ImageView iconView;
    private TextView titleView;
    private TextView socialContextView;
    private TextView bodyView;
    private Button callToActionButton;
    private MediaView mediaView;

    private final View rootView;

    NativeAdViewHolder(NotificationsAdapter adapter, View itemView) {
        super(adapter, itemView);
        rootView = itemView.findViewById(R.id.native_ad_root);
        // Hidden until bindAd has filled the views; a fresh holder bound to an ad that has not
        // loaded yet stays hidden.
        rootView.setVisibility(View.GONE);
        findViews(itemView);
    }

    private void findViews(View itemView) {
        adChoicesContainer = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
        iconView = (ImageView) itemView.findViewById(R.id.native_ad_icon);
        titleView = (TextView) itemView.findViewById(R.id.native_ad_title);
        mediaView = (MediaView) itemView.findViewById(R.id.native_ad_media);
        socialContextView = (TextView) itemView.findViewById(R.id.native_ad_social_context);
        bodyView = (TextView) itemView.findViewById(R.id.native_ad_body);
        callToActionButton = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
    }

    @Override
    void bind(FacebookAdItem data) {
        com.facebook.ads.NativeAd nativeAd = data.getNativeAd();
        // An ad that is still loading is skipped here, so the row keeps whatever it showed before.
        if (nativeAd.isAdLoaded()) {
            bindAd(nativeAd);
        }
    }

    public void bindAd(com.facebook.ads.NativeAd nativeAd) {
        if (nativeAd != null)
            nativeAd.unregisterView();
        DebugLog.log("load ad content");
        titleView.setText(nativeAd.getAdTitle());
        socialContextView.setText(nativeAd.getAdSocialContext());
        callToActionButton.setText(nativeAd.getAdCallToAction());

        bodyView.setText(nativeAd.getAdBody());

        AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
        // Clearing the container first keeps a reused holder from stacking one AdChoices view per
        // bind.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView, 0);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(callToActionButton);
        clickableViews.add(mediaView);
        // Only the title, call-to-action and media are clickable; the icon view is handed over
        // separately as the ad icon target, and the body and social context are not in the click
        // list.
        nativeAd.registerViewForInteraction(rootView, mediaView, iconView, clickableViews);

        // Show the ad
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    void bindPayload(FacebookAdItem data, Bundle payload) {

    }

    @Override
    void recycle() {

    }
}
