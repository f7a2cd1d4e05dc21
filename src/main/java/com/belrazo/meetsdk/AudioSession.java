package com.belrazo.meetsdk;

import java.util.List;

/**
 * VoIP audio joined to a meet.
 */
public interface AudioSession extends MeetAudio {

    /**
     * Audio events: the rosters in audio, joining and leaving, and who speaks.
     */
    interface AudioParams {
        void onRostersUpdated(AudioSession session, List<MeetRosterManager.MeetRoster> rosters);

        void onAudioJoined(AudioSession session);

        void onAudioLeft(AudioSession session, MeetError error);

        void onSpeakersChanged(AudioSession session, List<MeetParticipant> speakers);

        void onSpeakersCleared(AudioSession session);
    }
}
