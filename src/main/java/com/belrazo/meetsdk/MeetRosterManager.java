package com.belrazo.meetsdk;

/**
 * Rosters as the audio reports them.
 */
public class MeetRosterManager {

    /**
     * A participant in audio.
     */
    public static class MeetRoster {
        public MeetParticipant participant;

        public MeetRoster(MeetParticipant participant) {
            this.participant = participant;
        }
    }
}
