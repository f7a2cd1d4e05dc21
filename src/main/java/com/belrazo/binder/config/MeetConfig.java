/*
 * Holds the four on/off switches of one meet in a plain MeetOptions value, whose toString prints
 * every field by name.
 */
package com.belrazo.binder.config;

/**
 * Options of the meet being started or joined.
 */
public class MeetConfig {

    public static class MeetOptions {
        public boolean audioOn;
        public boolean videoOn;
        public boolean withoutParticipant;
        public boolean autoJoinAudio;

        @Override
        public String toString() {
            return "MeetOptions{audioOn=" + audioOn + ", videoOn=" + videoOn + ", withoutParticipant="
                    + withoutParticipant + ", autoJoinAudio=" + autoJoinAudio + "}";
        }
    }
}
