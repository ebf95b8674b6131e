/*
 * Renders a native ad from the ads SDK into a prebuilt layout. The ad root stays hidden from
 * construction until an ad is rendered. bind renders only ads that report loaded; renderAd then
 * fills the text fields, replaces the AdChoices icon, registers the clickable views and shows the
 * root.
 */
package com.belvonex.controlcenter.service.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.debug.log.DebugLog;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.FacebookAdItem;

import java.util.ArrayList;
import java.util.List;

public class FacebookAdViewHolder extends BaseViewHolder<FacebookAdItem> {

    private TextView titleView;

    private ImageView iconView;
    private MediaView mediaView;
    private TextView socialContextView;
    private TextView bodyView;
    private Button callToActionButton;

    private LinearLayout adChoicesContainer;

    private final View rootView;

    FacebookAdViewHolder(final AdapterCallbacks callbacks, final View itemView) {
        super(callbacks, itemView);

        rootView = itemView.findViewById(R.id.native_ad_root);
        // The root starts GONE so an empty ad card takes no space before content arrives.
        rootView.setVisibility(View.GONE);
        bindViews(itemView);

    }

    private void bindViews(View itemView) {
        adChoicesContainer = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
        iconView = (ImageView) itemView.findViewById(R.id.native_ad_icon);
        titleView = (TextView) itemView.findViewById(R.id.native_ad_title);
        mediaView = (MediaView) itemView.findViewById(R.id.native_ad_media);
        socialContextView = (TextView) itemView.findViewById(R.id.native_ad_social_context);
        bodyView = (TextView) itemView.findViewById(R.id.native_ad_body);
        callToActionButton = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
    }

    @Override
    public void bind(FacebookAdItem adItem) {
        final NativeAd loadedAd = adItem.getAd();

        // When the ad is not loaded yet nothing changes, so a fresh holder stays hidden.
        if(loadedAd.isAdLoaded()) {
            renderAd(loadedAd);
        }
    }

    /**
     * Render the obtained ad into View.
     *
     * @param ad Ad to be rendered.
     */
    public void renderAd(NativeAd ad) {
        if (ad != null) {
            // Unregistering first releases any earlier view registration for this ad before
            // registerViewForInteraction below registers it again.
            ad.unregisterView();
        }
        DebugLog.log("load ad content");
        // Create native UI using the ad metadata.
        titleView.setText(ad.getAdTitle());
        socialContextView.setText(ad.getAdSocialContext());
        callToActionButton.setText(ad.getAdCallToAction());

        bodyView.setText(ad.getAdBody());

        // Add adChoices icon
        AdChoicesView adChoicesView = new AdChoicesView(
            itemView.getContext(), ad, true);
        // Clearing the container first keeps a single AdChoices icon when the same holder is bound
        // again.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView, 0);

        // You can use the following to specify the clickable areas.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(callToActionButton);
        clickableViews.add(mediaView);
        // rootView is registered as the ad view, together with the media view and icon view the
        // SDK uses for the ad's images.
        ad.registerViewForInteraction(rootView, mediaView,iconView, clickableViews);

        // Shown only after every field is set, so a half-filled card is never displayed.
        rootView.setVisibility(View.VISIBLE);
    }
}
