package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Shows the shared conversations; null when they could not be loaded.
 */
interface SharedConversationsViewContract {
    void showConversations(List<UserBinder> conversations);
}
