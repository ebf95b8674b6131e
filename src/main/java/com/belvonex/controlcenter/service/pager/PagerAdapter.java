/*
 * Supplies the two pages of the ViewPager: position 0 is the left card page and position 1 the
 * notification page. Both pages are created once in the constructor and reused. instantiateItem
 * adds the existing page view to the container and returns the view itself as its key, which
 * isViewFromObject checks by identity. start, stop and the refresh methods pass through to the
 * pages, and refreshWidgets touches only the left page.
 */
package com.belvonex.controlcenter.service.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.NotificationView;
import com.belvonex.controlcenter.service.SlideOutLifecycle;

public class PagerAdapter extends android.support.v4.view.PagerAdapter implements SlideOutLifecycle {
    private final CenterPage centerPage;
    private final LeftPage leftPage;
    private NotificationView host;

    public PagerAdapter(NotificationView host) {
        this.host = host;
        centerPage = new CenterPage(host);
        leftPage = new LeftPage(this, host);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        switch (position) {
            case 0:
                container.addView(leftPage);
                return leftPage;
            case 1:
                container.addView(centerPage);
                return centerPage;
            default:
                // While getCount returns 2 this branch is not reached; the view it inflates is
                // returned without being added to the container.
                return LayoutInflater.from(container.getContext()).inflate(R.layout.v_viewpager_center, container, false);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; the page object is kept, so instantiateItem can add the same
        // instance back later.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public CenterPage getCenterPage() {
        return centerPage;
    }

    @Override
    public void start() {
        centerPage.start();
        leftPage.start();
    }

    @Override
    public void stop() {
        centerPage.stop();
        leftPage.stop();
    }

    public void refreshWidgets() {
        leftPage.refresh();
    }

    public void refreshPages() {
        leftPage.refresh();
        centerPage.refresh();
    }
}
