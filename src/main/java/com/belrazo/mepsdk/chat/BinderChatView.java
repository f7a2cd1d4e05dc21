/*
 * Declares what a binder chat screen must show: a dialog for a message resource with its click
 * listener, an invite-sent tip, and the member list.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

public interface BinderChatView extends BaseView {
    void showDialog(int messageId, DialogInterface.OnClickListener listener);

    void showInviteSentTip();

    void showBinderMembers(List<Member> members);
}
