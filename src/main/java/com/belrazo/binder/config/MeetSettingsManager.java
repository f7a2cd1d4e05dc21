package com.belrazo.binder.config;

/**
 * The meet settings kept on this device, applied to a meet this user hosts. Each setting is 2
 * (leave the meet's own value), 1 or 0.
 */
public class MeetSettingsManager {

    private static final MeetSettingsManager instance = new MeetSettingsManager();

    public static class MeetSettings {
        public int withoutShareFile = 2;
        public int withoutSharing = 2;
        public int attendeeWithoutAnnotate = 2;
        public int withoutInvite = 2;
        public int withoutVideo = 2;
        public int withoutAudio = 2;
        public int attendeeWithoutInvite = 2;
        public int participantListEnabled = 2;
        public int manualJoinAudio = 2;
        public int attendeeAudioWithoutUnmute = 2;
        public int attendeeAudioUnmuteOnEntry = 2;
        public int attendeeWithoutVideo = 2;
        public int hostUnmuteAllDisabled = 2;
        public int presenterUnmuteAllDisabled = 2;
    }

    private final MeetSettings meetSettings = new MeetSettings();

    public static MeetSettingsManager getInstance() {
        return instance;
    }

    public MeetSettings getMeetSettings() {
        return meetSettings;
    }
}
