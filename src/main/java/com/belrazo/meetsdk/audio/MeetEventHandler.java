package com.belrazo.meetsdk.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.AudioSession;

import java.util.List;

/**
 * Events and settings of VoIP audio.
 */
public interface MeetEventHandler {

    interface OnLeftListener {
        void onLeft(AudioSession audioSession);
    }

    /**
     * Audio states of the rosters in audio, and the rosters that left it.
     */
    interface RosterListener {
        void onRostersUpdated(List<AudioRoster> list);

        void onRostersLeft(List<AudioRoster> list);
    }

    class JoinConfig {
        public boolean muted;
    }
}
