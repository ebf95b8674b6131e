/*
 * Formats dates and times for display. Joda-Time formats a millisecond timestamp with a pattern,
 * and today() formats the current date as a weekday-month-day string with each word capitalized.
 * currentTime() builds a zero-padded 24-hour "HH:mm" string from Calendar.
 */
package com.belvonex.controlcenter.util;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils {

    public static String formatDate(Long millis, DateTimeFormatter format) {
        return new DateTime(millis).toString(format);
    }

    public static String formatLongDate(Long millis) {
        // The pattern gives a full weekday name, a full month name and a day with no leading zero,
        // for example "Monday, March 5".
        return formatDate(millis, DateTimeFormat.forPattern("EEEE, MMMM d"));
    }

    public static String currentTime() {
        // Hours are taken on the 0–23 scale, so the result is 24-hour time.
        Integer hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        final Integer minutes = Calendar.getInstance().get(Calendar.MINUTE);

        String strHours = hours.toString();
        String strMins = minutes.toString();
        // Single digits get a leading zero: 9 hours and 5 minutes become "09:05".
        if (strHours.length() == 1) {
            strHours = "0" + strHours;
        }

        if (strMins.length() == 1) {
            strMins = "0" + strMins;
        }
        return strHours + ":" + strMins;
    }

    public static String today() {
        return capitalizeWords(formatLongDate(DateTime.now().getMillis()));
    }

    /**
     * Only a space starts a new word. The first non-whitespace character after it is upper-cased,
     * so "monday, march 5" becomes "Monday, March 5". Digits pass through toUpperCase unchanged,
     * and tabs or other whitespace neither start a word nor get capitalized.
     */
    public static String capitalizeWords(String text) {
        StringBuilder str = new StringBuilder(text);
        boolean toCapitalize = true;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                toCapitalize = true;
            } else if (toCapitalize && !Character.isWhitespace(str.charAt(i))) {
                str.setCharAt(i, Character.toUpperCase(str.charAt(i)));
                toCapitalize = false;
            }
        }
        return str.toString();
    }
}
