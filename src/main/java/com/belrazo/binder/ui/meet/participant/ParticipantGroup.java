/*
 * Pairs a title with the participants shown under it; the list is stored as passed and not copied,
 * so later changes the caller makes to it show through.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.model.entity.MeetRecording;

import java.util.List;

/**
 * A titled group of the participant list: waiting, joined or invited.
 */
public class ParticipantGroup {
    private final String title;
    private final List<MeetRecording> participants;

    public ParticipantGroup(String title, List<MeetRecording> participants) {
        this.title = title;
        this.participants = participants;
    }

    public String getTitle() {
        return title;
    }

    public List<MeetRecording> getParticipants() {
        return participants;
    }
}
