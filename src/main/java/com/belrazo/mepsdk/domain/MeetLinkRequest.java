package com.belrazo.mepsdk.domain;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.sdk.common.ApiCallback;

import java.util.Collections;

/**
 * Finds or starts the one-to-one conversation with a user; the callback gets its chat id.
 */
public class MeetLinkRequest {

    private final ApiCallback<String> callback;

    public MeetLinkRequest(ApiCallback<String> callback) {
        this.callback = callback;
    }

    public void request(UserEntity2 user) {
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(user.getUserId()));
        new UserBindersInteractorImpl().startConversation(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                callback.onCompleted(binder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }
}
