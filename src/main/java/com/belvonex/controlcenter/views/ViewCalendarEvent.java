/*
 * Shows one calendar event as a color strip, a title and a start-end time range inflated from a
 * layout. setEventData formats both times in the default locale's short time style. When the start
 * falls on another day than today, it puts a fixed word before the range.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.data.CalendarEvent;

import java.text.DateFormat;
import java.util.Calendar;

public class ViewCalendarEvent extends FrameLayout {

    private View colorView;
    private AppCompatTextView titleView;
    private AppCompatTextView timeView;

    public ViewCalendarEvent(Context context) {
        super(context);
        initViews();
    }

    public ViewCalendarEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ViewCalendarEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        inflate(getContext(), R.layout.v_calendar_event, this);
        colorView = findViewById(R.id.v_calendar_e_color);
        titleView = findViewById(R.id.v_calendar_e_title);
        timeView = findViewById(R.id.v_calendar_e_time);
    }

    public void setEventData(CalendarEvent eventData){
        colorView.setBackgroundColor(eventData.color);
        titleView.setText(eventData.title);
        // Start and end are epoch milliseconds, placed into calendars in the default time zone.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(eventData.startTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(eventData.endTime);
        // Each formatter uses the device's default locale and time zone.
        String startTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(start.getTime());
        String endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(end.getTime());

        String eventTiming;

        Calendar today = Calendar.getInstance();

        // Only the day-of-year fields are compared; any other start day takes the prefixed branch,
        // e.g. a start on day 120 while today is day 119.
        if (start.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            // event starts same day as today
            eventTiming = startTime +"-" + endTime;
        } else {
            // event starts different day as today
            eventTiming = "Tommorow " +startTime +"-" + endTime;
        }
        timeView.setText(eventTiming);
    }
}
