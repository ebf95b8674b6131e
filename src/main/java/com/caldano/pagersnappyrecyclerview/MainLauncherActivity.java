/*
 * Runs the launcher home screen: it builds the views, waits for the root container's first real
 * layout, sizes the app grids from the measured dimensions, then runs a background loader that
 * validates installed packages against the app database before filling the paged app grid and the
 * footer grid and fading out the loading screen. The flags containerLaidOut, databaseValidated and
 * displayReady enforce that order. App and widget change callbacks that arrive before displayReady
 * only set dataChanged, which the loader reads to decide whether to validate again. The outer
 * horizontal scroll view has the widget page at 0 and the app grid at 1, and the app grid has its
 * own pages, so saved and restored page indexes combine both. The activity also keeps the
 * wallpaper and its blurred copies current, hides the system bars, binds the music notification
 * service and applies icon changes returned from another activity.
 */
package com.caldano.pagersnappyrecyclerview;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.ContentViewEvent;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.recycler.PageGridLayoutManager;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData.ContainerAppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconDragAdapter;
import com.caldano.pagersnappyrecyclerview.ui.view.BlurWallpaperView;
import com.caldano.pagersnappyrecyclerview.ui.view.FolderView;
import com.caldano.pagersnappyrecyclerview.ui.view.HorizontalScrollViewWithEdge;
import com.caldano.pagersnappyrecyclerview.util.AppPreferences;
import com.caldano.pagersnappyrecyclerview.util.PermissionUtils;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsHelper;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsMethod;
import com.caldano.pagersnappyrecyclerview.widgetmanager.WidgetContainerController;
import com.caldano.pagersnappyrecyclerview.widgetmanager.WidgetEditorFragment;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.SlideOutService;
import com.nspace.launcher.os12.R;
import com.rd.PageIndicatorView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity acts as its own listener for the music service connection, fragment back stack
 * changes, page events from both the paging recycler and the outer scroll view, permission results
 * and music service callbacks.
 */
