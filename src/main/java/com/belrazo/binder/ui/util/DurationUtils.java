package com.belrazo.binder.ui.util;

import android.content.Context;

/**
 * Meet durations as text.
 */
public class DurationUtils {

    /**
     * "MM:SS" under an hour, else "H:MM:SS".
     */
    public static String formatDuration(Context context, long durationMs) {
        return android.text.format.DateUtils.formatElapsedTime(durationMs / 1000);
    }
}
