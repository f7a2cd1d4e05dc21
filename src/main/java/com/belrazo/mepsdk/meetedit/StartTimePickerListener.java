/*
 * Finishes a start-time edit. It stores the picked hour and minute as the new start, then sets the
 * end one hour later, replacing any earlier end. The repeat days are recomputed when the start
 * moves to another day.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.util.ListenerWrapper;

import java.util.Calendar;

class StartTimePickerListener implements ListenerWrapper.TimeSetCallback {
    final StartDatePickerListener dateListener;

    StartTimePickerListener(StartDatePickerListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        // The old start is kept for the final day comparison. For example, moving from Monday 9:00
        // to Monday 15:00 keeps the repeat, while moving to Tuesday recomputes it.
        final long lastTime = dateListener.fragment.meetInfo.getStartDate().getTime();
        dateListener.fragment.setStartTimeText(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.meetInfo != null) {
            dateListener.fragment.meetInfo.setStartDate(dateListener.calendar.getTime());
        }
        // 默认持续1小时
        dateListener.calendar.add(Calendar.HOUR_OF_DAY, 1);
        // The calendar now stands one hour after the start. For example, a start of 23:30 gives an
        // end of 00:30 on the next day.
        dateListener.fragment.setEndTimeText(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.meetInfo != null) {
            dateListener.fragment.meetInfo.setEndDate(dateListener.calendar.getTime());
        }

        // 如果不是在同一天，则刷新重复
        if (!DateUtils3.isSameDay(dateListener.fragment.meetInfo.getStartDate().getTime(), lastTime)) {
            dateListener.fragment.refreshRepeat();
        }
    }
}
