/*
 * Describes one meet participant: its id, whether it is this user, and the mute state of its audio
 * and its telephony.
 */
package com.belrazo.meetsdk;

/**
 * A participant (roster entry) of a meet.
 */
public interface MeetParticipant {

    enum AudioState {
        None,
        Mute,
        Unmute
    }

    enum TelephonyState {
        None,
        Mute,
        Unmute
    }

    String getParticipantId();

    AudioState getAudioState();

    TelephonyState getTelephonyState();

    boolean isMyself();
}
