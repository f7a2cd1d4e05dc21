/*
 * Handles the date step of picking a meet's end. The chosen date is written into the calendar it
 * shares with EndTimePickerListener, and a time picker opens at that calendar's current hour and
 * minute. The earliest allowed time is the meet's start time when the chosen day is the start's
 * day, and midnight on any other day.
 */
package com.belrazo.mepsdk.meetedit;

import android.os.Build;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ListenerWrapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class EndDatePickerListener implements DatePickerDialog.OnDateSetListener {
    final MeetEditFragment fragment;
    final Calendar calendar;

    EndDatePickerListener(MeetEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Calendar.set(year, month, day) keeps the hour and minute already in the calendar, so the
        // time picker opens at the current end time. monthOfYear is zero-based, as Calendar
        // expects.
        calendar.set(year, monthOfYear, dayOfMonth);
        TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) ListenerWrapper.wrap(new EndTimePickerListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        tpd.vibrate(false);
        // Hours step by 1 and minutes by 5.
        tpd.setTimeInterval(1, 5);
        final Calendar currentCalendar = Calendar.getInstance(fragment.timeZoneInfo.getTimeZone());
        currentCalendar.setTimeInMillis(fragment.meetInfo.getStartDate().getTime());
        //如果同一天，则必须大于开始时间
        if (currentCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && currentCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            // Both calendars are in the meet's zone, so the same-day check compares days in that
            // zone. For example, a start of 14:30 on the chosen day makes 14:30:00 the earliest
            // end.
            tpd.setMinTime(currentCalendar.get(Calendar.HOUR_OF_DAY),
                    currentCalendar.get(Calendar.MINUTE),
                    currentCalendar.get(Calendar.SECOND));
        } else {
            tpd.setMinTime(0, 0, 0);
        }
        tpd.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tpd.setThemeDark(CommonHelper.isNightMode(fragment.getContext()));
        }
        CommonHelper.showTimePickerDialog(fragment, tpd, "Timepickerdialog");
    }
}
