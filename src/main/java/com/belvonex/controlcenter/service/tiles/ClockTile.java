/*
 * Shows the current time and date, refreshes them from system broadcasts, and slides both texts
 * sideways as the pager scrolls. start registers a receiver and fills the texts at once. Each of
 * stop, onCloseRequested and release unregisters that receiver and nulls the field, so whichever
 * of them runs first does the work and the others do nothing. onPageOffset turns pager positions
 * into a fraction that applyClockShift uses to translate both views.
 */
package com.belvonex.controlcenter.service.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.NotificationView;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.DateTimeUtils;
import com.belvonex.controlcenter.views.PagerOffsetHelper;

public class ClockTile implements SlideOutService.SlideOutListener, Tile, PagerOffsetHelper.OnPageOffsetListener {
    /**
     * Package-private, unlike the other fields, so other code in this package can reach the text
     * views directly.
     */
    final AppCompatTextView hoursView;
    final AppCompatTextView dateView;
    private final NotificationView notificationView;
    private final View rootView;
    private BroadcastReceiver receiver;

    public ClockTile(NotificationView notificationView, View root) {
        this.notificationView = notificationView;
        this.rootView = root;
        this.hoursView = (AppCompatTextView) root.findViewById(R.id.txtVHClockHours);
        this.dateView = (AppCompatTextView) root.findViewById(R.id.txtVHClockDate);

        hoursView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.VISIBLE);

    }

    public void updateTime() {
        this.dateView.setText(DateTimeUtils.today());
        this.hoursView.setText(DateTimeUtils.currentTime());
    }

    @Override
    public void start() {
        this.receiver = new TimeReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);

        // Power and battery events also trigger updateTime. ACTION_BATTERY_CHANGED is a sticky
        // broadcast, so registering delivers it immediately, which causes an extra refresh.
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        this.notificationView.getContext().registerReceiver(this.receiver, filter);

        // Fills the texts now, because ACTION_TIME_TICK only arrives on minute boundaries.
        this.updateTime();
    }

    @Override
    public void stop() {
        // The null check means a second stop, close or release call skips unregistering.
        if (this.receiver != null) {
            this.notificationView.getContext().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public void onCloseRequested() {
        if (this.receiver != null) {
            this.notificationView.getContext().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public void release() {
        if (this.receiver != null) {
            this.notificationView.getContext().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onPageOffset(int position, float xOffset, float yOffset, int offsetPixels, float positionOffset, PagerOffsetHelper.PageOffset offsetKind) {

        DebugLog.log(" xOffset" + xOffset + " page: " + position);
        // With no offset kind or no pixel offset the pager is at rest. Page 1, or a positive
        // xOffset, clears the translation; page 0 applies the full shift; any other position
        // leaves the views unchanged.
        if ((offsetKind == null) || (offsetPixels == 0)) {
            if ((position == 1) || (xOffset > 0))
            {
                DebugLog.log("page 1");
                hoursView.setTranslationX(0);
                dateView.setTranslationX(0);
                return;
            }
            if (position == 0) {
                applyClockShift(1);
            }
            return;
        }

        // While scrolling, the shift fades linearly: positionOffset 0 gives the full shift, 0.25
        // gives 75 percent, and 1 gives none.
        applyClockShift(1 - positionOffset);
    }


    // Moves the clock and date towards the left margin, scaled by the given fraction
    private void applyClockShift(float fraction) {
        // Widths come from the text paint, so they measure the drawn text rather than the view
        // bounds.
        int dateWidth = (int) dateView.getPaint().measureText(dateView.getText().toString());
        int hourWidth = (int) hoursView.getPaint().measureText(hoursView.getText().toString());
        // Both values assume the text is centered in the root. For example, with a root 1000 px
        // wide and hours 300 px wide, clockEnd is 350 + 300 = 650.
        float dateStart = (rootView.getWidth() - dateWidth) / 2;
        float clockEnd = (rootView.getWidth() - hourWidth) / 2 + hourWidth;

        // With a 40 px margin clockStart is 960, so at fraction 1 the hours move by 960 - 650 =
        // 310 px. Both texts then end up with their right edges on the same line, 40 px from the
        // root's right edge.
        int clockStart = rootView.getWidth() - rootView.getContext().getResources().getDimensionPixelSize(R.dimen.clock_left_margin);
        hoursView.setTranslationX((clockStart - clockEnd) * fraction);
        dateView.setTranslationX((clockStart - (dateStart + dateWidth)) * fraction);
    }

    private class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    }
}
