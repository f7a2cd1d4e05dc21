/*
 * Wraps a UserBinder as a chat-list entry, with a factory that separates meet binders from other
 * chats and a lazily cached display title. Equality and hashing delegate to the wrapped binder, so
 * items for equal binders match in sets and maps.
 */
package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.isdk.util.StringUtils;

abstract class ChatListItem {
    protected final UserBinder userBinder;

    abstract boolean isMeet();

    private String cachedTitle;

    ChatListItem(UserBinder userBinder) {
        this.userBinder = userBinder;
        // called for its side effects only; the result is not used
        userBinder.isExternal();
    }

    /**
     * Only chat items get an eager title here; a meet item's title is still filled in on its first
     * getTitle call.
     */
    static ChatListItem create(final UserBinder binder, final boolean ensureTitle) {
        if (binder.isMeet()) {
            return new MeetItem(binder);
        } else {
            ChatItem item = new ChatItem(binder);
            if (ensureTitle) {
                item.ensureTitle();
            }
            return item;
        }
    }

    void ensureTitle() {
        // A title that comes back empty is not treated as cached, so the lookup repeats on each
        // later call.
        if (StringUtils.isEmpty(cachedTitle)) {
            cachedTitle = BinderUtils.getBinderTitle(userBinder);
        }
    }

    final String getTitle() {
        if (StringUtils.isEmpty(cachedTitle)) {
            cachedTitle = BinderUtils.getBinderTitle(userBinder);
        }
        return cachedTitle;
    }

    final boolean matchesBinder(UserBinder binder) {
        return userBinder.equals(binder);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Any subclass matches, so a MeetItem and a ChatItem wrapping equal binders are equal.
        if (o instanceof ChatListItem) {
            ChatListItem item = (ChatListItem) o;
            return userBinder.equals(item.userBinder);
        }
        return false;
    }

    public final UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public final int hashCode() {
        return userBinder.hashCode();
    }
}
