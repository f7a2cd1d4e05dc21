/*
 * Ring-screen presenter contract, adding meet join, ring dismissal and meet-state queries to the
 * generic presenter for a UserBinder.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface MeetRingPresenter extends Presenter<MeetRingView, UserBinder> {
    void checkAndJoinMeet(String meetId);

    boolean isMeetActive();

    void dismissRing(boolean finishActivity);

    boolean isInMeetCall();
}
