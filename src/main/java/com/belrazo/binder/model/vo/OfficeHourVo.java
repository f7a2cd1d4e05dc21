/*
 * Mutable holder of one day's office hours, filled through setters and read through getters. Day
 * and times are kept as the strings given, with no parsing and no check that the start comes
 * before the end. SpecialDayVo reuses it with a date as the day.
 */
package com.belrazo.binder.model.vo;

/**
 * One weekday's office hours: closed, or open from a start to an end time.
 */
public class OfficeHourVo {
    private String day;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDay(String day) {
        this.day = day;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDay() {
        return day;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
