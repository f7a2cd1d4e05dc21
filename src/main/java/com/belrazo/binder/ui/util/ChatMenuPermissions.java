package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.core.ContactCache;

/**
 * Which entries of a chat row's long-press menu the user gets, by the user's role in the binder.
 * Anyone may read, copy, bookmark, share and download; a viewer (role 100) or a read-only binder
 * allows nothing that changes the chat. The inbox is shown to the owner, and to the owner's
 * delegate when the binder has one.
 */
public class ChatMenuPermissions {
    private final Member me;
    private final boolean writable;
    private final boolean hasOwnerDelegate;

    public ChatMenuPermissions(Binder binder, boolean hasOwnerDelegate) {
        Member mine = ContactCache.getMyMember(binder);
        this.me = mine;
        this.writable = binder != null && !binder.isReadOnly() && (mine == null || !mine.isViewer());
        this.hasOwnerDelegate = hasOwnerDelegate;
    }

    public boolean canReply() {
        return writable;
    }

    public boolean canReplyMessage() {
        return writable;
    }

    public boolean canReplySignFile() {
        return writable;
    }

    public boolean canEdit() {
        return writable;
    }

    public boolean canDelete() {
        return writable;
    }

    public boolean canDeleteFile() {
        return writable;
    }

    public boolean canDeleteSignFile() {
        return writable;
    }

    public boolean canAddTodo() {
        return writable;
    }

    public boolean canPin() {
        return writable;
    }

    public boolean canMoveTo() {
        return writable;
    }

    public boolean canCopyTo() {
        return true;
    }

    public boolean canCopyMessageTo() {
        return true;
    }

    public boolean canCopy() {
        return true;
    }

    public boolean canCopyAddress() {
        return true;
    }

    public boolean canBookmark() {
        return true;
    }

    public boolean canFavorite() {
        return true;
    }

    public boolean canShare() {
        return true;
    }

    public boolean canShareMeet() {
        return true;
    }

    public boolean canDownload() {
        return true;
    }

    public boolean canShowInbox() {
        return me != null && (me.isOwner() || me.isDelegate() && hasOwnerDelegate);
    }

    public boolean canShowInboxTip() {
        return canShowInbox();
    }
}
