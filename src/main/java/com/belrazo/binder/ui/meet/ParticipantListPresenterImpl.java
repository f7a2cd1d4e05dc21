/*
 * Presenter for the meet's participant list and focused video. The list comes from the
 * LiveMeetManager singleton, keeps only participants whose status is JOINED, and is sorted into a
 * fixed order. The manager's files provider serves as the AudioProvider for volume, the controller
 * id and the content view, and its event listener forwards volume and loading changes to the view.
 * subscribeEvents registers on MeetEventBus and cleanup unregisters it and clears the listener, so
 * the two are called as a pair.
 */
package com.belrazo.binder.ui.meet;

import android.view.View;

import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.AudioProvider.EventListener2;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ParticipantListPresenterImpl implements ParticipantListPresenter {

    /**
     * Orders myself first, then the owner, then the presenter, then by display name. For example,
     * if B is the owner and A the presenter, and neither is myself, B sorts before A because
     * ownership is checked first.
     */
    private final Comparator<MeetRecording> participantComparator = new Comparator<MeetRecording>() {
        public int compare(MeetRecording lhs, MeetRecording rhs) {
            if (lhs.isMyself() && !rhs.isMyself()) {
                return -1;
            } else if (!lhs.isMyself() && rhs.isMyself()) {
                return 1;
            }
            if (lhs.isOwner() && !rhs.isOwner()) {
                return -1;
            } else if (!lhs.isOwner() && rhs.isOwner()) {
                return 1;
            }
            if (lhs.isPresenter() && !rhs.isPresenter()) {
                return -1;
            } else if (!lhs.isPresenter() && rhs.isPresenter()) {
                return 1;
            }
            return ShareUtils.getDisplayName(lhs).compareTo(ShareUtils.getDisplayName(rhs));
        }
    };

    private final ParticipantListView view;
    private final AudioProvider meetSdk;

    private EventListener2 viewListener = new EventListener2() {

        @Override
        public void onVolumeChanged(int volume) {
            view.onVolumeChanged(volume);
        }

        @Override
        public void onLoading(String message) {
            view.showLoading();
        }

        @Override
        public void onLoaded() {
            view.hideLoading();
        }
    };

    ParticipantListPresenterImpl(ParticipantListView view) {
        this.view = view;
        this.meetSdk = LiveMeetManager.getInstance().getFilesProvider();
        // Installed at construction; detachListener and cleanup set it back to null.
        meetSdk.setEventListener(viewListener);
    }

    @Override
    public MeetRecording getCurrentParticipant() {
        // The controller id is looked up among joined participants only. When none matches, the
        // presenter roster entry from the manager is returned.
        String participantId = meetSdk.getController();
        for (MeetRecording participant : getJoinedParticipants()) {
            if (participantId.equals(participant.getParticipantId())) {
                return participant;
            }
        }
        return LiveMeetManager.getInstance().getPresenterRoster();
    }

    @Override
    public void setVolume(int volume) {
        // Fire-and-forget: a null callback means failures are not reported.
        meetSdk.setVolume(volume, null);
    }

    @Override
    public void attachView(ParticipantListView view) {
        // Shows loading and then asks for the current volume; a failed query is ignored and
        // changes nothing on the view.
        this.view.showLoading();
        meetSdk.getVolume(new MeetCallback<Integer>() {
            @Override
            public void onFailed(MeetError meetError) {
            }

            @Override
            public void onCompleted(Integer volume) {
                ParticipantListPresenterImpl.this.view.onVolumeChanged(volume);
            }
        });
    }

    @Override
    public View getVideoView() {
        return meetSdk.getContentView();
    }

    @Override
    public List<MeetRecording> getJoinedParticipants() {
        List<MeetParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        // Presized to the full participant count, though only JOINED entries are kept.
        List<MeetRecording> joined = new ArrayList<>(participants.size());
        for (MeetParticipant participant : participants) {
            MeetRecording recording = (MeetRecording) participant;
            if (recording.getStatus() == MeetRecording.Status.JOINED) {
                joined.add(recording);
            }
        }
        // A new list is sorted on each call, so callers never see the manager's own order.
        Collections.sort(joined, participantComparator);
        return joined;
    }

    @Override
    public void detachListener() {
        meetSdk.setEventListener(null);
    }

    @Override
    public void removeParticipant(MeetRecording participant) {
        // Passes control to the given participant's id via assignControl, with no callback. The
        // event handler below uses it with the presenter roster to move focus back.
        meetSdk.assignControl(participant.getParticipantId(), null);
    }

    @Override
    public void cleanup() {
        meetSdk.setEventListener(null);
        MeetEventBus.unregister(this);
    }

    @Override
    public boolean isCallActive() {
        // The call counts as active exactly when the manager reports video on.
        return LiveMeetManager.getInstance().isVideoOn();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.VideoStatusEvent event) {
        // Only event type 1027 is handled; other types are ignored. The payload is cast to
        // MeetRecording and compared with the current controller.
        switch (event.getType()) {
            case 1027:
                // switch back to the presenter when the focused participant is affected
                MeetRecording p = (MeetRecording) event.payload;
                if (p != null && p.getParticipantId().equals(meetSdk.getController())) {
                    removeParticipant(LiveMeetManager.getInstance().getPresenterRoster());
                }
                break;
        }
    }

    @Override
    public void subscribeEvents(Void aVoid) {
        MeetEventBus.register(this);
    }
}
