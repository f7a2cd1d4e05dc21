/*
 * Finishes an end-time edit: it applies the picked hour and minute to the calendar shared with
 * EndDatePickerListener, shows the result, and stores it as the meet's end date.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.ui.util.ListenerWrapper;

import java.util.Calendar;

class EndTimePickerListener implements ListenerWrapper.TimeSetCallback {
    final EndDatePickerListener dateListener;

    EndTimePickerListener(EndDatePickerListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        // The picked second is ignored, so whatever seconds the calendar already holds stay
        // unchanged.
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        dateListener.fragment.setEndTimeText(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.meetInfo != null) {
            dateListener.fragment.meetInfo.setEndDate(dateListener.calendar.getTime());
        }
    }
}
