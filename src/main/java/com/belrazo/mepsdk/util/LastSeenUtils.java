/*
 * Formats presence information: dates, a relative "last seen" text with a matching refresh delay,
 * and string and color resources for presence codes. lastSeenText and millisUntilNextUpdate use
 * the same interval bands, so a caller can show the text and redraw it after the returned delay.
 */
package com.belrazo.mepsdk.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

public final class LastSeenUtils {
    /**
     * Date with abbreviated month and year, localised through the app context.
     */
    public static String formatTimestamp(long timestamp) {
        return DateUtils.formatDateTime(AppResources.getAppContext(), timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Floors the interval in the largest fitting unit: under a minute shows 1 minute, then
     * minutes, hours, days, and weeks below 28 days; older times show a numeric date. Example:
     * 5,400,000 ms (90 minutes) falls in the hour band and gives 1 hour. A future timestamp gives
     * a negative interval and shows 1 minute.
     */
    public static String lastSeenText(long timestamp) {
        long currentTimeMillis = System.currentTimeMillis();
        long interval = currentTimeMillis - timestamp;
        if (interval < 60000L) {
            return AppResources.getString(R.string.Last_seen_xm_ago, 1);
        } else if (interval < 3600000L) {
            return AppResources.getString(R.string.Last_seen_xm_ago, Math.floorDiv(interval, 60000L));
        } else if (interval < 86400000L) {
            return AppResources.getString(R.string.Last_seen_xh_ago, Math.floorDiv(interval, 3600000L));
        } else if (interval < 604800000L) {
            return AppResources.getString(R.string.Last_seen_xd_ago, Math.floorDiv(interval, 86400000L));
        } else if (interval < 2419200000L) {
            return AppResources.getString(R.string.Last_seen_xw_ago, Math.floorDiv(interval, 604800000L));
        } else {
            String date = DateUtils.formatDateTime(AppResources.getAppContext(), timestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE
                            | DateUtils.FORMAT_SHOW_YEAR);
            return AppResources.getString(R.string.Last_seen_x, date);
        }
    }

    /**
     * Returns the time left until the shown count goes up, or -1 once a date is shown. Example: an
     * interval of 150,000 ms gives 60,000 - 30,000 = 30,000 ms, when the text moves from 2 to 3
     * minutes.
     */
    public static long millisUntilNextUpdate(long timestamp) {
        long currentTimeMillis = System.currentTimeMillis();
        long interval = currentTimeMillis - timestamp;
        if (interval < 60000L) {
            return 60000L - interval;
        } else if (interval < 3600000L) {
            return 60000L - interval % 60000L;
        } else if (interval < 86400000L) {
            return 3600000L - interval % 3600000L;
        } else if (interval < 604800000L) {
            return 86400000L - interval % 86400000L;
        } else if (interval < 2419200000L) {
            return 604800000L - interval % 604800000L;
        } else {
            return -1;
        }
    }

    public static int presenceLabel(int presence) {
        switch (presence) {
            case 100:
                return R.string.Presence_Available;
            case 200:
                return R.string.Presence_Busy;
            case 400:
                return R.string.Presence_OOO;
            default:
        }
        return R.string.Presence_Offline;
    }

    /**
     * Only 100 and 200 get their own colors; 400, which has its own label, shares the grey with
     * every other code.
     */
    public static int presenceColor(int presence) {
        switch (presence) {
            case 100:
                return AppResources.getColor(R.color.positive_light);
            case 200:
                return AppResources.getColor(R.color.caution_light);
            default:
        }
        return AppResources.getColor(R.color.mxGrey40);
    }
}
