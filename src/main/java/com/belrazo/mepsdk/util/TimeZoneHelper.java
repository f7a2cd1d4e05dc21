/*
 * Shifts timestamps between time zones for display and maps any time zone id onto the fixed set of
 * zones listed in the time_zone_data.json asset. The three format methods apply the same shift,
 * which is the raw offset difference plus a one-hour daylight correction, and then format with
 * DateUtils; they differ only in their flags. isSameDisplayTime compares two such date strings.
 * loadZones fills two parallel static lists from the asset once, giving each entry its TimeZone,
 * display name and abbreviation, and findEquivalentZone, getDefaultZoneId and the async lookup all
 * read those lists.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.mepsdk.calendar.TimeZoneEntry;
import com.belrazo.util.AppExecutors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Maps time zone ids to the entries listed in time_zone_data.json and formats
 * times shifted from one time zone to another.
 */

public class TimeZoneHelper {

    /**
     * These are parallel lists in asset order, so index i of zoneIds is the id of zones.get(i); an
     * empty list means the asset has not been loaded yet.
     */
    private static ArrayList<String> zoneIds = new ArrayList<>();
    private static ArrayList<TimeZoneEntry> zones = new ArrayList<>();

    /**
     * Returns only a date (abbreviated month, day, year) with no time of day, computed exactly as
     * formatDisplayTime does; isSameDisplayTime uses it.
     */
    private static String formatAdjustedTime(Context context, long time, TimeZone sourceTimeZone,
                                             TimeZone destTimeZone) {
        // If either zone is null, the time is formatted without any shift.
        if ((sourceTimeZone != null) &&
                (destTimeZone != null)) {
            // We need to adjust time
            time -= (sourceTimeZone.getRawOffset() - destTimeZone
                    .getRawOffset());
            // Example: a source at raw UTC+1 (3,600,000 ms) and a destination at raw UTC-5
            // (-18,000,000 ms) subtract 21,600,000 ms, which is six hours. The daylight checks
            // below test the already shifted instant, and a one-hour difference is assumed
            // whenever exactly one of the zones is in daylight time.
            if (!sourceTimeZone.inDaylightTime(new Date(time))
                    && destTimeZone.inDaylightTime(new Date(time))) {
                // adjust daylight saving time
                time += 60 * 60 * 1000;
            } else if (sourceTimeZone.inDaylightTime(new Date(time))
                    && !destTimeZone.inDaylightTime(new Date(time))) {
                time -= 60 * 60 * 1000;
            }
        }
        // DateUtils.formatDateTime renders in the device's default zone, so the result shows
        // destination wall time when sourceTimeZone is that default zone.
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDisplayTime(Context context, long time, TimeZone sourceTimeZone,
                                           TimeZone destTimeZone) {
        if ((sourceTimeZone != null) &&
                (destTimeZone != null)) {

            // We need to adjust time
            time -= (sourceTimeZone.getRawOffset() - destTimeZone
                    .getRawOffset());
            if (!sourceTimeZone.inDaylightTime(new Date(time))
                    && destTimeZone.inDaylightTime(new Date(time))) {
                // adjust daylight saving time
                time += 60 * 60 * 1000;
            } else if (sourceTimeZone.inDaylightTime(new Date(time))
                    && !destTimeZone.inDaylightTime(new Date(time))) {
                time -= 60 * 60 * 1000;
            }
        }
        return DateUtils
                .formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_ABBREV_MONTH);

    }

    /**
     * Returns true when the time, shifted from sourceTimeZone, shows the same calendar date in
     * both destination zones; the time of day is not compared, because the strings carry only the
     * date.
     */
    public static boolean isSameDisplayTime(Context context, long time, TimeZone sourceTimeZone,
                                            TimeZone destTimeZone1,
                                            TimeZone destTimeZone2) {
        String t1 = formatAdjustedTime(context, time, sourceTimeZone, destTimeZone1);
        String t2 = formatAdjustedTime(context, time, sourceTimeZone, destTimeZone2);

        return TextUtils.equals(t1, t2);
    }

