package com.belrazo.binder.ui.chat;

import android.view.View;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface ChatView extends Presenter<ChatView2, UserBinder> {

    void setLoading(boolean loading);

    boolean isLoading();

    void setInboxTipShown(boolean shown);

    boolean canEdit();

    boolean canSend();

    boolean isSelf(Member member);

    void shareFeed(FeedItem feedItem, String serverId, List<String> userJids);

    void deleteComment(FeedItem feed);

    void executeFeedTask(FeedItem feed, String first, String second, String third, String fourth);

    void deleteTodoFiles(FeedItem feed);

    void editFeed(FeedItem feedItem, String text, List<String> users);

    void updatePageComment(FeedItem feedItem, String text, List<String> mentionList);

    void updateTodoComment(FeedItem feedItem, String text, List<String> mentionList);

    void deleteFeed(FeedItem feedItem);

    void setPinned(String objectId, String itemId, boolean pinned);

    void deleteMessage(FeedItem feed);

    void deletePureTodo(FeedItem feed);

    void setInputEnabled(boolean enabled);

    /**
     * Unlike loadMoreFeeds, this takes only the direction flag, with no count or force option.
     */
    void loadMore(boolean isBackward);

    void sendMessage(String boardId, String text, long feedfoo, String feedbaa, List<String> attachmentIds);

    void onAvatarClicked(View view);

    void onHeaderClicked(View view);

    void resyncLocalBoard();

    /**
     * count is a boxed Integer, so callers can pass null, which a plain int would not allow.
     */
    void loadMoreFeeds(boolean isBackward, Integer count, boolean force);

    void showError(String message);

    void showFeedMenu(FeedItem feedItem);

    void showParticipants(String serverId, List<BinderPage> participants,
                          boolean replace);

    void showToast(String serverId);

    void showTodo(BinderTodo todo);

    void showUserProfile(Member member);

    void setFeedStarred(FeedItem feed, boolean locked);

    boolean onMenuItemSelected(int id, String key);

    void reloadFeeds();

    void loadMembers();

    void showEmptyView();

    void scrollToLatest();

    void attachFile(FeedItem feedItem, Attachment2 att);

    void setEmptyState(boolean keepUnread);

    void deleteFlowFiles(FeedItem feed);

    boolean isFeedVisible();

    boolean checkPermission(String feature, String oldScreen, String newScreen);
    void removeFeed(FeedItem feed, boolean recall);
    void setActive(boolean active);

    /**
     * Takes the same UserBinder type that the Presenter type arguments name.
     */
    void onItemChanged(UserBinder item);

    /**
     * sequence is a boxed Long and may likewise be null.
     */
    void setFeedPosition(String sequenceToken, Long sequence);

    void onFeedLiked(FeedItem feedItem);

    /**
     * Carries the same feedfoo and feedbaa pair that sendMessage takes.
     */
    void onFeedSent(FeedItem feedItem, String serverId, long feedfoo, String feedbaa);

    void showBinderMembers(FileEntity file, List<BinderPage> binderMembers);

    int getUnreadCount();

    void setReminderDone(BinderInfo old, boolean done);

    void deleteSignatureFile(FeedItem feedItem);

    boolean resendRelationInvite();

    void refreshFeeds();

    void onFeedSelected(FeedItem feedItem);

    boolean isChatActive();

    void setPendingFiles(List<FileEntity> files);

    void onFeedUpdated(FeedItem feed, UserBinder userBinder, long timestamp);

    void onAttachmentsAdded(String uuid, List<String> ids);

    boolean hasMore();

    boolean hasUnread();

    void scrollToTime(long scrollToTime);

    void setPublicLink(String path, Attachment2 attachment);

    void createTodo(String title, String description, List<String> mentionList);

    void onAttachmentRemoved(FeedItem feedItem);

    boolean isEnterprise();

    boolean isInternalBinder();

    boolean isConversation();

    boolean hasBoardOwnerDelegate();

    List<PageElement> getElements(BinderPage page);

    void loadStatusText();

    boolean isActive();

    boolean canShowUnreadIndicator();

    void emailToBinder();
}
