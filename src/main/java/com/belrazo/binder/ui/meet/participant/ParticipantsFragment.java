/*
 * Builds a RecyclerView with a ParticipantListAdapter in onCreateView and fills it from
 * LiveMeetManager's participants plus the waiting-room users held in roomUsers. It subscribes to
 * room users only when the manager has a binder and this user is the host. Each room-user callback
 * updates roomUsers, rebuilds the list and redoes the knock dialog. Approve and deny, from a list
 * row or the dialog, set the user's pending state through the same interactor, which is cleaned up
 * and cleared in onDestroyView.
 */
package com.belrazo.binder.ui.meet.participant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.common.PendingState;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.KnockInMeetDialogFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The meet's participant list, grouped as waiting, joined and invited, inside the fragment that
 * hosts it. The host also sees who knocks in the meet's waiting room, and approves or denies them
 * here or in the knock dialog.
 */
public class ParticipantsFragment extends Fragment implements BinderInteractorContract.RoomUserListener,
        ParticipantListAdapter.ParticipantActionListener {

    private Fragment host;
    private ParticipantListAdapter adapter;
    /**
     * Non-null only on a host's screen, from onCreateView until onDestroyView.
     */
    private BinderInteractorImpl roomInteractor;
    /**
     * Keyed by user id. LinkedHashMap keeps arrival order, so the waiting list and the dialog's
     * first user follow it, and adding an id again replaces its entry in the same place.
     */
    private final Map<String, MeetRecording> roomUsers = new LinkedHashMap<>();
    /**
     * At most one knock dialog is open at a time; showKnocks dismisses the previous one before
     * making another.
     */
    private KnockInMeetDialogFragment knockDialog;

    public void setHost(Fragment host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ParticipantListAdapter(inflater.getContext());
        adapter.setListener(this);
        list.setAdapter(adapter);
        // The list is filled before the subscription, so current participants appear before any
        // room users arrive.
        refreshList();
        Binder binder = LiveMeetManager.getInstance().getBinderObject();
        if (binder != null && LiveMeetManager.getInstance().isHost()) {
            roomInteractor = new BinderInteractorImpl(binder);
            roomInteractor.setRoomUserListener(this);
            roomInteractor.subscribeRoomUsers(new Callback<List<MeetRecording>>() {
                @Override
                public void onCompleted(List<MeetRecording> users) {
                    // The first result is handled like an addition, so it fills roomUsers and may
                    // open the knock dialog.
                    onRoomUsersAdded(users);
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors that arrive after the fragment is detached show no toast, because
                    // there is no context to show it in then.
                    if (isAdded()) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return list;
    }

    @Override
    public void onDestroyView() {
        if (roomInteractor != null) {
            roomInteractor.cleanup();
            roomInteractor = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads the meet's participants again, with the users waiting to join.
     */
    public void refreshList() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        // Before onCreateView there is no adapter, so an early call does nothing.
        if (adapter == null || manager == null) {
            return;
        }
        List<MeetRecording> participants = new ArrayList<>();
        for (MeetParticipant participant : manager.getParticipants()) {
            // Each participant from the manager must be a MeetRecording, or this cast throws.
            participants.add((MeetRecording) participant);
        }
        // Waiting users are appended after the meet's participants, and the adapter sorts them
        // into groups.
        participants.addAll(waitingUsers());
        adapter.rebuildGroups(participants);
        adapter.notifyChanged();
    }

    private List<MeetRecording> waitingUsers() {
        List<MeetRecording> waiting = new ArrayList<>();
        for (MeetRecording user : roomUsers.values()) {
            // Only pending users count; approved or denied ones stay in the map but are neither
            // listed as waiting nor shown in a knock.
            if (user.getPendingState() == PendingState.pending) {
                waiting.add(user);
            }
        }
        return waiting;
    }

    @Override
    public void onRoomUsersAdded(List<MeetRecording> users) {
        for (MeetRecording user : users) {
            roomUsers.put(user.getId(), user);
        }
        refreshList();
        showKnocks();
    }

    @Override
    public void onRoomUsersUpdated(List<MeetRecording> users) {
        // Nothing is written to roomUsers here, so the rebuild reads pending states from the
        // stored user objects.
        refreshList();
        showKnocks();
    }

    @Override
    public void onRoomUsersRemoved(List<MeetRecording> users) {
        for (MeetRecording user : users) {
            roomUsers.remove(user.getId());
        }
        refreshList();
        showKnocks();
    }

    @Override
    public void onApprove(MeetRecording participant) {
        // Uses roomInteractor, which exists only on a host's screen.
        roomInteractor.setRoomUserStatus(participant, PendingState.approved, null);
    }

    @Override
    public void onDeny(MeetRecording participant) {
        roomInteractor.setRoomUserStatus(participant, PendingState.denied, null);
    }

    /**
     * Tells the host who is waiting: one user with approve and deny, two by name, more as a
     * count; the bar then points at the waiting group of the list.
     */
    private void showKnocks() {
        // dismissAllowingStateLoss lets the dialog close even after the fragment's state is saved,
        // where a plain dismiss would throw.
        if (knockDialog != null) {
            knockDialog.dismissAllowingStateLoss();
            knockDialog = null;
        }
        final List<MeetRecording> waiting = waitingUsers();
        // The old dialog has already been closed, so with nobody waiting, or with the fragment not
        // added, no dialog remains.
        if (waiting.isEmpty() || !isAdded()) {
            return;
        }
        KnockInMeetDialogFragment.KnockInMeetDialogBuilder builder = new KnockInMeetDialogFragment.KnockInMeetDialogBuilder()
                .setMessage(waiting.get(0).getName());
        // For example, 1 waiting user gets approve and deny, 2 get both names shown, and 4 get the
        // first name plus a count of 3.
        if (waiting.size() == 1) {
            builder.setShowApprove(true);
        } else if (waiting.size() == 2) {
            builder.setSecondMessage(waiting.get(1).getName());
        } else {
            // The count leaves out the first user, who is already named.
            builder.setCount(waiting.size() - 1);
        }
        // The listener keeps the waiting list from the moment the dialog was built, so approve and
        // deny act on the user shown, not on a later first user.
        knockDialog = builder.build(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knockDialog.dismissAllowingStateLoss();
                knockDialog = null;
                // Any other clicked view only closes the dialog.
                if (v.getId() == R.id.btn_approve) {
                    onApprove(waiting.get(0));
                } else if (v.getId() == R.id.btn_deny) {
                    onDeny(waiting.get(0));
                }
            }
        }, null);
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        knockDialog.show(getChildFragmentManager(), "knock");
    }
}
