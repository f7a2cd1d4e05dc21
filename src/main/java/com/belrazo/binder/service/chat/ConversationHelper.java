package com.belrazo.binder.service.chat;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;

/**
 * Opens the one-to-one conversation with a client relation.
 */
public class ConversationHelper {

    /**
     * Confirms the relation; the callback gets the conversation's binder id.
     */
    public static void startConversation(UserRelation relation, Callback<String> callback) {
        UserRelationInteractorImpl interactor = new UserRelationInteractorImpl();
        interactor.initialize(AccountProvider.getBinderSdk(), null);
        interactor.confirmRelation(relation, false, callback);
    }
}
