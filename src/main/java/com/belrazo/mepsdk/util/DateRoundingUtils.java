/*
 * Rounds a time up to the next five-minute mark in the default time zone, clearing seconds and
 * milliseconds, without crossing midnight.
 */
package com.belrazo.mepsdk.util;

import java.util.Calendar;
import java.util.Date;

public class DateRoundingUtils {
    public static Date roundToNextFiveMinutes(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // 23:55 to 23:59 are clamped to 23:55 so the result stays on the same day.
        if (hour == 23 && minute >= 55) {
            calendar.set(Calendar.MINUTE, 55);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        if (minute <= 55) {
            int remainder = minute % 10;
            int minutesToAdd;
            // A minute already on a multiple of five stays put even with seconds set, e.g.
            // 10:05:40 becomes 10:05:00; 10:07 has remainder 7, gets 3 added and becomes 10:10.
            if (remainder == 0 || remainder == 5) {
                minutesToAdd = 0;
            } else if (remainder < 5) {
                minutesToAdd = 5 - remainder;
            } else {
                minutesToAdd = 10 - remainder;
            }

            calendar.add(Calendar.MINUTE, minutesToAdd);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        // Minutes 56 to 59 roll to the next hour's :00, e.g. 14:57 becomes 15:00.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
