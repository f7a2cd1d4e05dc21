package com.belrazo.audio;

/**
 * Stand-in for the native audio engine's roster: one participant's stream in VoIP audio.
 */
public class AudioRoster {
    public String rosterId;
    public long ssrc;
    public boolean isMuted;

    public AudioRoster(String rosterId, long ssrc, boolean isMuted) {
        this.rosterId = rosterId;
        this.ssrc = ssrc;
        this.isMuted = isMuted;
    }
}
