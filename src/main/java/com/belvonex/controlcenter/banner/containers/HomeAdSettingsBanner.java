/*
 * Shows one promotional banner inside a LinearLayout. The view starts hidden, inflates its layout,
 * binds its views and sets up an image flipper, then asks BannerLoader for a banner. When the
 * loader's callback delivers a banner that is switched on and does not point to this app, the view
 * fills in its texts, icon and flipper adapter and becomes visible. The close button hides it
 * again, and the download button opens the banner's store page.
 */
package com.belvonex.controlcenter.banner.containers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.banner.adapter.BannerAdapter;
import com.belvonex.controlcenter.banner.model.RemoteBanner;
import com.belvonex.controlcenter.banner.helpers.BannerLoader;
import com.belvonex.controlcenter.banner.items.BannerSelection;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Acts as its own click listener for the close and download buttons, and tells them apart by view
 * id in onClick.
 */
public class HomeAdSettingsBanner extends LinearLayout implements View.OnClickListener {

    private String TAG=HomeAdSettingsBanner.class.getSimpleName();

    /**
     * Holds the banner most recently delivered by the loader, even one that fails the checks in
     * showAd; the download button reads its url.
     */
    private RemoteBanner ad;

    private TextView titleView;
    private TextView subtitleView;
    private TextView footerView;
    private TextView downloadButton;

    private ImageView iconView;

    private AdapterViewFlipper flipper;

    public HomeAdSettingsBanner(Context context) {
        super(context);
        init();
    }

    public HomeAdSettingsBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeAdSettingsBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor ends here. The flipper must be found before getContent, because when
     * cached banners are used the loader's callback runs showAd synchronously inside this call,
     * and showAd uses the flipper.
     */
    public void init() {

        setVisibility(View.GONE);

        // Inflated with no parent and then added, so the layout becomes this view's child and the
        // findViewById calls in bindViews search it.
        View view = inflate(getContext(), R.layout.home_ad_container, null);
        addView(view);

        bindViews();
        setupFlipper(view);

        getContent();
    }

    private void bindViews() {

        TextView closeButton = (TextView) findViewById(R.id.home_ad_container_close);

        downloadButton = (TextView) findViewById(R.id.home_ad_container_download);

        titleView = (TextView) findViewById(R.id.home_ad_container_body_title);

        subtitleView = (TextView) findViewById(R.id.home_ad_container_subtitle);

        footerView = (TextView) findViewById(R.id.home_ad_container_footer);

        iconView = (ImageView) findViewById(R.id.icon_image_view);

        downloadButton.setOnClickListener(this);

        closeButton.setOnClickListener(this);
    }

    private boolean loaded = false;

    /**
     * A new loader is created on each call; the callback may run at once from the cache or later,
     * after a network response.
     */
    private void getContent() {
        BannerLoader bannerLoader = BannerLoader.getInstance(getContext());
        bannerLoader.load(new BannerLoader.BannerCallback() {
            @Override
            public void onBannerSelected(BannerSelection bannerSelection) {
                showAd(bannerSelection.getBanner());
            }
        });
    }

    private void showAd(RemoteBanner banner) {
        ad = banner;
        // A banner is shown only if its on flag is 1 and its url does not name this app's package;
        // otherwise the view keeps its current visibility.
        if (isValid(ad) && isNotOwnPackage(ad)) {
            setVisibility(View.VISIBLE);

            Log.e(TAG,ad.getIcon());

            loadIcon(ad);

            titleView.setText(ad.getTitle());
            subtitleView.setText(ad.getSubtitle());
            footerView.setText(ad.getFooter());
            downloadButton.setText(ad.getDownloadText());

            BannerAdapter adapter = new BannerAdapter(getContext(), ad);
            flipper.setAdapter(adapter);
            // Flipping uses the 3000 ms interval set in setupFlipper, so each image stays about
            // three seconds.
            flipper.startFlipping();
        }
    }

    /**
     * Picasso loads the icon url asynchronously, scaling it to fill the ImageView and cropping the
     * centre; the callback only logs the outcome.
     */
    private void loadIcon(RemoteBanner ad) {
        Picasso.with(getContext())
                .load(ad.getIcon())
                .fit()
                .centerCrop()
                .into(iconView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e(TAG,"icon success");
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG,"icon error");
                    }
                });
    }

    /**
     * The url is treated as a package name that may be followed by '&'-separated parts, and only
     * the text before the first '&' is compared, e.g. com.example.app&ref=home yields
     * com.example.app.
     */
    private boolean isNotOwnPackage(RemoteBanner ad) {
        String[] urlParts = ad.getUrl().split("&");
        return !urlParts[0].equals(getContext().getApplicationContext().getPackageName());
    }

    private boolean isValid(RemoteBanner ad) {
        if (ad != null) {
            return ad.getOn() == 1;
        } else {
            return false;
        }
    }

    private void setupFlipper(final View view) {
        flipper = (AdapterViewFlipper) view.findViewById(R.id.home_ad_container_viewfliper);
        // Sizing waits for a layout pass that gives a non-zero width, because before that getWidth
        // returns 0; the listener then removes itself so the sizing runs once.
        flipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (flipper.getWidth() > 0) {
                    flipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flipper.getLayoutParams();

                    layoutParams.width = view.getWidth();
                    // Width matches the inflated container, and height is 9/16 of that width.
                    layoutParams.height = calculateHeight(view.getWidth());

                }
            }
        });
        flipper.setFlipInterval(3000);
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.home_ad_container_close) {
            setVisibility(View.GONE);
        }

        if (vId == R.id.home_ad_container_download) {
            // The whole url string is used as the store package id.
            openStore(ad.getUrl());
        }
    }

    private void openStore(String packageName) {
        try {
            // Tries the store app's market scheme first; if no activity handles it, the same
            // package page is opened through the web store address.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // 16:9 aspect ratio
    private int calculateHeight(int objectWidth) {
        double w = objectWidth;
        // For a width of 1080 px this gives 607.5, and the int cast truncates it to 607.
        double h = 0.5625 * w;
        return (int) h;
    }

}
