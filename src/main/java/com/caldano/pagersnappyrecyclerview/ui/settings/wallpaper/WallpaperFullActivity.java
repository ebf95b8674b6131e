/*
 * Shows a swipeable set of wallpapers full screen and, when the select button is tapped, saves the
 * current one and then its blurred version through a loader before finishing with a result. The
 * flow runs saveWallpaper, then loader id 0 for the wallpaper, then onLoadFinished, then loader id
 * 1 for the blur, then onLoadFinished again, then the closing slide animation, then
 * finishActivity. While the two saves run, a chained animation slides the button off screen, dims
 * the page and raises a saving panel. The panel slides away only after both saves succeed. Pager
 * image loads report back through the adapter callbacks, which show or hide the loader layout.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.ads.AdManager;
import com.caldano.pagersnappyrecyclerview.slidingpanel.WindowDimensions;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.adapters.ViewPagerWallpaperAdapter;
import com.caldano.pagersnappyrecyclerview.util.PermissionUtils;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.List;

public class WallpaperFullActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<WallpaperSaveTask.SaveResult>, View.OnClickListener, ViewPagerWallpaperAdapter.ViewPagerWallpaperAdapterListener {

    private AnimatorSet loadingAnimationSet;
    private ValueAnimator swipeDownSavingWallpaperLayout;
    private View tintView;
    private RelativeLayout savingWallpaperLayout;
    private TextView selectWallpaperButton;
    /**
     * Message view used for loading and error states. It is looked up in onCreate before the pager
     * adapter can report back.
     */
    LoaderLayout loadingView;
    /**
     * Pager index captured on the select tap. saveWallpaperBitmap reads the list at this index.
     */
    int position;
    private List<WallpaperData> list;
    private ViewPagerWallpaperAdapter wallpaperPagerAdapter;
    private com.squareup.picasso.Target blurTarget;
    private com.squareup.picasso.Target wallpaperTarget;
    private AdManager interstitialAdsHelper;
    private ViewPager pager;
    private int currentPosition;
    private static final int REQUEST_CODE_PERMISSION = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before initViewPager because the adapter needs the list and
        // setCurrentItem needs the start index. The button and saving panel are found before the
        // animations are built because those read their layout params.
        setContentView(R.layout.activity_wallpaper_big_image);
        Bundle extras = getIntent().getExtras();
        initLoaderLayout();
        currentPosition = getCurrentPosition(extras);
        list = getWallpaperList(extras);

        tintView = findViewById(R.id.activity_wallpaper_tint_view);
        tintView.setAlpha(0.0f);
        tintView.setBackgroundColor(Color.BLACK);
        initViewPager();

        savingWallpaperLayout = (RelativeLayout) findViewById(R.id.activity_wallpaper_big_save_progress_bar);
        selectWallpaperButton = (TextView) findViewById(R.id.activity_wallpaper_big_image_select_button);
        selectWallpaperButton.setOnClickListener(this);

        initSwipeDownAnimation();
        initSavedAnimation();


        // The ad helper is created and loaded once per activity instance. onDestroy releases it.
        interstitialAdsHelper = new AdManager(this, "YOUR_FACEBOOK_PLACEMENT_ID",
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAdsHelper.load();
    }

    @Override
    protected void onDestroy() {
        if (interstitialAdsHelper != null) {
            interstitialAdsHelper.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds the loading sequence and stores it in loadingAnimationSet. The button first falls
     * from its top to 200px below the window after a 100ms delay over 1000ms. Then the tint fades
     * to 0.7 alpha over 500ms while the saving panel's bottom margin grows over 1000ms. Positions
     * are read when this runs, which is why startLoadingAnimationSet calls it again at tap time.
     */
    public void initSwipeDownAnimation() {

        final RelativeLayout.LayoutParams selectWallpaperLayoutParams = (RelativeLayout.LayoutParams) selectWallpaperButton.getLayoutParams();
        final int windowWidth = WindowDimensions.getWidth(this);
        final int windowHeight = WindowDimensions.getHeight(this);

        final int topMargin = selectWallpaperButton.getTop();
        final ValueAnimator selectButtonAnimator = ValueAnimator.ofInt(selectWallpaperButton.getTop(), windowHeight + 200);
        selectButtonAnimator.setStartDelay(100);
        selectButtonAnimator.setInterpolator(new AccelerateInterpolator(2f));
        selectButtonAnimator.setDuration(1000);
        selectButtonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();

                // The top margin tracks the animated value, and the bottom margin shrinks by the
                // distance travelled from the starting top. The button is pushed down rather than
                // squeezed.
                selectWallpaperLayoutParams.setMargins(
                        selectWallpaperButton.getLeft(),
                        animatedValue,
                        windowWidth - selectWallpaperButton.getRight(),
                        windowHeight - selectWallpaperButton.getBottom() - (animatedValue - topMargin)
                );
                selectWallpaperButton.setLayoutParams(selectWallpaperLayoutParams);
            }
        });

        final RelativeLayout.LayoutParams savingWallpaperLayoutLayoutParams = (RelativeLayout.LayoutParams) savingWallpaperLayout.getLayoutParams();
        int measuredHeight = savingWallpaperLayout.getMeasuredHeight();
        // The final bottom margin is half the window minus half the panel. For example, a 1920px
        // window and a 200px panel end at 860px.
        ValueAnimator savingLayoutAnimator = ValueAnimator.ofInt(0, windowHeight / 2 - measuredHeight / 2);
        savingLayoutAnimator.setInterpolator(new DecelerateInterpolator());
        savingLayoutAnimator.setDuration(1000);
        savingLayoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The panel is made visible only when this animator starts, which is after the
                // button has finished falling.
                savingWallpaperLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationCancel(Animator animator) {

                //nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                //nothing
            }
        });
        savingLayoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                savingWallpaperLayoutLayoutParams.setMargins(
                        savingWallpaperLayout.getLeft(),
                        0,
                        windowWidth - savingWallpaperLayout.getRight(),
                        animatedValue
                );
                savingWallpaperLayout.setLayoutParams(savingWallpaperLayoutLayoutParams);
            }
        });
        tintView.setVisibility(View.VISIBLE);
        ValueAnimator tintAnimator = ValueAnimator.ofFloat(0.0f, 0.7f);
        tintAnimator.setDuration(500);
        tintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                tintView.setAlpha((float) valueAnimator.getAnimatedValue());
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(tintAnimator, savingLayoutAnimator);

        loadingAnimationSet = new AnimatorSet();
        // Runs the button fall first, then the tint and panel rise together.
        loadingAnimationSet.playSequentially(selectButtonAnimator, animatorSet);
    }

    /**
     * Builds the closing slide that moves the saving panel from its current top to 200px below the
     * window. When it ends, finishActivity(true) ends the activity with the success extra.
     */
    public void initSavedAnimation() {

        final RelativeLayout.LayoutParams savingWallpaperLayoutLayoutParams = (RelativeLayout.LayoutParams) savingWallpaperLayout.getLayoutParams();
        final int windowHeight = WindowDimensions.getHeight(this);
        final int topMargin = savingWallpaperLayout.getTop();
        swipeDownSavingWallpaperLayout = ValueAnimator.ofInt(savingWallpaperLayout.getTop(), windowHeight + 200);
        swipeDownSavingWallpaperLayout.setStartDelay(100);
        swipeDownSavingWallpaperLayout.setInterpolator(new AccelerateInterpolator(2f));
        swipeDownSavingWallpaperLayout.setDuration(1000);

        swipeDownSavingWallpaperLayout.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();

                savingWallpaperLayoutLayoutParams.setMargins(
                        savingWallpaperLayout.getLeft(),
                        animatedValue,
                        0,
                        windowHeight - savingWallpaperLayout.getBottom() - (animatedValue - topMargin)
                );
                savingWallpaperLayout.setLayoutParams(savingWallpaperLayoutLayoutParams);
            }
        });

        swipeDownSavingWallpaperLayout.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finishActivity(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Both outcomes return RESULT_OK. Callers must tell success from failure by the
     * "wallpaper.result.extra.save" or "wallpaper.result.extra.error" boolean extra, not by the
     * result code.
     */
    public void finishActivity(boolean status) {

        if (status) {

            Intent intent = new Intent();
            intent.putExtra("wallpaper.result.extra.save", true);
            setResult(Activity.RESULT_OK, intent);
            finish();

        } else {

            Intent intent = new Intent();
            intent.putExtra("wallpaper.result.extra.error", true);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }
    }

    /**
     * The set is rebuilt here so the button and panel positions are read after layout, not the
     * values captured in onCreate.
     */
    public void startLoadingAnimationSet() {
        initSwipeDownAnimation();
        loadingAnimationSet.start();
    }

    public void startSavedAnimationImmediately() {
        initSavedAnimation();
        swipeDownSavingWallpaperLayout.start();
    }

    /**
     * Defers the closing slide until the running loading sequence ends, by adding a listener to
     * the current loadingAnimationSet. onLoadFinished uses this when the blur save finishes before
     * the loading animation does.
     */
    public void startSavedAnimation() {
        loadingAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                initSavedAnimation();
                swipeDownSavingWallpaperLayout.start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

                //nothing
            }
        });
    }


    /**
     * Adapter callback for a page image that loaded.
     */
    @Override
    public void imageOnSuccess() {
        hideLoaderLayout();
    }

    @Override
    public void imageOnError() {
        showErrorLayout();
    }

    public void initLoaderLayout() {
        loadingView = (LoaderLayout) findViewById(R.id.activity_wallpaper_big_image_loader_layout);
    }

    public void hideLoaderLayout() {
        loadingView.hideLoadingMessage();

    }

    public void showLoaderLayout() {
        loadingView.showLoadingMessage();

    }

    public void showErrorLayout() {
        loadingView.showErrorMessage();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The adapter reports image load results back through this activity's imageOnSuccess and
     * imageOnError.
     */
    private void initViewPager() {
        pager = (ViewPager) findViewById(R.id.viewPager_wallpaper);
        wallpaperPagerAdapter = new ViewPagerWallpaperAdapter(this, list);
        wallpaperPagerAdapter.setViewPagerWallpaperAdapterListener(this);
        pager.setAdapter(wallpaperPagerAdapter);
        pager.setCurrentItem(currentPosition);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page whose view can be found by its position tag is treated as already
                // present. Otherwise the loading message is shown until an adapter callback hides
                // it or swaps it for the error message.
                if (pager.findViewWithTag(position) == null) {
                    showLoaderLayout();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private int getCurrentPosition(Bundle bundle) {
        // Bundle.getInt yields 0 when the key is absent, so the pager then opens on the first
        // page.
        return bundle.getInt("ios.current.item");
    }

    private List<WallpaperData> getWallpaperList(Bundle bundle) {
        // A missing wrapper gives an empty list rather than null, so the adapter always receives a
        // list.
        WallpaperDataWrapper parcelable = bundle.getParcelable("ios.wallpaper.list");

        if (parcelable != null) {
            return parcelable.getList();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_wallpaper_big_image_select_button) {
            position = pager.getCurrentItem();
            saveWallpaper();
        }
    }

    /**
     * With storage permission granted, the loading animation and the first save start together.
     * Without it, only the permission request is made, and the flow resumes from
     * onRequestPermissionsResult.
     */
    public void saveWallpaper() {
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startLoadingAnimationSet();
            saveWallpaperBitmap();
        } else {
            PermissionUtils.requestStoragePermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for request code 222 re-enters saveWallpaper, so the permission check runs again
        // before any save. A denial only shows a toast, and the activity stays open.
        if (requestCode == 222) {
            // Received permission result for storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission now granted
                saveWallpaper();
            } else {
                // permission was not granted
                Toast.makeText(this, "Storage permission required to set wallpaper.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Chooses which URL the save task downloads, which file name it writes and which preference it
     * records.
     */
    enum WallpaperType {
        WALLPAPER,
        BLUR
    }

    /**
     * Drops the last four characters, for example "sunset.jpg" becomes "sunset". Null and empty
     * strings are returned unchanged.
     */
    public String getName(String url){
        String name = url;
        if(name != null && name.length() > 0)
            name = name.substring(0, name.length() - 4);
        return name;
    }

    public void saveWallpaperBitmap() {
        WallpaperData data = list.get(position);

        // Loader id 0 is used for the main wallpaper. Its success triggers the blur save in
        // onLoadFinished.
        saveWall(data, WallpaperType.WALLPAPER, 0);
    }

    public void saveBlurBitmap(WallpaperData data) {
        saveWall(data, WallpaperType.BLUR, 1);
    }

    /**
     * restartLoader replaces any existing loader with the same id, so a repeated tap starts a
     * fresh save instead of reusing an old result. A null data argument only logs and returns, so
     * no result arrives and finishActivity is not reached from this save.
     */
    private void saveWall(WallpaperData data, WallpaperType type, int id) {
        if (data == null) {
            Log.e("WallFullAct", "saveWall: passed null to saveWall, ignoring");
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("DATA", data);
        args.putSerializable("TYPE", type);
        getSupportLoaderManager().restartLoader(id, args, this);
    }

    @Override
    public Loader<WallpaperSaveTask.SaveResult> onCreateLoader(int id, Bundle args) {
        if (args == null) {
            throw new IllegalArgumentException("Expecting non-null args.");
        }
        // Unpacks the same keys saveWall packed, "DATA" and "TYPE".
        WallpaperData data = args.getParcelable("DATA");
        WallpaperType type = (WallpaperType) args.getSerializable("TYPE");
        return new WallpaperSaveTask(this, data, type);
    }

    @Override
    public void onLoadFinished(Loader<WallpaperSaveTask.SaveResult> loader, WallpaperSaveTask.SaveResult result) {
        // Any failed save ends the activity with the error extra. A successful wallpaper save
        // starts the blur save with the same data. A successful blur save starts the closing
        // slide, either at once or after the loading sequence if that is still running.
        if (!result.result) {
            finishActivity(false);
        } else if (result.type == WallpaperType.WALLPAPER) {
            saveBlurBitmap(result.wallpaperData);
        } else if (result.type == WallpaperType.BLUR) {

            if(!loadingAnimationSet.isRunning()) {
                startSavedAnimationImmediately();
            } else {
                startSavedAnimation();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<WallpaperSaveTask.SaveResult> loader) {

    }
}
