package com.belrazo.binder.ui.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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

    /**
     * The zone's short name at the current moment, e.g. "PST" or "PDT".
     */
    public static String getTimeZoneAbbreviation(TimeZone zone) {
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.ENGLISH);
    }

    /**
     * Both times fall on the same calendar day of the device's time zone.
     */
    public static boolean isSameDay(long first, long second) {
        java.util.Calendar a = java.util.Calendar.getInstance();
        a.setTimeInMillis(first);
        java.util.Calendar b = java.util.Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR)
                && a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /**
     * The local date and time, e.g. "2024-03-05 14:30:00", for logs.
     */
    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new java.util.Date(time));
    }

    public static String formatTime(long time) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(time));
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago"; abbreviated when abbrev is set.
     */
    public static String formatRelative(long time, boolean abbrev) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                abbrev ? android.text.format.DateUtils.FORMAT_ABBREV_ALL : 0).toString();
    }

    /**
     * The date and time in the device's short form.
     */
    public static String formatTimestamp(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new java.util.Date(time));
    }

    /**
     * The time has come: it is not in the future.
     */
    public static boolean isDue(long time) {
        return time <= System.currentTimeMillis();
    }
}
