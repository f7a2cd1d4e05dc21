package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;

import java.util.List;

/**
 * One to-do: its fields, comments, attachments and reminders.
 */
public interface TodoInteractor {

    /**
     * Changes to the to-do being watched.
     */
    interface Listener {
        void onAttachmentsCreated(List<TodoReference> attachments);

        void onAttachmentsUpdated(List<TodoReference> attachments);

        void onAttachmentsDeleted(List<TodoReference> attachments);

        void refreshDueDate();

        void onEditRequested();

        void onTodoDeleted();
    }

    /**
     * Binds the interactor to a to-do; the listener may be null.
     */
    void setTodo(BinderTodo todo, Listener listener);

    /**
     * Reloads the to-do's attachments; they reach the listener as created.
     */
    void refresh(Callback<Void> callback);

    void cleanup();

    void fetchComments(Callback<List<FeedItem>> callback);

    /**
     * A text comment (with the ids of the users it mentions), or a voice comment.
     */
    void createComment(String text, List<String> mentions, String audioPath, long duration, Callback<PostEntity> callback);

    void updateComment(PostEntity comment, String text, List<String> mentions, Callback<Void> callback);

    void deleteComment(PostEntity comment, Callback<Void> callback);

    void addAttachments(List<BaseEntity> items, Callback<Void> callback);

    void deleteAttachment(TodoReference attachment, Callback<Void> callback);

    void updateName(String name, Callback<Void> callback);

    void setNote(String note, Callback<Void> callback);

    void setDueDate(long dueDate, Callback<Void> callback);

    void setRemindTime(long remindTime, Callback<Void> callback);

    void setCompleted(boolean completed, Callback<Void> callback);

    void setFlagged(boolean flagged, Callback<Void> callback);

    void assign(UserEntity2 assignee, Callback<Void> callback);

    void copyTodo(UserBinder toBinder, Callback<Void> callback);

    void deleteTodo(Callback<Void> callback);
}