    /**
     * Uses the same shift as formatDisplayTime, but the output includes the time of day and any
     * extra flags CommonHelper.getDateFormatFlags returns for this context.
     */
    public static String formatTimeWithPreference(Context context, long time, TimeZone sourceTimeZone,
                                                  TimeZone destTimeZone) {
        if ((sourceTimeZone != null) &&
                (destTimeZone != null)) {

            // We need to adjust time
            time -= (sourceTimeZone.getRawOffset() - destTimeZone
                    .getRawOffset());
            if (!sourceTimeZone.inDaylightTime(new Date(time))
                    && destTimeZone.inDaylightTime(new Date(time))) {
                // adjust daylight saving time
                time += 60 * 60 * 1000;
            } else if (sourceTimeZone.inDaylightTime(new Date(time))
                    && !destTimeZone.inDaylightTime(new Date(time))) {
                time -= 60 * 60 * 1000;
            }
        }

        return DateUtils
                .formatDateTime(context, time,
                        CommonHelper.getDateFormatFlags(context)
                                | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Tries the device zone first, then the current user's profile zone, each mapped through
     * findEquivalentZone, and finally falls back to America/Los_Angeles, so the result is never
     * empty. The first call parses the asset on the calling thread.
     */
    public static String getDefaultZoneId() {
        String timeZoneId = findEquivalentZone(TimeZone.getDefault().getID());

        // findEquivalentZone returns an empty string when no listed zone matches, and these checks
        // catch that case.
        if (TextUtils.isEmpty(timeZoneId)) {
            String userZoneId = MyProfileInteractorImpl.getInstance().getCurrentUser().getTimezone();
            if (userZoneId != null && !TextUtils.isEmpty(userZoneId)) {
                timeZoneId = findEquivalentZone(userZoneId);
            }
        }

        if (TextUtils.isEmpty(timeZoneId)) {
            timeZoneId = "America/Los_Angeles";
        }
        return timeZoneId;
    }

    /**
     * TimeZone.getTimeZone yields GMT for an id it cannot parse, so an unknown id still gets a
     * zone. The display name depends on the current moment: the long daylight name while the zone
     * is in daylight time, otherwise the long standard name, both in English.
     */
    public static void populateZoneInfo(TimeZoneEntry entry) {
        TimeZone zone = TimeZone.getTimeZone(entry.getId());
        entry.setTimeZone(zone);

        Calendar currTime = GregorianCalendar.getInstance();
        Date date = currTime.getTime();

        if (zone.inDaylightTime(date)) {
            entry.setDisplayName(zone.getDisplayName(true,
                    TimeZone.LONG, Locale.ENGLISH));
        } else {
            entry.setDisplayName(zone.getDisplayName(Locale.ENGLISH));
        }

        entry.setAbbreviation(DateUtils3.getTimeZoneAbbreviation(zone));

    }

    public static TimeZoneEntry createZone(String id) {
        TimeZoneEntry entry = new TimeZoneEntry();
        entry.setId(id);
        populateZoneInfo(entry);
        return entry;
    }

    /**
     * Synchronized so that concurrent first callers parse the asset only once. Because loading is
     * keyed on an empty zoneIds, an asset holding an empty array is parsed again on every call.
     */
    private static synchronized void loadZones() {
        if (zoneIds.isEmpty()) {
            String text = AssetUtils.readAsset(
                    AppResources.getAppContext(),
                    "time_zone_data.json");

            JsonParser parser = new JsonParser();
            JsonArray arr = parser.parse(text).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement e : arr) {
                TimeZoneEntry entry = gson.fromJson(e,
                        TimeZoneEntry.class);
                populateZoneInfo(entry);
                zoneIds.add(entry.getId());
                zones.add(entry);
            }
        }

    }

    /**
     * An id that appears in the list is returned unchanged. Otherwise the first listed zone, in
     * asset order, with the same offset and daylight rules as the id's zone is returned, or an
     * empty string when none matches.
     */
    public static String findEquivalentZone(String timeZoneId) {
        loadZones();
        if (zoneIds.contains(timeZoneId)) {
            return timeZoneId;
        } else {
            TimeZone tz = TimeZone.getTimeZone(timeZoneId);
            for (TimeZoneEntry tze : zones) {
                if (tz.hasSameRules(tze.getTimeZone())) {
                    // hasSameRules is true when both zones have the same raw offset
                    // and the same daylight saving rules.
                    return tze.getId();
                }
            }
            return "";

        }
    }

    /**
     * Runs the lookup, including any first-time asset load, on the disk I/O executor and delivers
     * the result through AppExecutors.mainHandler().
     */
    public static void findEquivalentZoneAsync(final String timeZoneId, final Callback<String> callback) {
        AppExecutors.diskIO().execute(() -> {
            final String id = findEquivalentZone(timeZoneId);
            AppExecutors.mainHandler().post(() -> callback.onCompleted(id));
        });
    }

}
