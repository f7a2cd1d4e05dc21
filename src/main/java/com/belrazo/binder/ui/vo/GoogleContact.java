/*
 * Holds a name and an e-mail address as a Parceler bean; Parceler builds it through the empty
 * constructor, and callers use the two-argument one.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact known by e-mail address only.
 */
@Parcel
public class GoogleContact {
    String name;
    String email;

    public GoogleContact() {
    }

    public GoogleContact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
