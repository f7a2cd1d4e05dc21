/*
 * Carries out the meet control screen's requests by calling the LiveMeetManager singleton, and
 * forwards meet bus events to the attached view. initialize registers the presenter on
 * MeetEventBus and cleanup unregisters it, so events arrive only between those two calls.
 * attachView and detachView only set the view, and events that arrive with no view attached are
 * dropped. Its only own state is the view and the camera side last asked for; everything else is
 * read from the manager on each call. The topic and the lock are written to the meet's binder
 * through a new binder interactor.
 */
package com.belrazo.binder.ui.meet;

import android.net.Uri;

import com.belrazo.binder.base.action.ActionItem;
import com.belrazo.binder.config.MeetOptions;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.VideoCapture;
import com.belrazo.meetsdk.session.MeetSessionCore;

import org.greenrobot.eventbus.Subscribe;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the meet control screen: each control acts on the meet through LiveMeetManager, and the
 * meet's events reach the view.
 */
public class MeetControlPresenterImpl implements MeetControlPresenter<Void> {

    private MeetControlView view;
    /**
     * The camera side is tracked only here, starting at Front, and switchCamera flips it before
     * each request, so the first switch asks for Back.
     */
    private VideoCapture.MeetEventSink camera = VideoCapture.MeetEventSink.Front;

    /**
     * The singleton is fetched on every call rather than kept in a field.
     */
    private static LiveMeetManager meet() {
        return LiveMeetManager.getInstance();
    }

    @Override
    public void initialize(Void data) {
        // register skips a subscriber that is already on the bus, so a second initialize adds no
        // second delivery.
        MeetEventBus.register(this);
    }

    @Override
    public void attachView(MeetControlView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        // The presenter leaves the bus before the view is cleared.
        MeetEventBus.unregister(this);
        view = null;
    }

    @Override
    public boolean isMeetStarted() {
        return LiveMeetManager.isMeetInProgress();
    }

    @Override
    public boolean isHost() {
        return meet().isHost();
    }

    @Override
    public boolean isPresenter() {
        return meet().isPresenter();
    }

    @Override
    public boolean isLocked() {
        return meet().isMeetLocked();
    }

    @Override
    public UserBinder getUserBinder() {
        return meet().getMeetInfo();
    }

    @Override
    public MeetSessionCore.SessionStatus getSessionStatus() {
        return meet().getMeetState();
    }

    // ---- audio ----

    @Override
    public boolean isAudioOn() {
        // Audio counts as on whenever the manager has an audio provider, whether or not the
        // microphone is muted.
        return meet().getAudioProvider() != null;
    }

    @Override
    public boolean isAudioMuted() {
        // With no roster entry for this user, the result is not muted.
        MeetRecording myself = meet().getMyRoster();
        return myself != null && myself.isMuted();
    }

    @Override
    public void toggleAudio() {
        // Both branches pass no callback, so the toggle's outcome is not reported here.
        if (isAudioOn()) {
            stopAudio(null);
        } else {
            startAudio(null);
        }
    }

