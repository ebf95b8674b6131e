package com.belvonex.controlcenter.util;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils {

    public static String formatDate(Long ldate, DateTimeFormatter format) {
        return new DateTime(ldate).toString(format);
    }

    public static String formatLongDate(Long ldate) {
        return formatDate(ldate, DateTimeFormat.forPattern("EEEE, MMMM d"));
    }

    public static String currentTime() {
        Integer dt1 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        final Integer dt2 = Calendar.getInstance().get(Calendar.MINUTE);

        String timeNow;
        String strHours = dt1.toString();
        String strMins = dt2.toString();
        if (strHours.length() == 1) {
            strHours = "0" + strHours;
        }

        if (strMins.length() == 1) {
            strMins = "0" + strMins;
        }
        timeNow = strHours + ":" + strMins;
        return timeNow;
    }

    public static String today() {
        long ldate;
        DateTime dt = DateTime.now();
        ldate = dt.getMillis();
        return capitalizeWords(formatLongDate(ldate));
    }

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
