/*
 * Shows the user's app widgets in a vertical LinearLayout inside a scroll container, among fixed
 * views. Children 0 and 1 and the last child are not widgets, and each widget host view is
 * inserted just before the last child. Widget items come from WidgetRepository, and each host view
 * is created through WidgetHost and sized in cells whose width comes from the container's layout
 * width. notifyContainerSizeSettled must succeed before any widgets are added, or addAllWidgets
 * throws. widgetEntries mirrors the host views in order, so list index i-2 matches child i. The
 * search box and icon open a web search, and the edit button opens the widget editor fragment.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.caldano.pagersnappyrecyclerview.MainLauncherActivity;
import com.caldano.pagersnappyrecyclerview.ads.AdManager;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the widget container.
 */
public class WidgetContainerController implements View.OnClickListener {

    private static final String TAG = "WidgetContainerController";
    private final WidgetHost widgetHost;

    private final AppWidgetManager appWidgetManager;
    private final MainLauncherActivity activity;
    private final LinearLayout widgetContainer;
    private final NestedScrollView scrollContainer;
    private RelativeLayout editButton;
    public final EditText searchEditText;
    private final ImageView searchIcon;

    private final WidgetRepository widgetRepository;
    @Deprecated
    Button removeButton;
    /**
     * 0 until notifyContainerSizeSettled sees a measured container, then 1; addAllWidgets refuses
     * to run while it is 0.
     */
    private int containerState = 0;
    /**
     * Holds items in the same order as the host views from child index 2, so both must change
     * together.
     */
    private List<WidgetItem> widgetEntries = new ArrayList<>();
    /**
     * Pixels per cell column; computeWidth and computeHeight both multiply cell counts by it.
     */
    private int cellWidth;
    private AdManager adManager;

