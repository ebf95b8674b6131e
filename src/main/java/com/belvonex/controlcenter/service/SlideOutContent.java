/*
 * Builds and drives the slide-out control panel: it inflates a free or premium layout, binds the
 * shortcut icons and quick tiles, and paints a blurred wallpaper or screenshot behind the content.
 * The base class's slide callbacks move the content with the slide offset and fade the wallpaper
 * and drag thumb. The window attach and detach callbacks load or drop the wallpaper, ads, tiles
 * and recorder state. Clicks are routed to two listener interfaces that the owner must set before
 * any icon is tapped. A local broadcast receiver can refresh the premium app row or convert a free
 * layout to premium in place, and releaseContent must be called at the end to unregister it.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.constraint.Placeholder;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.otherapps.AppEntry;
import com.belvonex.controlcenter.record.MediaPermissionHolder;
import com.belvonex.controlcenter.record.ScreenRecorder;
import com.belvonex.controlcenter.service.tiles.BrightnessTile;
import com.belvonex.controlcenter.service.tiles.ConnectionTile;
import com.belvonex.controlcenter.service.tiles.MusicTile;
import com.belvonex.controlcenter.service.tiles.RecordTile;
import com.belvonex.controlcenter.service.tiles.TileManager;
import com.belvonex.controlcenter.service.tiles.VolumeController;
import com.belvonex.controlcenter.util.AppPreferences;
import com.belvonex.controlcenter.util.LayoutUtils;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.util.PiecewiseSmoother;
import com.belvonex.controlcenter.views.ControlCenterAppIcon;
import com.belvonex.controlcenter.views.DragOutThumb;
import com.belvonex.controlcenter.views.NativeAdViewFb;
import com.belvonex.controlcenter.views.RotationAwareImageView;
import com.belvonex.controlcenter.views.ScrollableConstraintLayout;
import com.belvonex.controlcenter.views.TouchDragHelper;
import com.belvonex.controlcenter.views.WallpaperBackgroundLayout;
import com.belvonex.controlcenter.views.constraint.ViewConstraintSet;

import java.util.List;

@SuppressLint("ViewConstructor")
public class SlideOutContent extends SlideOutContentAbs<SlideOutController>
        implements View.OnClickListener, MediaPermissionHolder.ProjectionCallback, ScreenRecorder.ScreenshotListener,
        NativeAdViewFb.AdClickListener, WallpaperBackgroundLayout.ControlViewListener {

    private final ScrollableConstraintLayout contentContainer;
    /**
     * Layout resource the panel was inflated from; it is also reloaded into a constraint set for
     * each orientation, so it must always match the inflated views.
     */
    private int layoutRes;
    private ImageView wallpaperView;
    private RelativeLayout expandableLayout;
    private NativeAdViewFb nativeAdView;
    /**
     * Saved constraint sets indexed by Configuration orientation (0 undefined, 1 portrait, 2
     * landscape); null means every set is rebuilt from layoutRes on the next orientation update.
     */
    private ViewConstraintSet[] orientationStates;
    private ControlCenterAppIcon rotateIcon, disturbIcon, flashlightIcon, stopwatchIcon, calculatorIcon,
            cameraIcon, calendarIcon, settingsIcon, navigationIcon, alarmIcon;
    /**
     * The premium arrays stay null until bindPremiumViews runs, which happens only for premium
     * users.
     */
    private ImageView[] premiumButtons;
    private View[] premiumSpaces;
    private Placeholder[] premiumPlaceholders;
    private TextView settingsButton;

    /**
     * Optional full-screen view laid over the panel; while it is set, back and touch handling act
     * on it instead of dragging or closing the panel.
     */
    private WallpaperBackgroundLayout controlView;
    private View dragView;
    private DragOutThumb dragThumb;
    private VolumeController volumeController;



    private SlidingPanelActionListener panelActionListener;
    private SlidingPanelAppsListener appsListener;

    /**
     * adAttached is true after an ad load was started in this attachment, and adShown stops a
     * second show in the same opening; both are cleared on detach.
     */
    private boolean adAttached = false;
    private boolean adShown = false;
    /**
     * Orientation last applied to contentContainer; -1 forces the next updateOrientationState to
     * apply a set without saving the current constraints.
     */
    private int lastOrientation;

    public interface SlidingPanelActionListener {
        void toggleDnd();
        void toggleRotation();
        void toggleFlashlight();
    }

    public interface SlidingPanelAppsListener {
        void launchPremiumApp(int index);
        void openStopwatch();
        void openCalculator();
        void openCamera();
        void openCalendar();
        void openSettings();
        void openNavigation();
        void openAlarm();
        void openSystemSettings();
    }

    /**
     * Smooths slide progress into a wallpaper alpha; it is reset whenever no wallpaper is shown.
     */
    private final PiecewiseSmoother alphaCurve = new PiecewiseSmoother();
    private final TouchDragHelper dragDetector = new TouchDragHelper.VerticalDragHelper(this, 2.0f);
    private final TileManager<SlideOutContent> tileManager = new TileManager<>();
    private ScreenRecorder recorder;

    /**
     * Listens for three in-process actions: refresh the premium row, a media projection action
     * that is ignored, and premium activation.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("SlideOutService.BROADCAST_ACTION_PREMIUM_APPS".equals(intent.getAction())) {
                refreshPremiumApps();
            } else if("SlideOutService.BROADCAST_ACTION_MEDIA_PROJ".equals(intent.getAction())) {
                // media projection broadcasts need no handling here
            } else if("SlideOutService.BROADCAST_ACTION_PREMIUM_ACTIVATED".equals(intent.getAction())) {
                transformIntoPremium();
            }
        }
    };

    /**
     * The recorder is created before inflating because bindViews leads to refreshPremiumApps,
     * which for premium users builds the record tile from it.
     */
    public SlideOutContent(SlideOutThumbView slideHost, SlideOutController presenter) {
        super(slideHost, presenter);
        initRecorder();
        if(AppPreferences.isPremiumUser(getContext())) {
            layoutRes = R.layout.root_content_premium;
        } else {
            layoutRes = R.layout.root_content_free;
        }
        inflate(getContext(), layoutRes, this);

        contentContainer = (ScrollableConstraintLayout) findViewById(R.id.layContentContainer);
        dragThumb = (DragOutThumb) findViewById(R.id.viewDragThumb);
        dragThumb.setAlpha(0.0f);
        dragView = findViewById(R.id.viewContentDragView);
        // The content starts pushed down by the full display height, off screen, until slide
        // offsets move it up.
        contentContainer.setTranslationY(slideHost.getDisplayHeight());

        expandableLayout = (RelativeLayout) findViewById(R.id.expandableLayout);

        bindViews();

        // Added after binding and at index 0, so the wallpaper sits behind all inflated content.
        addWallpaperView();

        setFocusable(true);
        setClipChildren(false);
        presenter.applyFullScreenLayout(this, false);
        ((WindowManager.LayoutParams) getLayoutParams()).flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragView.setOnTouchListener(slideHost);
        // Recorded so the first updateOrientationState, which runs on attach, does nothing until
        // the orientation actually changes.
        lastOrientation = getContext().getResources().getConfiguration().orientation;

        // Focusable child that logs back, volume, camera and power key codes and then passes every
        // key on unchanged.
        final View keyEventDummyView = new LinearLayout(getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                        event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
                        event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                        event.getKeyCode() == KeyEvent.KEYCODE_CAMERA ||
                        event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
                    Log.e("Key", "keycode " + event.getKeyCode());
                }
                return super.dispatchKeyEvent(event);
            }
        };
        contentContainer.setScrollListener(new ScrollableConstraintLayout.ScrollListener() {
            @Override
            public void onContentScrolled(ScrollableConstraintLayout container, int scrollX, int oldScrollX) {
                // Keeps the thumb and drag handle under the same horizontal position as the
                // scrolled content.
                dragThumb.setTranslationX(scrollX);
                dragView.setTranslationX(scrollX);
            }
        });
        keyEventDummyView.setFocusable(true);
        addView(keyEventDummyView);
        registerActionReceiver();
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter("SlideOutService.BROADCAST_ACTION_PREMIUM_APPS");
        filter.addAction("SlideOutService.BROADCAST_ACTION_MEDIA_PROJ");
        filter.addAction("SlideOutService.BROADCAST_ACTION_PREMIUM_ACTIVATED");

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive;
        // releaseContent unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionReceiver, filter);
    }

    private void initRecorder() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recorder = new ScreenRecorder(getContext()).setScreenshotListener(this);
        }
    }

    private void addWallpaperView() {
        wallpaperView = new RotationAwareImageView(getContext());
        LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        wallpaperView.setLayoutParams(layoutParams);
        addView(wallpaperView, 0);
    }

    private void loadWallpaperBlur() {
        // From Android O on, reading the wallpaper here needs storage permission; without it a
        // toast explains why and a flat grey background is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PermissionUtils.hasStoragePermission(getContext())) {
            Toast.makeText(getContext(), "Read external storage permission is required to load wallpaper", Toast.LENGTH_LONG)
                    .show();
            setBackgroundColor(Color.parseColor("#808080"));
        } else {
            Drawable wallpaper = WallpaperManager.getInstance(getContext()).getDrawable();
            // no wallpaper bitmap to blur (none set, or a live wallpaper): the background stays empty
            if (!(wallpaper instanceof BitmapDrawable)) return;
            // The wallpaper is shrunk by 8 before a radius 20 blur, which keeps the blur cheap;
            // the result fills the view with centre-crop scaling.
            BitmapDrawable blurred = at.favre.lib.dali.Dali.create(getContext())
                    .load((BitmapDrawable) wallpaper)
                    .downScale(8)
                    .blurRadius(20)
                    .get();
            wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaperView.setImageDrawable(blurred);
        }
    }

    /**
     * Replaces any attached control view, then stacks the new one on top of the panel at full size
     * and listens for its close requests.
     */
    public void showControlView(WallpaperBackgroundLayout view) {
        if(controlView != null && controlView.isAttachedToWindow()) {
            removeView(controlView);
        }
        controlView = view;
        controlView.setControlViewListener(this);
        LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addView(controlView, layoutParams);
    }

    public void closePanel() {
        closeControlView(true);
    }

    /**
     * Closes in two stages: an attached control view is removed on its own and the panel stays
     * open; only with no attached control view does the panel slide shut.
     */
    public void closeControlView(boolean animate) {
        if(controlView != null) {
            if(controlView.isAttachedToWindow()) {
                removeView(controlView);
                controlView = null;
            } else {
                slideHost.animateSlide(true, animate);
            }
        } else {
            slideHost.animateSlide(true, animate);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back acts only on key release, so one press closes once.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            closePanel();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Looks up every icon, attaches this class as their click handler, and registers the
     * connection, brightness, volume and music tiles; premium views are bound only through
     * refreshPremiumApps.
     */
    public void bindViews() {
        nativeAdView = (NativeAdViewFb) findViewById(R.id.nativeAdView);

        rotateIcon = (ControlCenterAppIcon) findViewById(R.id.control_rotate);
        disturbIcon = (ControlCenterAppIcon) findViewById(R.id.control_disturb);
        settingsButton = (TextView) findViewById(R.id.settings_button);
        flashlightIcon = (ControlCenterAppIcon) findViewById(R.id.control_flashlight);
        stopwatchIcon = (ControlCenterAppIcon) findViewById(R.id.control_stopwatch);
        calculatorIcon = (ControlCenterAppIcon) findViewById(R.id.control_calculator);
        cameraIcon = (ControlCenterAppIcon) findViewById(R.id.control_camera);
        calendarIcon = (ControlCenterAppIcon) findViewById(R.id.control_calendar);
        settingsIcon = (ControlCenterAppIcon) findViewById(R.id.control_settings);
        navigationIcon = (ControlCenterAppIcon) findViewById(R.id.control_navigation);
        alarmIcon = (ControlCenterAppIcon) findViewById(R.id.control_alarm);


        rotateIcon.setOnClickListener(this);
        disturbIcon.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        flashlightIcon.setOnClickListener(this);
        stopwatchIcon.setOnClickListener(this);
        calculatorIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        navigationIcon.setOnClickListener(this);
        alarmIcon.setOnClickListener(this);
        refreshPremiumApps();

        volumeController = new VolumeController(this);

        tileManager.addTiles(
                new ConnectionTile(this),
                new BrightnessTile(this),
                volumeController,
                new MusicTile(this)
        );

        // The ad view is hidden at bind time; it is shown only later when a loaded ad is
        // displayed.
        if(nativeAdView != null) {
            nativeAdView.setVisibility(GONE);
        }

        updateRotation();
    }

    /**
     * Converts a free panel in place: it removes every view tagged as free, destroys the ad, and
     * inflates the two premium layouts into the container. It then drops the cached constraint
     * sets so they reload from the premium layout. A panel that already uses the premium layout is
     * left unchanged.
     */
    private void transformIntoPremium() {
        if(layoutRes == R.layout.root_content_premium) {
            Log.e("SlideOutContent", "transformIntoPremium: layout is already premium");
            return;
        }
        String tag = getResources().getString(R.string.tag_free);
        View v;
        //remove all views marked as free
        while((v = contentContainer.findViewWithTag(tag)) != null) {
            contentContainer.removeView(v);
        }
        expandableLayout = null;
        if(nativeAdView != null) {
            nativeAdView.destroy();
        }
        nativeAdView = null;

        layoutRes = R.layout.root_content_premium;
        orientationStates = null;

        inflate(getContext(), R.layout.view_content_premium, contentContainer);
        inflate(getContext(), R.layout.layout_content_premium, contentContainer);
        // Animates the swap only when attached and on Lollipop or later, where TransitionManager
        // exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAttachedToWindow()) {
            TransitionManager.beginDelayedTransition(contentContainer);
        }
        // Forces updateOrientationState to apply the new premium constraint set even though the
        // orientation has not changed, and skips saving the free layout's constraints.
        lastOrientation = -1;
        updateOrientationState();
        refreshPremiumApps();
    }

    /**
     * Binds the four premium buttons, their four placeholders and two spacer views; the record
     * tile is added here because it only exists in the premium layout.
     */
    private void bindPremiumViews() {
        premiumButtons = new ImageView[4];
        premiumButtons[0] = (ImageView) findViewById(R.id.premiumButton1);
        premiumButtons[1] = (ImageView) findViewById(R.id.premiumButton2);
        premiumButtons[2] = (ImageView) findViewById(R.id.premiumButton3);
        premiumButtons[3] = (ImageView) findViewById(R.id.premiumButton4);

        premiumPlaceholders = new Placeholder[4];
        premiumPlaceholders[0] = (Placeholder) findViewById(R.id.place_premium_1);
        premiumPlaceholders[1] = (Placeholder) findViewById(R.id.place_premium_2);
        premiumPlaceholders[2] = (Placeholder) findViewById(R.id.place_premium_3);
        premiumPlaceholders[3] = (Placeholder) findViewById(R.id.place_premium_4);

        premiumSpaces = new View[2];
        premiumSpaces[0] = findViewById(R.id.spaceContentPremium1);
        premiumSpaces[1] = findViewById(R.id.spaceContentPremium2);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tileManager.addTiles(new RecordTile(this, recorder));
        }
    }

    /**
     * Fills up to four premium slots from the selected apps. Example with two selected apps: slots
     * 0 and 1 show those app icons, and slots 2 and 3 get empty visible placeholders and invisible
     * buttons. Apps beyond the fourth are ignored. If the row is turned off or no app is selected,
     * every slot and spacer is set to GONE.
     */
    private void refreshPremiumApps() {
        if(!AppPreferences.isPremiumUser(getContext())) {
            return;
        }
        if (premiumButtons == null) {
            bindPremiumViews();
        }
        if (AppPreferences.isShowPremiumApps(getContext())) {
            for (View v: premiumSpaces) {
                v.setVisibility(VISIBLE);
            }
            List<AppEntry> apps = AppPreferences.getSelectedApps(getContext());
            PackageManager pm = getContext().getPackageManager();
            if (apps.size() > 0) {
                for (int i = 0; i < 4; i++) {
                    if (i < apps.size()) {
                        AppEntry app = apps.get(i);
                        try {
                            // The placeholder takes the button's id so the button is laid out
                            // where the placeholder sits.
                            premiumPlaceholders[i].setContentId(premiumButtons[i].getId());
                            Drawable icon = pm.getApplicationIcon(app.getPackageName());
                            premiumButtons[i].setImageDrawable(icon);
                            premiumButtons[i].setVisibility(VISIBLE);
                            premiumButtons[i].setOnClickListener(this);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            premiumPlaceholders[i].setEmptyVisibility(VISIBLE);
                            premiumPlaceholders[i].setContentId(-1);
                            premiumButtons[i].setVisibility(INVISIBLE);
                        }
                    } else {
                        premiumPlaceholders[i].setEmptyVisibility(VISIBLE);
                        premiumPlaceholders[i].setContentId(-1);
                        premiumButtons[i].setVisibility(INVISIBLE);
                    }
                }
                if(contentContainer != null) {
                    contentContainer.updateConstraints();
                }
                return;
            }
        }
        for (int i = 0; i < premiumPlaceholders.length; i++) {
            premiumPlaceholders[i].setEmptyVisibility(GONE);
            premiumPlaceholders[i].setContentId(-1);
            premiumButtons[i].setVisibility(GONE);
        }
        for (View v: premiumSpaces) {
            v.setVisibility(GONE);
        }
        if(contentContainer != null) {
            contentContainer.updateConstraints();
            contentContainer.invalidate();
        }
    }

    /**
     * Runs after the base class has moved the content and added or removed the overlay, then fades
     * the visuals by progress from 0 (closed) to 1 (fully open).
     */
    @Override
    void onSlideOffset(int offset, float progress) {
        super.onSlideOffset(offset, progress);
        if(wallpaperView.getDrawable() != null) {
            // The smoothed alpha is raised to the power 0.3, which lifts low values; for example a
            // smoothed 0.5 becomes about 0.81.
            wallpaperView.setAlpha((float)Math.pow(alphaCurve.smooth(progress), 0.3));
        } else {
            alphaCurve.reset();
        }
        // Thumb alpha is 0 up to 0.6, then ramps steeply and meets the plain progress at 0.7. For
        // example, progress 0.65 gives (0.05) * 7 = 0.35, and 0.7 gives 0.7 from both branches.
        if(progress > 0.7f) {
            dragThumb.setAlpha(progress);
        } else if(progress > 0.6f) {
            dragThumb.setAlpha((progress - 0.6f) * 7f);
        } else {
            dragThumb.setAlpha(0);
        }
        if(progress >= 1.0f) {
            // When fully open, a loaded ad is shown one second later; the runnable checks the
            // flags again because the panel may have detached during the delay.
            if(adAttached && nativeAdView != null && !adShown) {
                //show the ad only once per opening
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(adAttached && nativeAdView != null) {
                            nativeAdView.showAd();
                        }
                    }
                }, 1000);
                adShown = true;
            }
            // At full open the alpha is set to the smoother's value for 1.0 without the power
            // curve.
            wallpaperView.setAlpha(alphaCurve.smooth(1.0f));
        }
        dragThumb.setProgress(progress);
    }

    /**
     * Only the content container moves with the slide; the wallpaper, thumb and drag handle stay
     * in place.
     */
    @Override
    protected void translateChildren(int dx, int dy)
    {
        contentContainer.setTranslationX(dx);
        contentContainer.setTranslationY(dy);
    }

    @Override
    void onConfigChanged(Configuration newConfig) {
        // Content that is not fully open is pushed off screen by the new display height, so it
        // does not show partly after a rotation.
        if(contentContainer.getTranslationY() > 0) {
            contentContainer.setTranslationY(slideHost.getDisplayHeight());
        }
    }

    @Override
    public void updateRotation() {
        // For a panel that drops from the top, the thumb is turned 180 degrees so it points the
        // other way.
        if(LayoutUtils.hasFlag(slideHost.getViewsGravity(), Gravity.TOP)) {
            dragThumb.setRotation(180.0f);
        } else {
            dragThumb.setRotation(0.0f);
        }
    }

    /**
     * On an orientation change, it saves the current constraints under the old orientation (unless
     * skipSave[0] is true) and then applies the new orientation's constraints. The new
     * orientation's set is built from layoutRes if it is not cached yet. Before applying, the
     * current visibility of the ad area and premium views is copied into the set, so the new
     * orientation does not bring back hidden items.
     */
    private synchronized void updateOrientationState(boolean... skipSave) {
        int orientation = getContext().getResources().getConfiguration().orientation;
        if(orientation != lastOrientation) {
            if(orientationStates == null) {
                orientationStates = new ViewConstraintSet[3];
            }
            // A set is saved only the first time that orientation is left, so the first saved
            // constraints are kept until orientationStates is cleared.
            if(lastOrientation != -1 && orientationStates[lastOrientation]  == null &&
                    (skipSave.length <= 0 || !skipSave[0])) {
                orientationStates[lastOrientation] = new ViewConstraintSet();
                orientationStates[lastOrientation].clone(contentContainer);
            }
            if(orientationStates[orientation] == null) {
                orientationStates[orientation] = new ViewConstraintSet();
                orientationStates[orientation].loadLayout(getContext(), layoutRes);
            }
            if(expandableLayout != null) {
                LayoutUtils.applyVisibility(orientationStates[orientation], new View[] {expandableLayout,
                        findViewById(R.id.spaceContentAd),
                        findViewById(R.id.place_ad)});
            }
            if(premiumButtons != null) {
                LayoutUtils.applyVisibilityAll(orientationStates[orientation], premiumButtons, premiumSpaces, new View[0]);
            }

            orientationStates[orientation].applyTo(contentContainer);
            updateRotation();
            lastOrientation = orientation;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientationState();
    }

    /**
     * Frees what one opening used: the ad, the tile listeners, the wallpaper image and any capture
     * in progress; the base class then schedules stop.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(nativeAdView != null) {
            nativeAdView.destroy();
        }
        tileManager.onDetached();
        adAttached = adShown = false;
        wallpaperView.setImageDrawable(null);
        if(recorder != null && recorder.getState() == ScreenRecorder.RECORDER_STATE_CAPTURING) {
            recorder.reset();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Logs an analytics event each time the panel is attached to the window.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Control Center View").putContentType("Open"));
        loadWallpaperBlur();
        updateOrientationState();
        // When ads are not shown for this opening, a stored counter goes up by one instead.
        if(AppPreferences.shouldShowAds(getContext())) {
            if(nativeAdView != null) {
                adAttached = true;
                nativeAdView.setAdClickListener(this);
                nativeAdView.reload();
            }
        } else {
            AppPreferences.setAdsCount(getContext(), AppPreferences.getAdsCount(getContext()) + 1);
        }
        tileManager.onAttached();
    }

    @Override
    public void start() {
        tileManager.start();
    }

    /**
     * Dropping the constraint sets means they are rebuilt from layoutRes the next time the
     * orientation changes.
     */
    @Override
    public void stop() {
        tileManager.stop();
        orientationStates = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no control view, the vertical drag helper decides whether a drag starting over
        // child views is taken over by this panel.
        if(controlView == null) {
            return dragDetector.shouldIntercept(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag is intercepted, its events go to the slide host to move the panel; UP or
        // CANCEL clears the helper for the next gesture.
        if(dragDetector.isDragging()) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragDetector.reset();
            }
            return slideHost.onTouch(this, event);
        }
        return false;
    }

    public void setSlidingPanelActionListener(SlidingPanelActionListener listener) {
        this.panelActionListener = listener;
    }

    public void setSlidingPanelAppsListener(SlidingPanelAppsListener listener) {
        this.appsListener = listener;
    }

    public void setScreenRotationState(boolean active) {
        rotateIcon.setState(active);
    }

    public void setDndStatus(boolean active) {
        disturbIcon.setState(active);
    }

    public void setFlashLightStatus(boolean active) {
        flashlightIcon.setState(active);
    }

    /**
     * Each icon calls its matching listener method; both listeners must be set or a click throws.
     * Settings and the premium buttons close the panel in the if chain, and the switch below
     * closes it after the app shortcuts. Toggles such as rotation, do not disturb and flashlight
     * leave the panel open.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.control_rotate) {
            panelActionListener.toggleRotation();
        } else if(v.getId() == R.id.control_disturb) {
            panelActionListener.toggleDnd();
        } else if(v.getId() == R.id.settings_button) {
            appsListener.openSystemSettings();
            closePanel();
        } else if(v.getId() == R.id.control_flashlight) {
            panelActionListener.toggleFlashlight();
        } else if(v.getId() == R.id.control_stopwatch) {
            appsListener.openStopwatch();
        } else if(v.getId() == R.id.control_calculator) {
            appsListener.openCalculator();
        } else if(v.getId() == R.id.control_camera) {
            appsListener.openCamera();
        } else if(v.getId() == R.id.control_calendar) {
            appsListener.openCalendar();
        } else if(v.getId() == R.id.control_settings) {
            appsListener.openSettings();
        } else if(v.getId() == R.id.control_navigation) {
            appsListener.openNavigation();
        } else if(v.getId() == R.id.control_alarm) {
            appsListener.openAlarm();
        } else if(v.getId() == R.id.premiumButton1) {
            appsListener.launchPremiumApp(0);
            closePanel();
        } else if(v.getId() == R.id.premiumButton2) {
            appsListener.launchPremiumApp(1);
            closePanel();
        } else if(v.getId() == R.id.premiumButton3) {
            appsListener.launchPremiumApp(2);
            closePanel();
        } else if(v.getId() == R.id.premiumButton4) {
            appsListener.launchPremiumApp(3);
            closePanel();
        }

        switch (v.getId()) {
            case R.id.control_stopwatch:
            case R.id.control_calculator:
            case R.id.control_camera:
            case R.id.control_calendar:
            case R.id.control_settings:
            case R.id.control_navigation:
            case R.id.control_alarm:
                closePanel();
                break;
        }
    }

    /**
     * Called by the control view itself, so it is removed without the attached check that
     * closeControlView makes.
     */
    @Override
    public void onCloseRequested() {
        removeView(controlView);
        controlView = null;
    }

    @Override
    public void onAdClicked() {
        slideHost.animateSlide(true, true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onProjectionReady(MediaProjection projection) {
        recorder.setMediaProjection(projection);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onScreenshot(Bitmap screen) {
        wallpaperView.setScaleType(ImageView.ScaleType.MATRIX);
        wallpaperView.setImageBitmap(screen);
    }

    public SlideOutService getService() {
        return presenter.getContext();
    }

    public VolumeController getVolumeController() {
        return volumeController;
    }

    /**
     * Stops the tiles through the base class, then releases the tiles and recorder. The receiver
     * is set to null after unregistering, so a second call does not unregister it again.
     */
    @Override
    public void releaseContent() {
        super.releaseContent();
        tileManager.release();
        if(recorder != null) {
            recorder.release();
        }
        if(actionReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }
}
