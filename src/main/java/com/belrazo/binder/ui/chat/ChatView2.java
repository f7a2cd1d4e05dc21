/*
 * Declares the operations a chat screen's presenter can call on its view. They cover the message
 * feed list, the title, toolbar and badges, dialogs and prompts, errors and progress, and member,
 * binder and read-receipt details. The interface holds no state and no call order. What each flag
 * means (such as refresh, sync, toast or restore) is up to the class that implements it.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorContract;

import java.util.List;

/**
 * Extends BaseView, so an implementer also supplies the base view operations, such as the
 * showProgress and hideProgress calls that presenters in this package make.
 */
public interface ChatView2 extends BaseView
{
    void showEmptyState();

    void hideEmptyState();

    void setTitleRes(int resId);

    void showTitle(String title);

    /**
     * The refresh and sync flags are passed through unchanged; how they change the redraw is up to
     * the implementing view.
     */
    void showFeedList(List<FeedItem> items, boolean refresh, boolean sync);

    void showStatusCode(int code);

    void clearSelection();

    void appendItems(List<FeedItem> items);

    void updateBinder(UserBinder binder, boolean selected);

    void updateBinderMember(UserBinder binder, boolean toast);

    void updateUnreadBadge(boolean visible, int count);

    void showErrorMessage(String msg);

    void showErrorCode(int errorCode, String msg);

    void finishView();

    void setTimestamp(long date);

    void setRefreshing(boolean refresh);

    void setLoadingVisible(boolean visible);

    void setListItems(List<FeedItem> items);

    boolean isEditing();

    void dismiss();

    void reloadItems();

    void setPageIndex(int page);

    /**
     * The four flags go to the view as given: whether the toolbar is visible, whether it is
     * enabled, whether to hide the pop-up menu, and whether to restore.
     */
    void updateToolbarState(boolean visible, boolean enable, boolean hidePopMenu, boolean restore);

    void showItems(List<FeedItem> items);

    void showUserList(List<Member> members);

    void showNoNetwork();

    void updateBinderItem(int pos, UserBinder binder, boolean stateChanged);

    void showBinderDetails(UserBinder binder);

    void showAcceptDialog(FileEntity file, List<BinderPage> pages, String actionPath, String title, String subTitle);

    void showSharePrompt(String shareTo, String from, FileEntity file);

    void showInviteRequest(FeedItem feedItem, String deleteReason, String binderName, String memberName);

    void showReadReceipt(BinderInteractorContract.SyncState state);

    void showUserDetails(Binder binder);

    void showPopupMenu(View anchor);

    void showProgressMessage(int msgId, String args);

    void showMessageTime(Member member, long timeInMillis);

    void showMessage(FeedItem feed);

    void showMembers(List<String> names, List<Member> members);

    void setActionsEnabled(boolean enabled);

    void setUnreadCount(int count);

    void showAttachments(List<Bot> bots);

    void updateUserRole(Binder binder, boolean isAdmin);

    void showSnackbar(int messageRes, String args);

    void updateMemberState(BaseEntity member, boolean typing);

    void showRequests(List<FeedItem> items, boolean sync);

    void setBusy(boolean busy);

    void dismissDialog();

    void showFeedItem(FeedItem feedItem);

    void showUpToDate();

    void hideLoading();

    void showBinderEmail(String email);
}
