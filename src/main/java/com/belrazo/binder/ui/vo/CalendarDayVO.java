package com.belrazo.binder.ui.vo;

import java.util.Date;

/**
 * One day of the calendar's day strip, marked when meets fall on it.
 */
public class CalendarDayVO {
    private final Date date;
    private final boolean hasMeets;
    private boolean hidden;

    public CalendarDayVO(Date date, boolean hasMeets) {
        this.date = date;
        this.hasMeets = hasMeets;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasMeets() {
        return hasMeets;
    }

    public boolean isHidden() {
        return hidden;
    }
}
