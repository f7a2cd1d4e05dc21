/*
 * Keeps the full chat feed list in feeds and mirrors a filtered, decorated copy into the inherited
 * items. setFeeds replaces the list and calls rebuildItems, prependFeeds inserts older batches at
 * the front, and appendFeeds with addAllFeeds adds newer ones at the end. Each path drops feeds
 * that isHiddenFeed rejects, and setFeeds and prependFeeds also drop feeds that isBeyondPermission
 * flags, sending a notice at most once per adapter. insertNewMessageLine splices the shared
 * NEW_MESSAGE_LINE marker into incoming batches, driven by newMessageTime, fromLatest,
 * newLinePending and newLineAdded. updateShowingObjects re-sorts items by timestamp while offline
 * (non-server) feeds are present.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatFeedAdapter extends FeedListAdapter {
    private static final String TAG = ChatFeedAdapter.class.getSimpleName();

    // Placeholder feed marking the position of the new message line.
    public static final FeedItem NEW_MESSAGE_LINE = new FeedItem();

    /**
     * 0 means no marker is wanted. prependFeeds and appendFeeds only place the marker when this is
     * positive, and the comparator uses it as the marker's timestamp.
     */
    private long newMessageTime = 0;
    /**
     * True after setFeeds or prependFeeds and false after appendFeeds; it chooses which placement
     * rules insertNewMessageLine applies.
     */
    private boolean fromLatest = false;
    /**
     * Set when a set or prepend batch had every feed at or after the threshold, so the marker is
     * deferred. A later such batch whose feeds are all older then takes the marker at its end,
     * which sits just before the earlier batch once prepended.
     */
    private boolean newLinePending = false;
    /**
     * Once true, insertNewMessageLine does nothing; in this class only updateNewMessageLine resets
     * it.
     */
    private boolean newLineAdded = false;

    /**
     * Unfiltered source list: it also holds hidden and beyond-permission feeds, and possibly the
     * marker, while items holds only what is shown.
     */
    private List<FeedItem> feeds;

    /**
     * Result of the previous updateShowingObjects scan, so one more sort runs on the update after
     * the last offline feed is gone.
     */
    boolean hadOfflineFeeds = false;
    private boolean permissionNoticeSent = false;

    public ChatFeedAdapter(Context context, ChatDataSource dataSource) {
        super(context, dataSource);
        feeds = new ArrayList<FeedItem>();
    }

    /**
     * Decides visibility from the feed type: null is hidden and the marker never is. With ACD
     * enabled, types 1100, 1110 and 500 through 506 are hidden. Type 100 hides when creation feeds
     * are off, with a missing controller or config counting as on. Type 804 hides when the
     * recording-feed flag is off, and 800 through 806 hide when the other-meet flag is off and the
     * feed is not meet-accessible. All other types are shown.
     */
    private boolean isHiddenFeed(FeedItem feed) {
        if (feed == null) {
            return true;
        }

        if (feed == NEW_MESSAGE_LINE) {
            return false;
        }

        int type = feed.getFeedType();
        if (chatBinder.isAcdEnabled()) {
            if (type == 1100 || type == 1110) {
                return true;
            }

            switch (type) {
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                    return true;
            }
        }

        switch (type) {
            case 100:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806: {
                boolean trackEnabled = true;
                ChatControllerImpl controller = chatController;
                if (controller != null) {
                    ChatConfig config = controller.getChatConfig();
                    if (config != null) {
                        trackEnabled = config.isChatCreationFeedEnabled();
                    }
                }

                // Type 100 follows the chat config.
                if (!trackEnabled && type == 100) {
                    return true;
                }

                if (!FeatureConfig.getInstance().isEnabled(R.bool.enable_meet_recording_feed)
                        && type == 804) {
                    return true;
                }

                // For type 100 this is always false, because 100 lies outside 800 to 806.
                return !(FeatureConfig.getInstance().isEnabled(R.bool.enable_other_meet_feeds)) &&
                        type >= 800 &&
                        type <= 806 &&
                        !ChatItemVo.isMeetAccessible(feed);
            }
        }
        return false;
    }

    /**
     * A feed is beyond permission when it is a real feed whose positive timestamp is lower than
     * serverTime. Zero or negative timestamps never qualify.
     */
    private boolean isBeyondPermission(FeedItem feed, long serverTime) {
        return isOlderThan(feed, serverTime);
    }

    /**
     * The marker gets a ChatItemVo of fixed type 16, while real feeds get their type through
     * ChatItemVo.of.
     */
    private ChatItemVo decorate(FeedItem feedItem) {
        return feedItem == NEW_MESSAGE_LINE ? ChatItemVo.ofType(NEW_MESSAGE_LINE, 16) : ChatItemVo.of(feedItem);
    }

    /**
     * Places the marker in feedList before the trailing run of feeds stamped at or after the
     * threshold. Example: timestamps 10, 20, 30, 40 with threshold 25 stop the scan at index 1, so
     * the marker goes in at index 2.
     */
    private void insertNewMessageLine(List<FeedItem> feedList) {
        if (newLineAdded) {
            return;
        }

        if (newMessageTime == 0) {
            return;
        }

        // The threshold is the later of newMessageTime and the server time; for example, 25 and 30
        // give 30.
        long newTime = newMessageTime;
        long now = CurrentSession.getServerTime();
        if (now > newTime) {
            newTime = now;
        }

        // Leaves position at the last index whose feed is null or older than the threshold. It is
        // -1 when every feed is at or after the threshold, or when the list is empty.
        int position = feedList.size() - 1;
        while (position >= 0) {
            FeedItem feedItem = feedList.get(position);
            if (feedItem == null || feedItem.getTimestamp() < newTime) {
                break;
            }

            position--;
        }

        // Set and prepend batches: an all-new batch defers the marker, an all-old batch takes it
        // at its end only if one was deferred, and a mixed batch takes it at the split.
        if (fromLatest) {
            if (position == -1) {
                newLinePending = true;
            } else if (position == feedList.size() - 1 && newLinePending) {
                if (!newLineAdded) {
                    feedList.add(position + 1, NEW_MESSAGE_LINE);
                    newLinePending = false;
                    newLineAdded = true;
                }
            } else if (position >= 0 && position < feedList.size() - 1 && !newLineAdded) {
                feedList.add(position + 1, NEW_MESSAGE_LINE);
                newLinePending = false;
                newLineAdded = true;
            }
        } else {
            // Appended batches may get the marker at index 0 when every feed is new. An empty
            // batch, or one whose feeds are all older, gets none.
            if (position >= -1 && position < feedList.size() - 1 && !newLineAdded) {
                feedList.add(position + 1, NEW_MESSAGE_LINE);
                newLineAdded = true;
            }
        }
    }

    /**
     * Rebuilds items from feeds in order, skipping hidden and beyond-permission feeds. The first
     * beyond-permission feed fires the history-limit listener and the ChatManager notice; later
     * ones are skipped silently because permissionNoticeSent stays set.
     */
    private void rebuildItems() {
        super.clear();
        super.notifyItemsChanged();

        long serverTime = CurrentSession.getServerTime();
        for (FeedItem feedItem : feeds) {
            if (isHiddenFeed(feedItem)) {
                continue;
            }

            if (isBeyondPermission(feedItem, serverTime)) {
                long limit = CurrentSession.getHistoryLimit();
                if (!permissionNoticeSent) {
                    if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        // The listener receives the limit divided by 86400 (172800 becomes 2),
                        // while ChatManager gets the raw limit.
                        chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(limit / 86400L);
                    }

                    if (ChatManager.getInstance() != null) {
                        ChatManager.getInstance().onBeyondPermission(limit);
                    }
                    permissionNoticeSent = true;
                }
                continue;
            }

            feedItem.getFeedType();
            super.add(decorate(feedItem));
        }
        super.notifyItemsChanged();
    }

    private boolean isOlderThan(FeedItem feedItem, long millis) {
        return feedItem != null && feedItem != NEW_MESSAGE_LINE && feedItem.getTimestamp() > 0 && feedItem.getTimestamp() < millis;
    }

    /**
     * Uses equals on the unfiltered list, so hidden and beyond-permission feeds count as present.
     */
    public boolean containsFeed(FeedItem feed) {
        return feeds != null ? feeds.contains(feed) : false;
    }

    /**
     * Searches the shown items rather than feeds, so the index matches the list view. Items
     * without a feed are skipped, and -1 means not found.
     */
    public int findPositionById(String itemId) {
        for (int i = 0; i < getCount(); i++) {
            ChatItemVo chatItem = getItem(i);
            BaseEntity feed = chatItem.getFeed();
            if (feed != null && TextUtils.equals(feed.getId(), itemId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adapter index of the marker, matched by identity, or -1 when it is not shown.
     */
    public int findNewMessageLinePosition() {
        for (int i = 0; i < getCount(); i++) {
            ChatItemVo item = getItem(i);
            if (item.getFeed() == NEW_MESSAGE_LINE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts from the end of feeds: the last feed gives 1 and the first gives the size, so index 3
     * of 5 gives 2. The scan stops with -1 at the first null entry, even if the id appears later.
     */
    public int findReverseIndexById(String feedId) {
        if (feeds != null) {
            int index = 0;
            for (; index < feeds.size(); index++) {
                FeedItem item = feeds.get(index);
                if (item == null) {
                    return -1;
                }

                if (TextUtils.equals(item.getId(), feedId)) {
                    return feeds.size() - index;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Adopts the given list itself as feeds after clearing the previous list, places the marker,
     * then rebuilds; a null list changes nothing. Passing the current feeds list would empty it
     * first, which is why updateNewMessageLine hands over a copy.
     */
    public void setFeeds(List<FeedItem> feeds, long newMessageTime) {
        if (feeds == null) {
            return;
        }

        clearFeeds();
        this.feeds = feeds;
        this.newMessageTime = newMessageTime;
        this.fromLatest = true;

        if (newMessageTime > 0) {
            insertNewMessageLine(feeds);
        }

        rebuildItems();
    }

    /**
     * Iterates over a copy so that removing from items does not disturb the loop. feeds is left as
     * it is, and updateShowingObjects then sorts and refreshes.
     */
    void removeHiddenItems() {
        for (ChatItemVo item : new ArrayList<>(items)) {
            if (isHiddenFeed(item.getFeed())) {
                items.remove(item);
            }
        }

        updateShowingObjects();
    }

    /**
     * Removes the feed from feeds and removes only the first shown item whose feed equals it.
     */
    public void removeFeed(FeedItem feed) {
        if (feed == null) {
            return;
        }

        feeds.remove(feed);

        for (int i = 0; i < getCount(); i++) {
            ChatItemVo existing = getItem(i);
            if (existing != null && existing.getFeed().equals(feed)) {
                super.remove(existing);
                break;
            }
        }
        super.notifyItemsChanged();
    }

    /**
     * Empties the current feeds list in place, which also empties any caller list that setFeeds
     * adopted.
     */
    public void clearFeeds() {
        if (feeds != null) {
            feeds.clear();
        }

        super.clear();
        super.notifyItemsChanged();
    }

    /**
     * Matches shown items to updatedFeeds by equals and has each one recompute its type; this
     * method sends no notify.
     */
    public void resetDecoratedFeedType(List<FeedItem> updatedFeeds) {
        for (int i = 0; i < getCount(); i++) {
            ChatItemVo chatItem = getItem(i);
            if (chatItem != null && updatedFeeds.contains(chatItem.getFeed())) {
                Log.d(TAG, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): " + chatItem.getFeed());
                chatItem.resetType();
            }
        }
    }

    /**
     * Inserts the batch ahead of existing feeds in its own order. The two counters advance
     * separately, so hidden or beyond-permission feeds still enter feeds but not items. feedList
     * must not be null, and any marker is added to it first, so the marker enters both lists.
     */
    public void prependFeeds(List<FeedItem> feedList) {
        final long serverTime = CurrentSession.getServerTime();
        fromLatest = true;
        if (newMessageTime > 0) {
            insertNewMessageLine(feedList);
        }

        int feedsIndex = 0;
        int adapterIndex = 0;
        for (FeedItem feedItem : feedList) {
            feeds.add(feedsIndex++, feedItem);
            if (isHiddenFeed(feedItem)) {
                continue;
            }

            if (isBeyondPermission(feedItem, serverTime)) {
                long limit = CurrentSession.getHistoryLimit();
                if (!permissionNoticeSent) {
                    if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(limit / 86400L);
                    }

                    if (ChatManager.getInstance() != null) {
                        ChatManager.getInstance().onBeyondPermission(limit);
                    }
                    permissionNoticeSent = true;
                }
                continue;
            }

            feedItem.getFeedType();
            super.insert(decorate(feedItem), adapterIndex++);
        }
        super.notifyItemsChanged();
    }

    /**
     * Copies feeds without the marker and clears newLineAdded, so setFeeds can place a single
     * fresh marker for the new time. The copy is needed because setFeeds clears the current list
     * before adopting the new one.
     */
    public void updateNewMessageLine(long newMessageTime) {
        Log.d(TAG, "updateNewMessageLine time = {}", newMessageTime);
        List<FeedItem> modifiedFeeds = new ArrayList<FeedItem>();
        modifiedFeeds.addAll(feeds);
        modifiedFeeds.remove(NEW_MESSAGE_LINE);
        newLineAdded = false;
        setFeeds(modifiedFeeds, newMessageTime);
    }

    /**
     * Sorts items by timestamp only while some non-marker item is not a server feed, or was one at
     * the previous call, then lets the superclass refresh.
     */
    @Override
    public void updateShowingObjects() {
        Log.i(TAG, "updateShowingObject start");

        boolean hasOffline = false;
        if (items != null) {
            for (ChatItemVo item : items) {
                if (item.getFeed() != NEW_MESSAGE_LINE && !item.getFeed().isServerFeed()) {
                    Log.i(TAG, "Offline feeds: {}", item.getFeed());
                    hasOffline = true;
                    break;
                }
            }
        }
        Log.i(TAG, "updateShowingObject hasOffline = {} mHasOfflineAtLastUpdate = {}", hasOffline, hadOfflineFeeds);
        if (hasOffline || hadOfflineFeeds) {
            Log.i(TAG, "Chat feeds has offline feed, sort them.");
            Collections.sort(items, feedOrderComparator);
        }
        hadOfflineFeeds = hasOffline;
        super.updateShowingObjects();
    }

    /**
     * Sorts ascending by timestamp, placing the marker at newMessageTime; a marker at 25 sorts
     * between feeds at 20 and 30. Ties return 0, and Collections.sort is stable, so tied items
     * keep their order.
     */
    private final Comparator<ChatItemVo> feedOrderComparator = new Comparator<ChatItemVo>() {
        @Override
        public int compare(ChatItemVo lhs, ChatItemVo rhs) {
            long lhsTime = lhs.getFeed().getTimestamp();
            if (lhs.getFeed() == NEW_MESSAGE_LINE) {
                lhsTime = newMessageTime;
            }
            long rhsTime = rhs.getFeed().getTimestamp();
            if (rhs.getFeed() == NEW_MESSAGE_LINE) {
                rhsTime = newMessageTime;
            }
            if (lhsTime < rhsTime) {
                return -1;
            } else if (lhsTime > rhsTime) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Records the item's feed in feeds only when the item is non-null, then adds the item and
     * sends a notify for each single call.
     */
    public void addItem(ChatItemVo item) {
        if (item != null) {
            feeds.add(item.getFeed());
        }

        super.add(item);
        super.notifyItemsChanged();
    }

    /**
     * Skips hidden feeds and feeds already in feeds, so a marker already present is not added
     * twice. Each accepted feed goes through addItem and its own notify.
     */
    public void addAllFeeds(List<FeedItem> feeds) {
        Log.i(TAG, "addAll BinderFeed : {}", feeds);
        if (feeds == null) {
            return;
        }

        for (FeedItem feedItem : feeds) {
            if (isHiddenFeed(feedItem) || containsFeed(feedItem)) {
                continue;
            }
            addItem(decorate(feedItem));
        }
    }


    /**
     * Sets fromLatest to false so the marker may lead the batch, then adds the batch, including
     * any marker, after the current feeds.
     */
    public void appendFeeds(List<FeedItem> feedList) {
        if (feedList == null) {
            return;
        }

        fromLatest = false;
        if (newMessageTime > 0) {
            insertNewMessageLine(feedList);
        }
        addAllFeeds(feedList);
    }
}
