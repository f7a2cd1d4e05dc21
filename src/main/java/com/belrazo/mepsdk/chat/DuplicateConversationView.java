/*
 * Receives the newly created conversation copy once duplication, and any invites, finish.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

public interface DuplicateConversationView extends BaseView {
    void onConversationCreated(UserBinder binder);
}