    @Override
    public void startAudio(final MeetCallback<Void> callback) {
        // The speaker flag comes from the saved meet settings, and both join outcomes are reported
        // only when a callback was given.
        meet().joinAudio(false, MeetOptions.getInstance().getSettings().speakerOn, new LiveMeetManager.AudioJoinCallback() {
            @Override
            public void onJoined() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onJoinFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    @Override
    public void stopAudio(MeetCallback<Void> callback) {
        meet().leaveAudio(callback);
    }

    @Override
    public void setMicrophoneMuted(boolean muted) {
        MeetRecording myself = meet().getMyRoster();
        // Without this user's own roster entry there is no one to mute or unmute, so nothing is
        // sent.
        if (myself == null) {
            return;
        }
        // Both manager calls take a list, so this user is wrapped as a one-element list.
        List<MeetParticipant> me = Collections.<MeetParticipant>singletonList(myself);
        if (muted) {
            meet().mutePeers(me, null);
        } else {
            meet().unmuteParticipants(me, null);
        }
    }

    @Override
    public void muteAll() {
        // Muting everyone has its own manager call, while unmuteAll passes the current participant
        // list.
        meet().muteAll(null);
    }

    @Override
    public void unmuteAll() {
        meet().unmuteParticipants(meet().getParticipants(), null);
    }

    @Override
    public void setSpeakerVolume(int volume) {
        // The volume goes to the files provider, and nothing happens while that provider is null.
        if (meet().getFilesProvider() != null) {
            meet().getFilesProvider().setVolume(volume, null);
        }
    }

    @Override
    public MeetRecording getActiveSpeaker() {
        // Each participant is cast to MeetRecording, so the list must hold only those; the first
        // one marked as active speaker is returned, or null if none is.
        for (MeetParticipant participant : meet().getParticipants()) {
            if (((MeetRecording) participant).isActiveSpeaker()) {
                return (MeetRecording) participant;
            }
        }
        return null;
    }

    // ---- video ----

    @Override
    public boolean isVideoOn() {
        return meet().isVideoOn();
    }

    @Override
    public void toggleVideo() {
        // The manager's current video state picks the branch, so the toggle is not tracked here.
        if (meet().isVideoOn()) {
            meet().quitVideo();
        } else {
            meet().joinVideo(null);
        }
    }

    @Override
    public void setCameraEnabled(boolean enabled) {
        meet().setCameraEnabled(enabled);
    }

    @Override
    public void switchCamera() {
        // Front becomes Back and Back becomes Front; the new side is then requested for this
        // user's video.
        camera = camera == VideoCapture.MeetEventSink.Front ? VideoCapture.MeetEventSink.Back : VideoCapture.MeetEventSink.Front;
        meet().turnOnMyVideo(camera, null);
    }

    // ---- recording ----

    @Override
    public boolean isRecording() {
        return meet().isRecording();
    }

    @Override
    public boolean isRecordingPaused() {
        // Paused is read from the manager's recording status, while the four controls below write
        // a session status.
        return meet().getRecordingStatus() == LiveSession.MeetStatus.Paused;
    }

    @Override
    public void startRecording() {
        // Each recording control only passes its status to the manager: STARTED, PAUSED, RESUMED
        // or STOPPED.
        meet().setRecordingStatus(MeetSessionCore.SessionStatus.STARTED);
    }

    @Override
    public void pauseRecording() {
        meet().setRecordingStatus(MeetSessionCore.SessionStatus.PAUSED);
    }

    @Override
    public void resumeRecording() {
        meet().setRecordingStatus(MeetSessionCore.SessionStatus.RESUMED);
    }

    @Override
    public void stopRecording() {
        meet().setRecordingStatus(MeetSessionCore.SessionStatus.STOPPED);
    }

    // ---- sharing ----

    @Override
    public boolean isScreenSharing() {
        return meet().isScreenSharingStarted();
    }

    @Override
    public boolean isMyselfSharing() {
        // The share counts as this user's only when this user is presenter and some share is
        // active.
        return meet().isPresenter() && meet().isAnySharingActive();
    }

    @Override
    public void startScreenShare() {
        meet().startScreenShare(null, null);
    }

    @Override
    public void stopScreenShare() {
        // The share is quit first and the screen share service is stopped after it.
        meet().quitScreenShare(null);
        meet().stopScreenShareService();
    }

    @Override
    public void shareFiles(String binderId, List<FileEntity> files) {
        meet().startShareBinderFiles(binderId, files, null);
    }

    @Override
    public void shareAgentFile(AgentFile agentFile, AgentFolder agentFolder) {
        meet().startShareAgentFiles(agentFile, agentFolder, null);
    }

    @Override
    public void shareImage(Uri uri) {
        meet().shareFile(uri, null);
    }

    @Override
    public void shareUrl(String url) {
        // The link is passed as both of the first two arguments.
        meet().startShareUrlFile(url, url, null);
    }

    /**
     * Every action shares its value as a link.
     */
    @Override
    public void shareAction(ActionItem.Type type, String value) {
        // The action type is not read, so every action takes the same path as shareUrl.
        shareUrl(value);
    }

    /**
     * The share menu is the view's: it is shown, and the chosen item comes back through
     * shareAction.
     */
    @Override
    public void startShare(ActionItem.Listener listener) {
        if (view != null) {
            view.showShareMenu();
        }
    }

    @Override
    public void openPage(String pageId) {
        // The page id is not used; the view only redraws.
        if (view != null) {
            view.refreshView();
        }
    }

    // ---- the meet ----

    @Override
    public void setTopic(String topic) {
        // Without a binder for the meet, the rename is skipped.
        if (meet().getBinderObject() != null) {
            new BinderInteractorImpl(meet().getBinderObject()).renameBinder(topic, null);
        }
    }

    @Override
    public void lockMeet() {
        setLocked(true);
    }

    @Override
    public void unlockMeet() {
        setLocked(false);
    }

    /**
     * A locked meet takes no new participants; the host sets it as a tag of the meet's binder.
     */
    private void setLocked(boolean locked) {
        if (meet().getBinderObject() == null) {
            return;
        }
        Map<String, String> tags = new HashMap<>();
        // The tag MEET_LOCKED holds "1" when locked and "0" when unlocked.
        tags.put("MEET_LOCKED", locked ? "1" : "0");
        new BinderInteractorImpl(meet().getBinderObject()).createUniqueTags(tags, null);
    }

    @Override
    public void inviteParticipant(String userId, String name) {
        // Only one user id and a display name are passed; the other arguments stay null.
        meet().inviteToMeet(Collections.singletonList(userId), null, null, null, null, null, name, null);
    }

    @Override
    public void sendMessage(String target, String message) {
        // Messages go through the media provider and are dropped while there is none.
        MeetProvider chat = meet().getMediaProvider();
        if (chat != null) {
            chat.sendMessage(target, message);
        }
    }

    @Override
    public void leaveMeet() {
        // Leaving passes false; endMeet differs only by passing true.
        meet().leaveOrEndMeet(false, null);
    }

    @Override
    public void endMeet() {
        meet().leaveOrEndMeet(true, null);
    }

    @Override
    public boolean isParticipantListVisible() {
        // The list counts as visible exactly while a view is attached.
        return view != null;
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.BaseEvent event) {
        // The bus calls this for every BaseEvent subclass posted on MeetEventBus.
        handleEvent(event);
    }

    /**
     * 257 is the meet ended for everyone (this device's end, or the session's end event); it comes
     * before the meet's state is cleaned up.
     */
    @Override
    public void handleEvent(Object event) {
        if (view == null) {
            return;
        }
        // Both the class and the code must match: a MeetEvent or SessionEvent with code 257 ends
        // the screen, but a StateEvent with 257 goes to onEvent like any other event.
        if ((event instanceof MeetEventBus.MeetEvent || event instanceof MeetEventBus.SessionEvent)
                && ((MeetEventBus.BaseEvent) event).getType() == 257) {
            view.onMeetEnded();
        } else {
            view.onEvent(event);
        }
    }
}
