/*
 * Rendering contract that the dashboard presenter drives. It covers progress and refresh
 * indicators; error, empty and no-network states; counts; the user's avatar and profile; and lists
 * of projects, meetings, tasks, feeds, contacts, quick links and action items. Several kinds of
 * list have separate full and incremental calls, such as showFeeds next to appendFeeds and
 * showFeedUpdates, or the added, removed and updated meeting calls.
 */
package com.belrazo.mepsdk.dashboard;

import android.graphics.Bitmap;

import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

public interface DashboardView {

    void setRefreshing(boolean isRefreshing);

    void showDashboardData(DashboardData dashboardData);

    void showCounts(int binderCount, int meetCount, int todoCount);

    void showActionItems(List<UserBinder> items);

    void dismissDialog();

    void showLoading();

    void showProjects(List<UserBinder> projects);

    void appendFeeds(List<GeneralFeedData> feeds);

    void showTasks(List<FeedItem> tasks);

    void showBinders(List<ContactEntity> binders);

    void showProject(UserBinder item);
    void showContacts(List<ContactEntity> contacts);

    void showEmptyState();

    void showSearchBinders(List<ContactEntity> searchResultLists);

    void showCalendarEvents(List<RelationItem> meetings, int offset, int limit);

    void showRecentBinders(List<ContactEntity> entities);

    void appendQuickLinks(List<QuickLinkData> data);
    void updateQuickLinks(List<QuickLinkData> data);
    void showQuickLinks(List<QuickLinkData> data);

    void showFeeds(List<GeneralFeedData> feeds);
    void showNotifications(List<FeedItem> items);
    void showRecentProjects(List<UserBinder> projects);

    void showMeetings(List<UserBinder> meetings);
    void hideProgress();

    void showNoNetwork();

    void showError(String error);

    void showTodoList(List<UserBinder> items);

    /**
     * The meeting-change calls take Collections rather than Lists, so no order is implied by the
     * type.
     */
    void showMeetingsUpdate(Collection<UserBinder> updateMeetings);

    void showAddedMeetings(Collection<UserBinder> addMeetings);

    void showRemovedMeetings(Collection<UserBinder> removeMeetings);

    void showUpdatedMeetings(Collection<UserBinder> updateMeetings);

    void showFeedUpdates(List<GeneralFeedData> items);

    /**
     * In this paged variant, a total and a page number accompany one page of meetings.
     */
    void showMeetingsPage(List<UserBinder> meetings, int total, int page);

    void showUpcomingMeets(List<UserBinder> meets);
    void showRecentMeets(List<UserBinder> recentMeets);

    void showAvatar(Bitmap bitmap, boolean isPlaceHolder);

    void showUserProfile(Member user);

    void showUnreadCount(int unreadCount);
}
