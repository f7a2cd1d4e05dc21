package com.belrazo.binder.model.entity;

/**
 * A phone number that dials in to a meet's audio, and the location it serves.
 */
public class MeetDialInNumber {
    private String location;
    private String number;
    private boolean isDefault;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
