/*
 * Moves one host view through its translationX and translationY so that it follows pages
 * registered by index as a ViewPager scrolls. onPageScrolled looks up the views for the current
 * and next page and asks the OffsetProvider for their {x, y} positions and for the host's, using
 * index -1 for the host. It adds a vertical gravity offset and writes the resulting translation;
 * snapToPage reuses the same path with no scroll. When two neighbouring pages sit at different
 * heights, the vertical move is eased with a LinearOutSlowIn interpolator and reported to the
 * listener as a PageOffset.
 */
package com.belvonex.controlcenter.views;

import android.animation.TimeInterpolator;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

public class PagerOffsetHelper implements ViewPager.OnPageChangeListener {


    public final View host;
    private final SparseArray<View> viewsByPage;
    private final TimeInterpolator interpolator;
    /**
     * Assigned in the static block at class initialisation, so every instance starts with it.
     */
    private static OffsetProvider DEFAULT_PROVIDER;
    private OffsetProvider provider;
    private OnPageOffsetListener offsetListener;
    /**
     * getGravityOffset accepts only TOP, BOTTOM and CENTER_VERTICAL; setGravity stores any other
     * value without complaint, but the next scroll then throws IllegalStateException.
     */
    private int gravity;

    public PagerOffsetHelper(View host) {
        this.interpolator = new android.support.v4.view.animation.LinearOutSlowInInterpolator();
        this.viewsByPage = new SparseArray<>();
        this.provider = DEFAULT_PROVIDER;
        this.gravity = Gravity.CENTER_VERTICAL;
        this.host = host;
    }


