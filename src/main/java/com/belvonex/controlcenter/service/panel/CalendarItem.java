/*
 * Reads the calendar instances from now until midnight after tomorrow, once at construction and
 * ordered by start time. Without the read calendar permission, or when the query returns no
 * cursor, the list stays empty.
 */
package com.belvonex.controlcenter.service.panel;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import com.belvonex.controlcenter.service.data.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The coming events of today and tomorrow.
 */
public class CalendarItem {
    private final ArrayList<CalendarEvent> events = new ArrayList<>();

    CalendarItem(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        Calendar end = Calendar.getInstance();
        // Goes two days ahead and zeroes hour and minute, so from Monday 15:20 the range ends at
        // Wednesday 00:00, the close of tomorrow.
        end.add(Calendar.DAY_OF_YEAR, 2);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end in milliseconds as path segments, appended in that
        // order.
        ContentUris.appendId(uri, System.currentTimeMillis());
        ContentUris.appendId(uri, end.getTimeInMillis());
        Cursor cursor = context.getContentResolver().query(uri.build(),
                new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END, CalendarContract.Instances.DISPLAY_COLOR},
                null, null, CalendarContract.Instances.BEGIN);
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: title, begin, end, display color.
                events.add(new CalendarEvent(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3)));
            }
        } finally {
            // Closed in finally so that an exception while reading does not leave the cursor open.
            cursor.close();
        }
    }

    public List<CalendarEvent> getEvents() {
        return events;
    }
}
