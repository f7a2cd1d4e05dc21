package com.belrazo.mepsdk.calendar;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * A time zone the user can pick for a meet: its id, display name and abbreviation.
 */
public class TimeZoneEntry implements Serializable {
    private String id;
    private String displayName;
    private String abbreviation;
    private transient TimeZone timeZone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Not serialized: after a trip through an intent it is rebuilt from the id.
     */
    public TimeZone getTimeZone() {
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone(id);
        }
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
