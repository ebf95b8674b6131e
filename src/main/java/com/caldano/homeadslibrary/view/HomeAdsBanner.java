/*
 * Shows a single house ad as a banner: an icon, some text, a button and a flipper that cycles
 * through the ad's images. Each constructor starts a Flurry session and asks AdLoader for an ad.
 * The banner stays hidden until onAdLoaded delivers an ad with a non-empty title. Tapping the
 * button or a flipper image logs an event and opens the ad's store page; the close icon hides the
 * banner. Setting premium hides the banner and blocks later ads.
 */
package com.caldano.homeadslibrary.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterViewFlipper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.caldano.homeadslibrary.AdLoader;
import com.caldano.homeadslibrary.R;
import com.caldano.homeadslibrary.adapter.AdPagerAdapter;
import com.caldano.homeadslibrary.model.AdItem;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class HomeAdsBanner extends FrameLayout implements View.OnClickListener, AdLoader.Listener{

    private AdapterViewFlipper flipper;
    private TextView titleView;
    private TextView subtitleView;
    private TextView footerView;
    private ImageView iconView;
    private TextView downloadView;
    private String pkg;
    private String title;
    private AppCompatImageView closeView;
    /**
     * This starts false, and every constructor calls loadAds, so the ad request is made before
     * setPremium can run.
     */
    private boolean premium = false;


    public HomeAdsBanner(Context context) {
        super(context);
        loadAds();
    }

    public HomeAdsBanner(Context context, AttributeSet attrs){
        super(context, attrs);
        loadAds();
    }

    public HomeAdsBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAds();
    }

    /**
     * Turning premium on hides the banner and stops onAdLoaded from showing ads. Turning it off
     * does not make the banner visible again.
     */
    public void setPremium(boolean premium){
        this.premium = premium;
        if(premium) this.setVisibility(GONE);
    }



    /**
     * Each constructor runs this. A second call would add another copy of the layout and start
     * another load.
     */
    public void loadAds(){
        FlurryAgent.Builder builder = new FlurryAgent.Builder();

        builder.withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {

            }
        }).build(getContext(), "YOUR_FLURRY_API_KEY");
        // Hidden until showAd receives an ad with a title.
        this.setVisibility(GONE);
        if(!premium){
            // showAd writes to the views bound below, so onAdLoaded must arrive only after
            // bindViews has run.
            new AdLoader(getContext(), this).loadAds();
            this.addView(View.inflate(getContext(), R.layout.new_banner_view, null));
            bindViews();
        }
    }

    private void bindViews(){
        closeView = (AppCompatImageView) findViewById(R.id.home_ad_container_close);
        downloadView = (TextView) findViewById(R.id.home_ad_container_download);
        titleView = (TextView) findViewById(R.id.home_ad_container_body_title);
        subtitleView = (TextView) findViewById(R.id.home_ad_container_subtitle);
        footerView = (TextView) findViewById(R.id.home_ad_container_footer);
        iconView = (ImageView) findViewById(R.id.icon_image_view);
        flipper = (AdapterViewFlipper) findViewById(R.id.home_ad_container_viewfliper);

        downloadView.setOnClickListener(this);
        closeView.setOnClickListener(this);


        // Taps on a flipper page arrive through this item listener rather than through onClick.
        flipper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openMarket(pkg);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The button opens the current ad's store page. The close icon only hides the banner for
        // the lifetime of this view.
        if(view == downloadView || view == flipper){
            openMarket(pkg);
        }else if(view == closeView){
            this.setVisibility(GONE);
        }
    }

    private void showAd(AdItem adItem){
        loadIcon(adItem.getIcon());
        this.titleView.setText(adItem.getTitle());
        this.subtitleView.setText(adItem.getSubtitle());
        this.footerView.setText(adItem.getFooter());
        this.downloadView.setText(adItem.getButtonText());
        this.flipper.setAdapter(new AdPagerAdapter(getContext(), adItem));
        // Moves to the next image every 3500 ms, that is 3.5 seconds.
        this.flipper.setFlipInterval(3500);
        this.flipper.startFlipping();
        // Later clicks and Flurry events read pkg and title, so both are set before the impression
        // is logged.
        this.pkg = adItem.getPackageName();
        this.title = adItem.getTitle();
        // An empty title keeps the banner hidden and logs no impression.
        if(!adItem.getTitle().equals("")){
            this.setVisibility(VISIBLE);
            trackEvent("Ad impression");
        }
    }

    private void trackEvent(String eventName){
        Map<String, String> params = new HashMap<>();
        // Each event carries the advertised package, its title and the host app's own package
        // name.
        params.put("pkg", pkg);
        params.put("title", title);
        params.put("app_pkg", getContext().getPackageName());
        FlurryAgent.logEvent(eventName, params);
    }

    /**
     * Tries the market: scheme first. If no activity handles it, the catch falls back to the web
     * store URL for the same package.
     */
    private void openMarket(String pkg){
        trackEvent("Open Market");
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException anfe) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private void loadIcon(final String url){
        // An empty icon URL leaves the icon view unchanged.
        if(!url.equals("")){
            Picasso.with(getContext())
                    .load(url)

                    .fit()
                    .centerCrop()
                    .into(iconView);
        }
    }

    @Override
    public void onAdLoaded(AdItem adItem) {
        // Ads that arrive after setPremium(true) are dropped.
        if(!premium) showAd(adItem);
    }
}
