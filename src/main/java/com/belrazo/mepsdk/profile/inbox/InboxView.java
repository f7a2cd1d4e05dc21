/*
 * Inbox view contract: shows a list of entries and opens a conversation by binder id.
 */
package com.belrazo.mepsdk.profile.inbox;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserRelation;

import java.util.List;

public interface InboxView extends BaseView {
    void showEntries(List<UserRelation> entries);

    void openConversation(String binderId);
}