    /**
     * Registering the same index again replaces the view; pages with no view read as null in
     * onPageScrolled and take the off-screen or early-return branches.
     */
    public void registerPageView(int pageIndex, View view) {
        viewsByPage.put(pageIndex, view);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setOffsetListener(OnPageOffsetListener offsetListener) {
        this.offsetListener = offsetListener;
    }

    public PagerOffsetHelper setOffsetProvider(OffsetProvider provider) {
        this.provider = provider;
        return this;
    }

    /**
     * Passing dx 0 takes the resting branch: X goes to 0 and Y to the page's aligned position, or
     * the host is pushed one host-width to the right if that page has no view.
     */
    public void snapToPage(int pageIndex) {
        onPageScrolled(pageIndex, 0, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int dx) {
        PageOffset pageOffset;
        View pageView = viewsByPage.get(position);
        View nextPageView = viewsByPage.get(position + 1);

        // Index -1 marks the host, so ParentOffsetProvider skips its ancestor walk and returns the
        // host's own left and top.
        final float[] hostPosition = provider.computeOffset(-1, host);
        final float newTransX;
        final float newTransY;
        if (dx == 0) {
            if (pageView == null) {
                host.setTranslationX(host.getWidth());
                return;
            }

            final float[] pagePosition = provider.computeOffset(position, pageView);

            newTransX = 0;
            newTransY = pagePosition[1] //The page Y
                    + getGravityOffset(pageView) //The gravity based Y
                    - hostPosition[1]; //The hosts Y
            pageOffset = null;
        } else {
            // The current page has no view but the next one does, so the host starts one
            // host-width to the right, slides in by dx and takes the next page's height; with
            // neither view present nothing is changed or reported.
            if (pageView == null) {
                if(nextPageView == null) return;
                final float[] pagePosition = provider.computeOffset(position + 1, nextPageView);
                newTransX = hostPosition[0] //The hosts X
                        + host.getWidth() //The width to keep the off screen page off
                        - dx; //The delta page offset;
                newTransY = pagePosition[1] //The page Y
                        + getGravityOffset(nextPageView) //The gravity based Y
                        - hostPosition[1]; //The hosts Y
                pageOffset = null;
            } else {
                // Only the current page has a view, so the host moves left with it by dx and keeps
                // that page's height.
                if(nextPageView == null) {
                    final float[] pagePosition = provider.computeOffset(position, pageView);
                    newTransX = hostPosition[0] //The hosts X
                            - dx; //The delta page offset
                    newTransY = pagePosition[1] //The page Y
                            + getGravityOffset(pageView) //The gravity based Y
                            - hostPosition[1]; //The hosts Y
                    pageOffset = null;
                } else {
                    float[] pagePosition = provider.computeOffset(position, pageView);
                    float[] pageNextPosition = provider.computeOffset(position + 1, nextPageView);
                    // From here newTransY is built from these gravity-adjusted page Ys alone,
                    // without the host-Y term used in the other branches.
                    pagePosition[1] += getGravityOffset(pageView);
                    pageNextPosition[1] += getGravityOffset(nextPageView);
                    // Equal heights mean no vertical travel, so the PageOffset has offset 0 and
                    // names the current page.
                    if (pagePosition[1] == pageNextPosition[1]) {
                        pageOffset = new PageOffset(0f, pagePosition[1], position);
                        newTransY = pagePosition[1];
                    } else {
                        // The lower page (larger Y) gives the peak. offset is chosen so that
                        // interp is 1 while the host sits on the upper page, whichever of the two
                        // pages that is.
                        int pageToUse = position + 1;
                        float offset = 1 - positionOffset;
                        if (pageNextPosition[1] < pagePosition[1]) {
                            pageToUse = position;
                            offset = positionOffset;
                        }
                        final float peekY = Math.max(pagePosition[1], pageNextPosition[1]);
                        final float diff = Math.abs(pagePosition[1] - pageNextPosition[1]);
                        float interp = interpolator.getInterpolation(offset);
                        pageOffset = new PageOffset(interp, peekY, pageToUse);
                        // Example: page Ys of 100 and 300 with positionOffset 0.25 give offset
                        // 0.75, peek 300 and diff 200, so Y = 300 - 200 * interp(0.75), easing
                        // from 100 at positionOffset 0 to 300 at positionOffset 1.
                        newTransY = peekY - diff * interp;
                    }
                    newTransX = 0;
                }
            }

        }
        host.setTranslationY(newTransY);
        host.setTranslationX(newTransX);
        // The listener is also called for resting and one-sided positions; pageOffset is null in
        // those cases.
        if (offsetListener != null) {
            offsetListener.onPageOffset(position, newTransX, newTransY, dx, positionOffset, pageOffset);
        }
    }

    /**
     * Returns how far the host must shift to line up with the page's top, bottom or middle; the
     * value is negative if the host is taller, and the centre case uses integer division, so a
     * 51-pixel difference gives 25.
     */
    private float getGravityOffset(View pageView) {
        switch (gravity) {
            case Gravity.TOP:
                return 0;
            case Gravity.BOTTOM:
                return pageView.getHeight() - host.getHeight();
            case Gravity.CENTER_VERTICAL:
                return (pageView.getHeight() - host.getHeight()) / 2;
            default:
                throw new IllegalStateException("Invalid gravity provided, " + gravity);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    public interface OnPageOffsetListener {
        void onPageOffset(int pageIndex, float newTransX, float newTransY, int dx, float positionOffset, PageOffset pageOffset);
    }

    /**
     * offset is the eased fraction, peak is the larger gravity-adjusted Y of the two pages, and
     * page is the index of that lower page, the page peak belongs to.
     */
    public static final class PageOffset {
        public final float offset;
        public final float peak;
        public final float page;

        private PageOffset(float offset, float peak, float page) {
            this.offset = offset;
            this.peak = peak;
            this.page = page;
        }
    }

    /**
     * The walk starts at the view's parent and stops either at the given parent, whose own offset
     * is not added, or after maxLevel ancestors.
     */
    public static OffsetProvider createParentProvider(ViewParent child, int maxLevel) {
        return new ParentOffsetProvider(child, maxLevel);
    }

    public interface OffsetProvider {
        float[] computeOffset(int pageIndex, View view);
    }

    private static class ParentOffsetProvider implements OffsetProvider {

        private final ViewParent parent;
        private final int maxDepth;
        /**
         * Scratch state for the ancestor walk, reset at the start of each call for a page view.
         */
        private ViewParent currentParent;
        private int depth = 0;

        private ParentOffsetProvider(ViewParent parent, int maxDepth) {
            this.parent = parent;
            this.maxDepth = maxDepth;
        }

        @Override
        public float[] computeOffset(int pageIndex, View view) {
            if (pageIndex != -1) {
                currentParent = view.getParent();
                depth = 0;
                float[] pos = {view.getLeft(), view.getTop()};
                try {
                    // Example: a view with top 10 in a parent at top 40, which sits directly
                    // inside the target parent, yields y 50 with depth 1.
                    while (currentParent != parent && depth < maxDepth) {
                        pos[0] += ((View) currentParent).getLeft();
                        pos[1] += ((View) currentParent).getTop();
                        currentParent = currentParent.getParent();
                        depth++;
                    }
                } catch (ClassCastException e) {
                    Log.d("VPFloatWrapper", "getViewsPosition for pg:" + pageIndex + " prnt:" + depth +" @ "+ view);
                    return pos;
                }
                return pos;
            }
            return new float[]{view.getLeft(), view.getTop()};
        }
    }

    static {
        DEFAULT_PROVIDER = new OffsetProvider() {
            @Override
            public float[] computeOffset(int pageIndex, View view) {
                return new float[]{view.getLeft(), view.getTop()};
            }
        };
    }
}
