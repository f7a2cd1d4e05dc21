/*
 * Handles the first room-user list delivered after MeetJoinPresenter.joinRoom subscribes. A
 * non-empty list means the room already has users, and the view gets onRoomExists. A null or empty
 * list leads to createRoomUser for the given name, after which the view gets onRoomUserCreated and
 * the progress is hidden. The presenter's package-private view and roomInteractor are read when
 * each callback fires, so it sees whatever values are current then.
 */
package com.belrazo.binder.ui.meet.join;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.List;

class RoomUsersCallback implements Callback<List<MeetRecording>> {
    final MeetJoinPresenter presenter;
    final String meetId;
    final String userName;
    final Binder binder;

    RoomUsersCallback(MeetJoinPresenter presenter, String meetId, String userName, Binder binder) {
        this.presenter = presenter;
        this.meetId = meetId;
        this.userName = userName;
        this.binder = binder;
    }

    @Override
    public void onCompleted(List<MeetRecording> list) {
        if (list != null && list.size() > 0) {
            if (presenter.view != null) {
                presenter.view.onRoomExists(meetId);
            }
        } else {
            // Create RoomUser
            presenter.roomInteractor.createRoomUser(userName, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (presenter.view != null) {
                        presenter.view.onRoomUserCreated(binder, meetId);
                        presenter.view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(MeetJoinPresenter.getTag(), "onError createRoomUser with: errorCode = {}, message = {}",
                            errorCode, message);
                    if (presenter.view != null) {
                        presenter.view.hideProgress();
                        presenter.view.showError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * A failed subscription hides the progress and shows the error. Nothing is retried.
     */
    @Override
    public void onError(int errorCode, String message) {
        Log.e(MeetJoinPresenter.getTag(), "onError subscribeRoomUsers with: errorCode = {}, message = {}",
                errorCode, message);
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showError(errorCode, message);
        }
    }
}
