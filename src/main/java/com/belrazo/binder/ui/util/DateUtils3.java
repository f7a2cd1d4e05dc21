package com.belrazo.binder.ui.util;

import java.text.DateFormat;
import java.util.Locale;

public class DateUtils3 {

    /**
     * A byte count in the largest unit that keeps it at least 1: "980 B", "1.5 KB". si counts
     * units of 1000 instead of 1024; whole drops the decimal.
     */
    public static String format(long bytes, boolean si, boolean whole) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        double value = bytes / Math.pow(unit, exp);
        String prefix = "KMGTPE".charAt(exp - 1) + "B";
        return String.format(Locale.getDefault(), whole ? "%.0f %s" : "%.1f %s", value, prefix);
    }

    /**
     * The time of day for today's times, else the short date and time.
     */
    public static String formatShort(long ms, boolean withSeconds) {
        int timeStyle = withSeconds ? DateFormat.MEDIUM : DateFormat.SHORT;
        return android.text.format.DateUtils.formatSameDayTime(ms, System.currentTimeMillis(),
                DateFormat.SHORT, timeStyle).toString();
    }
}
