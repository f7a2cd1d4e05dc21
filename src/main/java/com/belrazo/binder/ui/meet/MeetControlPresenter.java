/*
 * Commands and state queries that the meet control view calls on its presenter, which is attached
 * to a MeetControlView through the Presenter contract. MeetControlFragment reads isMeetStarted,
 * isAudioOn, isAudioMuted, isVideoOn, isScreenSharing, isHost and isParticipantListVisible to lay
 * out its controls, and it calls the audio, video, screen share, leave and end commands from its
 * buttons.
 */
package com.belrazo.binder.ui.meet;

import android.net.Uri;

import com.belrazo.binder.base.action.ActionItem;
import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.session.MeetSessionCore;

import java.util.List;

public interface MeetControlPresenter<T> extends Presenter<MeetControlView, Void> {

    /**
     * When this is false, MeetControlFragment.refresh closes the screen.
     */
    boolean isMeetStarted();

    void switchCamera();

    void muteAll();

    void setSpeakerVolume(int volume);

    void endMeet();

    void toggleAudio();

    boolean isVideoOn();

    /**
     * Whether audio has started at all; the fragment calls startAudio while this is false instead
     * of toggling mute.
     */
    boolean isAudioOn();

    void startRecording();

    /**
     * Meaningful once audio is on; the fragment shows Unmute when audio is off or this is true.
     */
    boolean isAudioMuted();

    boolean isPresenter();

    boolean isRecording();

    boolean isScreenSharing();

    void stopScreenShare();

    void toggleVideo();

    void pauseRecording();

    void lockMeet();

    void unlockMeet();

    void setTopic(String topic);

    void sendMessage(String target, String message);

    void unmuteAll();

    void shareAction(ActionItem.Type type, String value);

    void setCameraEnabled(boolean enabled);

    void setMicrophoneMuted(boolean muted);

    void startScreenShare();

    void shareFiles(String binderId, List<FileEntity> files);

    void startShare(ActionItem.Listener listener);

    void shareImage(Uri uri);

    MeetSessionCore.SessionStatus getSessionStatus();

    void stopRecording();

    void shareAgentFile(AgentFile agentFile, AgentFolder agentFolder);

    void inviteParticipant(String userId, String name);

    void leaveMeet();

    void openPage(String pageId);

    void resumeRecording();

    boolean isMyselfSharing();

    boolean isLocked();

    boolean isRecordingPaused();

    void shareUrl(String url);

    UserBinder getUserBinder();

    void handleEvent(Object event);

    void stopAudio(MeetCallback<Void> meetCallback);

    /**
     * MeetControlFragment passes null, so it gets no completion callback.
     */
    void startAudio(MeetCallback<Void> meetCallback);

    MeetRecording getActiveSpeaker();

    /**
     * Decides whether MeetControlFragment shows the end button.
     */
    boolean isHost();

    /**
     * MeetControlFragment refreshes the participant list on pause only when this is true.
     */
    boolean isParticipantListVisible();

}
