package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact of the device's address book known by phone number.
 */
@Parcel
public class LocalContact {
    String name;
    String phoneNumber;

    public LocalContact() {
    }

    public LocalContact(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
