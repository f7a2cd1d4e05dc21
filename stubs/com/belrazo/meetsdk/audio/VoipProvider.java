/*
 * Tracks audio per participant in a map. Join marks this device as joined with its configured mute
 * state. Mute, unmute and muteAll (which skips this device) rewrite entries and report each change
 * to the roster listener. Leave drops this device's entry and reports it gone.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.session.Lifecycle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native meeting SDK's VoIP audio engine: no sound is sent or played. It keeps
 * who is in audio and muted, and reports it to its listeners as the engine would.
 */
public class VoipProvider implements AudioSession, Lifecycle {

    private final Map<String, MeetParticipant.AudioState> states = new HashMap<>();
    private MeetSettingsInteractor interactor;
    private MeetEventHandler.OnLeftListener leftListener;
    private MeetEventHandler.RosterListener rosterListener;
    private AudioSession.AudioParams listener;
    private boolean joined;

    public VoipProvider(Context context) {
    }

    public void init(BinderSdk sdk, MeetSettingsInteractor interactor) {
        this.interactor = interactor;
    }

    public void setLeftListener(MeetEventHandler.OnLeftListener leftListener) {
        this.leftListener = leftListener;
    }

    public void setRosterListener(MeetEventHandler.RosterListener rosterListener) {
        this.rosterListener = rosterListener;
    }

    public void setListener(AudioSession.AudioParams listener) {
        this.listener = listener;
    }

    public void join(MeetEventHandler.JoinConfig config, AudioSession.AudioParams listener, MeetCallback<Void> callback) {
        this.listener = listener;
        joined = true;
        setState(myId(), config.muted);
        callback.onCompleted(null);
        if (listener != null) {
            listener.onAudioJoined(this);
        }
    }

    /**
     * None for a participant that is not in audio.
     */
    public MeetParticipant.AudioState getAudioState(String participantId) {
        MeetParticipant.AudioState state = states.get(participantId);
        return state == null ? MeetParticipant.AudioState.None : state;
    }

    public long getSsrc() {
        return ssrcOf(myId());
    }

    public void mute(String participantId, MeetCallback<Boolean> callback) {
        setState(participantId, true);
        callback.onCompleted(true);
    }

    public void unmute(String participantId, MeetCallback<Boolean> callback) {
        setState(participantId, false);
        callback.onCompleted(true);
    }

    public void muteAll(MeetCallback<Boolean> callback) {
        for (String id : states.keySet().toArray(new String[0])) {
            if (!id.equals(myId())) {
                setState(id, true);
            }
        }
        callback.onCompleted(true);
    }

    public void sendDtmf(char code, MeetCallback<Boolean> callback) {
        callback.onCompleted(joined);
    }

    @Override
    public void leave(MeetCallback<Void> callback) {
        joined = false;
        String me = myId();
        states.remove(me);
        if (rosterListener != null) {
            rosterListener.onRostersLeft(Collections.singletonList(new AudioRoster(me, ssrcOf(me), false)));
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (leftListener != null) {
            leftListener.onLeft(this);
        }
    }

    public void release() {
        joined = false;
        states.clear();
        listener = null;
        rosterListener = null;
        leftListener = null;
    }

    private void setState(String participantId, boolean muted) {
        if (participantId == null) {
            return;
        }
        states.put(participantId, muted ? MeetParticipant.AudioState.Mute : MeetParticipant.AudioState.Unmute);
        if (rosterListener != null) {
            rosterListener.onRostersUpdated(Collections.singletonList(new AudioRoster(participantId, ssrcOf(participantId), muted)));
        }
    }

    private String myId() {
        MeetParticipant me = interactor == null ? null : interactor.getMyself();
        return me == null ? null : me.getParticipantId();
    }

    /**
     * The SSRC is not taken from any stream: it is the id's hash read as an unsigned 32-bit value,
     * and a null id gives 0.
     */
    private static long ssrcOf(String participantId) {
        return participantId == null ? 0 : participantId.hashCode() & 0xffffffffL;
    }

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
