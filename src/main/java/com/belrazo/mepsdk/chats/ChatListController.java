package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * What the conversations tab asks of its presenter: the list and its search, the actions on one
 * chat or meet, and the presenter's life cycle.
 */
interface ChatListController {
    void bindView(ChatListView view);

    void acknowledge(Void value);

    void setVisible(boolean visible);

    void starChat(ChatItem item);

    void unstarChat(ChatItem item);

    void markAsRead(ChatItem item);

    void acceptMeet(MeetItem item);

    void declineMeet(MeetItem item);

    void joinMeet(UserBinder userBinder);

    void joinAudioCall(UserBinder userBinder);

    void applySearchFilter(String keyword);

    void searchMembers(String queryString, boolean loadMore);

    boolean isMemberSearchAllowed();

    void destroy();

    void cleanup();
}
