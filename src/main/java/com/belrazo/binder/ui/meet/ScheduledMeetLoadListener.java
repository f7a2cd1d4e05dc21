/*
 * Listens to the binder loading for a scheduled meet; only subscribe failure, binder loaded and
 * binder unavailable act, and all other events are ignored. Once the binder loads, an audio or
 * VoIP call fills the given JoinParams from the binder, creates a unique tag and continues in
 * ScheduledMeetJoinCallback. Otherwise fresh params are built and passed to startMeetWithConfig.
 * The interactor is cleaned up on each of these paths, and only a subscribe failure reaches the
 * start callback.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.meetsdk.session.MeetSessionCore.JoinParams;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScheduledMeetLoadListener implements BinderInteractorContract.BinderEventListener {

    final JoinParams joinParams;
    final UserBinder userBinder;
    /**
     * Needs cleanup once loading ends; for audio calls that happens later in
     * ScheduledMeetJoinCallback, because createUniqueTags still uses it.
     */
    final BinderInteractorContract interactor;
    final LiveMeetManager.MeetStartCallback callback;
    final LiveMeetManager liveMeetManager;

    ScheduledMeetLoadListener(LiveMeetManager liveMeetManager, BinderInteractorContract interactor, JoinParams params, UserBinder userBinder, LiveMeetManager.MeetStartCallback callback) {
        this.liveMeetManager = liveMeetManager;
        this.interactor = interactor;
        this.joinParams = params;
        this.userBinder = userBinder;
        this.callback = callback;
    }


    @Override
    public void onBinderDeleted() {
        // ignore
    }

    @Override
    public void onThumbnailUpdated() {
        // ignore
    }

    @Override
    public void onBinderUpToDate() {
        // ignore
    }

    @Override
    public void onMembersAdded(List<Member> members) {
        // ignore
    }

    @Override
    public void onMemberTyping(Member member, long updateTime) {
        // ignore
    }

    @Override
    public void onMembersUpdated(List<Member> members) {
        // ignore
    }

    @Override
    public void onMembersRemoved(List<Member> list) {
        // ignore
    }

    @Override
    public void onSubscribeFailed(int errCode, String errMsg) {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is "
                + errCode + ", error message is " + errMsg);
        if (interactor != null) {
            interactor.cleanup();
        }
        if (callback != null) {
            callback.onFailed(errCode, errMsg);
        }
    }

    @Override
    public void onMemberEntered(BinderInteractorContract.SyncState syncState) {
        // ignore
    }

    @Override
    public void onBinderLoaded(boolean blocked) {
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? " + interactor.isAutoRecordingEnabled());
        // Null params, or params with neither call flag, take the plain meet branch. For example,
        // isVoipCall true alone is enough for the audio branch.
        if (joinParams != null && (joinParams.isAudioCall || joinParams.isVoipCall)) {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            joinParams.topic = userBinder.getName();
            joinParams.boardId = userBinder.getBoardId();
            joinParams.autoRecording = interactor.isAutoRecordingEnabled();
            Map<String, String> params = new HashMap<>();
            // The tag value is the string "true", from Boolean.TRUE.toString().
            params.put("API_MXCallFlag", Boolean.TRUE.toString());
            interactor.createUniqueTags(params, new ScheduledMeetJoinCallback(this));
        } else {
            // Fresh params carry only the topic, board id and auto-record flag; nothing from
            // joinParams is passed on.
            JoinParams params = new JoinParams();
            params.topic = userBinder.getName();
            params.boardId = userBinder.getBoardId();
            params.autoRecording = interactor.isAutoRecordingEnabled();
            liveMeetManager.startMeetWithConfig(params, null, callback);
            // Cleanup follows the start call directly, since this path waits on no further
            // interactor request.
            interactor.cleanup();
        }
    }

    @Override
    public void onBinderUnavailable(int errCode, String errMsg) {
        // The interactor is released, but the start callback is not notified.
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Override
    public void onBinderNotAccessible(int errorCode, String message) {
        // ignore
    }

    @Override
    public void onBinderUpdated() {
        // ignore
    }

    @Override
    public void onRoutingStatusUpdated() {
        // ignore
    }
}
