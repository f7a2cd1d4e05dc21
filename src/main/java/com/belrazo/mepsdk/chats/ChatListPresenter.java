package com.belrazo.mepsdk.chats;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.core.BinderListener;
import com.belrazo.core.BinderManager;
import com.belrazo.core.ContactManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepFeatures;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Presents the chat list: keeps the local items in sorted order, mirrors repository events into
 * them and runs the paged member search against the local chats.
 */
class ChatListPresenter implements ChatListController {
    private static final String TAG = "ChatListPresenter";

    GlobalSearchInteractor.SearchCriteria searchRequest;
    private String searchId;
    private int searchOffset = 0;
    private List<ChatListItem> searchResults = new ArrayList<>();
    /**
     * Keeps items in step with repository events. Every change ends in updateView so the view and
     * unread badge follow.
     */
    private final BinderListener<UserBinder> userBinderListener = new BinderListener<UserBinder>() {
        private void addToItems(Collection<UserBinder> userBinders) {
            for (UserBinder binder : userBinders) {
                if (MepFeatures.shouldHideInactiveBinders() && binder.isInactive()) {
                    // skip inactive items
                    continue;
                }
                ChatListItem item = ChatListItem.create(binder, true);
                items.add(item);
            }
        }

        // Scans by equality rather than calling items.remove, because the TreeSet would locate the
        // item by comparator and an updated binder's times may no longer match where it was
        // stored. Each binder appears at most once, so the scan stops at the first match.
        private void removeFromItems(Collection<UserBinder> binders) {
            for (final UserBinder u : binders) {
                Iterator<ChatListItem> it = items.iterator();
                while (it.hasNext()) {
                    ChatListItem item = it.next();
                    if (item.matchesBinder(u)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        private void removeFromSearchResults(Collection<UserBinder> binders) {
            for (final UserBinder u : binders) {
                Iterator<ChatListItem> it = searchResults.iterator();
                while (it.hasNext()) {
                    ChatListItem item = it.next();
                    if (item.matchesBinder(u)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> objects) {
            Log.i(TAG, "onUserBindersUpdated: " + objects);
            // Removes before re-adding so the item is re-created and reinserted at its new sorted
            // position; adding first could leave the old entry next to the new one.
            removeFromItems(objects);
            addToItems(objects);
            updateView();
        }

        @Override
        public void onLoaded(Collection<UserBinder> objects) {
            // Rebuilds items from scratch, so any earlier contents are discarded.
            Log.d(TAG, "onInit, size = {}", objects.size());
            items.clear();
            final boolean hideInactiveItems = MepFeatures.shouldHideInactiveBinders();
            final int total = objects.size();
            int i = 0;
            for (UserBinder binder : objects) {
                // Counts every binder, including skipped inactive ones. The eager-title limit
                // therefore applies to position in the input: with 50 inactive among the first
                // 500, only 450 titles are built up front.
                i++;
                if (hideInactiveItems && binder.isInactive()) {
                    // skip inactive items
                    continue;
                }
                // Only the first 500 chats compute their title now; the rest compute it lazily on
                // the first getTitle call.
                ChatListItem item = ChatListItem.create(binder, i <= 500);
                items.add(item);
            }

            updateView();
            if (view != null) {
                view.hideProgress();
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> objects) {
            Log.i(TAG, "onUserBindersDeleted: " + objects);
            // Deleted chats also leave the accumulated search results; updates and creations do
            // not touch them.
            removeFromSearchResults(objects);
            removeFromItems(objects);
            updateView();
        }

        @Override
        public void onCreated(Collection<UserBinder> objects) {
            Log.i(TAG, "onUserBindersCreated: " + objects);
            addToItems(objects);
            updateView();
        }
    };


    private final BinderListener<UserRelation> refreshListener = new BinderListener<UserRelation>() {
        @Override
        public void onUpdated(Collection<UserRelation> objects) {
            reload();
        }

        @Override
        public void onLoaded(Collection<UserRelation> objects) {

        }

        @Override
        public void onDeleted(Collection<UserRelation> objects) {
            reload();
        }

        @Override
        public void onCreated(Collection<UserRelation> objects) {
            reload();
        }
    };

    private void reload() {
        userBinderListener.onLoaded(userBinderSource.getBinders());
    }

    /**
     * Meets come before chats, and started meets come before unstarted ones. Each group sorts
     * newest first. Comparisons avoid subtraction so large long values cannot overflow an int
     * result.
     */
    private final Comparator<ChatListItem> sortComparator = new Comparator<ChatListItem>() {

        private int compareChats(ChatItem item1, ChatItem item2) {
            final long t1 = item1.getUpdatedTime();
            final long t2 = item2.getUpdatedTime();
            if (t1 > t2) {
                return -1;
            } else if (t1 == t2) {
                return 0;
            } else {
                return 1;
            }
        }

        private int compareMeets(MeetItem item1, MeetItem item2) {
            if (item1.isStarted()) {
                if (item2.isStarted()) {
                    // descending order
                    final long t1 = item1.getStartTime();
                    final long t2 = item2.getStartTime();
                    if (t1 > t2) {
                        return -1;
                    } else if (t1 == t2) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            } else {
                if (item2.isStarted()) {
                    return 1;
                } else {
                    final long t1 = item1.getScheduledTime();
                    final long t2 = item2.getScheduledTime();
                    if (t1 > t2) {
                        return -1;
                    } else if (t1 == t2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            }
        }

        @Override
        public int compare(ChatListItem item, ChatListItem item1) {
            // The same binder always compares as equal, whatever its times.
            if (item.equals(item1)) {
                return 0;
            }
            if(item.isMeet()) {
                if (item1.isMeet()) {
                    return compareMeets((MeetItem) item, (MeetItem) item1);
                } else {
                    return -1;
                }
            } else {
                if (item1.isMeet()) {
                    return 1;
                } else {
                    return compareChats((ChatItem)item, (ChatItem)item1);
                }
            }
        }
    };

    /**
     * The sort order depends on field values at insertion time, so a changed item must be removed
     * and re-added to move.
     */
    private final TreeSet<ChatListItem> items = new TreeSet<>(sortComparator);
    private ChatListView view = null;
    private final BinderLookup userBindersInteractor;
    private final ContactManager binderEvents;
    private final BinderManager userBinderSource;
    private GlobalSearchInteractor globalSearch;

    /**
     * Registers the org-member listener here and the repository listener only in bindView; cleanup
     * removes both.
     */
    ChatListPresenter() {
        userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor();
        binderEvents = SessionManager.getInstance().getContactManager();
        binderEvents.addOrgMemberListener(refreshListener);
        userBinderSource = SessionManager.getInstance().getBinderManager();
        globalSearch = new GlobalSearchInteractorImpl();
    }

    /**
     * Passes a copy so the view holds a snapshot that later TreeSet changes do not alter.
     */
    private void updateView() {
        if (view == null) {
            return;
        }
        updateUnreadBadge();
        final List<ChatListItem> list = new ArrayList<>(items.size());
        list.addAll(items);
        view.showItems(list);
    }

    private void updateUnreadBadge() {
        if (view == null) {
            return;
        }
        // Sums unread counts over chats only; non-meet items are ChatItems, so the cast holds.
        int unread = 0;
        final Iterator<ChatListItem> it = items.iterator();
        while (it.hasNext()) {
            final ChatListItem item = it.next();
            if (item.isMeet()) {
                continue;
            }
            final ChatItem ci = (ChatItem) item;
            unread += ci.getUnreadCount();
        }
        view.setUnreadCount(unread);
    }

    /**
     * Keeps only search hits that exist in the local items, in search-result order. Null or empty
     * input gives an empty list.
     */
    private List<ChatListItem> matchSearchResults(List<GlobalSearchInteractor.Item> searchItems) {
        List<ChatListItem> list = new ArrayList<>();
        if (null == searchItems || searchItems.size() <= 0) {
            return list;
        }
        for (GlobalSearchInteractor.Item item : searchItems) {
            for (ChatListItem c : items) {
                if (item.getBoardId().equals(c.userBinder.getBoardId())) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * Case-insensitive substring match on the title. Items with an empty title never match, and an
     * empty keyword matches every titled chat.
     */
    private List<ChatListItem> filterChats(String keyword) {
        final Iterator<ChatListItem> it = items.iterator();
        List<ChatListItem> list = new ArrayList<>();
        while (it.hasNext()) {
            final ChatListItem item = it.next();
            // chats only, meets are skipped
            if (!(item instanceof ChatItem) || item.isMeet()) {
                continue;
            }
            final String name = item.getTitle();
            if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(keyword.toLowerCase())) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public void starChat(ChatItem item) {
        showProgress();
        final UserBinder binder = item.getUserBinder();
        userBindersInteractor.markBinderAsFavorite(binder, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void value) {
                hideProgress();
                Log.i(TAG, "Star chat[id={}] successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                hideProgress();
                Log.i(TAG, "Star chat[id={}] failed!", binder.getBoardId());
            }
        });
    }

    @Override
    public void acceptMeet(MeetItem item) {
        showProgress();
        final UserBinder binder = item.getUserBinder();
        userBindersInteractor.acceptBinder(binder, new Callback<Void>() {
            @Override
            public void onCompleted(Void value) {
                hideProgress();
                Log.i(TAG, "Accept meet[id={}] successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                hideProgress();
                Log.i(TAG, "Accept meet[id={}] failed!", binder.getBoardId());
            }
        });
    }

    @Override
    public void applySearchFilter(String keyword) {
        // Works on a copy so searchResults keeps every server hit. Hits already in the local
        // matches are dropped from what is shown, so a chat is not listed twice.
        List<ChatListItem> results = filterChats(keyword);
        List<ChatListItem> searchResultList = new ArrayList<>(searchResults);
        Iterator<ChatListItem> searchIt = searchResultList.iterator();
        while (searchIt.hasNext()) {
            ChatListItem sc = searchIt.next();
            for (ChatListItem c : results) {
                if (sc.userBinder.getBoardId().equals(c.userBinder.getBoardId())) {
                    searchIt.remove();
                }
            }
        }
        if (view != null) {
            view.replaceSearchResults(results, searchResultList);
        }
    }

    @Override
    public void destroy() {
        cleanup();
    }

    @Override
    public void cleanup() {
        // Clears the view first so callbacks that finish later skip all view updates.
        view = null;
        binderEvents.removeOrgMemberListener(refreshListener);
        userBinderSource.removeFilteredListener(userBinderListener);
        userBindersInteractor.cleanup();
        items.clear();
        ForegroundTracker.release();
        // A null globalSearch turns searchMembers into a no-op after cleanup.
        if (globalSearch != null) {
            globalSearch.cleanup();
            globalSearch = null;
        }
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    private void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void joinMeet(UserBinder userBinder) {
        // Both early returns happen before showProgress, so no spinner is left to hide.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d(TAG, "joinMeet meetId" + userBinder.getMeetSessionKey());
        if (TextUtils.isEmpty(userBinder.getMeetSessionKey())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().joinMeetByMeetId(userBinder.getMeetSessionKey(), new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onHostAvailable(String hostName) {
                LiveMeetManager.getInstance().updateMeetOptions(true, false);
                if (view != null) {
                    view.showHostAvailable(hostName);
                    view.hideProgress();
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus status) {

            }

            @Override
            public void onError(int errorCode, String reason) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);
    }

    @Override
    public void bindView(ChatListView view) {
        // Progress stays shown until onInit hides it after the first full list arrives.
        this.view = view;
        if (this.view != null) {
            this.view.showProgress();
        }
        reload();
        Log.d(TAG, "retrieve UserBinder list...");
        userBinderSource.addFilteredListener(userBinderListener);
    }

    @Override
    public void declineMeet(MeetItem item) {
        showProgress();
        final UserBinder binder = item.getUserBinder();
        userBindersInteractor.declineBinder(binder, new Callback<Void>() {
            @Override
            public void onCompleted(Void value) {
                hideProgress();
                Log.i(TAG, "Decline chat[id={}] successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                hideProgress();
                Log.i(TAG, "Decline chat[id={}] failed!", binder.getBoardId());
            }
        });
    }

    @Override
    public void unstarChat(ChatItem item) {
        showProgress();
        final UserBinder binder = item.getUserBinder();
        userBindersInteractor.markBinderAsFavorite(binder, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void value) {
                hideProgress();
                Log.i(TAG, "Unstar chat[id={}] successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                hideProgress();
                Log.i(TAG, "Unstar chat[id={}] failed!", binder.getBoardId());
            }
        });
    }

    @Override
    public void joinAudioCall(UserBinder userBinder) {
        // Checked before showProgress, so refusing to join needs no progress cleanup.
        if (CommonHelper.isPhoneCallActive(AppResources.getAppContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showToast(AppResources.getString(R.string.Unable_to_access_microphone));
            }
            return;
        }
        showProgress();
        final MeetImpl meet = new MeetImpl(userBinder);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                Log.i(TAG, "joinAudioCall: completed");
                // The session is stored before the call screen is shown.
                CallSessionHolder.getInstance().setSession(session);
                hideProgress();
                Bundle args = new Bundle();
                args.putParcelable("call_peer_user", new UserImpl(userBinder.getMeetHost()));
                if (view != null) {
                    view.showCallScreen(meet, args);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        ForegroundTracker tracker = ForegroundTracker.getInstance();
        if (tracker != null) {
            tracker.setVisible(visible);
        }
        if (visible) {
            // Becoming visible clears all notifications. The view is refreshed in either case.
            NotificationManager2.getInstance().clearAll();
        }
        updateView();
    }

    @Override
    public void markAsRead(ChatItem item) {
        showProgress();
        final UserBinder binder = item.getUserBinder();
        userBindersInteractor.markBinderAsRead(binder, new Callback<Void>() {
            @Override
            public void onCompleted(Void value) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read failed!", binder.getBoardId());
            }
        });
        // Cancels the board's notification at once, without waiting for the server result.
        NotificationManager2.getInstance().cancelNotification(binder.getBoardId());
    }

    @Override
    public void acknowledge(Void value) {
        //Do nothing
    }

    @Override
    public void searchMembers(String queryString, boolean loadMore) {
        if (globalSearch == null) {
            return;
        }
        // Local matches are taken at call time and are compared against every page of this search.
        List<ChatListItem> filterList = filterChats(queryString);
        // A new search resets the offset and accumulated results, drops the previous search's
        // history and starts under a fresh id. Load-more reuses the existing criteria.
        if (!loadMore) {
            searchOffset = 0;
            searchResults.clear();
            globalSearch.removeHistory(searchId);
            searchId = UUID.randomUUID().toString();
            searchRequest = new GlobalSearchInteractor.SearchCriteria(searchId);
            searchRequest.setCategory("member");
            if (null != view) {
                view.showProgress();
            }
        }
        // Covers load-more being called before any new search has built the criteria.
        if (searchRequest == null) {
            searchRequest = new GlobalSearchInteractor.SearchCriteria(searchId);
            searchRequest.setCategory("member");
        }
        searchRequest.setKeyword(queryString);
        searchRequest.setStartIndex(searchOffset);
        searchRequest.setPageSize(20);
        globalSearch.search(searchRequest, new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult result) {
                if (null != result) {
                    if (null != view) {
                        view.hideProgress();
                    }
                    // The next page starts after the returned sequence; an empty page leaves the
                    // offset unchanged. Example: offset 0, a page with sequence 20 gives start
                    // index 20.
                    searchOffset += (result.getItems().size() == 0) ? result.getItems().size() : result.getSequence();
                    List<GlobalSearchInteractor.Item> searchItems = result.getItems();
                    // Removes hits already in the local matches from the returned list itself, so
                    // they are not shown twice.
                    Iterator<GlobalSearchInteractor.Item> iterator = searchItems.iterator();
                    while (iterator.hasNext()) {
                        GlobalSearchInteractor.Item searchItem = iterator.next();
                        for (ChatListItem f : filterList) {
                            if (searchItem.getBoardId().equals(f.userBinder.getBoardId())) {
                                iterator.remove();
                            }
                        }
                    }
                    List<ChatListItem> searchResultChats = new ArrayList<>();
                    if (null != searchItems && searchItems.size() > 0) {
                        searchResultChats = matchSearchResults(searchItems);
                        // searchResults accumulates across pages until the next new search.
                        searchResults.addAll(searchResultChats);
                    }
                    if (loadMore) {
                        view.appendSearchResults(filterList, searchResultChats);
                    } else {
                        view.replaceSearchResults(filterList, searchResultChats);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                if (null != view) {
                    // A failed first page shows the error; a failed load-more only hides the
                    // progress.
                    if (!loadMore) {
                        view.showError(errorString);
                    } else {
                        view.hideProgress();
                    }
                }
                Log.e(TAG, "errorCode==" + errorCode + ",message=" + errorString);
            }
        });
    }

    @Override
    public boolean isMemberSearchAllowed() {
        // Member search is offered only to standard users.
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser();
    }
}
