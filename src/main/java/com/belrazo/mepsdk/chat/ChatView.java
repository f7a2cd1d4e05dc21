/*
 * Declares the callbacks ChatPresenter drives: loading and progress, call start, connect and
 * error, member lists for display or for picking call participants, presence updates, a created
 * meet id and a general refresh.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import java.util.List;

public interface ChatView extends BaseView {

    void showLoading();

    void onCallError();

    void onCallConnected(Member peerUser);

    void onCallStarting();

    void showMembers(List<Member> members);

    void showCallMembers(List<Member> members);

    void updatePresence(PresenceInteractor.PresenceInfo presenceInfo);

    void onMeetCreated(String validationId);

    void refreshView();
}
