package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Date;

/**
 * One row of the calendar list: a meet on a day, or the day alone (no meet).
 */
public class CalendarItemVO {
    private final Date date;
    private final String day;
    private final UserBinder meet;

    public CalendarItemVO(Date date, String day, UserBinder meet) {
        this.date = date;
        this.day = day;
        this.meet = meet;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The day as CalendarDateUtils.formatDay writes it.
     */
    public String getDay() {
        return day;
    }

    public UserBinder getMeet() {
        return meet;
    }
}
