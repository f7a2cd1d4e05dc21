package com.belrazo.binder.core;

import com.belrazo.binder.config.MeetOptions;

/**
 * Defaults a meet starts with.
 */
public class MeetDefaults {

    public static boolean isSpeakerOnByDefault() {
        return MeetOptions.getInstance().getSettings().speakerOn;
    }
}