public class MainLauncherActivity extends AppCompatActivity implements ServiceConnection,
        FragmentManager.OnBackStackChangedListener, PageIndexListener, PermissionsHelper.PermissionsListener,
        MusicNotificationService.Listener {

    private static final String TAG = "MainLauncherActivity";

    /**
     * The same ID creates the validation loader in onContainerLaidOut and finds it again in the
     * AsyncInitCallbacks constructor, so a recreated activity reattaches to the running loader.
     */
    private static final int ASYNC_LOADER_ID = -10;

    /**
     * Stores the combined page index: 0 is the widget page and any value n above 0 restores app
     * grid page n - 1.
     */
    private static final String KEY_PAGE_INDEX = "SaveCurrentPage";

    /**
     * Delivered only through LocalBroadcastManager, so only senders in the same process can finish
     * the activity this way.
     */
    private static final String ACTION_KILL_ACTIVITY = "MainActivity.KILL";

    /**
     * onActivityResult handles a result only when it carries this request code together with
     * RESULT_OK.
     */
    public static final int REQUEST_APP_ICON = 7452;

    /**
     * Root view whose measured width and height drive every size computed in sizeViews.
     */
    View containerView;
    /**
     * Wraps the app grid; it gets a status bar top margin in onContainerLaidOut and the container
     * width in sizeViews.
     */
    View appsContainer;

    /**
     * Looked up only in onContainerLaidOut, so applyWallpaper must not run before that point.
     */
    ImageView backgroundView;

    /**
     * Container for the Widget Picker and its Editor
     */
    NestedScrollView widgetScrollContainer;

    /**
     * Indicator of the current page
     */
    PageIndicatorView pageIndicator;

    /**
     * Virtual scroll view containing all the pages
     */
    HorizontalScrollViewWithEdge mainScrollView;

    /**
     * Contains the edit mode for the home screen
     */
    ViewGroup widgetEditContainer;

    /**
     * Container which wraps all the loading views
     */
    View loadingContainer;

    /**
     * Image of the loading pulsing animation
     */
    ImageView loadingIconPulse;

    /**
     * Bar which displays the loading progress
     */
    ProgressBar loadingProgress;

    /**
     * Text with the loading message
     */
    TextView loadingText;

    /**
     * Main RecyclerView with all the apps on this page
     */
    PagingRecyclerView recyclerView;

    /**
     * Footer with the static app icons
     */
    RecyclerView footerRecyclerView;

    /**
     * Apps shown in the main view
     */
    IconDragAdapter appAdapter;

    /**
     * Apps shown in the bottom footer
     */
    IconDragAdapter footerAdapter;

    /**
     * Manager of the installed apps
     */
    AppManager appManager;

    /**
     * Overlay for folder view and other foreground events
     */
    FolderView overlayController;

    /**
     * Controller which handles the drag and wobble
     */
    DragAnimator dragAnimator;

    /**
     * Controller for the container of the Widget at the Left
     */
    WidgetContainerController widgetController;

    /**
     * Created at the end of onCreate; it receives every permission result except request code 222.
     */
    public PermissionsHelper permissionsManager;

    /**
     * containerLaidOut rejects a second layout pass, databaseValidated ignores a redelivered
     * loader result, stopped is true between onStop and onStart, and displayReady becomes true
     * once the adapters hold data and gates the change callbacks.
     */
    private boolean containerLaidOut, databaseValidated, stopped, displayReady;

    /**
     * Blurred wallpaper views behind the footer and the widget search; the scroll listener in
     * initViews shifts both to their host views' on-screen x positions.
     */
    private BlurWallpaperView footBlur;
    private BlurWallpaperView searchBlur;

    /**
     * Page index pending for being displayed.
     * We store this because if we restore the state we must do it before
     * the container is ready.
     * -1 means do normal behaviour and that the current page persisted.
     */
    private int pendingPage = -1;

    /**
     * Stores whether the app data was changed while the packages
     * were being validated (and so the data could have been left inconsistent).
     */
    private boolean dataChanged;

    /**
     * Utility for posting the Layout task
     */
    private final LayoutTask layoutTask = new LayoutTask();

    /**
     * Created during construction on the main thread, so hideUiTask runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private final HideUiTask hideUiTask = new HideUiTask();
    /**
     * Set when the system bars become visible and cleared once navigation is hidden again, so a
     * delayed HideUiTask that is no longer needed does nothing.
     */
    private boolean hideRequested = false;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private KillReceiver killReceiver = new KillReceiver();

    /**
     * Tries to bind on every resume while the badge preference is on; bindMusicService returns
     * early once a bind has succeeded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        com.debug.log.DebugLog.log();

        if (AppPreferences.isNotificationBadgeEnabled(this))
            bindMusicService();
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever no
     * connection is live.
     */
    private MusicNotificationService musicService;
    /**
     * Holds the return value of bindService, so onDestroy unbinds only when a bind was actually
     * accepted.
     */
    private boolean musicServiceBound;

    private void bindMusicService() {
        if (musicServiceBound)
            return;
        Intent intent = new Intent(this, MusicNotificationService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service; the connection
        // only comes up while the service exists.
        intent.setAction("NotificationService.DIRECT_BIND");
        musicServiceBound = bindService(intent, this, 0);
    }

    /**
     * Views must exist before the controllers that take them, such as FolderView and
     * WidgetContainerController. The posted layoutTask defers all sizing until after a layout
     * pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        makeStatusBarTransparent();

        Intent intent = new Intent(this, SlideOutService.class);
        startService(intent);
        Log.e(TAG, "onCreate: ");
        if (savedInstanceState != null) {
            Log.e(TAG, "onCreate: savedInstanceState!=null");
            loadingContainer.setVisibility(View.GONE);       // avoid showing loading on state restore
            // The restored index waits in pendingPage until bindRecyclerViews applies it, because
            // the pages cannot be shown until validation has finished.
            pendingPage = savedInstanceState.getInt(KEY_PAGE_INDEX, -1);
        }

        // register listener for wallpaper changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered on the activity itself and unregistered in onDestroy.
        registerReceiver(wallpaperReceiver, intentFilter);


        appManager = new AppManager(this);
        dragAnimator = new DragAnimator();
        overlayController = new FolderView(containerView);
        widgetController = new WidgetContainerController(this, widgetScrollContainer);

        // Back stack changes are routed to onBackStackChanged, which closes the widget editor when
        // the stack empties.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The post runs after the view hierarchy is attached. onContainerLaidOut posts it again if
        // the width is still not measured.
        containerView.post(layoutTask);

        initPermissions();
        killReceiver.register();

    }


    /**
     * The helper reports grants and denials back through onPermissionsGranted and
     * onPermissionsDenied.
     */
    private void initPermissions() {
        permissionsManager = new PermissionsHelper.PermissionsHelperBuilder(this)
                .setListener(this)
                .build();
    }


    /**
     * Only has an effect on Lollipop and later; older versions keep their default status bar.
     */
    protected void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }


    /**
     * Receiver for any KILL events sent (from intent)
     */
    private class KillReceiver extends BroadcastReceiver {

        /**
         * Uses the local broadcast manager, so the receiver is never registered with the system.
         */
        private void register() {
            LocalBroadcastManager.getInstance(MainLauncherActivity.this)
                    .registerReceiver(this, new IntentFilter(ACTION_KILL_ACTIVITY));
        }

        private void unregister() {
            LocalBroadcastManager.getInstance(MainLauncherActivity.this).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action even though the filter already limits it, so only the kill action
            // finishes the activity.
            if (ACTION_KILL_ACTIVITY.equals(intent.getAction())) {
                finish();
            }
        }
    }

    /**
     * The immersive flags are applied again each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.e(TAG, "onWindowFocusChanged: ");
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUi();

        // Runs on every focus change, gained or lost; widgetController always exists by then
        // because onCreate creates it.
        widgetController.searchEditText.clearFocus();
    }

    /**
     * Uses plain IMMERSIVE rather than sticky, so bars revealed by a swipe stay visible until
     * these flags are set again, which the listener from setupSystemUiListener does after a delay.
     */
    void hideSystemUi() {
        // hide the navigation bar in immersive mode
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Initialize the UI of the Main Activity
     */
    private void initViews() {
        // Each ID must exist in activity_main with the cast type, otherwise this throws during
        // onCreate.
        Log.e(TAG, "initializeViews: ");

        setContentView(R.layout.activity_main);

        containerView = findViewById(R.id.mainActivityContainer);
        recyclerView = (PagingRecyclerView) findViewById(R.id.recyclerView);
        footerRecyclerView = (RecyclerView) findViewById(R.id.footerRecyclerView);
        mainScrollView = (HorizontalScrollViewWithEdge) findViewById(R.id.activity_main);
        pageIndicator = (PageIndicatorView) findViewById(R.id.pageIndicatorview);
        widgetScrollContainer = (NestedScrollView) findViewById(R.id.layWidgetScrollContainer);

        loadingContainer = findViewById(R.id.mainloadingContainer);
        loadingProgress = (ProgressBar) findViewById(R.id.mainLoading);
        loadingText = (TextView) findViewById(R.id.mainLoadingText);
        loadingIconPulse = (ImageView) findViewById(R.id.mainLoadingIconPulse);


        widgetEditContainer = (ViewGroup) findViewById(R.id.layWidgetEditContainer);
        appsContainer = findViewById(R.id.layAppsContainer);

        // The grid and the outer scroll view, wired below, both report to onPageSelected and
        // onPageReset on this activity.
        recyclerView.setPagingListener(this);
        // Zero add and remove durations make installs and uninstalls appear in the grid at once
        // instead of animating.
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        footerRecyclerView.setHasFixedSize(true);

        int accentColor;

        // Context.getColor exists only from Marshmallow; older versions fall back to the Resources
        // lookup.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            accentColor = this.getColor(R.color.colorAccent);
        } else {
            accentColor = getResources().getColor(R.color.colorAccent);
        }

        loadingProgress.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        // Hardware layer for the repeating scale and alpha pulse; stopLogoPulse removes it once
        // loading ends.
        loadingIconPulse.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // footBlur and searchBlur are assigned a few lines below, so this listener depends on no
        // scroll event arriving before initViews returns.
        mainScrollView.setOnScrollChangedListener(new HorizontalScrollViewWithEdge.OnScrollChangedListener() {
            @Override
            public void onScrolled(int left) {
                int[] footerLocation = new int[2];
                int[] widgetLocation = new int[2];

                footerRecyclerView.getLocationOnScreen(footerLocation);
                widgetScrollContainer.getLocationOnScreen(widgetLocation);

                footBlur.setLeftScroll(footerLocation[0]);
                searchBlur.setLeftScroll(widgetLocation[0]);

            }
        });
        mainScrollView.attachRecycler(recyclerView, footerRecyclerView);
        mainScrollView.setPagingListener(this);
        // Disables the view's own state saving; the page is restored through KEY_PAGE_INDEX and
        // pendingPage instead.
        mainScrollView.setSaveEnabled(false);

        footBlur = (BlurWallpaperView) findViewById(R.id.footBlur);
        searchBlur = (BlurWallpaperView) findViewById(R.id.search_blur);
        searchBlur.setRoundedCorners(true);

        // The pulse repeats until initDisplayedData stops it after validation.
        startLogoPulse();
        setupSystemUiListener();
    }

    /**
     * Called when the container view is laid out.
     */
    private void onContainerLaidOut() {
        // Runs from layoutTask on the UI thread.
        Log.d(TAG, "onContainerLaidOut: CONTAINER LAID OUT - width: " + containerView.getMeasuredWidth());
        // Removes any other queued copy of layoutTask so the layout work does not run twice.
        containerView.removeCallbacks(layoutTask);

        // A zero width would make every size in sizeViews zero, so it forces a new layout and
        // tries again on the next post, repeating until the width is positive.
        if (containerView.getMeasuredWidth() <= 0) {
            Log.e(TAG, "onContainerLaidOut: error measuring the container - retrying!");
            containerView.requestLayout();
            containerView.post(layoutTask);
            return;
        }

        backgroundView = (ImageView) findViewById(R.id.background);
        // true lets a SecurityException trigger a storage permission request instead of a toast.
        applyWallpaper(true);
        LinearLayout.LayoutParams scrollRecyclerLayoutParams = (LinearLayout.LayoutParams) appsContainer.getLayoutParams();
        // The same params object is given to both appsContainer and widgetScrollContainer, so both
        // start below the status bar.
        scrollRecyclerLayoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        appsContainer.setLayoutParams(scrollRecyclerLayoutParams);
        widgetScrollContainer.setLayoutParams(scrollRecyclerLayoutParams);

        RelativeLayout.LayoutParams parentLayoutParams = (RelativeLayout.LayoutParams) widgetEditContainer.getLayoutParams();
        parentLayoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        widgetEditContainer.setLayoutParams(parentLayoutParams);

        // The check comes after the wallpaper and margins are applied, so a second call repeats
        // those steps before throwing.
        if (containerLaidOut)
            throw new IllegalStateException("Container was already laid out before!");

        containerLaidOut = true;

        // force layout re-adjustment
        RecyclerGridParams params = RecyclerGridParams.fromArray(this, R.array.app_main_params);
        sizeViews(params);

        // start the database validation loader
        getSupportLoaderManager().initLoader(ASYNC_LOADER_ID, null, new AsyncInitCallbacks());

    }


    /**
     * Reads the system wallpaper and uses its bitmap for the background and both blur views. A
     * SecurityException means storage permission is missing: the first call from layout asks for
     * it, and the call from the permission result shows a toast so it never prompts again in a
     * loop.
     */
    private void applyWallpaper(boolean promptForPermissions) {
        try {
            WallpaperManager manager = WallpaperManager.getInstance(this);

            Drawable currentLauncherWallpaper = manager.getDrawable();
            backgroundView.setImageBitmap(((BitmapDrawable) currentLauncherWallpaper).getBitmap());
            footBlur.setWallpaperBitmap(((BitmapDrawable) manager.getDrawable()).getBitmap());
            searchBlur.setWallpaperBitmap(((BitmapDrawable) manager.getDrawable()).getBitmap());
        } catch (SecurityException ex) {
            if (promptForPermissions)
                PermissionUtils.requestReadStoragePermission(this);
            else
                Toast.makeText(this, "Storage permission required to show wallpaper.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Called after the database has been validated.
     * Do not call this method manually. This runs on the UI thread.
     */
    private void onDatabaseValidated() {
        // Called from AsyncInitCallbacks when the loader delivers its result.
        Log.e(TAG, "onDatabaseValidated: ");

        // A loader can deliver its result again, for example on restart; the flag keeps the
        // adapters from being built twice.
        if (databaseValidated) {
            Log.e(TAG, "onDatabaseValidated: database was already validated - why result was redelivered?");
            return;
        }

        databaseValidated = true;
        initDisplayedData();
    }

    /**
     * Reads the grid parameters from the same array resource as sizeViews, so the grid matches the
     * sizes computed at layout time.
     */
    private void initDisplayedData() {
        Log.e(TAG, "initializeDisplayedData: ");

        // initialize recycler view adapter
        RecyclerGridParams appParams = RecyclerGridParams.fromArray(this, R.array.app_main_params);
        setupAdapters(appParams);
        bindRecyclerViews(appParams);

        // The grid is made visible before the 650 ms fade, so it shows through the fading loading
        // screen; only when the fade ends is the container removed and the pulse stopped.
        this.mainScrollView.setVisibility(View.VISIBLE);
        loadingContainer.animate().alpha(0).setDuration(650).withEndAction(new Runnable() {
            @Override
            public void run() {
                loadingContainer.setVisibility(View.GONE);
                stopLogoPulse();
            }
        });
    }

    /**
     * Initialize the size of the views to stretch their size accordingly to the root view size
     */
    private void sizeViews(RecyclerGridParams appParams) {
        // Example: height 1920, no navigation bar, status bar 72 gives totalHeight 1848; indicator
        // 48 and 5 rows give rowHeight (1848 - 48) / 6 = 300 and fillDiff 1848 - 1800 = 48.
        // fillDiff is always the indicator height plus the integer division remainder. With width
        // 1080 and 4 columns, iconSize is 270.
        Log.e(TAG, "initializeViewSizes: ");

        // force re-layout again
        widgetScrollContainer.getLayoutParams().width = containerView.getMeasuredWidth();
        appsContainer.getLayoutParams().width = containerView.getMeasuredWidth();
        overlayController.setFolderWidth(containerView.getMeasuredWidth());


        // Adds the navigation bar height and subtracts the status bar because the hidden
        // navigation bar frees screen space while the status bar margin set in onContainerLaidOut
        // takes space from the top.
        int totalHeight = containerView.getMeasuredHeight() + getNavigationBarHeight(getApplicationContext()) - getStatusBarHeight();

        int pageIndicatorHeight = pageIndicator.getMeasuredHeight();
        // Divides by rows + 1 because the footer takes one row of the same height.
        int rowHeight = (totalHeight - pageIndicatorHeight) / (appParams.getRows() + 1);
        int iconSize = containerView.getMeasuredWidth() / appParams.getColumns();

        int fillDiff = totalHeight - (appParams.getRows() + 1) * rowHeight;


        // set cache configuration
        int cacheSize = appParams.getCellsPerPage() * getResources().getInteger(R.integer.cached_pages);
        appManager.setCacheConfig(cacheSize,
                (iconSize * 4) / 5,
                (int) (rowHeight - getResources().getDimension(R.dimen.recycler_page_text_size)));

        // The grid grows by fillDiff and pads its bottom by the same amount, so each row keeps
        // rowHeight and the leftover space sits below the last row.
        recyclerView.getLayoutParams().height = (appParams.getRows()) * rowHeight + fillDiff;
        recyclerView.setPadding(0, 0, 0, fillDiff);
        // adjust the footer height
        footerRecyclerView.getLayoutParams().height = rowHeight;

        // The folder overlay receives the same cell sizes as the main grid.
        overlayController.changeRecyclerSize(iconSize, rowHeight);

        // notify a possibly waiting widgetController about the finished layouting of the container
        widgetController.notifyContainerSizeSettled();
    }


    /**
     * Installs a SystemUiVisibilityChangeListener which hides the system ui
     * again a few seconds after it became visible.
     */
    private void setupSystemUiListener() {
        // Removing the pending hide first keeps only the most recent schedule. A visibility
        // without the fullscreen flag schedules a hide 5 seconds later, while a visibility with
        // hidden navigation cancels the request.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                handler.removeCallbacks(hideUiTask);
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideRequested = true;
                    handler.postDelayed(hideUiTask, 5000);
                } else if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    hideRequested = false;
                }
            }
        });
    }

    /**
     * Compares the app window with the real display: a narrower window means the bar is at the
     * side, a shorter one means it is at the bottom. For example, a 1080x1920 window on a
     * 1080x2040 display returns 120. Equal sizes return 0.
     */
    public static int getNavigationBarHeight(Context context) {
        Point windowSize = getWindowSize(context);
        Point screenSize = getRealScreenSize(context);
        if (windowSize.x < screenSize.x) {
            return screenSize.x - windowSize.x;
        }
        if (windowSize.y < screenSize.y) {
            return screenSize.y - windowSize.y;
        }
        return 0;
    }

    /**
     * Display.getSize reports the area available to the app, which excludes system decorations
     * such as the navigation bar.
     */
    public static Point getWindowSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    /**
     * From API 17 this uses getRealSize. Earlier versions call the hidden raw size methods by
     * reflection. If those methods are missing, the point stays 0,0, so getNavigationBarHeight
     * returns 0 because the window is never smaller.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        } else {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenSize.x = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                screenSize.y = (Integer) mGetRawH.invoke(display);
            } catch (NoSuchMethodException | IllegalAccessException ignored) {
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return screenSize;
    }

    /**
     * Takes the top of the window's visible display frame as the status bar height; contentViewTop
     * is used only in the log message.
     */
    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        Log.e(TAG, "StatusBar Height= " + statusBarHeight + " , TitleBar Height = " + (contentViewTop - statusBarHeight));

        return statusBarHeight;
    }


    /**
     * Initialize the adapters for the recyclerViews
     */
    private void setupAdapters(RecyclerGridParams appParams) {

        // The footer adapter is bound without an overlay controller; bindRecyclerViews instead
        // registers it with the overlay as a listener.
        appAdapter = new IconDragAdapter(this, appParams, 3, false);
        appAdapter.bind(appManager, dragAnimator, overlayController);
        footerAdapter = new IconDragAdapter(this, RecyclerGridParams.fromArray(this, R.array.app_bottom_params),
                0, true);

        footerAdapter.setLabel("B");
        footerAdapter.bind(appManager, dragAnimator, null);
    }

    private void bindRecyclerViews(RecyclerGridParams appParams) {

        // A single tap while icons wobble stops the wobble and consumes the tap; otherwise the tap
        // passes on.
        recyclerView.setupGrid(appParams);
        recyclerView.setAdapter(appAdapter);
        recyclerView.setSingleTapListener(new PagingRecyclerView.SingleTapListener() {
            @Override
            public boolean onSingleTap() {
                if (dragAnimator.isAnimating()) {
                    dragAnimator.stop();
                    return true;
                }
                return false;
            }
        });
        // Both grids and the folder overlay share one view pool, so icon views can be reused
        // between them.
        footerRecyclerView.setRecycledViewPool(recyclerView.getRecycledViewPool());
        footerRecyclerView.setAdapter(footerAdapter);
        footerRecyclerView.setLayoutManager(new PageGridLayoutManager(
                RecyclerGridParams.fromArray(this, R.array.app_bottom_params), false
        ));

        // The footer adapter also handles drag events dropped on the footer view.
        footerRecyclerView.setOnDragListener(footerAdapter);
        overlayController.bind(recyclerView.getRecycledViewPool(), appManager, dragAnimator);
        overlayController.addListener(footerAdapter);


        // display data of the main (-1) and bottom (-2) containers
        appAdapter.updateItems(appManager.getDatabase().loadContainerContents(-1L, 0), -1L);
        footerAdapter.updateItems(appManager.getDatabase().loadContainerContents(-2L, 0), -2L);

        // Sets the indicator count before any page is selected, so the indicator is sized for the
        // loaded grid.
        onPageReset(recyclerView.getPageCount());
        // from now on app changes are applied to the displayed data
        displayReady = true;

        // -1 shows the app grid at its current page, 0 shows the widget page with the grid reset,
        // and n shows app grid page n - 1; for example, a saved 3 scrolls the grid to page 2.
        if (pendingPage == -1) {
            mainScrollView.setCurrentPage(1);
        } else if (pendingPage == 0) {
            mainScrollView.setCurrentPage(0);
            recyclerView.resetToFirstPage();
        } else {
            mainScrollView.setCurrentPage(1);
            recyclerView.scrollToPage(pendingPage - 1);
        }

        // Clearing the value makes onNewIntent and onBackPressed act normally again after this
        // point.
        pendingPage = -1;
    }

    /**
     * Each cycle resets to scale 0.7 and full alpha, waits 500 ms, then grows to 1.5 while fading
     * out over 800 ms and starts the next cycle from its end action. A cancelled animation skips
     * its end action, which is how stopLogoPulse ends the loop.
     */
    private void startLogoPulse() {
        // start the next pulse animation
        loadingIconPulse.setScaleX(0.7f);
        loadingIconPulse.setScaleY(0.7f);
        loadingIconPulse.setAlpha(1.f);
        loadingIconPulse.animate().setInterpolator(
                new android.support.v4.view.animation.LinearOutSlowInInterpolator()
        ).setStartDelay(500).setDuration(800)
                .scaleX(1.5f)
                .scaleY(1.5f)
                .alpha(0).withEndAction(
                new Runnable() {
                    @Override
                    public void run() {
                        startLogoPulse();
                    }
                }
        );
    }

    private void stopLogoPulse() {
        loadingIconPulse.animate().cancel();
        loadingIconPulse.setLayerType(View.LAYER_TYPE_NONE, null);
    }


    /**
     * Index 0 logs a widget view event and stops any icon wobble; every index moves the indicator
     * selection.
     */
    @Override
    public void onPageSelected(int index) {
        if (index == 0) {
            com.crashlytics.android.answers.Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Widget View").putContentType("Open"));
            if (dragAnimator.isAnimating()) {
                dragAnimator.stop();
            }
        }
        pageIndicator.setSelection(index);
    }

    @Override
    public void onPageReset(int count) {
        // Adds one dot for the widget page, so 3 grid pages show 4 dots.
        pageIndicator.setCount(count + 1);
    }


    /**
     * Called when one or more apps are installed.
     */
    public void onAppsInstalled(List<ContainerAppData> apps) {
        dataChanged = true;

        // Before display is ready the validation pass picks up the change, and an empty list has
        // nothing to show.
        if (!displayReady || apps.size() < 1) {
            return;
        }

        if (appAdapter != null) {
            appAdapter.onAppInstalled(apps);
        }

        for (ContainerAppData data : apps) {
            Log.d(TAG, "onAppInstalled: " + data);
        }
        // An install can add a grid page, so the indicator count is refreshed.
        onPageReset(recyclerView.getPageCount());
    }

    /**
     * Called when one or more apps are uninstalled.
     */
    public void onAppsUninstalled(AppManager.UninstallPayload removed) {
        dataChanged = true;

        if (!displayReady || removed.getRemovedApps().size() < 1) {
            return;
        }

        overlayController.onPackagesUninstalled(removed);
        footerAdapter.onPackagesUninstalled(removed);
        if (appAdapter != null) {
            appAdapter.onPackagesUninstalled(removed);
        }

        for (ContainerAppData data : removed.getRemovedApps()) {
            Log.d(TAG, "onAppUninstalled: " + data);
            appManager.getIconLoader().removeIcon(data);
        }
        onPageReset(recyclerView.getPageCount());
    }

    /**
     * Called when one or more apps are updated.
     */
    public void onAppsUpdated(List<ContainerAppData> updated) {
        dataChanged = true;
        if (!displayReady || updated.size() < 1) {
            return;
        }

        for (ContainerAppData data : updated) {
            Log.d(TAG, "onAppUpdated: " + data);
            appManager.getIconLoader().removeIcon(data);
        }
        footerAdapter.onAppUpdated(updated);
        overlayController.updateItems(updated);
        if (appAdapter != null) {
            appAdapter.onAppUpdated(updated);
        }
        onPageReset(recyclerView.getPageCount());
    }


    /**
     * The widget editor is updated only when its fragment is currently added.
     */
    public void onWidgetAdded(String packageName) {
        dataChanged = true;
        if (!displayReady)
            return;

        widgetController.onPackageAdded(packageName);
        WidgetEditorFragment fragment = getWidgetFragment();
        if (fragment != null)
            fragment.addWidgetsForPackage(packageName);
    }

    public void onWidgetRemoved(String packageName) {
        dataChanged = true;
        if (!displayReady)
            return;

        widgetController.removePackageWidgets(packageName);
        WidgetEditorFragment fragment = getWidgetFragment();
        if (fragment != null)
            fragment.removeWidgetsForPackage(packageName);
    }

    public void onWidgetUpdated(String packageName) {
        dataChanged = true;
        if (!displayReady)
            return;

        widgetController.onPackageRemoved(packageName);
        WidgetEditorFragment fragment = getWidgetFragment();
        if (fragment != null)
            fragment.onPackageUpdated(packageName);
    }

    /**
     * Ignored while stopped or while a page restore is pending; otherwise a new intent follows the
     * same chain as the back button.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: new intent! stopped:" + stopped);
        if (stopped || pendingPage >= 0)
            return;

        onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onSaveInstanceState: save");
        // Adds 1 when the outer view is scrolled past the widget page. For example, grid page 2
        // with the app grid shown saves 3, and grid page 0 on the widget page saves 0.
        outState.putInt(KEY_PAGE_INDEX, recyclerView.getCurrentPage() + (mainScrollView.getScrollX() > 0 ? 1 : 0));
    }


    /**
     * Package-private accessor for the pending hide request.
     */
    boolean isHideRequested() {
        return hideRequested;
    }


    public WidgetContainerController getWidgetController() {
        return widgetController;
    }

    /**
     * Returns null when the editor fragment is not in the fragment manager.
     */
    public WidgetEditorFragment getWidgetFragment() {
        return (WidgetEditorFragment) getSupportFragmentManager().findFragmentByTag(WidgetEditorFragment.TAG);
    }

    /**
     * Unbinds the music service only when a bind succeeded, and unregisters both receivers
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy: destroying");
        widgetController.destroyAds();
        appManager.destroy();
        if (musicServiceBound)
            unbindService(this);
        unregisterReceiver(wallpaperReceiver);
        killReceiver.unregister();

        super.onDestroy();
    }

    /**
     * Handles back in priority order: open folder, icon wobble, fragment back stack, then page
     * navigation. Only the first matching step runs.
     */
    @Override
    public void onBackPressed() {
        if (overlayController.isOpen())
            overlayController.closeFolder();
        else if (dragAnimator.isAnimating())
            dragAnimator.stop();
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
        } else if (displayReady) {
            // hide the system ui if already on the main page, otherwise return to it
            if (recyclerView.getCurrentPage() == 0 && mainScrollView.getCurrentPage() == 1) {
                hideSystemUi();
            } else {
                recyclerView.smoothScrollToPage(0);
                mainScrollView.snapToPage(1);
            }
        } else {
            // Before display is ready, a back press records page 1 so bindRecyclerViews opens app
            // grid page 0. The recorded page also makes onNewIntent ignore new intents until then.
            pendingPage = 1;
        }
    }

    /**
     * Widget updates are listened for only while the activity is visible, from onStart to onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart: start");
        stopped = false;
        widgetController.startListening();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop: stop");
        widgetController.stopListening();
        stopped = true;
        super.onStop();
    }

    /**
     * Tries an icon provider first, then a file, then a reset flag, and the first non-null result
     * wins. An ID of -1 means the extra was missing. Any successful change goes through
     * onAppsUpdated, so the cached icon is evicted and the grids refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_ICON && resultCode == RESULT_OK) {
            long itemId = data.getLongExtra("app_icon_id", -1);
            if (itemId == -1) {
                Log.e(TAG, "onActivityResult: invalid result ID");
                Toast.makeText(this, "Error changing icon", Toast.LENGTH_SHORT).show();
                return;
            }

            AppData.ContainerAppData newData = null;
            String provider = data.getStringExtra("app_icon_provider");
            if (provider != null) {
                Log.e(TAG, "on result: " + provider);
                String name = data.getStringExtra("app_icon_name");
                newData = appManager.getDatabase().setIconProvider(itemId, provider, name);
            }

            // check if we gave a file as result and restore it.
            if (newData == null) {
                String file = data.getStringExtra("file");
                if (file != null) {
                    newData = appManager.getDatabase().setIconUrl(itemId, file);
                }
            }

            // if still we have no new app data, check if it was a reset operation.
            if (newData == null && data.getBooleanExtra("icon_reset", false)) {
                newData = appManager.getDatabase().removeIcon(itemId);
            }

            if (newData != null) {
                List<ContainerAppData> list = new ArrayList<>();
                list.add(newData);
                onAppsUpdated(list);
            } else {
                Toast.makeText(this, "Error changing icon", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the last back stack entry is popped, the widget editor is asked to finish, and
     * fullscreen is left only if it reports true.
     */
    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (getWidgetFragment().finishEditing())
                widgetController.exitFullscreen();
        }
    }

    /**
     * Request code 222 reloads the wallpaper without prompting again; every other code goes to
     * permissionsManager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 222)
            applyWallpaper(false);
        else
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(String[] permissions, PermissionsMethod method) {
        method.ordinal();
    }

    /**
     * A denial is only logged.
     */
    @Override
    public void onPermissionsDenied(String[] permissions, PermissionsMethod method) {
        Log.e("permissions: " + method, "denied");
    }

    /**
     * Applies the changes to the app manager first. Each package then refreshes a single position:
     * the footer is searched first, and the main grid only if the package is not in the footer.
     * Before the adapters exist, only the manager is updated.
     */
    @Override
    public void onAppIconsChanged(HashMap<String, Integer> packages) {
        appManager.applyIconChanges(packages);

        for (String pName : packages.keySet()) {
            // post updates
            if (footerAdapter == null || appAdapter == null)
                continue;

            int footPos = footerAdapter.findPositionByName(pName);
            if (footPos != RecyclerView.NO_POSITION) {
                footerAdapter.notifyItemChanged(footPos);
            } else {
                int appPos = appAdapter.findPositionByName(pName);
                if (appPos != RecyclerView.NO_POSITION)
                    appAdapter.notifyItemChanged(appPos);
            }
        }
    }

    /**
     * Same lookup as onAppIconsChanged for one package, skipped entirely until both adapters
     * exist.
     */
    @Override
    public void onAppIconChanged(String pName) {
        // post updates
        if (footerAdapter == null || appAdapter == null)
            return;

        int footPos = footerAdapter.findPositionByName(pName);
        if (footPos != RecyclerView.NO_POSITION) {
            footerAdapter.notifyItemChanged(footPos);
        } else {
            int appPos = appAdapter.findPositionByName(pName);
            if (appPos != RecyclerView.NO_POSITION)
                appAdapter.notifyItemChanged(appPos);
        }

    }

    /**
     * The binder is cast to the service's local binder, so this works only for an in-process
     * service. An update is requested only when this package is an enabled notification listener.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        com.debug.log.DebugLog.log();
        musicService = ((MusicNotificationService.LocalBinder) service).getService();
        musicService.setListener(this);
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()))
            musicService.requestUpdate();
    }

    /**
     * Clears the listener before dropping the reference so the service stops calling back.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        musicService.setListener(null);
        musicService = null;
    }


    /**
     * A single instance is kept so onContainerLaidOut can remove it from the queue by reference.
     */
    private class LayoutTask implements Runnable {
        @Override
        public void run() {
            onContainerLaidOut();
        }
    }

    /**
     * Finds the background view by ID rather than through backgroundView, so it also works before
     * onContainerLaidOut assigns that field; the blur views are null-checked for the same reason.
     */
    private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ImageView imageView = (ImageView) findViewById(R.id.background);
            try {
                imageView.setImageDrawable(WallpaperManager.getInstance(context).getDrawable());
            } catch (SecurityException ex) {
                Toast.makeText(context, "Storage permission required to show wallpaper.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (footBlur != null)
                footBlur.setWallpaperBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());
            if (searchBlur != null)
                searchBlur.setWallpaperBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());

        }
    };

    /**
     * A static class that holds the activity in a field; AsyncInitCallbacks points that field at
     * the current activity after recreation. The last validation result is cached in result for
     * redelivery.
     */
    private static class AsyncInitLoader extends AsyncTaskLoader<Boolean>
            implements AppManager.AppManagerListener {

        private MainLauncherActivity activity;
        private ProgressUpdater progressUpdater;
        private Boolean result;
        private int progress;
        private String message;

        public AsyncInitLoader(MainLauncherActivity mainActivity) {
            super(mainActivity);
            this.activity = mainActivity;
            this.progressUpdater = new ProgressUpdater();
            // Marks the content as changed so the first onStartLoading starts a background load
            // through takeContentChanged.
            onContentChanged();
        }

        @Override
        public Boolean loadInBackground() {
            return validatePackages();
        }

        /**
         * Clears dataChanged before each attempt so only changes made during that attempt count.
         * When validate returns false, progress is reset and the bar turns indeterminate with a
         * restart message, and the loop validates again until it returns true.
         */
        public Boolean validatePackages() {
            // repeat the validation until it succeeds
            while (result == null || !result) {
                activity.dataChanged = false;
                result = activity.appManager.validate(this);
                if (!result) {
                    Log.e("MainActivity", "loadInBackground: restarted ");
                    progress = 0;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadingProgress.setIndeterminate(true);
                            activity.loadingProgress.setMax(0);
                            activity.loadingText.setText("Application installed, restarting");
                        }
                    });
                }
            }

            // Runs only after a successful pass, because the loop exits only when result is true.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadingText.setText("Finishing");
                }
            });
            return result;
        }

        /**
         * Switches the bar from the indeterminate state to a determinate bar with max steps.
         */
        @Override
        public void onValidationStarted(final int max) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadingProgress.setIndeterminate(false);
                    activity.loadingProgress.setMax(max);
                    activity.loadingText.setText("Validating packages");
                }
            });
        }

        /**
         * Writes the fields on the loader thread and posts the single shared updater, which reads
         * the latest values, so quick successive updates may show only the newest step.
         */
        @Override
        public void onValidationProgress(int progress, String label) {
            this.progress = progress;
            this.message = label;
            activity.runOnUiThread(progressUpdater);
        }

        /**
         * Called when a new app data is registered as valid. This function should
         * install it on the UI, making it available to the user.
         *
         * @param validData the new app to be registered.
         */
        @Override
        public void onAppValidated(final AppData validData) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.appManager.getIconLoader().getIcon(validData, -1);
                }
            });
        }

        /**
         * Lets the app manager see app or widget changes that arrived during validation.
         */
        @Override
        public boolean isDataChanged() {
            return activity.dataChanged;
        }

        /**
         * A pending content change starts a new background load; otherwise a cached result is
         * delivered again without validating.
         */
        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            } else if (result != null) {
                deliverResult(result);
            }
        }


        /**
         * One reusable runnable copies progress and message into the loading views on the UI
         * thread.
         */
        private class ProgressUpdater implements Runnable {
            @Override
            public void run() {
                activity.loadingProgress.setProgress(progress);
                activity.loadingText.setText(message);
            }
        }
    }

    /**
     * Creates the loader and forwards its result to onDatabaseValidated on the UI thread.
     */
    private class AsyncInitCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        /**
         * An existing loader holds a reference to the activity that created it, so it is pointed
         * at this instance before any callbacks arrive.
         */
        private AsyncInitCallbacks() {
            // update callback activity if needed
            Loader<Boolean> operation =
                    getSupportLoaderManager().getLoader(ASYNC_LOADER_ID);
            if (operation != null) {
                Log.d(TAG, "AsyncInitializationLoaderManager: changed callback activity");
                ((AsyncInitLoader) operation).activity = MainLauncherActivity.this;
            }
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new AsyncInitLoader(MainLauncherActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            onValidationLoaded(loader, result);
        }


        /**
         * The Boolean result is not read. The app manager is told validation has finished before
         * the displayed data is built from the database.
         */
        public void onValidationLoaded(Loader<Boolean> loader, Boolean result) {
            Log.d(TAG, "onLoadFinished: LOADER FINISHED");
            appManager.onValidationFinished();
            onDatabaseValidated();
        }

        /**
         * Resets the flag so a later delivery from a new loader is accepted again.
         */
        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            databaseValidated = false;
        }
    }


    /**
     * Runs 5 seconds after the bars appear and hides them only if no later visibility change
     * cleared the request.
     */
    private class HideUiTask implements Runnable {
        @Override
        public void run() {
            if (hideRequested)
                hideSystemUi();
        }
    }


}
