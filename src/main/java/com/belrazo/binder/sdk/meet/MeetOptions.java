package com.belrazo.binder.sdk.meet;

/**
 * What an app using the SDK allows in a meet: sharing and calls.
 */
public class MeetOptions {
    public boolean sharingEnabled = true;
    public boolean callEnabled = true;
}
