package com.belrazo.binder.ui.meet;

import android.view.View;

import com.belrazo.binder.model.entity.MeetRecording;

import java.util.List;

/**
 * Drives the participant panel of a co-browse: the joined participants, who is in focus, and the
 * shared page's view and volume.
 */
public interface ParticipantListPresenter {

    void subscribeEvents(Void data);

    void attachView(ParticipantListView view);

    void detachListener();

    void cleanup();

    List<MeetRecording> getJoinedParticipants();

    MeetRecording getCurrentParticipant();

    void removeParticipant(MeetRecording participant);

    View getVideoView();

    void setVolume(int volume);

    boolean isCallActive();
}
