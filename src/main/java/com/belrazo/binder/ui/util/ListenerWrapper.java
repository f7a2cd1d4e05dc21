/*
 * Adapts a TimeSetCallback to the picker library's OnTimeSetListener: the returned listener
 * forwards hour, minute and second and drops the dialog.
 */
package com.belrazo.binder.ui.util;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Turns a plain time callback into the time picker's listener.
 */
public class ListenerWrapper {

    public interface TimeSetCallback {
        void onTimeSet(int hourOfDay, int minute, int second);
    }

    public static TimePickerDialog.OnTimeSetListener wrap(final TimeSetCallback callback) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                // The callback is called with no null check, so wrap must be given a non-null
                // callback.
                callback.onTimeSet(hourOfDay, minute, second);
            }
        };
    }
}