    public WidgetContainerController(MainLauncherActivity activity, NestedScrollView scrollContainer) {
        this.scrollContainer = scrollContainer;
        widgetContainer = scrollContainer.findViewById(R.id.layWidgetContainer);
        editButton = scrollContainer.findViewById(R.id.btnWidgetEdit);
        editButton.setOnClickListener(this);

        searchEditText = scrollContainer.findViewById(R.id.search_edittext);
        searchEditText.setCursorVisible(false);
        // Clears focus on any editor action, but only the search action starts a search.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchEditText.clearFocus();
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return false;
                }
                return false;
            }
        });

        searchIcon = scrollContainer.findViewById(R.id.search_imageview);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        this.activity = activity;
        appWidgetManager = AppWidgetManager.getInstance(activity.getApplicationContext());
        widgetHost = new WidgetHost(activity.getApplicationContext(),
                R.id.APPWIDGET_HOST_ID);
        widgetRepository = new WidgetRepository(activity);
    }

    /**
     * Reads widget entries through the repository with this app's widget manager.
     */
    List<WidgetEntry> getWidgets() {
        return widgetRepository.loadWidgets(activity, appWidgetManager);
    }

    private void performSearch() {
        // Opens a view intent whose query is the typed text, then clears the box.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/#q=" +
                searchEditText.getText()));
        activity.startActivity(intent);
        searchEditText.setText("");
    }

    public void notifyContainerSizeSettled() {
        // A zero measured width means layout has not happened yet. The call only logs and leaves
        // containerState at 0, so a later call can try again.
        if (scrollContainer.getMeasuredWidth() > 0) {
            containerState = 1;
            // Uses the layout width, not the measured width; for example, 1080 px over 4 columns
            // gives a cellWidth of 270 px.
            cellWidth = scrollContainer.getLayoutParams().width/ activity.getResources().getInteger(R.integer.widget_cell_columns_count);
            addAllWidgets();
        } else {
            Crashlytics.log(Log.ERROR, TAG, "notifyContainerSizeSettled: tried to prepare widget manager, but container size was not properly set up");
        }
    }


    private void resetWidgets() {
        // resets the widget view state
        widgetHost.clearWidgets();
        // The list is cleared together with the views so that they stay aligned when addAllWidgets
        // refills both.
        widgetEntries.clear();
        // For example, with 7 children this removes the 4 views at indexes 2 to 5 and keeps 0, 1
        // and 6.
        widgetContainer.removeViews(2, widgetContainer.getChildCount()-3);  // we have to remove all widget AppWidgetHostViews, but leave other views
        addAllWidgets();
    }

    private void addAllWidgets() {
        if (containerState == 0) {
            throw new IllegalStateException("Container size is invalid, have you called notifyContainersSizeSettled() ?");
        }
        for (WidgetItem entry : widgetRepository.getWidgetItems()) {
            addWidgetView(entry);
        }
    }

    @Override
    public void onClick(View v) {
        // The remove path deletes every host id, saves an empty set and rebuilds, leaving no
        // widgets. Any other click opens the editor.
        if (v == removeButton) {
            for (WidgetItem widgetEntry : widgetEntries) {
                widgetHost.deleteAppWidgetId(widgetEntry.getWidgetId());
            }
            widgetRepository.saveWidgets(null);
            resetWidgets();
        } else {
            // show our new editor fragment!
            adManager = new AdManager(activity, "YOUR_FACEBOOK_PLACEMENT_ID", "YOUR_ADMOB_AD_UNIT_ID");
            adManager.load();
            // Skips the transaction when an editor fragment already exists, so a second editor is
            // not stacked.
            if (activity.getWidgetFragment() == null) {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_bottom, R.anim.stay, R.anim.stay, R.anim.slide_out_bottom)
                        .replace(R.id.layWidgetEditContainer, WidgetEditorFragment.newInstance(), WidgetEditorFragment.TAG)
                        .addToBackStack("BackStack")
                        .commit();
           }
        }
    }

    /**
     * Leaving fullscreen also rebuilds every widget view from the repository.
     */
    public void exitFullscreen() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        resetWidgets();
    }

    private void addWidgetView(WidgetItem widgetItem) {
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetItem.getWidgetId());
        // Ids unknown to the system are skipped and kept out of widgetEntries, so list and views
        // stay aligned.
        if (appWidgetInfo == null) {
            Crashlytics.log("internalAddWidgetView appWidgetInfo!=null");
            return;
        }
        AppWidgetHostView appWidgetHostView = widgetHost.createView(activity.getApplicationContext(), widgetItem.getWidgetId(), appWidgetInfo);
        appWidgetHostView.setAppWidget(widgetItem.getWidgetId(), appWidgetInfo);
        if (appWidgetInfo.provider != null) {
            // The provider package is stored as the tag so that removePackageWidgets can match
            // views by package.
            appWidgetHostView.setTag(appWidgetInfo.provider.getPackageName());
        }
        int width = computeWidth(widgetItem, appWidgetInfo);
        int height = computeHeight(widgetItem, appWidgetInfo);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Inserting at childCount-1 keeps the trailing fixed view last.
        widgetContainer.addView(appWidgetHostView, widgetContainer.getChildCount()-1, layoutParams);
        widgetEntries.add(widgetItem);
    }

    /**
     * Computes the width for the widget, taking default size and user setting into account
     * @param widgetItem the item to compute width for
     * @param appWidgetInfo the info about the widget
     * @return the number of pixels wide the widget shall be.
     */
    private int computeWidth(WidgetItem widgetItem, AppWidgetProviderInfo appWidgetInfo) {
        // A width of 0 means full width; otherwise it is cells times cellWidth, so 2 cells at 270
        // px give 540 px.
        return widgetItem.getWidth() == 0
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : cellWidth*widgetItem.getWidth();
    }

    /**
     * Computes the height for the widget, taking default size and user setting into account
     * @param widgetItem the item to compute height for
     * @param appWidgetInfo the info about the widget
     * @return the number of pixels high the widget shall be.
     */
    private int computeHeight(WidgetItem widgetItem, AppWidgetProviderInfo appWidgetInfo) {
        // A height of 0 means the provider's minHeight plus 60 dp; for example, 110 px at density
        // 2.0 gives 110 + 120 = 230 px. Otherwise height is in square cells of cellWidth.
        return widgetItem.getHeight() == 0
                ? (int)((appWidgetInfo != null ? appWidgetInfo.minHeight : 0) + activity.getResources().getDisplayMetrics().density*60)
                : cellWidth*widgetItem.getHeight();
    }

    public void startListening() {
        Log.d(TAG, "onStart: start listening");
        try {
            // A Resources.NotFoundException is swallowed here, and the host is then simply not
            // listening.
            widgetHost.startListening();
        } catch (Resources.NotFoundException e) {
        }
    }


    public void stopListening() {
        Log.d(TAG, "onStop: stop listening");
        try {
            widgetHost.stopListening();
        } catch (Resources.NotFoundException e) {
        }
    }

    WidgetHost getWidgetHost() {
        return widgetHost;
    }

    /**
     * Only saves the list; the views are not rebuilt until resetWidgets runs, for example through
     * exitFullscreen.
     */
    void setWidgets(List<WidgetEntry> widgets) {
        widgetRepository.saveWidgets(widgets);
    }

    public void onPackageAdded(String packageName) {
    }

    public void onPackageRemoved(String packageName) {
    }

    public void removePackageWidgets(String packageName) {
        // The repository is updated first, and then the matching views, list entries and host ids
        // are removed.
        widgetRepository.removePackage(packageName);
        for (int i=2; i<widgetContainer.getChildCount()-1; i++) {
            // Every child between index 2 and the last child is cast to a host view.
            AppWidgetHostView appWidgetHostView = (AppWidgetHostView)widgetContainer.getChildAt(i);
            if (packageName.equals(appWidgetHostView.getTag())) {
                // List index i-2 matches child index i because of the two leading fixed views.
                widgetEntries.remove(i-2);
                widgetContainer.removeViewAt(i);
                widgetHost.deleteAppWidgetId(appWidgetHostView.getAppWidgetId());
                // the next view has moved into this index
                i--;
            }
        }
    }

    /**
     * Only the manager created by the latest edit-button click is destroyed.
     */
    public void destroyAds() {
        if (adManager != null) {
            adManager.destroy();
        }
    }
}
