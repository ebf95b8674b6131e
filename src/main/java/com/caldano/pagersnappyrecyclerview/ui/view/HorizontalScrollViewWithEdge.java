package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.caldano.pagersnappyrecyclerview.PageIndexListener;
import com.caldano.pagersnappyrecyclerview.gesture.GestureFilter;
import com.caldano.pagersnappyrecyclerview.util.ScrollTouchHelper;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;

public class HorizontalScrollViewWithEdge extends HorizontalScrollView implements ScrollTouchHelper.GestureCallback {

    private View edgeView;
    private PageIndexListener pagingListener;
    private int currentPage;
    private PagingRecyclerView recyclerView;
    private GestureDetectorCompat gestureDetector;
    private OnScrollChangedListener scrollChangedListener;

    public HorizontalScrollViewWithEdge(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnTouchListener(ScrollTouchHelper.createTouchListener(getContext(), this));
        gestureDetector = new GestureDetectorCompat(getContext(), gestureFilter);
        gestureDetector.setIsLongpressEnabled(false);

        setHorizontalScrollBarEnabled(false);
    }

    public void setPagingListener(PageIndexListener listener) {
        this.pagingListener = listener;
    }

    public void attachRecycler(PagingRecyclerView recyclerView, View edgeView) {
        this.recyclerView = recyclerView;
        this.edgeView = edgeView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (currentPage == 1) {
            if (event.getY() < edgeView.getTop()) {
                return gestureDetector.onTouchEvent(event);
            } else {
                return false;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    public void snapToPage(int page) {
        scrollToPage(page, true);
    }

    public void setCurrentPage(int page) {
        smoothScrollTo(getWidth() * page, 0);
        currentPage = page;
        pagingListener.onPageSelected(currentPage);
    }

    private void scrollToPage(final int page, final boolean notify) {
        final int targetIndex;
        if (page == 0) {
            targetIndex = 0;
        } else {
            targetIndex = 1;
        }

        if (recyclerView.getCurrentPage() > 0 && targetIndex == 0) {
            Log.e("HorizontalScrollView", "scrollPageBy: SHOULD NOT BE SCROLLING WHILE RECYCLER IS OVER 0");
            return;
        }

        this.post(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollViewWithEdge.this.smoothScrollTo(targetIndex * getWidth(), 0);
                currentPage = targetIndex;
                if (notify) pagingListener.onPageSelected(currentPage);
            }
        });
    }

    @Override
    public boolean scrollToStart() {
        snapToPage(0);
        return true;
    }

    @Override
    public boolean scrollToEnd() {
        snapToPage(1);
        return true;
    }

    @Override
    public boolean settleToNearestPage() {
        if (currentPage == 0) {
            if (getScrollX() > getWidth() / 3) {
                snapToPage(1);
            } else {
                snapToPage(0);
            }
        } else {
            if (getScrollX() < getWidth() - getWidth() / 3) {
                snapToPage(0);
            } else {
                snapToPage(1);
            }
        }

        return true;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean onSettle() {
        return settleToNearestPage();
    }

    GestureFilter gestureFilter = new GestureFilter() {
        @Override
        public boolean accept(MotionEvent down, MotionEvent current) {
            if (down == null) return false;

            //scrolling right, filter out
            if (current.getX() - down.getX() < 0) return false;

            //scrolling left while the recycler is past its first page, filter out
            //noinspection SimplifiableIfStatement
            if (current.getX() - down.getX() > 0 && recyclerView.getCurrentPage() > 0) return false;

            return true;
        }
    };

    @Override
    protected void onScrollChanged(int newScrollX, int newScrollY, int oldl, int oldt) {
        scrollChangedListener.onScrolled(newScrollX);
        super.onScrollChanged(newScrollX, newScrollY, oldl, oldt);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.scrollChangedListener = onScrollChangedListener;
    }

    @Override
    public boolean isScrollLocked() {
        return false;
    }

    public interface OnScrollChangedListener {

        void onScrolled(int scrollX);
    }
}
