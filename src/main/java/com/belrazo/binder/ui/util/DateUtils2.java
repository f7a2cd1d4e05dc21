package com.belrazo.binder.ui.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.AppResources;

/**
 * Dates as the screens show them.
 */
public class DateUtils2 {

    /**
     * The date and time, e.g. "March 5, 2:30 PM"; empty for 0.
     */
    public static String formatDate(long time) {
        return time <= 0 ? "" : DateUtils.formatDateTime(AppResources.getAppContext(), time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
