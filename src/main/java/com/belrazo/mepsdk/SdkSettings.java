package com.belrazo.mepsdk;

/** Switches the SDK's features on for the app. */
public class SdkSettings {
    private static boolean enabled;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
