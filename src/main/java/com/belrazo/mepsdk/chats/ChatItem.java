package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A chat in the list, sorted by its last update.
 */
class ChatItem extends ChatListItem {

    ChatItem(UserBinder userBinder) {
        super(userBinder);
    }

    @Override
    boolean isMeet() {
        return false;
    }

    long getUpdatedTime() {
        return userBinder.getUpdatedTime();
    }

    int getUnreadCount() {
        return userBinder.getUnreadFeedCount();
    }

    boolean isStarred() {
        return userBinder.isFavorite();
    }
}
