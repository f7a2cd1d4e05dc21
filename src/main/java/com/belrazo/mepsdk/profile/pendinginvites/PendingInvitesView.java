/*
 * Screen contract for pending invites: shows the binder list, reports resend outcomes and send
 * errors with a code, opens chats, and receives contact info.
 */
package com.belrazo.mepsdk.profile.pendinginvites;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Contact;

import java.util.List;

public interface PendingInvitesView extends BaseView{
    void showInvites(List<UserBinder> binders);
    void onInviteSent(UserBinder binder, boolean success);
    void openChat(UserBinder binder);
    void setUserInfos(final List<Contact> contacts);
    void onSendError(final int errorCode, final UserBinder convs);
}
