package com.belrazo.meetsdk;

/**
 * This user's phone connection to a meet's audio.
 */
public interface Telephony {

    enum Status {
        None,
        Mute,
        Unmute
    }

    Status getStatus();
}
