package com.belrazo.binder.ui.meet.participant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * The meet's participant list, grouped as waiting, joined and invited, inside the fragment that
 * hosts it.
 */
public class ParticipantsFragment extends Fragment {

    private Fragment host;
    private ParticipantListAdapter adapter;

    public void setHost(Fragment host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ParticipantListAdapter(inflater.getContext());
        list.setAdapter(adapter);
        refreshList();
        return list;
    }

    /**
     * Reads the meet's participants again.
     */
    public void refreshList() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        if (adapter == null || manager == null) {
            return;
        }
        List<MeetRecording> participants = new ArrayList<>();
        for (MeetParticipant participant : manager.getParticipants()) {
            participants.add((MeetRecording) participant);
        }
        adapter.rebuildGroups(participants);
        adapter.notifyChanged();
    }
}
