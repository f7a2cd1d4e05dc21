/*
 * Callbacks the anonymous join presenter uses to update the screen; AnonymousEnterNameFragment
 * implements them, and MeetJoinCallback drives them.
 */
package com.belrazo.mepwl.anonymous;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.core.mvp.BaseView;

interface AnonymousEnterNameView extends BaseView {

    void finish();

    void showJoinError(int errCode, String errMsg);

    void showIncorrectPassword();

    void setMeet(UserBinder meet);

    void showParticipantLimitReached();
}
