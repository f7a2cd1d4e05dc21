/*
 * Handles the date step of picking a meet's start. The chosen date goes into the calendar it
 * shares with StartTimePickerListener, and a time picker opens at that calendar's hour and minute.
 * When the chosen day is today in the meet's zone, the earliest time is the current time rounded
 * by DateRoundingUtils. On any other day, midnight onward is allowed.
 */
package com.belrazo.mepsdk.meetedit;

import android.os.Build;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ListenerWrapper;
import com.belrazo.mepsdk.util.DateRoundingUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class StartDatePickerListener implements DatePickerDialog.OnDateSetListener {
    final MeetEditFragment fragment;
    final Calendar calendar;

    StartDatePickerListener(MeetEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Sets only the date, so the hour and minute from the rounded start remain as the picker's
        // initial time.
        calendar.set(year, monthOfYear, dayOfMonth);
        TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) ListenerWrapper.wrap(new StartTimePickerListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        tpd.vibrate(false);
        tpd.setTimeInterval(1, 5);
        final Calendar currentCalendar = Calendar.getInstance(fragment.timeZoneInfo.getTimeZone());
        // isToday is computed before currentCalendar is rounded, so the day check uses the actual
        // current time even if rounding crosses midnight.
        final boolean isToday = calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR);
        currentCalendar.setTime(DateRoundingUtils.roundToNextFiveMinutes(currentCalendar.getTime()));
        if (isToday) {
            tpd.setMinTime(currentCalendar.get(Calendar.HOUR_OF_DAY),
                    currentCalendar.get(Calendar.MINUTE),
                    currentCalendar.get(Calendar.SECOND));
        } else {
            tpd.setMinTime(0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tpd.setThemeDark(CommonHelper.isNightMode(fragment.getContext()));
        }
        tpd.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        CommonHelper.showTimePickerDialog(fragment, tpd, "Timepickerdialog");
    }
}
