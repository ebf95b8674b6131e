/*
 * A RecyclerView that pages through a grid of icons one screen at a time and supports dragging
 * icons across pages. setupGrid or setupGridLite installs a PageGridLayoutManager, which becomes
 * the page-offset source, and a touch listener whose callback turns flings, releases and taps into
 * page changes. Every page change goes through scrollByPages, which posts the currentPage update
 * and the scroll, then reports to the PageIndexListener. With an IconDragAdapter, drag events pass
 * through PagingDragListener: it scrolls automatically near the side edges and adds a page when
 * scrolling past the last one, then hands the event to the adapter. onScrollStateChanged calls
 * removePage when the view settles on an earlier page after resting on the last.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.PageIndexListener;
import com.caldano.pagersnappyrecyclerview.util.EdgeAutoScroller;
import com.caldano.pagersnappyrecyclerview.util.ScrollTouchHelper;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconDragAdapter;
import com.nspace.launcher.os12.R;

public class PagingRecyclerView extends RecyclerView {

    private static final String logTag = "PagingRecyclerView";
    private RecyclerGridParams gridModel;

    private PagingDragListener dragListener;

    /**
     * Zero-based; changed only by scrollByPages and resetToFirstPage.
     */
    private int currentPage;
    /**
     * The page where scrolling last came to rest aligned; used to detect leaving the last page.
     */
    private int lastSettledPage = 0;
    private IconDragAdapter iconAdapter;
    private PageOffsetProvider pageOffsetProvider;
    private PageIndexListener pagingListener;

    private SingleTapListener singleTapListener;

    public PagingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before any page scroll, since scrollByPages throws while gridModel is null.
     */
    public void setupGrid(RecyclerGridParams params) {
        this.gridModel = params;
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.recycler_page_padding);
        this.setLayoutManager(new PageGridLayoutManager(gridModel, padding, true));
        configureRecycling();
    }

    /**
     * Sets up no view cache or pool sizes; it enables the drawing cache instead.
     */
    public void setupGridLite(RecyclerGridParams params) {
        this.gridModel = params;
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.recycler_page_padding);
        this.setLayoutManager(new PageGridLayoutManager(gridModel, padding, true));

        setHasFixedSize(true);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);

        setOnTouchListener(ScrollTouchHelper.createTouchListener(getContext(), gestureCallback));
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // A layout manager that reports offsets is used directly; otherwise offsets are read from
        // the attached child views.
        if (layout instanceof PageOffsetProvider) {
            pageOffsetProvider = (PageOffsetProvider) layout;
        } else {
            pageOffsetProvider = new PageOffsetCalculator();
        }
        super.setLayoutManager(layout);
    }

    public void setPagingListener(PageIndexListener listener) {
        pagingListener = listener;
    }

    public void resetToFirstPage() {
        // Needs an IconDragAdapter to have been set, because iconAdapter is used without a check.
        iconAdapter.removePage();
        scrollToPosition(0);
        currentPage = 0;
        lastSettledPage = 0;

        if (pagingListener != null) {
            pagingListener.onPageSelected(currentPage);
        }
    }

    public void smoothScrollToPage(int index) {
        // The target is relative to the current page. Example: from page 2, index 0 scrolls by -2.
        scrollByPages(index - getCurrentPage(), true);
    }

    public void scrollToPage(int index) {
        scrollByPages(index - getCurrentPage(), false);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Dragging is supported only for IconDragAdapter; other adapters clear the drag listener.
        if (adapter instanceof IconDragAdapter) {
            iconAdapter = (IconDragAdapter) adapter;
            dragListener = new PagingDragListener();
            setOnDragListener(dragListener);
        } else {
            setOnDragListener(null);
            Log.w(logTag, "setAdapter: adapter is not an instance of IconAdapter. Dragging will not be supported.");
        }

        super.setAdapter(adapter);
    }

    private void scrollByPages(final int pageOffset, final boolean smoothScroll) {
        if (gridModel == null) {
            throw new IllegalStateException("Should have grid params set!");
        }

        // The update is posted, and currentPage is read when it runs, so two quick +1 calls from
        // page 0 reach page 2 if it exists.
        post(new Runnable() {
            @Override
            public void run() {
                int prospectiveCurrentPage = currentPage + pageOffset;
                // An out-of-range target keeps currentPage, so the scroll goes back to the current
                // page.
                if (prospectiveCurrentPage >= 0 && prospectiveCurrentPage < getPageCount()) {
                    currentPage = prospectiveCurrentPage;
                }

                int nextPosition;

                // Moving forward or staying targets the page's first cell; moving back targets its
                // last cell, which the smooth scroller aligns to the right. Example: 20 cells per
                // page, page 1 gives 20 or 39.
                if (pageOffset >= 0 || currentPage < 0) {
                    nextPosition = currentPage * gridModel.getCellsPerPage();
                } else {
                    nextPosition = (currentPage + 1) * gridModel.getCellsPerPage() - 1;
                }

                if (smoothScroll) {
                    smoothScrollToPosition(nextPosition);
                } else {
                    scrollToPosition(nextPosition);
                }

                if (pagingListener != null) {
                    // The listener receives a one-based page number here.
                    pagingListener.onPageSelected(currentPage + 1);
                }
            }
        });
    }

    public boolean snapToNearestPage() {
        int offset = pageOffsetProvider.getPageOffset(currentPage);
        // More than a third of the width off moves to the neighbouring page. Example: width 1080,
        // offset 400 goes back one page.
        if (offset > 0 && offset > getWidth() / 3) {
            scrollByPages(-1, true);
        } else if (offset < 0 && -1 * offset > getWidth() / 3) {
            scrollByPages(1, true);
        } else {
            scrollByPages(0, true);
        }
        return true;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        if (iconAdapter == null) {
            return 1;
        }
        // Integer division drops a partial page. Example: 45 items at 20 per page gives 2.
        return iconAdapter.getItemCount() / gridModel.getCellsPerPage();
    }

    private void configureRecycling() {
        setHasFixedSize(true);

        //Cache one page of views.
        setItemViewCacheSize(gridModel.getCellsPerPage());

        //Pool two pages of views for each view type
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_app, gridModel.getCellsPerPage() * 2);
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_fill, gridModel.getCellsPerPage() * 2);

        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_folder, gridModel.getCellsPerPage() * 2);

        setOnTouchListener(ScrollTouchHelper.createTouchListener(getContext(), gestureCallback));
    }

    private ScrollTouchHelper.GestureCallback gestureCallback = new ScrollTouchHelper.GestureCallback() {
        @Override
        public boolean onNextPage() {
            scrollByPages(1, true);
            return true;
        }

        @Override
        public boolean onPreviousPage() {
            scrollByPages(-1, true);
            return true;
        }

        @Override
        public boolean onTouchUp() {
            // Returns false so the touch event keeps being processed after the snap.
            snapToNearestPage();
            return false;
        }

        @Override
        public boolean onTouchCancel() {
            snapToNearestPage();
            return false;
        }

        @Override
        public boolean onSingleTap() {
            if (singleTapListener != null) {
                return singleTapListener.onSingleTap();
            }
            return false;
        }

    };

    @Override
    public void onScrollStateChanged(int state) {
        //check if we are on the last blank page
        if (state != SCROLL_STATE_IDLE || pageOffsetProvider.getPageOffset(currentPage) != 0) {
            return;
        }
        // Settling on an earlier page after resting on the last one removes a page and reports the
        // new count.
        if (lastSettledPage == getPageCount() - 1 && currentPage < lastSettledPage) {
            iconAdapter.removePage();

            if (pagingListener != null) {
                pagingListener.onPageReset(getPageCount());
            }
        }
        lastSettledPage = currentPage;
    }

    public boolean handleDragEvent(View v, DragEvent event) {
        if (dragListener != null) {
            return dragListener.onDrag(v, event);
        }
        return false;
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public interface SingleTapListener {
        boolean onSingleTap();
    }

    private class PageOffsetCalculator implements PageOffsetProvider {
        //get the offset of the current page
        @Override
        public int getPageOffset(int pageIndex) throws NullPointerException {
            // Uses the left edge of the page's first cell. If that cell is not attached, it uses
            // the last cell's right edge minus the width, and returns 0 when neither is attached.
            View view = getLayoutManager().findViewByPosition(pageIndex * gridModel.getCellsPerPage());
            if (view == null) {
                view = getLayoutManager().findViewByPosition((pageIndex + 1) * gridModel.getCellsPerPage() - 1);
                if (view == null) {
                    Log.e(logTag, "getCurrentPageOffset: Failed to get the offsets for page " + pageIndex);
                    return 0;
                }
                return view.getRight() - getWidth();
            }

            return view.getLeft();
        }
    }

    private class PagingDragListener implements OnDragListener, EdgeAutoScroller.Listener {
        private EdgeAutoScroller autoScroller = new EdgeAutoScroller(this, 500, true, true);

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Edge scrolling is handled first, then the adapter gets the same event.
            handleDragLocation(event);

            return iconAdapter.onDrag(v, event);
        }

        private boolean handleDragLocation(DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:

                    //should scroll back or forth ?
                    int scrollDirection = 0;
                    // Edge zones are one twelfth of the width. Example: at 1080 px, below 90
                    // scrolls back and above 990 scrolls forward.
                    if (event.getX() < getWidth() / 12) {
                        scrollDirection = -1;
                    } else if (event.getX() > getWidth() - getWidth() / 12) {
                        scrollDirection = 1;
                    }

                    return autoScroller.scrollTowards(scrollDirection);

                default:
                    // Every action other than a location update stops edge scrolling and snaps to
                    // a page.
                    autoScroller.stop();
                    snapToNearestPage();
            }
            return false;
        }

        @Override
        public void onAutoScroll(int direction) {
            // Scrolling forward from the last page first asks the adapter to add one and reports
            // the new count.
            if (direction == 1 && currentPage + 1 >= getPageCount()) {
                iconAdapter.tryAddPage();
                if (pagingListener != null) {
                    pagingListener.onPageReset(getPageCount());
                }
            }
            scrollByPages(direction, true);
            iconAdapter.clearDragState();
        }

    }

    interface PageOffsetProvider {
        int getPageOffset(int pageIndex) throws NullPointerException;
    }

}
