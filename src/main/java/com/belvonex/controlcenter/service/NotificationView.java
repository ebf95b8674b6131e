/*
 * A full-screen slide-out panel hosted by an OverlayView. It starts with its content one display
 * height above the screen and lets the host's slide offset move that content and clip a blurred
 * wallpaper layer to the revealed height. A ViewPager opens on page 1, and a PagerOffsetHelper
 * moves the clock header as pages change. start and stop pair up the pager adapter, the clock and
 * a local broadcast receiver that refreshes pages or widgets. The view also registers with the
 * service as a SlideOutListener, and it takes over touches only for gestures that begin in the
 * bottom 15% of its height.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import at.favre.lib.dali.Dali;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.pager.PagerAdapter;
import com.belvonex.controlcenter.service.tiles.ClockTile;
import com.belvonex.controlcenter.views.ClipHeightImageView;
import com.belvonex.controlcenter.views.PagerOffsetHelper;
import com.belvonex.controlcenter.views.TouchDragHelper;

@SuppressLint("ViewConstructor")
public class NotificationView extends SlideOutContentAbs<OverlayManager>
        implements SlideOutService.SlideOutListener {
    /**
     * Decides when a vertical drag should be taken from the children. It is reset at the start and
     * end of each gesture, so no state carries between touches.
     */
    private final TouchDragHelper touchDetector;
    private final View contentView;
    /**
     * Takes its offset from this view through the parent provider and passes each offset to
     * clockPresenter, which it has as its listener.
     */
    public PagerOffsetHelper clockController;
    // PAGER
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private BroadcastReceiver refreshReceiver;
    private ClockTile clockPresenter;
    private View clockRoot;
    private ClipHeightImageView wallpaperView;

    public NotificationView(OverlayView overlayView, OverlayManager manager) {
        super(overlayView, manager);

        inflate(getContext(), R.layout.noti_content, this);

        contentView = findViewById(R.id.content);
        // The content starts exactly one display height above the screen, and translateChildren
        // moves it down as the panel slides.
        contentView.setTranslationY(-overlayView.getDisplayHeight());

        manager.applyFullScreenLayout(this, false);
        manager.getContext().addListener(this);

        // initClock must run before initPager, because initPager registers clockController as a
        // page-change listener and would pass null otherwise.
        initClock();
        initPager();
        initWallpaper();

        touchDetector = new TouchDragHelper.VerticalDragHelper(this, 1.2f);
    }

    private void initClock() {
        clockRoot = findViewById(R.id.v_root_clock);
        clockPresenter = new ClockTile(this, clockRoot);
        clockController = new PagerOffsetHelper(clockRoot);
        clockController.setOffsetListener(clockPresenter);
        clockController.setGravity(Gravity.TOP);
        clockController.setOffsetProvider(PagerOffsetHelper.createParentProvider(this, 5));
    }

    private void initPager() {
        pager = (ViewPager) findViewById(R.id.v_root_viewPager);
        pagerAdapter = new PagerAdapter(this);
        pager.setAdapter(pagerAdapter);

        // Opens on page index 1, the same page that start() snaps the clock to, so the pager and
        // the header begin aligned.
        pager.setCurrentItem(1);
        pager.addOnPageChangeListener(pagerAdapter.getCenterPage());
        pager.addOnPageChangeListener(clockController);
    }

    private void initWallpaper() {
        wallpaperView = new ClipHeightImageView(getContext(), R.style.Wallpaper);
        wallpaperView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 places the wallpaper beneath the inflated content, so it is drawn as the
        // background.
        addView(wallpaperView, 0);
    }

    /**
     * Runs on each attach. get() returns the blurred drawable directly, so the scale-down by 8 and
     * the blur of radius 20 run on the calling thread before the image is set.
     */
    private void loadWallpaperBlur() {
        //noinspection MissingPermission
        final Drawable wp = WallpaperManager.getInstance(getContext()).getDrawable();
        // no wallpaper bitmap to blur (none set, or a live wallpaper): the background stays empty
        if (!(wp instanceof BitmapDrawable)) return;
        BitmapDrawable blurredWp = Dali.create(getContext())
                .load((BitmapDrawable) wp)
                .downScale(8)
                .blurRadius(20)
                .get();
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        wallpaperView.setImageDrawable(blurredWp);
    }

    @Override
    void onSlideOffset(int offset, float progress) {
        super.onSlideOffset(offset, progress);
        // The clip height is the display height plus the offset. For example, a display of 2000 px
        // with an offset of -500 gives a clip height of 1500 px.
        if (wallpaperView != null)
            wallpaperView.setClipHeight(slideHost.getDisplayHeight() + offset);
    }

    @Override
    protected void translateChildren(int dx, int dy) {
        // X is pinned to 0, so only the vertical slide moves the content.
        contentView.setTranslationX(0);
        contentView.setTranslationY(dy);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sends an Answers content-view event of type "Open" each time the panel is attached to a
        // window.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Notification View")
                .putContentType("Open")
        );
        // The blur is rebuilt on every attach and cleared on detach, so the bitmap is held only
        // while the panel is in a window.
        loadWallpaperBlur();
        clockPresenter.onShow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        wallpaperView.setImageDrawable(null);
        clockPresenter.onHide();
    }

    @Override
    public void start() {
        pagerAdapter.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SlideOutService.BROADCAST_ACTION_PREMIUM_ACTIVATED");
        filter.addAction("WidgetSettingsActivity.BROADCAST_WIDGETS_CHANGED");
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matches the exact action strings added to the filter. Premium activation
                // rebuilds the pages, and a widget change refreshes only the widgets.
                if ("SlideOutService.BROADCAST_ACTION_PREMIUM_ACTIVATED".equals(intent.getAction()))
                    refreshPremium();
                else if ("WidgetSettingsActivity.BROADCAST_WIDGETS_CHANGED".equals(intent.getAction()))
                    refreshWidgets();
            }
        };
        clockController.snapToPage(1);
        clockPresenter.start();
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void stop() {
        pagerAdapter.stop();
        clockPresenter.stop();
        unregisterRefreshReceiver();
    }

    public void onActivityStarted() {
        closePanel();
    }

    private void refreshWidgets() {
        pagerAdapter.refreshWidgets();
    }

    public void closePanel() {
        closePanel(true);
    }

    public void closePanel(boolean animate) {
        // Closing goes through the host's slide animation; closePanel(false) closes the panel
        // without animating.
        slideHost.animateSlide(true, animate);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // ACTION_MASK strips the pointer-index bits, so multi-pointer variants map to the base
        // actions.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchDetector.reset();
                break;
            case MotionEvent.ACTION_DOWN:
                // A press above 85% of the height is left to the children. With a height of 2000
                // px, a down at y 1699 returns false, while one at y 1700 resets and asks the
                // helper.
                if (event.getY() < getHeight() * 0.85f) {
                    touchDetector.reset();
                    return false;
                }
                touchDetector.reset();
                break;
        }
        // MOVE and all other actions fall through to the helper, which decides whether the drag
        // has started.
        return touchDetector.shouldIntercept(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed only once the helper reports a drag. UP and CANCEL reset it before
        // the last event is forwarded to the host, which moves the panel.
        if (touchDetector.isDragging()) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touchDetector.reset();
                    break;
            }
            return slideHost.onTouch(this, event);
        }
        return false;
    }

    @Override
    public void release() {
        clockPresenter.release();
        unregisterRefreshReceiver();
    }

    private void unregisterRefreshReceiver() {
        // The null check lets stop, release and releaseContent each call this in any order without
        // unregistering twice.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void releaseContent() {
        super.releaseContent();
        clockPresenter.release();
        // Removes this view from the service's listener set, the reverse of the registration made
        // in the constructor.
        presenter.getContext().removeListener(this);
        unregisterRefreshReceiver();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the clock header is snapped again to the pager's current
        // page so it stays aligned with it.
        clockController.snapToPage(pager.getCurrentItem());
    }

    private void refreshPremium() {
        pagerAdapter.refreshPages();
    }
}
