package com.belrazo.meetsdk.session;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;

/**
 * The core of a meet session: how it is joined, its recording states and its interactor.
 */
public interface MeetSessionCore extends MeetSessionEvents {

    /**
     * What to start or join: an empty sessionId starts a new meet.
     */
    class JoinParams {
        public String sessionId;
        public String sessionKey;
        public String meetId;
        public String meetKey;
        public String password;
        public String passcode;
        public String userName;
        public String userId;
        public String topic;
        public String boardId;
        public UserBinder personalRoom;
        public boolean withAudio;
        public boolean videoEnabled;
        public boolean speakerOn;
        public boolean featureDisabled;
        public boolean autoRecording;
        public boolean isAudioCall;
        public boolean isVoipCall;
    }

    /**
     * Recording states, by the value the server keeps.
     */
    enum SessionStatus {
        STOPPED(0),
        STARTED(1),
        PAUSED(2),
        RESUMED(3);

        private final int value;

        SessionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SessionStatus fromValue(int value) {
            for (SessionStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    MeetSettingsInteractor getLiveSessionInteractor();
}
