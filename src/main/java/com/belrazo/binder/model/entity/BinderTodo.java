/*
 * Reads a to-do's fields by key and turns the ones that hold ids into linked entities. The creator
 * and assignee hold user ids, matched against the members of the binder whose id is this to-do's
 * object id. The feed and the attachments hold item ids, resolved under that same object id. Each
 * getter reads the store again on every call.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A to-do in a binder.
 */
public class BinderTodo extends TodoInfo {

    public String getNote() {
        return getString("note");
    }

    public boolean isFlagged() {
        return getBoolean("is_flagged");
    }

    public long getDueDate() {
        return getLong("due_date");
    }

    public long getRemindTime() {
        return getLong("reminder_time");
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    public Member getCreator() {
        return member(getString("creator"));
    }

    public Member getAssignee() {
        return member(getString("assignee"));
    }

    /**
     * The binder's member with this user id, or null.
     */
    private Member member(String userId) {
        // An absent or empty id gives null without building the binder or scanning its members.
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        Binder binder = new Binder();
        binder.setObjectId(objectId);
        // Matching is on the member's user id, not its item id. With no match the loop ends and
        // null is returned.
        for (Member member : binder.getMembers()) {
            if (userId.equals(member.getUserId())) {
                return member;
            }
        }
        return null;
    }

    /**
     * The feed that posted the to-do.
     */
    public FeedItem getBinderFeed() {
        String id = getString("feed");
        return id == null || id.isEmpty() ? null : FeedItem.createFeed(id, objectId);
    }

    public List<TodoReference> getAttachments() {
        List<TodoReference> attachments = new ArrayList<>();
        for (String id : getStringList("attachments")) {
            TodoReference reference = new TodoReference();
            reference.setObjectId(objectId);
            reference.setId(id);
            attachments.add(reference);
        }
        return attachments;
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public String getDescription() {
        return getString("description");
    }
}
