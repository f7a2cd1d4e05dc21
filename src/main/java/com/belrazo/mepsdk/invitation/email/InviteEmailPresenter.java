/*
 * Presenter contract for email and phone invitations, initialized with a Boolean, exposing the
 * entered values, a validity check and sending.
 */
package com.belrazo.mepsdk.invitation.email;

import com.belrazo.binder.common.mvp.Presenter;

public interface InviteEmailPresenter extends Presenter<InviteEmailView, Boolean> {

    String getName();
    void sendInvitations();

    boolean isEmailEnabled();
    boolean isPhoneEnabled();
    void clearSelection();
    String getEmailAddress();
    String getPhoneNumber();
    boolean isValid();
}
