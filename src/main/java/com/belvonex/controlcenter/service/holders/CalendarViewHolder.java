/*
 * Shows up to two calendar events in fixed slots, or an empty-state text when there are none.
 */
package com.belvonex.controlcenter.service.holders;

import android.view.View;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.CalendarItem;
import com.belvonex.controlcenter.views.ViewCalendarEvent;

public class CalendarViewHolder extends BaseViewHolder<CalendarItem> {

    public CalendarViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(callbacks, itemView);
    }

    @Override
    public void bind(CalendarItem listItem) {
        // A null item is handled here and treated the same as an empty event list.
        if (listItem == null || listItem.getEvents().size() <= 0) {
            itemView.findViewById(R.id.no_events_text).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the event slots' space, so the card keeps its
            // height while the message is shown.
            itemView.findViewById(R.id.calendar_event).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.calendar_event_2).setVisibility(View.INVISIBLE);
        } else {
            itemView.findViewById(R.id.no_events_text).setVisibility(View.GONE);
            ViewCalendarEvent eventView = (ViewCalendarEvent) itemView.findViewById(R.id.calendar_event);
            eventView.setVisibility(View.VISIBLE);
            eventView.setEventData(listItem.getEvents().get(0));
            // Only the first two events are displayed. With one event, the second slot is hidden
            // below so that a recycled holder doesn't show stale data.
            if (listItem.getEvents().size() > 1) {
                eventView = (ViewCalendarEvent) itemView.findViewById(R.id.calendar_event_2);
                eventView.setVisibility(View.VISIBLE);
                eventView.setEventData(listItem.getEvents().get(1));
            } else {
                itemView.findViewById(R.id.calendar_event_2).setVisibility(View.INVISIBLE);
            }
        }
    }
}
