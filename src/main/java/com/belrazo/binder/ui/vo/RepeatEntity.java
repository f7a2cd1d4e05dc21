package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import java.util.Date;
import java.util.List;

/**
 * A meet's repeat pattern as the repeat screens edit it. Freq type 0 means none, 1 daily, 2 weekly,
 * 3 monthly; end type 4 repeats forever, 5 ends on the end date. The selected days are weekday
 * names (weekly) or days of the month (monthly).
 */
@Parcel
public class RepeatEntity {
    int freqType;
    int endType;
    int interval = 1;
    Date endDate;
    List<String> selectDays;

    public RepeatEntity() {
    }

    public RepeatEntity(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
    }

    public int getFreqType() {
        return freqType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<String> getSelectDays() {
        return selectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectDays = selectDays;
    }
}
