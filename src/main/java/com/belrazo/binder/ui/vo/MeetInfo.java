/*
 * A plain mutable bean in which each getter returns exactly what its setter stored, with no
 * checks, so an end before the start, a null topic or an empty repeat rule all pass through
 * unchanged. A new instance holds null in every text and date field and false in every flag until
 * the screens set them.
 */
package com.belrazo.binder.ui.vo;

import java.util.Date;

/**
 * The fields of a meet being scheduled or updated, as the edit screens collect them. The repeat
 * rule is RRULE text; the exception dates are comma-separated date-time values of occurrences
 * taken out of the series.
 */
public class MeetInfo {
    private String topic;
    private String agenda;
    /**
     * The Date is stored by reference, and getStartDate returns that same object, so changing it
     * after setStartDate also changes this meet; the same holds for endDate.
     */
    private Date startDate;
    private Date endDate;
    private String rrule;
    /**
     * Kept as the given string; nothing here parses it or checks it against the dates.
     */
    private String timezone;
    /**
     * Stored whole as one string; splitting the comma-separated values is left to whoever reads
     * it.
     */
    private String exDates;
    private boolean autoRecording;
    private boolean hostVideoOn;
    private boolean participantVideoOn;
    private boolean addToCalendar;
    private boolean videoEnabled;
    /**
     * False by default like the other flags; only setScheduled changes it.
     */
    private boolean scheduled;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getExDates() {
        return exDates;
    }

    public void setExDates(String exDates) {
        this.exDates = exDates;
    }

    public boolean isAutoRecording() {
        return autoRecording;
    }

    public void setAutoRecording(boolean autoRecording) {
        this.autoRecording = autoRecording;
    }

    public boolean isHostVideoOn() {
        return hostVideoOn;
    }

    public void setHostVideoOn(boolean hostVideoOn) {
        this.hostVideoOn = hostVideoOn;
    }

    public boolean isParticipantVideoOn() {
        return participantVideoOn;
    }

    public void setParticipantVideoOn(boolean participantVideoOn) {
        this.participantVideoOn = participantVideoOn;
    }

    public boolean isAddToCalendar() {
        return addToCalendar;
    }

    public void setAddToCalendar(boolean addToCalendar) {
        this.addToCalendar = addToCalendar;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
}
