package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow of a binder: a conversation thread about one object, which can be made a to-do with a
 * due date, reminder, priority and assignee.
 */
public class BinderInfo extends BinderObject {

    public String getDescription() {
        return getString("description");
    }

    public boolean isTodo() {
        return getBoolean("is_todo");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public boolean isBookmarked() {
        return getBoolean("is_bookmarked");
    }

    public boolean isPriority() {
        return getBoolean("is_priority");
    }

    public long getDueDate() {
        return getLong("due_date");
    }

    public long getReminderTime() {
        return getLong("reminder_time");
    }

    /**
     * The object the flow is about, such as a transaction.
     */
    public BaseEntity getFlowObject() {
        String id = getString("flow_object");
        return id == null || id.isEmpty() ? null : BaseItem.create(objectId, id);
    }

    /**
     * The feed that started the flow.
     */
    public FeedItem getBinderFeed() {
        String id = getString("binder_feed");
        return id == null || id.isEmpty() ? null : FeedItem.createFeed(id, objectId);
    }

    /**
     * The message that started the flow, or null.
     */
    public PostEntity getContent() {
        FeedItem feed = getBinderFeed();
        return feed == null ? null : feed.getBoardComment();
    }

    public List<BaseEntity> getAttachments() {
        List<BaseEntity> files = new ArrayList<>();
        for (String id : getStringList("attachments")) {
            files.add(new BaseEntity(objectId, id));
        }
        return files;
    }
}
