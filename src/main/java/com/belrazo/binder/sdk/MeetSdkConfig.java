package com.belrazo.binder.sdk;

/**
 * What meets may use in this app: sharing, calls and VoIP audio.
 */
public class MeetSdkConfig {

    private static boolean sharingEnabled = true;
    private static boolean callEnabled = true;
    private static boolean voipEnabled = true;

    public static boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public static boolean isCallEnabled() {
        return callEnabled;
    }

    public static boolean isVoipEnabled() {
        return voipEnabled;
    }
}
