package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * The current time in names of things the user creates.
 */
public class TimeFormatUtils {

    /**
     * Now, e.g. "2024-03-05 14.30.12".
     */
    public static String formatNow(Context context) {
        return DateFormat.format("yyyy-MM-dd HH.mm.ss", new Date()).toString();
    }
}
