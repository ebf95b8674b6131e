/*
 * Loads a native ad and shows it in a dismissable card, showing or hiding the card's slot in an
 * enclosing ScrollableConstraintLayout at the same time. A caller runs reload() to start a fresh
 * NativeAd request and then showAd() to ask for display. If the ad has not loaded yet, showPending
 * makes the load callback render it instead, and adShown stops a later showAd() from rendering
 * again. renderAd() fills the text views and the AdChoices container and registers the views for
 * clicks. Hiding, whether by the close button, a failed render or detaching, goes through the
 * overridden setVisibility, which also toggles the parent, a placeholder and a spacer.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.os.Build;
import android.support.constraint.Placeholder;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewFb extends RelativeLayout implements View.OnClickListener {
    private NativeAd nativeAd;
    /**
     * adShown is set once renderAd finishes; showPending records a showAd call made before loading
     * ended. Both are cleared on detach.
     */
    private boolean adShown = false;
    private boolean showPending = false;

    private ImageView closeButton;

    private LinearLayout adChoicesContainer;
    private ImageView adIcon;
    private TextView adTitle;
    private MediaView adMedia;
    private TextView socialContext;
    private TextView adBody;
    private Button callToAction;
    private NativeAdViewFb.AdClickListener clickListener;

    public NativeAdViewFb(Context context) {
        super(context);
        initViews();
    }

    public NativeAdViewFb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NativeAdViewFb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.native_ad_view_fb, this);
        bindViews();
    }

    public void setAdClickListener(AdClickListener listener) {
        this.clickListener = listener;
    }

    private void bindViews() {
        closeButton = findViewById(R.id.closeButton);
        adChoicesContainer = findViewById(R.id.ad_choices_container);
        adIcon = findViewById(R.id.native_ad_icon);
        adTitle = findViewById(R.id.native_ad_title);
        adMedia = findViewById(R.id.native_ad_media);
        socialContext = findViewById(R.id.native_ad_social_context);
        adBody = findViewById(R.id.native_ad_body);
        callToAction = findViewById(R.id.native_ad_call_to_action);

        closeButton.setOnClickListener(this);
    }

    public void reload() {
        loadAd();
    }

    /**
     * Does nothing until reload has created a NativeAd, and nothing once the ad has been rendered.
     */
    public void showAd() {
        if (!adShown && nativeAd != null) {
            if (nativeAd.isAdLoaded())
                renderAd();
            else
                showPending = true;
        }
    }

    /**
     * Resetting both flags means a reattached view stays hidden until showAd is called again.
     */
    @Override
    protected void onDetachedFromWindow() {
        adShown = false;
        showPending = false;
        setVisibility(GONE);
        super.onDetachedFromWindow();
    }

    /**
     * Each call builds a new NativeAd with its own listener; loading finishes asynchronously and
     * is picked up in onAdLoaded.
     */
    private void loadAd() {
        Log.e("NativeAdView", "load native ad");
        nativeAd = new NativeAd(getContext(), "YOUR_FB_PLACEMENT_ID");
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Renders here only if showAd was called while the request was still in flight.
                if (showPending) {
                    renderAd();
                }
                // Each successful load stores zero through AppPreferences.setAdsCount.
                AppPreferences.setAdsCount(getContext(), 0);
            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Passes the ad click on to the optional listener set by setAdClickListener.
                if (clickListener != null) {
                    clickListener.onAdClicked();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    public void renderAd() {
        // Any earlier registration is removed before the views are bound again, so renderAd can
        // run repeatedly on the same NativeAd.
        if (nativeAd != null)
            nativeAd.unregisterView();
        // If nativeAd is null or a bound view is missing, the resulting NullPointerException is
        // logged and the card is hidden rather than crashing.
        try {
            setVisibility(VISIBLE);

            adTitle.setText(nativeAd.getAdTitle());
            socialContext.setText(nativeAd.getAdSocialContext());
            adBody.setText(nativeAd.getAdBody());
            callToAction.setText(nativeAd.getAdCallToAction());

            AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
            // The container is cleared first so repeated renders leave exactly one AdChoicesView
            // in it.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);

            // Only the title, call-to-action and media are in the click list; the body, social
            // context and icon are not.
            List<View> clickList = new ArrayList<>();
            clickList.add(adTitle);
            clickList.add(callToAction);
            clickList.add(adMedia);

            // This view is the registered root, with adMedia and adIcon passed as the media and
            // icon views.
            nativeAd.registerViewForInteraction(this, adMedia, adIcon, clickList);
            adShown = true;
        } catch (NullPointerException e) {
            Log.e("NativeAdView", "renderAd: the ad could not be shown", e);
            setVisibility(GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        Log.d("NativeAdView", "setVisibility: ad loaded!" + visibility);
        // Requires this view to sit two levels below a ScrollableConstraintLayout that contains
        // the place_ad Placeholder and the spaceContentAd view; otherwise the cast or the lookups
        // fail.
        final ScrollableConstraintLayout parent = (ScrollableConstraintLayout) getParent().getParent();
        // prepareLayoutChange runs before any visibility changes, and on Lollipop and later the
        // changes below are animated as one delayed transition on that layout.
        parent.prepareLayoutChange();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionManager.beginDelayedTransition(parent);
        }
        ((View) getParent()).setVisibility(visibility);

        final Placeholder adPlaceholder = (Placeholder) parent.findViewById(R.id.place_ad);

        View pad = parent.findViewById(R.id.spaceContentAd);
        // The placeholder's empty visibility, its own visibility and the spacer all follow the
        // requested value, so hiding the ad also collapses the space reserved for it. Any value
        // other than GONE, including INVISIBLE, makes them visible.
        if (visibility == View.GONE) {
            adPlaceholder.setEmptyVisibility(View.GONE);
            adPlaceholder.setVisibility(View.GONE);
            pad.setVisibility(View.GONE);
        } else {
            adPlaceholder.setEmptyVisibility(View.VISIBLE);
            adPlaceholder.setVisibility(View.VISIBLE);
            pad.setVisibility(View.VISIBLE);
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Closing hides the card and unregisters the ad views but keeps nativeAd, so showAd still
        // returns early while adShown is true.
        if (v == closeButton) {
            setVisibility(GONE);
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }
        }
    }

    public interface AdClickListener {
        void onAdClicked();
    }


    /**
     * Releases the ad's view registration; the NativeAd reference itself is kept.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }
}
