/*
 * Declares the presenter contract for a binder chat screen: it is initialized with a UserBinder
 * and drives a BinderChatView. It also exposes member visibility, removal, ownership transfer and
 * whether members can be added.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

public interface BinderChatPresenter extends Presenter<BinderChatView, UserBinder> {

    Binder getBinderObject();

    void setVisible(boolean visible);

    boolean isMemberVisible();

    void removeMember(Member binderMember);

    void makeOwner(Member binderMember);

    boolean canAddMember();
}
