package com.belrazo.meetsdk;

/**
 * The audio of a meet this user has joined.
 */
public interface MeetAudio {
    void leave(MeetCallback<Void> callback);
}
