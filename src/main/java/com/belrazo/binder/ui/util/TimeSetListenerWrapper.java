package com.belrazo.binder.ui.util;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Hands a time picker's chosen time to a callback that does not know the picker.
 */
public class TimeSetListenerWrapper {

    public interface Callback {
        void onTimeSet(int hour, int minute, int second);
    }

    public static Object wrap(final Callback callback) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                callback.onTimeSet(hourOfDay, minute, second);
            }
        };
    }
}
