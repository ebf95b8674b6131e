/*
 * Immutable record of one calendar event, with start and end times held as long values and an int
 * color.
 */
package com.belvonex.controlcenter.service.data;

public class CalendarEvent {
    public final String title;
    public final long startTime;
    public final long endTime;
    public final int color;

    public CalendarEvent(String title, long startTime, long endTime, int color) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.color = color;
    }
}
