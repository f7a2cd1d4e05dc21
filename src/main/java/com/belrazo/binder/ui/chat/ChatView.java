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
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Implementations also carry the Presenter contract for ChatView2 and UserBinder.
 */
public interface ChatView extends Presenter<ChatView2, UserBinder> {

    void setLoading(boolean loading);

    boolean isLoading();

    void setSwipeEnabled(boolean enabled);

    boolean canEdit();

    boolean canSend();

    boolean isSelf(Member member);

    void shareFeed(FeedItem feedItem, String serverId, List<String> userJids);

    void markFeedRead(FeedItem feedItem);

    void updateFeedInfo(FeedItem feedItem, String text, String title, String summary, String pin);

    void showFeedDetails(FeedItem feedItem);

    void editFeed(FeedItem feedItem, String text, List<String> users);

    void replyToFeed(FeedItem feedItem, String text, List<String> users);

    void forwardFeed(FeedItem feedItem, String text, List<String> users);

    void deleteFeed(FeedItem feedItem);

    void showEditDialog(String boardId, String feedId, boolean reply);

    void confirmDelete(FeedItem feedItem);

    void openFeedAttachments(FeedItem chatFeedVo);

    void setInputEnabled(boolean enabled);

    boolean isConnected();

    void setTyping(boolean isForeground);

    /**
     * Parameter names are kept as declared; implementations define their meaning.
     */
    void sendMessage(String boardId, String text, long feedfoo, String feedbaa, List<String> attachmentIds);

    void onAvatarClicked(View view);

    void onActionClicked(View view);

    void scrollToBottom();

    void setNotification(boolean darkTheme, Integer lanTheme, boolean inMC);

    void showError(String message);

    void showFeedMenu(FeedItem feedItem);

    void showMentions(String token, String binderId, List<String> oldUsers);

    void showParticipants(String serverId, List<BinderPage> participants,
                          boolean replace);

    void showToast(String serverId);

    void showTodo(BinderTodo todo);

    void showUserProfile(Member member);

    void showStarConfirm(FeedItem feedItem);

    boolean onMenuItemSelected(int id, String key);

    void showLoadingMore();


    void hideLoading();

    void showEmptyView();

    void finishLoading();

    void attachFile(FeedItem feedItem, Attachment2 att);

    void setEmptyState(boolean b);

    void removeFeedView(FeedItem feed);

    /**
     * Paired with scrollToBottom and scrollToTime, which move the visible list position.
     */
    boolean isAtBottom();

    boolean isFeedVisible();

    boolean checkPermission(String feature, String oldScreen, String newScreen);
    void setFeedPinned(FeedItem feedItem, boolean serverId);
    void hideKeyboard();

    boolean isOnline();

    void setRefreshing(boolean b);

    void onItemChanged(UserBinder item);

    void onFeedUpdated(FeedItem feedItem);

    void updateUnread(String field, Long lanTheme);

    void onFeedLiked(FeedItem feedItem, boolean liked);

    void onFeedSent(FeedItem feedItem, String serverId, long feedfoo, String feedbaa);

    void showBinderMembers(FileEntity file, List<BinderPage> binderMembers);

    int getUnreadCount();

    void setReminderDone(BinderInfo old, boolean done);

    void onFeedRemoved(FeedItem feedItem);

    boolean isSelected();

    void refreshFeeds();

    void onFeedSelected(FeedItem feedItem);

    boolean isChatActive();

    void showFiles(List<FileEntity> files);

    /**
     * The feed and the binder are passed together, so a handler can update both in one call.
     */
    void onItemInserted(FeedItem feedItem, UserBinder item, long foo);

    void onAttachmentsAdded(String uuid, List<String> ids);

    boolean hasMore();

    boolean hasUnread();

    void scrollToTime(long scrollToTime);

    void onAttachmentReady(String attachmentId, Attachment2 att);
}
