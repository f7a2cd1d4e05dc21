/*
 * Callbacks that MeetJoinPresenter and RoomUsersCallback use to report join results, waiting-room
 * approval or denial, errors and the end of the meeting. The progress calls come from BaseView.
 */
package com.belrazo.binder.ui.meet.join;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Binder;

/**
 * view interface for meet Join
 */
public interface MeetJoinView extends BaseView {
    void onMeetJoined();

    void onCheckJoinSuccess(String session, Binder binder);

    void onPermissionDenied();

    void showError(int errorCode, String message);

    void onRoomExists(String session);

    void onRoomUserCreated(Binder binder, String session);

    void onApproved();

    void onJoinFailed();

    void onMeetEnded();
}
