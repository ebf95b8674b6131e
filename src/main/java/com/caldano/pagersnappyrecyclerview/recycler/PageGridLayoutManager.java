/*
 * Lays out RecyclerView items as a horizontally paged grid and scrolls it by moving a single
 * scroll offset. On the first layout, one item is measured to get the cell size. The space left
 * after the columns is split into left and right margins, and one page is the full inner width.
 * fillGrid asks updateVisiblePositions which positions to show, reattaches views it already has
 * (matched by their stored position), lays out new ones at page-relative coordinates taken from
 * gridModel, and recycles the rest. scrollHorizontallyBy keeps scrollOffset between zero and the
 * last page's negative offset. PagingRecyclerView reads that same offset through getPageOffset
 * when snapping.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

public class PageGridLayoutManager extends RecyclerView.LayoutManager implements
        PagingRecyclerView.PageOffsetProvider {

    private static final String logTag = "PageGridLayoutManager";
    /**
     * Horizontal padding; getCellWidth subtracts it twice, spread across the columns.
     */
    private final int padding;

    /**
     * Measured from a template view on the first layout; while itemWidth is zero,
     * updateVisiblePositions does nothing.
     */
    private int itemHeight;
    private int itemWidth;

    /**
     * The leftover width after the columns, split so any odd pixel goes to the right.
     */
    private int leftOffset;
    private int rightOffset;

    private int pageWidth;

    private RecyclerGridParams gridModel;
    /**
     * Zero on the first page and -n times the page width on page n; never positive.
     */
    private int scrollOffset;
    private boolean horizontalScrollEnabled = true;
    /**
     * -1 makes the next updateVisiblePositions rebuild the visible positions.
     */
    private int currentPage = -1;
    /**
     * Both constructors set this to true, so every item is laid out and scrolling only shifts
     * existing views.
     */
    private boolean fillAll = false;
    private int[] visiblePositions = new int[0];

    public PageGridLayoutManager(RecyclerGridParams gridModel, boolean horizontalScrollEnabled) {
        this(gridModel, 0, horizontalScrollEnabled);
    }

    public PageGridLayoutManager(RecyclerGridParams gridModel, int padding, boolean horizontalScrollEnabled) {
        this.gridModel = gridModel;
        this.horizontalScrollEnabled = horizontalScrollEnabled;
        this.padding = padding;
        // With fillAll on, fillGrid lays out every item once instead of a window of pages.
        setFillAll(true);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return createDefaultGridParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return createDefaultGridParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Reuses grid params after resizing them to the current cell; any other params are
        // replaced.
        if (lp instanceof GridLayoutParams) {
            lp.width = getCellWidth();
            lp.height = getCellHeight();
            return (RecyclerView.LayoutParams) lp;
        }
        return createDefaultGridParams();

    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        if (lp instanceof GridLayoutParams) {
            // Only the width is compared, so a height change alone keeps existing params.
            return ((GridLayoutParams) lp).width == getCellWidth();
        }
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontalScrollEnabled;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Drops all views so nothing bound by the old adapter is reused.
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }
        // A pre-layout with no children has nothing to animate from.
        if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }

        // Position 0 is laid out as a template. Example: 1080 px inner width, 4 columns, 250 px
        // items leave 80 px, so 40 left and 40 right; with 81 px free it is 40 and 41.
        if (getChildCount() == 0) { //scrap measure and layout
            View scrap = recycler.getViewForPosition(0);
            addView(scrap);
            measureChildWithMargins(scrap, 0, 0);

            itemHeight = getDecoratedMeasuredHeight(scrap);
            itemWidth = getDecoratedMeasuredWidth(scrap);

            int freeSpace = getHorizontalSpace() - (gridModel.getColumns() * itemWidth);
            leftOffset = freeSpace / 2;
            rightOffset = leftOffset + freeSpace % 2;
            pageWidth = getHorizontalSpace();
            detachAndScrapView(scrap, recycler);
            // The scroll resets only on this first layout; later layouts keep the current page.
            scrollOffset = 0;
        }

        // Forces visible positions to be recomputed before the views are rebuilt.
        currentPage = -1;
        detachAndScrapAttachedViews(recycler);
        fillGrid(recycler, state, null);
    }

    /**
     * Fills the grid with the views of the visible positions, reusing the attached views
     * and recycling the ones that are no longer needed.
     */
    private void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state, SparseIntArray ignores) {

        updateVisiblePositions();

        int paddingLeft = getPaddingLeft();

        // Keyed by adapter position so layoutItem can find a view it already has.
        SparseArray<View> children = new SparseArray<>(getChildCount());

        if (getChildCount() != 0) {

            //SAVE VIEWS THAT ARE ATTACHED
            for (int i = 0; i < getChildCount(); ++i) {
                children.put(getGridLayoutParams(getChildAt(i)).position, getChildAt(i));
            }
            //DETACH ALL ATTACHED VIEWS
            for (int i = 0; i < children.size(); i++) {
                // Detached rather than removed, so views still in use can be reattached cheaply.
                detachView(children.valueAt(i));
            }

        }

        for (int visiblePosition : visiblePositions) {
            // Positions past the item count are logged and skipped.
            if (visiblePosition >= getItemCount()) {
                Log.e(logTag, "fillGrid: Tried to insert item out of range:" + visiblePosition + " max:" + getItemCount());
                continue;
            }

            layoutItem(recycler , state , children , visiblePosition , paddingLeft);

        }

        //recycle views that are no longer in use
        for (int i = 0; i < children.size(); i++) {
            recycler.recycleView(children.valueAt(i));
        }

    }

    private void layoutItem(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> children, int position, int paddingLeft) {
        // A reused view is reattached at the coordinates it already has, which
        // scrollHorizontallyBy has shifted. Removing it from the map keeps fillGrid from recycling
        // it.
        final View view = children.get(position);
        if (view == null) {

            View scrap;
            // A NullPointerException here is retried once; if it happens again, it is reported to
            // Crashlytics and the item is skipped.
            try {
                scrap = recycler.getViewForPosition(position);
                addView(scrap);
            } catch (NullPointerException e) {
                Crashlytics.log(Log.ERROR, logTag, "Failed to unscrap? " + e.getMessage());
                try {
                    scrap = recycler.getViewForPosition(position);
                    addView(scrap);
                } catch (NullPointerException e1) {
                    Crashlytics.logException(e1);
                    return;
                }
            }

            int row = gridModel.getRow(position);
            int column = gridModel.getColumnIndex(position);

            // Params are written only during real layout, so pre-layout views keep their previous
            // values.
            if (!state.isPreLayout()) {
                GridLayoutParams glp = getGridLayoutParams(scrap);
                glp.position = position;
                glp.row = row;
                glp.page = gridModel.toSequentialIndex(position);
            }

            measureChildWithMargins(scrap, 0, 0);

            int pageOffset = gridModel.getPage(position);
            // Example: page width 1080, scrollOffset -1200 gives scrollPageOffset 1 and remainder
            // -120. An item on page 1 gets offset -120, and one on page 2 gets 960.
            int scrollPageOffset = -scrollOffset / pageWidth;

            int offset = pageWidth * (pageOffset - scrollPageOffset) + (scrollOffset % pageWidth);

            int left = paddingLeft + leftOffset + offset + (column * itemWidth);
            // Rows start at the top edge; top padding is not added.
            int top = row * itemHeight;
            int right = paddingLeft + leftOffset + offset + (column * itemWidth) + itemWidth;
            int bottom = row * itemHeight + itemHeight;
            layoutDecoratedWithMargins(scrap, left, top, right, bottom);

        } else {
            attachView(view);
            children.remove(position);
        }
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        requestLayout();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        Log.d(logTag, "onItemsRemoved: some items were removed:" + positionStart + " - to: " + itemCount);
        // Relayout happens only when the removed range starts at or after the current page as
        // gridModel maps it.
        if (gridModel.toSequentialIndex(positionStart) >= currentPage) {
            requestLayout();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        // Other positions jump to the start of their page. Example: page 2 at width 1080 gives
        // -2160. Out-of-range positions are ignored.
        if (position == 0) {
            scrollOffset = 0;
        } else if (position >= getItemCount()) {
            Log.e(logTag, "scrollToPosition: index out of range! index:" + position + " itemCount:" + getItemCount());
            return;
        } else {
            int page = gridModel.getPage(position);
            scrollOffset = -(page * getHorizontalSpace());
        }
        requestLayout();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Nothing to scroll before the first layout.
        if (getChildCount() == 0) {
            return 0;
        }

        //1 data page
        if (getLayoutPageCount() <= gridModel.getColumns()) {
            return 0;
        }

        //-dx is right side
        int delta;

        // Negative dx moves toward the first page, raising scrollOffset to at most 0. Example:
        // offset -100 and dx -300 move only 100 and report -100 consumed.
        if (dx < 0) { //left parallax

            //if there will be a parallax past the left
            if (scrollOffset - dx > 0) {
                delta = -scrollOffset;

                //set offset to 0
                scrollOffset = 0;
            } else {
                delta = -dx;
                scrollOffset += delta;
            }

        } else { //scroll right
            //if there will be a parallax past the right
            if (scrollOffset - dx <= getMaxScrollOffset()) {
                delta = getMaxScrollOffset() - scrollOffset;

                //clamp offset to the last page
                scrollOffset = getMaxScrollOffset();
            } else {
                delta = -dx;
                scrollOffset += delta;
            }
        }

        offsetChildrenHorizontal(delta);

        // fillAll is set, so this refill does not run; existing views are only shifted.
        if (!fillAll) {
            fillGrid(recycler, state, null);
        }

        // Returns the part of dx actually consumed, with the sign the framework expects.
        return -delta;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
                                       RecyclerView.State state,
                                       int position) {
        // Out-of-range targets fall back to the last item; an empty adapter does not scroll.
        if (position == 0) {
            //can scroll all the way toward the first item
        } else if (position >= getItemCount()) {
            Log.e(logTag, "smoothScrollToPosition: index out of bounds:" + position + ", max:" + getItemCount());
            if (getItemCount() > 0) {
                position = getItemCount() - 1;
            } else {
                return;
            }
        }
        PageSmoothScroller pageSmoothScroller = new PageSmoothScroller(recyclerView.getContext());
        pageSmoothScroller.setTargetPosition(position);
        startSmoothScroll(pageSmoothScroller);
    }

    /**
     * @return Returns the horizontal space we may want to fill from paddingStart to paddingEnd.
     */
    private int getHorizontalSpace() {
        // A zero width is only logged; updateVisiblePositions checks for it itself.
        if (getWidth() == 0) {
            Log.d(logTag, "getHorizontalSpace: Recyclerview has no width!");
        }

        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getDataPageCount() {
        return gridModel.toSequentialIndex(getItemCount());
    }

    private int getLayoutPageCount() {
        if (fillAll) {
            return getDataPageCount();
        }
        // Without fillAll, the layout is limited to columns + 1 pages.
        return getDataPageCount() >= gridModel.getColumns() + 1 ? gridModel.getColumns() + 1 : getDataPageCount();
    }

    private int getMaxScrollOffset() {
        // Example: last item on page 2 at width 1080 gives -2160.
        int maxPage = gridModel.getPage(getItemCount() - 1);
        return -(maxPage * getHorizontalSpace());
    }

    private void updateVisiblePositions() {
        if (itemWidth == 0 || getHorizontalSpace() == 0) {
            return;
        }

        // Finds the page and column under the scroll position. Example: width 1080, leftOffset 40,
        // itemWidth 250, 4 columns, scrollOffset -1400 gives page 1, column 1, index 5.
        int scrollPage = -scrollOffset / getHorizontalSpace();
        int scrollPageOffset = -scrollOffset % getHorizontalSpace();
        int scrollColumn = Math.min((scrollPageOffset - leftOffset) / itemWidth, gridModel.getColumns() - 1);
        int newCurrentPage = scrollPage * gridModel.getColumns() + scrollColumn;

        // If the index is unchanged, the existing array is kept.
        if (newCurrentPage == currentPage) {
            return;
        }

        if (fillAll) {
            // With fillAll, currentPage is fixed at 0 and the array lists every position.
            currentPage = 0;
            visiblePositions = new int[getItemCount()];
            for (int i = 0; i < getItemCount(); i++) {
                visiblePositions[i] = i;
            }
        } else {
            currentPage = newCurrentPage;

            int count = getLayoutPageCount();

            // Near the end of the data, the window shrinks to one column count.
            if (currentPage + count > getDataPageCount()) {
                count = gridModel.getColumns();
            }

            visiblePositions = gridModel.buildPositionGrid(newCurrentPage, count);
        }
    }

    private GridLayoutParams createDefaultGridParams() {
        return new GridLayoutParams(
                getCellWidth(),
                getCellHeight());
    }

    public int getCellWidth() {
        // Each term is integer division. Example: width 1080, 4 columns, padding 16 gives 270 - 8
        // = 262.
        return getHorizontalSpace() / gridModel.getColumns() - 2 * padding / gridModel.getColumns();
    }

    public int getCellHeight() {
        // The inner height divided evenly by the row count.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / gridModel.getRows();
    }

    private GridLayoutParams getGridLayoutParams(View view) {
        return (GridLayoutParams) view.getLayoutParams();
    }

    @Override
    public int getPageOffset(int pageIndex) throws NullPointerException {
        // Zero when the page's left edge is aligned. Example: page 1 at width 1080 and
        // scrollOffset -900 gives 180.
        return scrollOffset + (pageIndex * getHorizontalSpace());
    }

    public void setFillAll(boolean fillAll) {
        this.fillAll = fillAll;
    }

    /**
     * Fields stay -1 until layoutItem sets them in a real layout. fillGrid matches views by
     * position.
     */
    private class GridLayoutParams extends RecyclerView.LayoutParams {

        private int position = -1;
        private int page = -1;
        private int row = -1;

        public GridLayoutParams(int width, int height) {
            super(width, height);
        }

    }

    private class PageSmoothScroller extends LinearSmoothScroller {
        public PageSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // Targets in column 0 align left; all others align right.
            return gridModel.getColumnIndex(getTargetPosition()) == 0 ? SNAP_TO_START : SNAP_TO_END;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            if (snapPreference == SNAP_TO_START) {
                // Start snapping lines the view's left edge up with leftOffset; end snapping lines
                // its right edge up with the inner width minus rightOffset.
                return leftOffset - view.getLeft();
            } else {
                return getHorizontalSpace() - rightOffset - view.getRight();
            }
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return super.calculateSpeedPerPixel(displayMetrics);
        }

        @Override
        public PointF computeScrollVectorForPosition(int position) {
            int page = gridModel.getPage(position);
            // Positive when the target page lies to the right. Example: page 2 at scrollOffset
            // -1080 gives 1080.
            int offset = (page * getHorizontalSpace()) + scrollOffset;

            return new PointF(offset, 0);
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            return super.calculateTimeForScrolling(dx);
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            // Doubles the deceleration time, so the final approach to a page is slower.
            return super.calculateTimeForDeceleration(dx) * 2;
        }
    }

}
