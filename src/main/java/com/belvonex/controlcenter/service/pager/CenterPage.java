/*
 * The middle pager page: a vertical RecyclerView of notifications, fed by a NotificationsAdapter
 * built against the host view. The page's lifecycle drives the adapter: start connects it, stop
 * disconnects it and collapses any expanded row, and refresh removes the adapter's custom item.
 * Scrolling the list snaps the clock controller to page 1. Swiping far enough toward the left page
 * collapses the expanded holder.
 */
package com.belvonex.controlcenter.service.pager;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.NotificationView;
import com.belvonex.controlcenter.service.SlideOutLifecycle;
import com.belvonex.controlcenter.service.items.NotificationsAdapter;

public class CenterPage extends FrameLayout implements ViewPager.OnPageChangeListener, SlideOutLifecycle {
    private RecyclerView recycler;
    private NotificationView host;
    private NotificationsAdapter adapter;

    public CenterPage(NotificationView host) {
        super(host.getContext());
        this.host = host;
        initView();
        setClipChildren(false);
    }

    private void initView() {
        inflate(getContext(), R.layout.v_viewpager_center, this);
        setupRecycler();
    }

    private void setupRecycler() {
        recycler = (RecyclerView) findViewById(R.id.notificationRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new NotificationsAdapter(host);
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any scroll step of the list asks the clock controller to snap to page 1.
                host.clockController.snapToPage(1);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each time the page is attached to a window, the list returns to its top row.
        recycler.scrollToPosition(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Position 0 with an offset below 0.75 means the left page fills more than a quarter of
        // the pager; an offset of 0.5 collapses the expanded row, while 0.9 does not.
        if (position == 0 && positionOffset < 0.75f) {
            adapter.expandHolder(null);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void start() {
        adapter.connect();
    }

    @Override
    public void stop() {
        adapter.disconnect();
        adapter.notifyExpanded(null, false);
    }

    public void refresh() {
        adapter.removeCustomItem();
    }
}
