package com.belrazo.binder.ui.meet.join;

import com.belrazo.binder.model.entity.Binder;

/**
 * Joining a meet: by its id, anonymously, or through its waiting room until admitted.
 */
public interface JoinPresenter {

    void init(Binder binder);

    void attachView(MeetJoinView view);

    void detachView();

    void cleanup();

    void joinByMeetId(String meetId);

    void joinAnonymously(String userName, String meetId);

    void joinRoom(String meetId, Binder binder, String userName);

    void checkJoin(String meetId);

    void leaveMeetRoom();
}
