package com.belrazo.binder.model.vo;

/**
 * One special day's office hours: closed, or open from a start to an end time; its day is a date.
 */
public class SpecialDayVo extends OfficeHourVo {
}
