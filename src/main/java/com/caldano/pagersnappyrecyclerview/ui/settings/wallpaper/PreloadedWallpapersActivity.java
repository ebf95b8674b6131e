/*
 * Grid screen that loads wallpaper data through GetWallpaperData, shows the images through
 * WallpapersAdapter, and opens WallpaperFullActivity for a tapped item. onCreate wires
 * pull-to-refresh, the adapter, the loader and the grid, starts the first load and loads an
 * interstitial ad. Loader callbacks show a spinner dialog while the data loads. They then show a
 * progress dialog, which the adapter's onImageLoaded calls advance until visibleItems images or
 * the whole list have arrived. The isRunning flag, set in onCreate and onResume and cleared in
 * onPause, keeps loader callbacks from touching dialogs while the screen is paused.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.ads.AdManager;
import com.caldano.pagersnappyrecyclerview.ui.settings.WallpaperResource;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.adapters.WallpapersAdapter;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.GetWallpaperData;
import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.List;

public class PreloadedWallpapersActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        WallpapersAdapter.WallpapersAdapterListener,
        GetWallpaperData.WallpaperDataLoadedListener {

    /**
     * onActivityResult matches this code to recognise results coming back from
     * WallpaperFullActivity.
     */
    public static final int WALLPAPER_REQUEST_CODE = 1986;

    /**
     * Spacing in dp, converted to pixels with DisplayUtils.dpToPx before being applied to the
     * grid.
     */
    public static final int HORIZONTAL_SPACING = 4;
    public static final int VERTICAL_SPACING = 4;

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridView wallpapersGridView;
    private Display defaultDisplay;

    private WallpaperResource wallpaperResource;

    /**
     * Starts as the list handed to the adapter and is replaced by each loaded list.
     * onWallpaperItemClick and onImageLoaded read this field.
     */
    private List<WallpaperData> list =  new ArrayList<>();
    private MaterialDialog materialDialog;
    private MaterialDialog materialDialogLoadData;
    private WallpapersAdapter wallpapersAdapter;

    private GetWallpaperData getWallpaperData;

    /**
     * Maximum of the image progress dialog; onCreate sets it to 5.
     */
    private int visibleItems = 0;
    /**
     * Loader callbacks check this before touching dialogs and the refresh indicator.
     */
    private boolean isRunning = false;

    private AdManager interstitialAdsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_wallpapers);


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = wm.getDefaultDisplay();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Only STANDARD is set here; onWallpaperItemClick treats STANDARD and PREMIUM the same
        // way.
        wallpaperResource = WallpaperResource.STANDARD;

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.preloaded_wallpapers_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The adapter starts with the empty list and receives loaded lists through setList.
        wallpapersAdapter = new WallpapersAdapter(calculateImageWidth(displayMetrics), list);
        wallpapersAdapter.setWallpapersAdapterListener(this);

        // The loader reports back through this activity's WallpaperDataLoadedListener methods.
        // getData is called again on pull-to-refresh and from the error snackbar's action.
        getWallpaperData = new GetWallpaperData(wallpaperResource);
        getWallpaperData.setWallpaperDataLoadedListener(this);
        getWallpaperData.getData();

        wallpapersGridView = (GridView) findViewById(R.id.preloaded_wallpapers_grid_view);
        wallpapersGridView.setVerticalScrollBarEnabled(false);
        wallpapersGridView.setAdapter(wallpapersAdapter);
        wallpapersGridView.setHorizontalSpacing(DisplayUtils.dpToPx(HORIZONTAL_SPACING));
        wallpapersGridView.setVerticalSpacing(DisplayUtils.dpToPx(VERTICAL_SPACING));
        visibleItems = 5;

        wallpapersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onWallpaperItemClick(position);
            }
        });

        ViewCompat.setNestedScrollingEnabled(wallpapersGridView, true);

        // Set here as well as in onResume, so loader callbacks arriving before onResume still show
        // their dialogs.
        setActivityIsRunning();
        // The ad helper takes two placement IDs and starts loading at once; onDestroy releases it.
        interstitialAdsHelper = new AdManager(this,"FACEBOOK_PLACEMENT_ID_PLACEHOLDER", "ca-app-pub-0000000000000000/0000000000");
        interstitialAdsHelper.load();

    }

    @Override
    protected void onDestroy() {
        if (interstitialAdsHelper!=null){
            interstitialAdsHelper.destroy();
        }
        super.onDestroy();
    }

    /**
     * Passes the whole list, wrapped in a Parcelable, together with the tapped position, and
     * expects a result under WALLPAPER_REQUEST_CODE. Any other resource type opens nothing.
     */
    public void onWallpaperItemClick(int position) {
        Intent intent = new Intent(PreloadedWallpapersActivity.this, WallpaperFullActivity.class);
        switch (wallpaperResource) {
            case STANDARD:
                intent.putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list));
                intent.putExtra("ios.current.item", position);
                startActivityForResult(intent, WALLPAPER_REQUEST_CODE);
                break;
            case PREMIUM:
                intent.putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list));
                intent.putExtra("ios.current.item", position);
                startActivityForResult(intent, WALLPAPER_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    public void setActivityIsRunning() {
        isRunning = true;
    }
    public void setActivityIsNotRunning() {
        isRunning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivityIsNotRunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityIsRunning();
    }

    /**
     * Each cell is half the display width minus 8 dp in integer pixels. For example, a 1080 px
     * display where 8 dp is 24 px gives 1080 / 2 - 24 = 516 px.
     */
    public int calculateImageWidth(DisplayMetrics displayMetrics) {
        int cellCount = 2;
        return DisplayUtils.getDisplayWidth(defaultDisplay) / cellCount - DisplayUtils.dpToPx(8);
    }


    @Override
    public void onWallpaperDataStartLoading() {
        // While paused, neither the dialog nor the refresh indicator is shown.
        if (isRunning) {
            materialDialogLoadData = new MaterialDialog.Builder(this)
                    .title("Loading data")
                    .progress(true, 100, false)
                    .show();
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onWallpaperDataLoaded(List<WallpaperData> list) {
        // While paused, the loaded list is dropped entirely and the grid keeps its previous
        // content.
        if (isRunning) {
            if (materialDialogLoadData != null)
                materialDialogLoadData.dismiss();
            // Determinate dialog running from 0 to visibleItems; onImageLoaded advances it one
            // step per image.
            materialDialog = new MaterialDialog.Builder(this)
                    .title("Loading images")
                    .content("Downloading images")
                    .progress(false, visibleItems, false)
                    .show();
            // Stored even when null, but only a non-null list reaches the adapter. A null or empty
            // list closes the progress dialog at once because no images will load.
            this.list = list;
            if (this.list != null)
                wallpapersAdapter.setList(list);
            if (this.list == null || this.list.isEmpty())
                dismissMaterialDialog();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public void showErrorSnackBar() {
        Snackbar.make(
                findViewById(R.id.activity_settings_wallpaper_coordinate_layout),
                "CONNECTION ERROR",
                Snackbar.LENGTH_LONG
        )
                .setAction("REFRESH", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipeRefreshLayout.setRefreshing(true);
                        getWallpaperData.getData();
                    }
                })
                .show();
    }

    @Override
    public void onWallpaperLoadFailure(Throwable e) {
        // The failure is logged even while paused, but dialogs and the snackbar are handled only
        // while running.
        Log.e("Wallpaper", "onWallpaperLoadFailure: " + e.getMessage());
        if (isRunning) {
            if (materialDialogLoadData != null)
                materialDialogLoadData.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            dismissMaterialDialog();
            showErrorSnackBar();
        }
    }

    @Override
    public void onRefresh() {
        getWallpaperData.getData();
    }

    @Override
    public void onImageLoaded() {
        if (materialDialog != null) {
            materialDialog.incrementProgress(1);
            if (materialDialog.getCurrentProgress() == materialDialog.getMaxProgress() || materialDialog.getCurrentProgress() >= list.size()) {
                dismissMaterialDialog();
            }
        }
    }

    public void dismissMaterialDialog() {
        // Skips dismissal while the activity is finishing, and ignores the
        // IllegalArgumentException that dismiss throws when the dialog's window is no longer
        // attached.
        if (materialDialog != null && !isFinishing())
            try {
                materialDialog.dismiss();
            } catch (IllegalArgumentException ignored) { }
    }

    @Override
    public void onImageLoadingError() {
        Log.e("Wallpaper", "onImageLoadingError: ");
        dismissMaterialDialog();
        showErrorSnackBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are examined; the viewer reports its outcome through boolean
        // extras.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case WALLPAPER_REQUEST_CODE:
                {
                    // The save and error extras are checked independently, so both dialogs appear
                    // if both extras are true.
                    if (data.getBooleanExtra("wallpaper.result.extra.save", false)) {
                        new MaterialDialog.Builder(this)
                                .content("Wallpaper saved successfully")
                                .positiveText("OK")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                    if (data.getBooleanExtra("wallpaper.result.extra.error", false))
                    {
                        new MaterialDialog.Builder(this)
                                .title("Error")
                                .content("Error when saving wallpaper")
                                .positiveText("OK")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
                break;
            }
        }
    }

}
