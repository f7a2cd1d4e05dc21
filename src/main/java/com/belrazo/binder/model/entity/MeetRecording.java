package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.common.PendingState;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.MeetParticipant;

/**
 * A user of a meet: a participant (an item of the meet binder's "rosters" list) or a user waiting
 * in its waiting room (an item of its "waiting_users" list).
 */
public class MeetRecording extends UserEntity2 implements MeetParticipant {

    /**
     * Where the participant is, by the value the server keeps in "status".
     */
    public enum Status {
        JOINED,
        WAIT_FOR_RESPONSE,
        NO_RESPONSE,
        LEFT
    }

    private AudioState audioState;
    private boolean activeSpeaker;
    private boolean matched;

    public MeetRecording(BinderSdk sdk, String objectId, String id) {
        this.sdk = sdk;
        setObjectId(objectId);
        setId(id);
    }

    @Override
    public String getParticipantId() {
        return getId();
    }

    public Status getStatus() {
        int status = getIntProperty("status");
        return status >= 0 && status < Status.values().length ? Status.values()[status] : null;
    }

    public boolean isOnline() {
        return getStatus() == Status.JOINED;
    }

    public boolean isJoined() {
        return getStatus() == Status.JOINED;
    }

    /**
     * Where the user's request to join from the waiting room stands; none for a participant.
     */
    public PendingState getPendingState() {
        String state = getString("waiting_user_status");
        return TextUtils.isEmpty(state) ? PendingState.none : PendingState.valueOf(state);
    }

    public boolean isTeam() {
        return getBooleanProperty("is_team");
    }

    public long getIndex() {
        return getLongProperty("index");
    }

    /**
     * The number that identifies this participant when dialing in by phone.
     */
    public int getParticipantCount() {
        return getIntProperty("participant_number");
    }

    public boolean isActiveSpeaker() {
        return activeSpeaker;
    }

    public void setActiveSpeaker(boolean activeSpeaker) {
        this.activeSpeaker = activeSpeaker;
    }

    /**
     * Marks the participant as found by the current search.
     */
    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public boolean isHost() {
        return getBooleanProperty("is_host");
    }

    public boolean isOriginalHost() {
        return getBooleanProperty("is_original_host");
    }

    public boolean isPresenter() {
        return getBooleanProperty("is_presenter");
    }

    public boolean isOwner() {
        return getBooleanProperty("is_owner");
    }

    public boolean isSilent() {
        return getBooleanProperty("is_silent");
    }

    public boolean shouldNotifyJoin() {
        return !getBooleanProperty("no_join_notification");
    }

    /**
     * The VoIP audio state as the audio last reported it; null when not known.
     */
    @Override
    public AudioState getAudioState() {
        return audioState;
    }

    public void setAudioState(AudioState audioState) {
        this.audioState = audioState;
    }

    @Override
    public TelephonyState getTelephonyState() {
        int state = getIntProperty("telephony_status");
        return state > 0 && state < TelephonyState.values().length ? TelephonyState.values()[state] : TelephonyState.None;
    }

    /**
     * Muted in the audio it is in: VoIP, or else the phone.
     */
    public boolean isMuted() {
        if (audioState != null && audioState != AudioState.None) {
            return audioState == AudioState.Mute;
        }
        return getTelephonyState() == TelephonyState.Mute;
    }

    /**
     * Whether the participant has joined the meet's audio (by VoIP or phone) since it joined.
     */
    public boolean isAudioJoined() {
        return getBooleanProperty("audio_joined");
    }

    public boolean isVoipJoined() {
        return audioState != null && audioState != AudioState.None;
    }

    public boolean isVoipMuted() {
        return audioState == AudioState.Mute;
    }

    public boolean isTelephonyJoined() {
        return getTelephonyState() != TelephonyState.None;
    }

    public boolean isInAudio() {
        return isVoipJoined() || isTelephonyJoined();
    }

    public boolean isTelephonyMuted() {
        return getTelephonyState() == TelephonyState.Mute;
    }
}
