package com.belrazo.binder.ui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local calendar days as text ("yyyyMMdd") and back.
 */
public class CalendarDateUtils {

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    public static String formatDay(long time) {
        return format().format(new Date(time));
    }

    /**
     * The local midnight starting the day, or null for text that is not a day.
     */
    public static Date parseDay(String day) {
        try {
            return format().parse(day);
        } catch (ParseException e) {
            return null;
        }
    }
}
