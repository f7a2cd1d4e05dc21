/*
 * Operations that a meeting-join screen asks of its presenter, which is bound to a MeetView and
 * initialised with the UserBinder describing the meet.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface MeetPresenter extends Presenter<MeetView, UserBinder> {

    void joinScheduledMeet(boolean video);

    void setSessionCode(String sessionCode);

    void joinAnonymousMeet(String login, String joinName, String pwd, String sesssionKey, boolean video);

    void joinAudioCall(boolean video);
}
