package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A meet in the list: started meets sort by their start, the others by their scheduled start.
 */
class MeetItem extends ChatListItem {

    MeetItem(UserBinder userBinder) {
        super(userBinder);
    }

    @Override
    boolean isMeet() {
        return true;
    }

    boolean isStarted() {
        return userBinder.isMeetStarted();
    }

    long getStartTime() {
        return userBinder.getMeetStartTime();
    }

    long getScheduledTime() {
        return userBinder.getScheduledStartTime();
    }
}
