package com.belrazo.isdk.core;

/**
 * Work that the SDK core hands back to the app (see BinderSdk.setCoreListener).
 */
public interface CoreListener {

    /**
     * Expands a recurrence rule into the occurrence times inside a window.
     */
    long[] getRecurrenceTimes(String timeZone_id, String recurrence, String exdate, long startTime, long windowStartTime, long windowEndTime, boolean include_time);
}
